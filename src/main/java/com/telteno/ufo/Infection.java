/*
 * Carries a named detection found at a file path through Android Parcels, along with a mutable
 * hash, count, timestamp and active flag. writeToParcel and the private Parcel constructor must
 * write and read the same six fields in the same order, or values shift into the wrong fields when
 * a Parcel is rebuilt.
 */
package com.telteno.ufo;

import android.os.Parcel;
import android.os.Parcelable;

public class Infection implements Parcelable {

    public static final Parcelable.Creator<Infection> CREATOR = new Parcelable.Creator<Infection>() {
            public Infection createFromParcel(Parcel data) {
                return new Infection(data);
            }
                
            public Infection[] newArray(int size) {
                return new Infection[size];
            }
        };
    
    public final String   name;

    public final String   path;

    public String    hash;

    public int       count;

    public long      timestamp;

    public boolean   active;

    public Infection() {
        // A timestamp of -1 marks that no time is set; name and path must be assigned here because
        // they are final.
        this.timestamp = -1;
        this.active = false;
        this.name = null;
        this.path = null;
    }

    public Infection(String infection, String path, boolean active) {
        this.timestamp  = -1;
        // This false is overwritten two lines later by the active argument.
        this.active     = false;
        this.name       = infection;
        this.path       = path;
        this.active     = active;
    }

    private Infection(Parcel data) {
         this.timestamp = -1;
         this.active = false;
         this.name = data.readString();
         this.path = data.readString();
         this.hash = data.readString();
         this.count = data.readInt();
         this.timestamp = data.readLong();
         // active travels as an int, so only 1 reads back as true and any other value reads as
         // false.
         this.active = (data.readInt() == 1);
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.hash);
        dest.writeInt(this.count);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.active ? 1 : 0);
    }

   
}
