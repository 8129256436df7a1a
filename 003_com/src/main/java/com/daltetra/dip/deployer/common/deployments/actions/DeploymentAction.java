/*
 * Base record for one action run against a deployment. It holds who asked for it, when it started
 * and ended, whether it is still running, its outcome severity, and the infra and deployment it
 * targets. Subclasses supply the report and the type string, and produce a finished action through
 * completeAction, which the actions service calls with the job result and end time. The annotation
 * pairs each type string with the subclass to build for it when reading polymorphic JSON.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import org.jspecify.annotations.Nullable;

@PolyJSON({
                @Mapping(type="UPDATE", value=DeploymentUpdate.class),
                @Mapping(type="FULL_UPDATE", value=FullDeploymentUpdate.class),
                @Mapping(type="DELETE", value=DeploymentDeletion.class)
        })
public abstract class DeploymentAction {

    protected boolean inProgress;

    protected long startTimestamp;

    // Nullable because an action that has not finished has no end time yet; the initiated deletion
    // passes null here.
    protected @Nullable Long endTimestamp;

    protected PublicUser requester;

    // Outcome severity; null for a running deletion, and ERROR or SUCCESS once a deletion is
    // completed.
    protected InfoMessage.Severity status;

    protected AbstractDeploymentInfra infra;

    protected AbstractDeployment deployment;

    // Leaves every field at its Java default.
    protected DeploymentAction() {}

    protected DeploymentAction(boolean inProgress, long startTimestamp, @Nullable Long endTimestamp, PublicUser requester,
                               InfoMessage.@Nullable Severity status, AbstractDeploymentInfra infra, AbstractDeployment deployment){
        this.inProgress = inProgress;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.requester = requester;
        this.status = status;
        this.infra = infra;
        this.deployment = deployment;
    }

    // Wraps the stored report as an already completed future response
    protected @Nullable FutureResponse<Object> asFutureResponse() {
        FutureResponse<Object> futureResponse = new FutureResponse<>();
        // Flags a result as present even when the subclass report is null.
        futureResponse.hasResult = true;
        futureResponse.result = getReport();

        return futureResponse;
    }

    // Deletion returns a new finished instance here, and the service stores whatever object is
    // returned rather than the receiver.
    protected abstract DeploymentAction completeAction(Object report, long endTimestamp);

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean value) {
        this.inProgress = value;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public PublicUser getRequester(){
        return requester;
    }

    public InfoMessage.Severity getStatus() {
        return status;
    }

    public AbstractDeploymentInfra getInfra() {
        return infra;
    }

    public AbstractDeployment getDeployment() {
        return deployment;
    }

    public abstract @Nullable Object getReport();

    // Used in the service's start and end log lines; for a deletion it matches the DELETE tag in
    // the annotation above.
    public abstract String getType();
}
