package com.daltetra.dip.license;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * A license file: its content, signed by an issuer key (r1Sig), and the issuer key signed by the
 * root key (r1PubSig). LicenseUtils.verify checks both signatures.
 */
public class License {
    public Content content;
    /** Base64 public key of the issuer */
    public String r1Pub;
    /** Base64 signature of r1Pub by the root key */
    public String r1PubSig;
    /** Base64 signature of the JSON of content by the issuer key */
    public String r1Sig;
    /** Share of the license given to this instance, if any (see SublicenseEnforcer) */
    public JsonObject sublicense;

    public static class Content {
        public String licenseId;
        public String licenseKind;
        public String instanceId;
        /** "true" for a Free Edition license */
        public String communityEdition;
        /** Basic ISO date (yyyyMMdd), null when the license does not expire */
        public String expiresOn;
        /** MAC addresses or hostname hashes of the nodes allowed to run, null for any */
        public List<String> allowedNodes;
        public Licensee licensee;
        public Map<String, String> properties;
    }

    public static class Licensee {
        public String firstName;
        public String lastName;
        public String email;
    }
}
