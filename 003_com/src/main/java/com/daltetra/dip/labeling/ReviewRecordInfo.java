/*
 * Builds the review view of one record from all answers given for it. The constructor computes
 * every field once. Regions come from the dispatcher chosen for the task. Comments are extracted
 * from the answers. They are then run through a ConsensualCommentComputer set with the task's
 * auto-validate strategy, which yields a conflict flag and a suggested comment. verifiedAnswer
 * stays null when no verified answer is passed.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.labeling.consensus.ConsensualCommentComputer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcherFactory;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Review info for a single {@link LabelingRecord}.
 * Basically a view of a record with all its details.
 */
@UIModel
public class ReviewRecordInfo {
    public final String id;
    public final LabelingRecord record;
    @Nullable
    public final VerifiedLabelingAnswer verifiedAnswer;
    public final List<? extends LabelingRegion<? extends Annotation>> regions;
    public final Map<String, String> comments;
    public final boolean commentConflict;
    public final String commentSuggestion;

    public ReviewRecordInfo(LabelingTask labelingTask, LabelingRecord record, @Nullable VerifiedLabelingAnswer verifiedAnswer, List<LabelingAnswer> answers) {
        this.record = record;
        // The id is copied from the record so the view can be keyed without reaching into it.
        this.id = record.id;
        this.verifiedAnswer = verifiedAnswer;
        this.regions = LabelingRegionDispatcherFactory.getDispatcher(labelingTask).dispatch(answers);
        this.comments = LabelingAnswer.extractComments(answers);
        // The outcome depends on the task's comment settings, so the same comments can give
        // different suggestions under different strategies.
        ConsensualCommentComputer.Result consensualComment = new ConsensualCommentComputer(labelingTask.commentSettings.autoValidateStrategy).compute(comments);
        this.commentConflict = consensualComment.conflict;
        this.commentSuggestion = consensualComment.comment;
    }
}
