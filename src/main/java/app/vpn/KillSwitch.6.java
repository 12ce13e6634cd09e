/*
 * Signs or encrypts a Base64 payload with the held RSA private key for the VPN connection, with
 * the operation chosen from a list of string parameters; the class also registers as a listener
 * for network, state, subscription and app-op changes. signRequest decodes the first parameter as
 * the payload. It takes the hash name from the first parameter that isHashAlgParam accepts, minus
 * its first eight characters. It then signs with java.security.Signature when "data=message" is
 * present, or runs a raw private-key Cipher operation otherwise. Crypto exceptions are logged
 * through AppLog and turn into an empty result.
 */
package app.vpn;

import android.app.AppOpsManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewConfiguration;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

final class KillSwitch implements NetworkMonitor.ConnectionListener, VpnStateMachine.StateListener, Scheduler.SubscriptionChangeListener, AppOpsManager.OnOpChangedListener, Handler.Callback {
    static int counterA = 1;
    static int counterB = 0;
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final boolean allowBypass;
    private String currentNetwork;
    final NetworkMonitor networkMonitor;

    /**
     * Pairs a copied ComponentKey with the string naming where the notice came from.
     */
    static final class PendingNotice extends ComponentKey {
        final String tag;

        PendingNotice(ComponentKey component, String source) {
            super(component);
            this.tag = source;
        }
    }

    /**
     * Tracks a labelled series of events by count and by the times of the first and latest
     * occurrence.
     */
    static final class ConnectionHistory {
        String label;
        long firstTime;
        int count;
        long lastTime;

        private ConnectionHistory() {
        }

        /**
         * Mean gap between events, divided by 1000 with integer truncation; for example count 5,
         * firstTime 0, lastTime 40000 gives 40000 / 4 = 10000, then 10. Returns 0 when there are
         * fewer than two samples, so the span is never divided by zero.
         */
        private long averageInterval() {
            int samples = this.count;
            return (samples > 1 ? (this.lastTime - this.firstTime) / (samples - 1) : 0L) / 1000L;
        }

        /**
         * True only for a non-empty label with at least five events whose average gap is below
         * window; with the numbers above and window 15, 10 < 15 makes it flapping.
         */
        final boolean isFlapping(int window) {
            return !TextUtils.isEmpty(this.label) && this.count >= 5 && averageInterval() < window;
        }
    }

    /**
     * Non-static, so each entry needs an enclosing KillSwitch; isFiltered asks that instance's
     * appFilter about this key, while values starts empty for callers to fill.
     */
    class FilterEntry {
        final ArrayList<String> values = new ArrayList<>();
        final String key;

        FilterEntry(String key) {
            this.key = key;
        }

        boolean isFiltered() {
            return KillSwitch.this.appFilter.matches(key);
        }

        boolean isEnabled() {
            return true;
        }

        boolean isExclusive() {
            return false;
        }
    }

