/*
 * Computes a record's consensus answer. The task's dispatcher groups the answers into regions, the
 * label computer chosen for the task turns non-conflicting regions into a label, and an optional
 * comment computer then settles that label's comment. All collaborators are fixed once per task in
 * the constructor, so one instance serves every record of the task. A null result means no
 * consensus: a conflicting region, no regions on a type that forbids empty labels, or a comment
 * conflict.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcher;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcherFactory;

import java.util.List;

public class ConsensusLabelingAnswerComputerImpl implements ConsensusLabelingAnswerComputer {

    private final ConsensusLabelComputer consensusLabelComputer;
    private final ConsensualCommentComputer consensualCommentComputer;
    private final LabelingTask labelingTask;
    private final LabelingRegionDispatcher<? extends Annotation> dispatcher;

    public ConsensusLabelingAnswerComputerImpl(LabelingTask labelingTask) {
        this.consensusLabelComputer = ConsensusLabelComputerFactory.getConsensusComputer(labelingTask.type, labelingTask.getConsensusStrategy());
        this.dispatcher = LabelingRegionDispatcherFactory.getDispatcher(labelingTask);
        this.labelingTask = labelingTask;
        // Null when comments are disabled for the task; compute then skips the comment step and
        // leaves the label's comment as the label computer set it.
        this.consensualCommentComputer = this.labelingTask.hasCommentsEnabled() ? new ConsensualCommentComputer(labelingTask.commentSettings.autoValidateStrategy) : null;
    }

    @Override
    public VerifiedLabelingAnswer compute(String recordId, List<LabelingAnswer> answers) {
        VerifiedLabelingAnswer consensusAnswer = null;

        List<? extends LabelingRegion<? extends Annotation>> regions = dispatcher.dispatch(answers);

        // A single conflicting region blocks consensus for the whole record.
        if (!regions.stream().anyMatch(r -> r.conflicting)) {
            // Zero regions yields a label only when the task type allows empty annotations.
            if (regions.size() >= 1 || labelingTask.type.emptyAnnotationsAllowed) {
                Label<?> consensusLabel = consensusLabelComputer.compute(regions);
                consensusAnswer = new VerifiedLabelingAnswer(labelingTask.projectKey, labelingTask.id, recordId, consensusLabel);
            }
        }

        // Compute the consensus comment
        if (consensusAnswer != null && consensualCommentComputer != null) {
            ConsensualCommentComputer.Result commentConsensus = consensualCommentComputer.compute(LabelingAnswer.extractComments(answers));
            // A comment conflict discards the computed label as well, so the record stays
            // unresolved.
            if (commentConsensus.conflict) {
                return null;
            }
            consensusAnswer.label.comment = commentConsensus.comment;
        }

        return consensusAnswer;

    }
}
