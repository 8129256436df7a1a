/*
 * Declares storage operations for labeling answers: listing a task's unverified and verified
 * answers, listing, counting and dating answers for a labels dataset view, and upserting one
 * answer. Listings for a labels dataset come wrapped in output-data holders that pair an answer
 * with its data string and optional pre-label.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.datasets.labeling.LabelsDatasetParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface LabelingAnswerCRUDService {
    List<LabelingAnswer> listAllNoCheckMetadata(AuthCtx authCtx, String projectKey, String labelingTaskId) throws Exception;

    List<VerifiedLabelingAnswer> listAllVerifiedNoCheckMetadata(AuthCtx authCtx, String projectKey, String labelingTaskId) throws Exception;

    List<? extends BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> listAllForLabelsDataset(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception;

    long countAnswers(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception;

    long getLastUpdateForLabelsDataset(AuthCtx authCtx, String projectKey, String labelingTaskId, LabelsDatasetParams.View view) throws Exception;

    LabelingAnswer upsertLabelingAnswer(LabelingAnswer answer, LabelingTask labelingTask, AuthCtx authCtx, boolean checkMetadata) throws Exception;

    /**
     * The JSON type field picks the holder: UNVERIFIED, taken from LabelingAnswer.TYPE, for plain
     * answers and VERIFIED for verified ones, so the generic answer field deserializes to the
     * matching answer class.
     */
    @PolyJSON({
            @Mapping(value = LabelingAnswerWithOutputData.class, type = LabelingAnswer.TYPE),
            @Mapping(value = VerifiedLabelingAnswerWithOutputData.class, type = "VERIFIED"),
    })
    abstract class BaseLabelingAnswerWithOutputData<T extends BaseLabelingAnswer> {
        public @Nullable String data;
        public @Nullable Label<?> preLabel;

        public T answer;
    }

    class LabelingAnswerWithOutputData extends BaseLabelingAnswerWithOutputData<LabelingAnswer> {
    }

    class VerifiedLabelingAnswerWithOutputData extends BaseLabelingAnswerWithOutputData<VerifiedLabelingAnswer> {
    }
}
