/*
 * Saves consensus answers for labeling records, either one record on request or in bulk as a
 * background future covering every annotated but unreviewed record of a task. Both paths use
 * prepareConsensusAnswersForSaving, which marks each annotator's answer as reviewed, scores it
 * against the consensus and stamps one shared timestamp on all of them. The bulk path runs
 * ResolveConsensualRecordsThread through the future service. That thread is serialized to JSON as
 * just its owner and task, and its constructor re-injects its Spring services whenever it is
 * rebuilt.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.score.LabelingScoreComputer;
import com.daltetra.dip.labeling.score.LabelingScoreComputerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResolutionService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private LabelingInternalDBService labelingInternalDBService;

    /**
     * Loads every answer on the consensus's record and marks each one reviewed against the given
     * consensus. It then writes the consensus, followed by the updated answers. It returns the
     * same consensus object, which now carries the review metadata.
     */
    public VerifiedLabelingAnswer saveConsensus(LabelingTask labelingTask, VerifiedLabelingAnswer consensusAnswer, AuthCtx authCtx) throws Exception {
        List<LabelingAnswer> answers = labelingInternalDBService.listAll(authCtx, labelingTask, consensusAnswer.recordId);

        prepareConsensusAnswersForSaving(labelingTask, authCtx, consensusAnswer, answers);

        labelingInternalDBService.saveAnswer(consensusAnswer);
        labelingInternalDBService.saveAnswers(answers);
        return consensusAnswer;
    }

    /**
     * Changes the answers and the consensus in place. One currentTime value is shared, so the
     * review, update and creation times of a record match exactly. Each answer's verifiedLabel
     * comes from the task's score computer comparing that answer with the consensus.
     */
    private static void prepareConsensusAnswersForSaving(LabelingTask labelingTask, AuthCtx authCtx, VerifiedLabelingAnswer consensusAnswer, List<LabelingAnswer> answers) {
        LabelingScoreComputer<?, ?> computer = LabelingScoreComputerFactory.getScoreComputer(labelingTask);

        long currentTime = System.currentTimeMillis();
        for (LabelingAnswer answer : answers) {
            answer.status = LabelingAnswer.AnswerStatus.REVIEWED;
            answer.reviewer = authCtx.getIdentifier();
            answer.reviewTime = currentTime;
            answer.verifiedLabel = computer.computeVerifiedLabel(answer, consensusAnswer);
            answer.lastUpdateTime = currentTime;
        }
        consensusAnswer.lastUpdateTime = currentTime;
        consensusAnswer.creationTime = currentTime;
        consensusAnswer.reviewer = authCtx.getIdentifier();
    }

    /**
     * Describes the job for the future service: a simple payload typed
     * labeling_resolve_consensual_records that targets this task in its project. The method is
     * static so the thread's constructor can call it without a service instance.
     */
    public static FuturePayload buildFuturePayload(LabelingTask labelingTask) {
        FuturePayload fp = FuturePayload.newSimple("labeling_resolve_consensual_records", "Resolve consensual records");
        fp.targets.add(new FuturePayload.FuturePayloadTarget(
                labelingTask.getProjectKey(),
                labelingTask.id,
                "Labeling task " + labelingTask.id + " of project " + labelingTask.getProjectKey(),
                null));

        return fp;
    }

    /**
     * Background job that resolves every pending record of one task and returns the resolved count
     * and the duration.
     */
    static class ResolveConsensualRecordsThread extends SimpleFutureThread<ResolutionResult> {
        private final FuturePayload futurePayload;
        private final LabelingTask labelingTask;

        /**
         * These fields are filled by the autowire call in the constructor, because instances are
         * created with new rather than by Spring, including after JSON deserialization.
         */
        @Autowired
        private LabelingInternalDBService labelingInternalDBService;
        @Autowired
        private LabelingService labelingService;

        static {
            // Only owner and labelingTask are persisted. The payload and services are rebuilt by
            // the constructor when the thread is deserialized.
            JSON.registerAdapter(ResolveConsensualRecordsThread.class, new JSON.Adapter<ResolveConsensualRecordsThread>() {
                @Override
                public ResolveConsensualRecordsThread deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    LabelingTask labelingTask = ctx.deserialize(jsonObj.get("labelingTask"), LabelingTask.class);
                    return new ResolveConsensualRecordsThread(labelingTask, owner);
                }

                @Override
                public JsonElement serialize(ResolveConsensualRecordsThread resolveConsensualRecordsThread, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.add("owner", ctx.serialize(resolveConsensualRecordsThread.owner));
                    ret.add("labelingTask", ctx.serialize(resolveConsensualRecordsThread.labelingTask));
                    return ret;
                }
            });
        }

        public ResolveConsensualRecordsThread(LabelingTask labelingTask, DSSAuthCtx authCtx) {
            super(authCtx);
            this.labelingTask = labelingTask;
            this.futurePayload = buildFuturePayload(labelingTask);
            // Injects the @Autowired fields; without this call, compute would use null services.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        public ResolutionResult compute() throws Exception {
            Dataset metadataDataset = labelingService.getMetadataDataset(this.labelingTask);
            // One consensus computer serves the whole run, since its collaborators depend only on
            // the task.
            ConsensusLabelingAnswerComputer consensusAnswerComputer = new ConsensusLabelingAnswerComputerImpl(labelingTask);


            long start = System.currentTimeMillis();
            // Record ids are fetched once, so records annotated after this lookup are left for a
            // later run.
            List<String> recordIdsToResolve = labelingInternalDBService.getAnnotatedButNotReviewedRecordIds_NT(
                    this.owner,
                    this.labelingTask,
                    metadataDataset
            );

            int nbResolvedRecords = 0;
            int nbConflictingRecords = 0;
            List<BaseLabelingAnswer> answersToSave = new ArrayList<>();
            // Each record is handled on its own. A null consensus, from a conflict or from no
            // label, counts as conflicting and leaves that record's answers unchanged.
            for (String recordIdToReview : recordIdsToResolve) {
                List<LabelingAnswer> answers = labelingInternalDBService.listAll(this.owner, this.labelingTask, recordIdToReview);
                VerifiedLabelingAnswer consensusAnswer = consensusAnswerComputer.compute(recordIdToReview, answers);

                if (consensusAnswer != null) {
                    ResolutionService.prepareConsensusAnswersForSaving(labelingTask, owner, consensusAnswer, answers);
                    // The consensus and its updated answers are queued together, and nothing is
                    // written until the loop ends.
                    answersToSave.add(consensusAnswer);
                    answersToSave.addAll(answers);
                    nbResolvedRecords++;
                } else {
                    nbConflictingRecords++;
                }
            }
            // One bulk save happens after the loop, so an exception thrown inside the loop means
            // nothing from this run is saved.
            labelingInternalDBService.saveAnswers(answersToSave);

            // The timing starts after the metadata dataset and computer are set up, so it covers
            // only the id lookup, the loop and the save.
            long timeInMs = System.currentTimeMillis() - start;
            logger.info("Done resolving consensual record: nbResolved=" + nbResolvedRecords + ", nbConflicting=" + nbConflictingRecords + " (in " + timeInMs + "ms)");

            return new ResolutionResult(nbResolvedRecords, timeInMs);
        }

    }

    /**
     * Callers must pass a DSSAuthCtx, since any other AuthCtx fails the cast with
     * ClassCastException. The method returns the future service's response for the started job.
     */
    public FutureResponse<ResolutionResult> resolveConsensualRecordsInFuture(LabelingTask labelingTask, AuthCtx authCtx) throws Exception {
        ResolveConsensualRecordsThread ft = new ResolveConsensualRecordsThread(labelingTask, (DSSAuthCtx) authCtx);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<ResolutionResult>>() {
        });
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.labeling.resolution.service");
}
