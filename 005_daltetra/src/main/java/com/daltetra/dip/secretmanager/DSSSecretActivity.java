/*
 * Holds one audit event about a secret: who acted, the kind of event, when it happened, and
 * details such as the usage context, category, remote version and the permission outcome.
 * Instances are normally assembled through the nested Builder. Its constructor stamps the current
 * time, and its helpers copy fields from a secret access context or an access decision. build then
 * copies every builder field into a fresh activity through the setters. EventType ties each kind
 * of event to a message type string.
 */
package com.daltetra.dip.secretmanager;

import com.google.gson.JsonObject;

import java.util.List;

public class DSSSecretActivity {
    private String user;
    private EventType type;
    /**
     * Milliseconds since the epoch, as set by System.currentTimeMillis in the builder unless
     * replaced.
     */
    private long timestamp;
    /**
     * Public like the fields below it, so callers can also assign it directly without the setter.
     */
    public JsonObject usage;
    public DKUSecretAccessCtx.Category category;
    public String additionalInfo;
    public String remoteSecretVersion;
    /**
     * Filled with the toString of the decision's permission values, not with the permission
     * objects themselves.
     */
    public String requestedPermission;
    public String grantedPermission;
    public String matchedPrincipal;
    /**
     * The builder hands over the list it was given and the setter stores it as is, so later
     * changes to that list show here.
     */
    public List<String> secretAdmins;

    public DSSSecretActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JsonObject getUsage() {
        return usage;
    }

    public void setUsage(JsonObject usage) {
        this.usage = usage;
    }

    public DKUSecretAccessCtx.Category getCategory() {
        return category;
    }

    public void setCategory(DKUSecretAccessCtx.Category category) {
        this.category = category;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getRemoteSecretVersion() {
        return remoteSecretVersion;
    }

    public void setRemoteSecretVersion(String remoteSecretVersion) {
        this.remoteSecretVersion = remoteSecretVersion;
    }

    public String getRequestedPermission() {
        return requestedPermission;
    }

    public void setRequestedPermission(String requestedPermission) {
        this.requestedPermission = requestedPermission;
    }

    public String getGrantedPermission() {
        return grantedPermission;
    }

    public void setGrantedPermission(String grantedPermission) {
        this.grantedPermission = grantedPermission;
    }

    public String getMatchedPrincipal() {
        return matchedPrincipal;
    }

    public void setMatchedPrincipal(String matchedPrincipal) {
        this.matchedPrincipal = matchedPrincipal;
    }

    public List<String> getSecretAdmins() {
        return secretAdmins;
    }

    public void setSecretAdmins(List<String> secretAdmins) {
        this.secretAdmins = secretAdmins;
    }

    /**
     * Each constant carries a fixed message type string, returned by getMsgType; all eight strings
     * are distinct.
     */
    public enum EventType {
        // Secret usage
        USE_SECRET("secrets-manager-use-secret"),
        DECRYPTION_FAILED("secrets-manager-decryption-failed"),
        VAULT_ACCESS_FAILED("secrets-manager-vault-access-failed"),
        USE_SECRET_DENIED("secrets-manager-use-secret-denied"),

        // Secret modification
        UPDATE_METADATA("secrets-manager-update-secret"),
        UPDATE_VAULT_REFERENCE("secrets-manager-update-secret-vault-reference"),
        UPDATE_VALUE("secrets-manager-update-secret-value"),
        CREATE("secrets-manager-create-secret");

        private final String msgType;

        EventType(String msgType) {
            this.msgType = msgType;
        }

        public String getMsgType() {
            return msgType;
        }
    }

    /**
     * Each setter stores one value and returns this so calls can chain; fields never set stay
     * null, except timestamp, which starts at construction time.
     */
    public static class Builder {
        private String user;
        private EventType type;
        private long timestamp;

        public DKUSecretAccessCtx.Category category;
        public JsonObject usage;
        public String additionalInfo;
        public String remoteSecretVersion;
        public String requestedPermission;
        public String grantedPermission;
        public String matchedPrincipal;
        public List<String> secretAdmins;

        public Builder() {
            // Defaults the event time to when the builder was made; timestamp(long) can replace it
            // before build.
            this.timestamp = System.currentTimeMillis();
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder type(EventType type) {
            this.type = type;
            return this;
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder usageContext(DKUSecretAccessCtx dkuSecretAccessCtx) {
            // A context without an auth context records an empty user string rather than null.
            // This call overwrites any earlier user(String) value, and a later user call overrides
            // it in turn.
            this.user = dkuSecretAccessCtx.authCtx() != null ? dkuSecretAccessCtx.authCtx().getIdentifier() : "";
            this.usage = dkuSecretAccessCtx.usage();
            this.category = dkuSecretAccessCtx.category();
            return this;
        }

        public Builder additionalInfo(String additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }

        public Builder remoteSecretVersion(String remoteSecretVersion) {
            this.remoteSecretVersion = remoteSecretVersion;
            return this;
        }

        public Builder accessDecision(DKUSecretsPermissionService.SecretAccessDecision accessDecision, List<String> secretAdmins) {
            // Calls toString on both permissions, so a decision with a null requested or granted
            // permission throws NullPointerException here.
            this.requestedPermission = accessDecision.requestedPermission().toString();
            this.grantedPermission = accessDecision.grantedPermission().toString();
            this.matchedPrincipal = accessDecision.matchedPrincipal();
            this.secretAdmins = secretAdmins;
            return this;
        }

        public DSSSecretActivity build() {
            // The builder is left unchanged, so calling build again yields a separate activity
            // with the same values.
            DSSSecretActivity activity = new DSSSecretActivity();
            activity.setUser(user);
            activity.setType(type);
            activity.setTimestamp(timestamp);
            activity.setUsage(usage);
            activity.setCategory(category);
            activity.setAdditionalInfo(additionalInfo);
            activity.setRemoteSecretVersion(remoteSecretVersion);
            activity.setRequestedPermission(requestedPermission);
            activity.setGrantedPermission(grantedPermission);
            activity.setMatchedPrincipal(matchedPrincipal);
            activity.setSecretAdmins(secretAdmins);
            return activity;
        }
    }
}
