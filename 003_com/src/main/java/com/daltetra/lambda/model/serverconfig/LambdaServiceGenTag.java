package com.daltetra.lambda.model.serverconfig;

import org.jspecify.annotations.Nullable;

public class LambdaServiceGenTag {
    public String generationId;
    public long createdOn;
    public String createdBy;
    public @Nullable String createdWithInstallId;
    public String createdOnNodeId;
    public String createdOnNodeUrl;
    public String originalProjectKey;
    public String createdWithDSSVersion;
    public String createdWithDSSConfVersion;
    public @Nullable String releaseNotes;

    public static class WithStatus extends LambdaServiceGenTag {
        public boolean mounted;

        /**
         * How much of the API nodes mounted this gen and fully processed the mapping catalog.
         */
        public double mapped;

        public String deployerKeyHash;
    }
}
