/*
 * Records the outcome of governing one artifact: its id, the id it got when governed, a status and
 * a reason. Three factories each fix the status and take the rest from the caller.
 */
package com.daltetra.gh.core.models.governance;

import org.jspecify.annotations.Nullable;

public class GovernanceResult {

    public String daltetraArtifactId;
    /**
     * Only buildGoverned assigns this; results from buildNothing and buildHidden keep it null.
     */
    public @Nullable String governArtifactId;
    public GovernanceResultStatus status;
    public GovernanceResultStatusReason reason;

    public enum GovernanceResultStatus {
        GOVERNED,
        HIDDEN,
        DID_NOTHING
    }

    /**
     * Gives the reason a status was reached; buildGoverned always uses AS_STATED, while the other
     * two factories take the reason from the caller.
     */
    public enum GovernanceResultStatusReason {
        AS_STATED,
        ALREADY_GOVERNED,
        ALREADY_HIDDEN,
        PARENT_NOT_GOVERNED,
        PARENT_HIDDEN,
        LICENSE_RESTRICTION,
        ERROR
    }

    /**
     * For example, buildNothing(id, ALREADY_GOVERNED) yields status DID_NOTHING with reason
     * ALREADY_GOVERNED and a null governArtifactId.
     */
    public static GovernanceResult buildNothing(String daltetraArtifactId, GovernanceResultStatusReason reason){
        var governanceResult = new GovernanceResult();
        governanceResult.status = GovernanceResultStatus.DID_NOTHING;
        governanceResult.daltetraArtifactId = daltetraArtifactId;
        governanceResult.reason = reason;
        return  governanceResult;
    }

    public static GovernanceResult buildGoverned(String daltetraArtifactId, String governArtifactId){
        var governanceResult = new GovernanceResult();
        governanceResult.status = GovernanceResultStatus.GOVERNED;
        governanceResult.daltetraArtifactId = daltetraArtifactId;
        governanceResult.governArtifactId = governArtifactId;
        governanceResult.reason = GovernanceResultStatusReason.AS_STATED;
        return  governanceResult;
    }

    /**
     * The reason is supplied by the caller, for example PARENT_HIDDEN or ALREADY_HIDDEN.
     */
    public static GovernanceResult buildHidden(String daltetraArtifactId, GovernanceResultStatusReason reason){
        var governanceResult = new GovernanceResult();
        governanceResult.status = GovernanceResultStatus.HIDDEN;
        governanceResult.daltetraArtifactId = daltetraArtifactId;
        governanceResult.reason = reason;
        return  governanceResult;
    }

    /**
     * A null id prints as the text null inside the quotes, because string concatenation turns null
     * into "null".
     */
    @Override
    public String toString() {
        return "GovernanceResult{" +
                "daltetraArtifactId='" + daltetraArtifactId + '\'' +
                ", governArtifactId='" + governArtifactId + '\'' +
                ", status=" + status +
                ", reason=" + reason +
                '}';
    }
}
