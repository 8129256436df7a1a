/*
 * Describes what started a data quality run, as a polymorphic JSON type whose "type" string maps
 * to one subclass each. Build, ScenarioStep and Manual carry the ids that sameRunAs compares to
 * tell whether two origins belong to the same run; the other variants carry no fields. parse turns
 * a stored string back into an origin and falls back to Unknown for blank input.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

@PolyJSON(
        value = {
                @Mapping(value = DataQualityRunOrigin.Unknown.class, type = "UNKNOWN"),
                @Mapping(value = DataQualityRunOrigin.Manual.class, type = "MANUAL"),
                @Mapping(value = DataQualityRunOrigin.ScenarioStep.class, type = "SCENARIO"),
                @Mapping(value = DataQualityRunOrigin.RedactedScenarioStep.class, type = "REDACTED_SCENARIO"),
                @Mapping(value = DataQualityRunOrigin.Build.class, type = "BUILD"),
                @Mapping(value = DataQualityRunOrigin.RedactedBuild.class, type = "REDACTED_BUILD"),
                @Mapping(value = DataQualityRunOrigin.External.class, type = "EXTERNAL"),
                @Mapping(value = DataQualityRunOrigin.PublicAPI.class, type = "PUBLIC_API"),
                @Mapping(value = DataQualityRunOrigin.Test.class, type = "TEST"),
        },
        enumClass = DataQualityRunOrigin.DataQualityRunType.class
)
public abstract class DataQualityRunOrigin {
    public enum DataQualityRunType {
        UNKNOWN,
        MANUAL,
        SCENARIO,
        REDACTED_SCENARIO,
        BUILD,
        REDACTED_BUILD,
        EXTERNAL,
        PUBLIC_API,
        TEST
    }

    public static class Unknown extends DataQualityRunOrigin {
    }

    public static class Manual extends DataQualityRunOrigin {
        /**
         * A fresh small key per instance, so two Manual origins created separately do not match in
         * sameRunAs unless one's runId is overwritten.
         */
        public String runId = SecretKeyGenerator.generateSmall();
    }

    public static class Test extends DataQualityRunOrigin {
    }

    public static class External extends DataQualityRunOrigin {
    }

    public static class PublicAPI extends DataQualityRunOrigin {
    }

    public static abstract class AbstractScenarioStep extends DataQualityRunOrigin {
    }

    public static class ScenarioStep extends AbstractScenarioStep {
        public String projectKey;
        public String scenarioId;
        public String runId;

        /**
         * Leaves all three fields null.
         */
        private ScenarioStep() {
        }

        public ScenarioStep(String projectKey, String scenarioId, String runId) {
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.runId = runId;
        }
    }

    public static class RedactedScenarioStep extends AbstractScenarioStep {
    }

    public static abstract class AbstractBuild extends DataQualityRunOrigin {
    }

    public static class Build extends AbstractBuild {
        public String projectKey;
        public String jobId;

        private Build() {
        }

        public Build(String projectKey, String jobId) {
            this.projectKey = projectKey;
            this.jobId = jobId;
        }
    }

    public static class RedactedBuild extends AbstractBuild {
    }

    // Set at construction from JSON.getEnumType for the runtime instance, so no subclass has to
    // set it itself.
    public DataQualityRunType type = (DataQualityRunType) JSON.getEnumType(this);

    public static DataQualityRunOrigin parse(@Nullable String serialized) {
        // Null, empty or whitespace-only input gives Unknown rather than a parse failure.
        if (StringUtils.isBlank(serialized)) {
            return new Unknown();
        }
        return JSON.parse(serialized, DataQualityRunOrigin.class);
    }

    public boolean isMultiPartitionCapable() {
        // The redacted variants extend the abstract bases, not Build or ScenarioStep, so they
        // return false here along with Unknown, Test, External and PublicAPI.
        return (this instanceof Build) || (this instanceof Manual) || (this instanceof ScenarioStep);
    }

    public boolean sameRunAs(DataQualityRunOrigin o2) {
        if ((this instanceof Build) && (o2 instanceof Build)) {
            // Only jobId is compared, not projectKey, and this origin's jobId must be non-null.
            return ((Build) this).jobId.equals(((Build) o2).jobId);
        } else if ((this instanceof ScenarioStep) && (o2 instanceof ScenarioStep)) {
            // scenarioId and runId both have to match; projectKey is not compared.
            return ((ScenarioStep) this).scenarioId.equals(((ScenarioStep) o2).scenarioId) && ((ScenarioStep) this).runId.equals(((ScenarioStep) o2).runId);
        } else if ((this instanceof Manual) && (o2 instanceof Manual)) {
            return ((Manual) this).runId.equals(((Manual) o2).runId);
        } else {
            // Mixed kinds and every other kind, Unknown included, never match, even when an origin
            // is compared with itself.
            return false;
        }
    }
}
