/*
 * Takes backend events from the queue loop inherited from AbstractUnifiedMonitoringQueueHandler
 * and sends each one, by event name, to a handler that updates unified monitoring state. Two
 * computation services do the work: the design service keeps proxy model listings in step with
 * creates, edits, deletes and version deletions, and the model status service records evaluation
 * store check results, removed checks, deleted stores and renamed stores. run() skips the loop on
 * a deployer install and otherwise names the thread before delegating. handleQueueEvent never
 * passes a handler's Exception on to its caller; it logs it with the event name.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.MesChecksDeletedEvent;
import com.daltetra.dip.server.notifications.backend.MesChecksRunCompletedEvent;
import com.daltetra.dip.server.notifications.backend.MesRenamedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UnifiedMonitoringQueueHandler extends AbstractUnifiedMonitoringQueueHandler {

    @Autowired UnifiedMonitoringDesignComputationService unifiedMonitoringDesignComputationService;
    @Autowired UnifiedMonitoringModelStatusComputationService unifiedMonitoringModelStatusComputationService;

    @Override
    public void run() {
        // On an install whose node type is "deployer", run returns before the inherited loop
        // starts, so no queued event is handled on that node.
        if ("deployer".equals(DKUApp.getInstallNodeType())) return;
        // This renames whichever thread runs this Runnable, which is the thread
        // UnifiedMonitoringQueueHandlerManager starts.
        Thread.currentThread().setName("unified-monitoring-queue-handler");
        super.run();
    }

    @Override
    public void handleQueueEvent(BackendEvent event) {
        try {
            // The cast in each case is valid only if the publisher pairs each name with the
            // matching event subclass; a mismatch throws ClassCastException, which the catch below
            // logs.
            switch (event.getName()) {
                case "mes-checks-run-completed":
                    handleMesChecksRunCompletedEvent((MesChecksRunCompletedEvent) event);
                    break;
                case "mes-checks-deleted":
                    handleMesChecksDeletedEvent((MesChecksDeletedEvent) event);
                    break;
                case "object-change":
                    handleTaggableObjectChangedEvent((TaggableObjectChangedEvent) event);
                    break;
                case "model-version-deleted":
                    handleProxyModelVersionDeletedEvent((ModelVersionDeletedEvent) event);
                    break;
                case "mes-renamed-event":
                    handleMesRenamedEvent((MesRenamedEvent) event);
                    break;
                // Names outside these five are logged at info level and dropped without any state
                // change.
                default:
                    logger.infoV("Ignoring invalid event type: %s", event.getName());
            }
        } catch (Exception e) {
            logger.errorV(e, "Error while handling event %s", event.getName());
        }
    }

    private void handleMesChecksRunCompletedEvent(MesChecksRunCompletedEvent event) throws Exception {
        logger.infoV("Handling event of type %s", event.getName());

        // The evaluation id is built from the three event fields only to derive the model it
        // evaluates; the status is then keyed by project, store and that model, and stamped with
        // the event's timestamp.
        FullModelEvaluationId fullModelEvaluationId = new FullModelEvaluationId(event.projectKey, event.mesId, event.modelEvaluationId);
        FullModelId fullModelId = fullModelEvaluationId.getUnderlyingModel();
        unifiedMonitoringModelStatusComputationService.updateOrCreateMesMonitoringStatus
                (event.projectKey, event.mesId, fullModelId, event.checkResults, event.timestamp);
    }

    private void handleMesChecksDeletedEvent(MesChecksDeletedEvent event) throws IOException {
        logger.infoV("Handling event of type %s", event.getName());

        unifiedMonitoringModelStatusComputationService.deleteChecksFromMonitorings
                (event.projectKey, event.mesId, event.checkLabels);
    }

    private void handleTaggableObjectChangedEvent(TaggableObjectChangedEvent event) throws IOException {
        logger.infoV("Handling event of type %s", event.getName());

        // Only proxy saved models qualify: the details must hold a savedModelType primitive whose
        // string equals PROXY_MODEL's name. The null check skips details that lack the field, and
        // every other saved model type falls through with nothing done.
        if (event.objectType == ITaggingService.TaggableType.SAVED_MODEL && event.details.getAsJsonPrimitive("savedModelType") != null && event.details.getAsJsonPrimitive("savedModelType").getAsString().equals(SavedModel.SavedModelType.PROXY_MODEL.toString())) {
            handleProxyModelChangedEvent(event);
        }
        else if (event.objectType == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
            handleModelEvaluationStoreChangedEvent(event);
        }
    }

    private void handleProxyModelVersionDeletedEvent(ModelVersionDeletedEvent event) throws IOException {
        logger.infoV("Handling event of type %s", event.getName());

        // The event carries the model id as a string, which parse turns into a FullModelId before
        // the version listing is deleted.
        FullModelId fmi = FullModelId.parse(event.fullModelId);
        unifiedMonitoringDesignComputationService.deleteProxyModelVersionListing(fmi);
    }

    private void handleProxyModelChangedEvent(TaggableObjectChangedEvent event) throws IOException {
        // Create, edit and delete all trigger the same listing refresh by project and object id;
        // any other action on a proxy model is ignored.
        if (event.action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_CREATE ||
            event.action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_EDIT ||
            event.action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_DELETE) {
            unifiedMonitoringDesignComputationService.updateProxyModelListing(event.projectKey, event.objectId);
        }
    }

    private void handleModelEvaluationStoreChangedEvent(TaggableObjectChangedEvent event) throws IOException {
        // The purge is keyed by the store's object id alone; the event's project key is not
        // passed.
        if (event.action == TaggableObjectChangedEvent.ActionType.MODEL_EVALUATION_STORE_DELETE) {
            unifiedMonitoringModelStatusComputationService.purgeMesFromModelStatuses(event.objectId);
        }
    }

    private void handleMesRenamedEvent(MesRenamedEvent event) throws IOException {
        logger.infoV("Handling event of type %s", event.getName());

        unifiedMonitoringModelStatusComputationService.updateMesDisplayNameInModelStatuses(event.mesId, event.mesDisplayName);
    }

    /**
     * The logger is shared by every handler method and also by the base class's fields.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringQueueHandler");
}
