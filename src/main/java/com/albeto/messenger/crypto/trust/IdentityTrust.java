package com.albeto.messenger.crypto.trust;

/**
 * Trust given to an OMEMO identity key; TrustLevel.code is the value kept in identities.trusted.
 */
public final class IdentityTrust {
    private IdentityTrust() {
    }

    public enum TrustLevel {
        UNDECIDED(0),
        TRUSTED(1),
        UNTRUSTED(2),
        COMPROMISED(3);

        public final int code;

        TrustLevel(int code) {
            this.code = code;
        }

        public static TrustLevel fromCode(int code) {
            for (TrustLevel level : values()) {
                if (level.code == code) {
                    return level;
                }
            }
            return UNDECIDED;
        }

        /** true trusted, false untrusted, null undecided. */
        public static TrustLevel fromBoolean(Boolean trusted) {
            if (trusted == null) {
                return UNDECIDED;
            }
            return trusted ? TRUSTED : UNTRUSTED;
        }
    }
}
