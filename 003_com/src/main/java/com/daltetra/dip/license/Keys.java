package com.daltetra.dip.license;

/**
 * Holder of the root public key that signs the keys of license issuers.
 *
 * Stand-in: the root key is not part of this code and no key is made in its place, so no license
 * or trial token can be verified and every one is refused.
 */
public class Keys {
    public static byte[] getR0pubkey() {
        throw new IllegalStateException("No root license key is available: licenses cannot be verified");
    }
}
