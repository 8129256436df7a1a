/*
 * Serves labeling records to annotators and reviewers by fetching them through the internal
 * labeling DB service and, for named-entity tasks, attaching tokens to the record text before
 * returning them. Each method other than import first resolves the task's metadata dataset from
 * LabelingService and passes it, with the caller's auth context, to storage; listReviewRecordInfo
 * does so only for a non-empty id list. Records to annotate are tokenized from their text alone,
 * while records to review are tokenized with their unreviewed and verified answers also handed to
 * the tokenizer. Imported answers go straight to storage.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.labeling.text.TokenizedTextLabelingRecord;
import com.daltetra.dip.labeling.text.Tokenizer;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AnnotationService {

    @Autowired
    private LabelingInternalDBService labelingInternalDBService;
    @Autowired
    private LabelingService labelingService;

    /**
     * Asks storage for a batch of at most one record and passes the nullable current record id
     * through unchanged; when the batch is empty, the wrapper is built around a null record.
     */
    public LabelingRecordToAnnotate getNextRecordToAnnotate(AuthCtx user, LabelingTask labelingTask, @Nullable String currentRecordId) throws
            Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        List<LabelingRecord> records = labelingInternalDBService.getNextRecordsToAnnotate_NT(user, labelingTask, metadataDataset,
                1, currentRecordId);

        for (LabelingRecord record : records) {
            enrichRecord(record, labelingTask);
        }
        LabelingRecord record = records.size() > 0 ? records.get(0) : null;
        return new LabelingRecordToAnnotate(record);
    }

    /**
     * Returns null when storage finds no record with this id, and only a record that exists is
     * enriched.
     */
    public @Nullable LabelingRecord getRecord(AuthCtx authCtx, LabelingTask labelingTask, String recordId) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        LabelingRecord record = labelingInternalDBService.getRecord(authCtx, labelingTask, metadataDataset, recordId);
        if (record != null) {
            enrichRecord(record, labelingTask);
        }
        return record;
    }

    /**
     * Mutates the record in place. Only named-entity tasks are touched, and they rely on the task
     * being a TokenizedTextLabelingTask and the record a TokenizedTextLabelingRecord; other task
     * types leave the record unchanged.
     */
    private void enrichRecord(LabelingRecord record, LabelingTask labelingTask) {
        if (labelingTask.type == LabelingTask.LabelingTaskType.NAMED_ENTITY_EXTRACTION) {
            Tokenizer tokenizer = Tokenizer.getTokenizer(((TokenizedTextLabelingTask)labelingTask).tokenizationParam);
            TokenizedTextLabelingRecord textRecord = (TokenizedTextLabelingRecord) record;
            textRecord.setTokens(tokenizer.tokenize(textRecord.text));
        }
    }

    public List<String> getRecordIdsToReview(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        return labelingInternalDBService.getAnnotatedButNotReviewedRecordIds_NT(authCtx, labelingTask, metadataDataset);
    }

    public List<String> getReviewedRecordIds(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        return labelingInternalDBService.getReviewedRecordIds(authCtx, labelingTask, metadataDataset);
    }

    public List<ReviewRecordInfo> listReviewRecordInfo(AuthCtx authCtx, LabelingTask labelingTask, List<String> recordIds) throws Exception {
        // A null or empty id list returns the shared immutable empty list without resolving the
        // metadata dataset or calling storage.
        if (recordIds == null || recordIds.isEmpty()) {
            return Collections.emptyList();
        }

        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        List<LabelingRecord> records = labelingInternalDBService.getRecords(authCtx, labelingTask, metadataDataset, recordIds);

        List<ReviewRecordInfo> results = new ArrayList<>();

        // Each record costs two more storage calls: one for its verified answer, where an absent
        // answer becomes null, and one for its answers not yet reviewed.
        for (LabelingRecord record : records) {
            VerifiedLabelingAnswer verifiedAnswer = labelingInternalDBService.getVerified(authCtx, labelingTask, record.id).orElse(null);
            List<LabelingAnswer> answers = labelingInternalDBService.listNotReviewed(authCtx, labelingTask, record.id);
            enrichRecordToReview(record, labelingTask, answers, verifiedAnswer);

            results.add(new ReviewRecordInfo(labelingTask, record, verifiedAnswer, answers));
        }

        return results;
    }

    private void enrichRecordToReview(LabelingRecord record, LabelingTask labelingTask, List<LabelingAnswer> answers, VerifiedLabelingAnswer
            verifiedAnswer) {
        if (labelingTask.type == LabelingTask.LabelingTaskType.NAMED_ENTITY_EXTRACTION) {
            TokenizedTextLabelingRecord textRecord = (TokenizedTextLabelingRecord) record;

            // Copies the answers so that appending the verified answer does not change the list
            // that the caller later stores in ReviewRecordInfo.
            List<BaseLabelingAnswer> allAnswers = Lists.newArrayList(answers);
            if (verifiedAnswer != null) {
                allAnswers.add(verifiedAnswer);
            }

            Tokenizer tokenizer = Tokenizer.getTokenizer(((TokenizedTextLabelingTask)labelingTask).tokenizationParam);
            textRecord.setTokens(tokenizer.tokenizeWithInferredMechanism(textRecord.text, allAnswers));
        }
    }

    public List<String> listAnnotatorIds(AuthCtx authCtx, LabelingTask labelingTask) throws Exception {
        Dataset metadataDataset = labelingService.getMetadataDataset(labelingTask);
        return labelingInternalDBService.listAnnotatorIds(authCtx, labelingTask, metadataDataset);
    }

    /**
     * No validation happens here; the answers are handed to storage exactly as given.
     */
    public void importLabelingAnswers(List<BaseLabelingAnswer> answers) throws Exception {
        labelingInternalDBService.saveAnswers(answers);
    }
}