    /**
     * Returns the Base64 (NO_WRAP) result, or "" when a listed crypto exception occurs; if no
     * parameter names a hash, hash stays "" and the algorithm names below are built from an empty
     * prefix.
     */
    private String signRequest(List<String> params) {
        try {
            // An empty list throws IndexOutOfBoundsException here, which the catch below does not
            // handle; flag 0 is Base64.DEFAULT.
            byte[] payload = Base64.decode(params.get(0), 0);
            // The counter-dependent branches inside these lambdas deliberately throw at runtime.
            String hash = (String) params.stream().filter(p -> {
                int step = counterA + 53;
                counterB = step % 128;
                boolean isHash = isHashAlgParam(p);
                if (step % 2 != 0) {
                    int trap = 71 / 0;
                }
                int nextStep = counterA + 53;
                counterB = nextStep % 128;
                if (nextStep % 2 != 0) {
                    int trap = ((Object[]) null).length;
                    return isHash;
                }
                return isHash;
            }).map(p -> {
                int step = counterB + 3;
                counterA = step % 128;
                String stripped;
                if (step % 2 == 0) {
                    stripped = stripPrefix(p);
                    int trap = 23 / 0;
                } else {
                    stripped = stripPrefix(p);
                }
                counterA = (counterB + 19) % 128;
                return stripped;
            }).findFirst().orElse("");
            // The message branch hashes and pads inside Signature; without it the payload goes
            // straight to the cipher.
            if (params.contains("data=message")) {
                Signature signer;
                if (params.contains("RSA_PKCS1_PSS_PADDING")) {
                    // The hash text must match the switch exactly, e.g. "SHA256", to get a
                    // parameter spec; names are formed like "SHA256withRSA/PSS".
                    signer = Signature.getInstance(hash + "withRSA/PSS");
                    int digestKind;
                    switch (hash) {
                        case "SHA256":
                            digestKind = 0;
                            break;
                        case "SHA384": {
                            int step = counterB + 51;
                            counterA = step % 128;
                            digestKind = step % 2 != 0 ? 1 : 0;
                            break;
                        }
                        case "SHA512":
                            counterA = (counterB + 27) % 128;
                            digestKind = 2;
                            break;
                        default:
                            digestKind = -1;
                            break;
                    }
                    PSSParameterSpec pssParams;
                    // Each spec uses MGF1 with the same digest, a salt equal to the digest length
                    // in bytes (32, 48 or 64) and trailer field 1.
                    if (digestKind == 0) {
                        pssParams = new PSSParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA256, 32, 1);
                    } else {
                        counterB = (counterA + 109) % 128;
                        if (digestKind != 1) {
                            if (digestKind != 2) {
                                pssParams = null;
                            } else {
                                pssParams = new PSSParameterSpec("SHA-512", "", MGF1ParameterSpec.SHA512, 64, 1);
                            }
                        } else {
                            pssParams = new PSSParameterSpec("SHA-384", "", MGF1ParameterSpec.SHA384, 48, 1);
                            counterB = (counterA + 15) % 128;
                        }
                    }
                    if (pssParams != null) {
                        int step = counterB + 115;
                        counterA = step % 128;
                        boolean saltMax;
                        if (step % 2 != 0) {
                            saltMax = params.contains("saltlen=max");
                        } else {
                            saltMax = params.contains("saltlen=max");
                            int trap = ((Object[]) null).length;
                        }
                        if (saltMax) {
                            // Largest salt the key's modulus allows for this digest
                            Cipher tempCipher = Cipher.getInstance("RSA");
                            tempCipher.init(1, this.privateKey);
                            // Maximum PSS salt is ceil((modBits - 1) / 8) - hLen - 2;
                            // getOutputSize gives the modulus length in bytes and the current salt
                            // equals hLen. For a 2048-bit key with SHA-256: ceil(2047 / 8.0) =
                            // 256, minus 32, minus 2, gives 222.
                            int saltLength = (int) (Math.ceil(((tempCipher.getOutputSize(0) << 3) - 1) / 8.0)
                                    - pssParams.getSaltLength() - 2.0);
                            // PSSParameterSpec is immutable, so a new spec carries over every
                            // field except the salt.
                            pssParams = new PSSParameterSpec(pssParams.getDigestAlgorithm(), pssParams.getMGFAlgorithm(),
                                    pssParams.getMGFParameters(), saltLength, pssParams.getTrailerField());
                        }
                    }
                    signer.setParameter(pssParams);
                } else {
                    // Only PSS or PKCS#1 v1.5 are accepted for message signing; anything else is
                    // reported through the catch and yields "".
                    if (!params.contains("RSA_PKCS1_PADDING")) {
                        throw new NoSuchPaddingException("Invalid padding mode for digest");
                    }
                    signer = Signature.getInstance(hash + "withRSA");
                }
                signer.initSign(this.privateKey);
                signer.update(payload);
                return Base64.encodeToString(signer.sign(), 2);
            }
            // PSS cannot be applied by the raw cipher path, so it is rejected before any cipher is
            // built.
            if (params.contains("RSA_PKCS1_PSS_PADDING")) {
                throw new NoSuchPaddingException("PSS padding requires DigestSign");
            }
            String cipherPadding;
            // Without a padding flag the payload gets the textbook RSA operation, so it must
            // already be exactly modulus-sized and below the modulus.
            if (!params.contains("RSA_PKCS1_PADDING")) {
                cipherPadding = "RSA/ECB/NoPadding";
            } else {
                counterA = (counterB + 17) % 128;
                cipherPadding = "";
            }
            Cipher pssCipher = Cipher.getInstance(cipherPadding);
            // Mode 1 is Cipher.ENCRYPT_MODE; encrypting with the private key is the RSA signing
            // primitive over caller-prepared data.
            pssCipher.init(1, this.privateKey);
            String encodedData = Base64.encodeToString(pssCipher.doFinal(payload), 2);
            counterB = (counterA + 19) % 128;
            return encodedData;
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | SignatureException | InvalidAlgorithmParameterException e) {
            // The log tag comes from decodeString and is interned, and the stack trace is logged
            // at level 5 only when AppLog.logger is set.
            long uptime = SystemClock.elapsedRealtimeNanos();
            int tagLength = (uptime < 0L ? -1 : uptime == 0L ? 0 : 1) + 13;
            byte tagSeed = (byte) ((ViewConfiguration.getTapTimeout() >> 16) + 49);
            char[] tagChars = {};
            Object[] decoded = new Object[1];
            decodeString(tagLength, tagSeed, tagChars, decoded);
            String tag = ((String) decoded[0]).intern();
            String stackTrace = Log.getStackTraceString(e);
            AppLog.Logger logger = AppLog.logger;
            if (logger != null) {
                logger.log(5, tag, stackTrace);
            }
            return "";
        }
    }

    /**
     * Drops the first eight characters; a shorter value throws StringIndexOutOfBoundsException,
     * which signRequest does not catch.
     */
    private static String stripPrefix(String value) {
        counterB = (counterA + 57) % 128;
        String stripped = value.substring(8);
        counterB = (counterA + 79) % 128;
        return stripped;
    }

}
