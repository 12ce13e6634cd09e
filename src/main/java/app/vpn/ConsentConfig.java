/*
 * A mutable bag of the five identifiers that BaseClientPayloadTask copies into its payload, with a
 * copy constructor and a null-skipping merge.
 */
package app.vpn;

public final class ConsentConfig {
    public String source = null;
    public String tenantId = null;
    public String appId = null;
    public String brandKey = null;
    public String baseTenantId = null;

    public ConsentConfig() {
        super();
    }

    /**
     * Copies the five references field by field; passing null throws NullPointerException.
     */
    public ConsentConfig(ConsentConfig other) {
        this.source = other.source;
        this.tenantId = other.tenantId;
        this.appId = other.appId;
        this.brandKey = other.brandKey;
        this.baseTenantId = other.baseTenantId;
    }

    /** Merges another instance into this one. Only non-null values are being merged.
     * @param other the other instance
     * @return fluent interface */
    public final ConsentConfig merge(ConsentConfig other) {
        if (other.source != null)
            this.source = other.source;
        if (other.tenantId != null)
            this.tenantId = other.tenantId;
        if (other.appId != null)
            this.appId = other.appId;
        if (other.brandKey != null)
            this.brandKey = other.brandKey;
        if (other.baseTenantId != null)
            this.baseTenantId = other.baseTenantId;
        return this;
    }
}
