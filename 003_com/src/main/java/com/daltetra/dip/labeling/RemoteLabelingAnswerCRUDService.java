/*
 * Gives access to labeling answers from a container by calling a remote Intercom endpoint. Only
 * listAllForLabelsDataset does any work: it opens a client, sends a form request and returns the
 * deserialized answers. The metadata listings, the count, the last-update lookup and the upsert
 * each throw NotImplementedException without contacting the remote side.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;

/**
 * Provide a way to access {@link LabelingAnswer}s from a remote location.
 */
public class RemoteLabelingAnswerCRUDService implements LabelingAnswerCRUDService {

    @Override
    public List<LabelingAnswer> listAllNoCheckMetadata(AuthCtx authCtx, String projectKey, String labelingTaskId)
            throws Exception {
        throw new NotImplementedException("accessing labeling answers metadata from a container is not supported");

    }

    @Override
    public List<VerifiedLabelingAnswer> listAllVerifiedNoCheckMetadata(AuthCtx authCtx, String projectKey,
            String labelingTaskId) throws Exception {
        throw new NotImplementedException("accessing labeling answers metadata from a container is not supported");
    }

    /**
     * Call Intercom to access on the listing on remote location and deserialize the results
     */
    @Override
    public List<? extends BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> listAllForLabelsDataset(
            AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception {
        // Try-with-resources closes the client after the call, including when the request or the
        // deserialization throws.
        try (TicketBasedIntercomAPIClient client = CDEProcessUtils.newIntercomAPIClient()) {
            // The trailing arguments are name and value pairs sent as form parameters: projectKey,
            // labelingTaskId and view. The reply is mapped onto LabelingAnswersResponse. authCtx
            // is not passed along.
            LabelingAnswersResponse response = client.getForm("/tintercom/labeling/list-answers",
                    LabelingAnswersResponse.class, "projectKey", projectKey, "labelingTaskId", labelingTaskId, "view",
                    view);
            // The answers list is returned as deserialized, with no filtering or copying here.
            return response.answers;
        }
    }

    @Override
    public long countAnswers(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view)
            throws Exception {
        // Unlike the other unsupported calls, this message includes the project, task and view it
        // was asked for.
        throw new NotImplementedException(String.format(
                "accessing labeling answers from a container is not supported for project %s and labeling task %s and view %s",
                projectKey, labelingTaskId, view));
    }

    @Override
    public long getLastUpdateForLabelsDataset(AuthCtx authCtx, String projectKey, String labelingTaskId,
            LabelsDatasetParams.View view) throws Exception {
        throw new NotImplementedException("accessing last labeling answer date from a container is not supported");
    }

    /**
     * Saving a {@link LabelingAnswer} is not supported when retrieving answers from a remote location
     */
    @Override
    public LabelingAnswer upsertLabelingAnswer(LabelingAnswer labelingAnswer, LabelingTask labelingTask,
            AuthCtx authCtx, boolean canReview) throws Exception {
        throw new NotImplementedException("Creating labeling answers from a container is not supported");
    }
}
