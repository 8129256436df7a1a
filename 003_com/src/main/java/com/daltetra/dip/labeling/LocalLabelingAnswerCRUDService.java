/*
 * Serves labeling answers from the internal labeling database. Each read resolves the task through
 * LabelingService; the labels-dataset views also resolve its metadata dataset and a view before
 * delegating to LabelingInternalDBService. Writing an answer checks review state, stamps times and
 * the annotator, and saves the answer as pending review. When the task auto-validates and the
 * caller can review, the answer is also recorded at once as the consensus.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.labeling.consensus.ResolutionService;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalLabelingAnswerCRUDService implements LabelingAnswerCRUDService {
    
    @Autowired
    private LabelingInternalDBService labelingInternalDBService;

    @Autowired
    private LabelingService labelingService;
    
    @Autowired
    private ResolutionService resolutionService;
    


    @Override
    public List<LabelingAnswer> listAllNoCheckMetadata(AuthCtx authCtx, String projectKey, String labelingTaskId) throws Exception {
        return labelingInternalDBService.listAllNoCheckMetadata(
            authCtx, 
            labelingService.getLabelingTask(projectKey, labelingTaskId)
        );
    }

    @Override
    public List<VerifiedLabelingAnswer> listAllVerifiedNoCheckMetadata(AuthCtx authCtx, String projectKey, String labelingTaskId) throws Exception {
        return labelingInternalDBService.listAllVerifiedNoCheckMetadata(
            authCtx, 
            labelingService.getLabelingTask(projectKey, labelingTaskId)
        );
    }

    @Override
    public List<? extends BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> listAllForLabelsDataset(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception {
        // The view is passed through unchanged; the same lookup of task and metadata dataset
        // precedes the count and last-update queries below.
        LabelingTask labelingTask = labelingService.getLabelingTask(projectKey, labelingTaskId);
        return labelingInternalDBService.listAllForLabelsDataset(
            authCtx, 
            labelingTask,
            labelingService.getMetadataDataset(labelingTask), 
            view
        );
    }

    @Override
    public long countAnswers(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception {
        LabelingTask labelingTask = labelingService.getLabelingTask(projectKey, labelingTaskId);
        return labelingInternalDBService.countAllForLabelsDataset(
            authCtx, 
            labelingTask, 
            labelingService.getMetadataDataset(labelingTask), 
            view
        );
    }

    @Override
    public long getLastUpdateForLabelsDataset(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception {
        LabelingTask labelingTask = labelingService.getLabelingTask(projectKey, labelingTaskId);
        return labelingInternalDBService.getLastUpdateForLabelsDataset(
            authCtx, 
            labelingTask, 
            labelingService.getMetadataDataset(labelingTask), 
            view
        );
    }
    


    @Override
    public LabelingAnswer upsertLabelingAnswer(LabelingAnswer labelingAnswer, LabelingTask labelingTask, AuthCtx authCtx, boolean canReview) throws Exception {

        // A record that already has a verified answer refuses new answers unless three conditions
        // all hold: the caller can review, is the recorded reviewer, and the task auto-validates.
        // For example, an annotator without review rights gets an IllegalArgumentException.
        Optional<VerifiedLabelingAnswer> verifiedLabelingAnswer = labelingInternalDBService.getVerified(authCtx, labelingTask, labelingAnswer.recordId);
        if (verifiedLabelingAnswer.isPresent()) {
            boolean userReviewedAnswer = verifiedLabelingAnswer.get().reviewer.equals(authCtx.getIdentifier());
            if (!(canReview && userReviewedAnswer && labelingTask.autoValidateAnswers)) {
                throw new IllegalArgumentException("This record has already been reviewed, you cannot submit a new answer for it");
            }
        }

        // Complete metadata
        long currentTime = System.currentTimeMillis();
        // Validation against the task happens before any field is stamped or saved.
        labelingAnswer.validate(labelingTask);
        labelingAnswer.lastUpdateTime = currentTime;
        labelingAnswer.annotatorId = authCtx.getIdentifier();
        // A positive creation time supplied by the caller is kept; zero or negative is replaced
        // with the current time.
        if (labelingAnswer.creationTime <= 0) {
            labelingAnswer.creationTime = currentTime;
        }
        // Every submission resets the status to pending review, even one that is auto-validated
        // just below.
        labelingAnswer.status = LabelingAnswer.AnswerStatus.PENDING_REVIEW;
        labelingInternalDBService.saveAnswer(labelingAnswer);

        // The verified answer takes the submitted label and is saved through the resolution
        // service with the caller's context.
        if (labelingTask.autoValidateAnswers && canReview) {
            VerifiedLabelingAnswer autoVerifiedLabelingAnswer = new VerifiedLabelingAnswer(labelingTask.projectKey, labelingTask.id, labelingAnswer.recordId, labelingAnswer.label);
            resolutionService.saveConsensus(labelingTask, autoVerifiedLabelingAnswer, authCtx); 
        }

        return labelingAnswer;
    }
}
