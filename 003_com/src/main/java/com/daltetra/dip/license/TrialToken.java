package com.daltetra.dip.license;

/**
 * A signed grant of a user profile to one user for a limited time. It is signed like a License
 * and checked by LicenseUtils.verify.
 */
public class TrialToken {
    public Content content;
    /** Base64 public key of the issuer */
    public String r1Pub;
    /** Base64 signature of r1Pub by the root key */
    public String r1PubSig;
    /** Base64 signature of the JSON of content by the issuer key */
    public String r1Sig;

    public static class Content {
        public String login;
        public String userProfile;
        /** ISO UTC timestamps */
        public String grantedAt;
        public String expiresAt;
    }
}
