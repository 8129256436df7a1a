/*
 * Maps a labeling task type and a consensus strategy to the computer that builds the consensus
 * label. The three classification types, record free text and named entity extraction accept only
 * MAJORITY, while object detection accepts only AVERAGE. Any other pairing, or a type not listed,
 * throws IllegalStateException. An unsupported configuration therefore fails when the computer is
 * requested, before any record is processed.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.LabelingTask;

public class ConsensusLabelComputerFactory {
    public static ConsensusLabelComputer<? extends Annotation> getConsensusComputer(LabelingTask.LabelingTaskType labelingTaskType, LabelingTask.ConsensusStrategy strategy) {
        switch (labelingTaskType) {
            // Record, image and text classification share one computer, which works only on each
            // annotation's category.
            case RECORD_CLASSIFICATION:
            case IMAGE_CLASSIFICATION:
            case TEXT_CLASSIFICATION:
                if (strategy == LabelingTask.ConsensusStrategy.MAJORITY) {
                    return new ClassificationMajorityConsensusLabelComputer();
                } else {
                    throw new IllegalStateException("Unsupported strategy: " + strategy);
                }
            case RECORD_FREETEXT:
                if (strategy == LabelingTask.ConsensusStrategy.MAJORITY) {
                    return new FreeTextConsensusLabelComputer();
                } else {
                    throw new IllegalStateException("Unsupported strategy: " + strategy);
                }
            case OBJECT_DETECTION:
                if (strategy == LabelingTask.ConsensusStrategy.AVERAGE) {
                    return new ObjectDetectionAverageConsensusLabelComputer();
                } else {
                    throw new IllegalStateException("Unsupported strategy: " + strategy);
                }
            case NAMED_ENTITY_EXTRACTION:
                if (strategy == LabelingTask.ConsensusStrategy.MAJORITY) {
                    return new NamedEntityExtractionMajorityConsensusLabelComputer();
                } else {
                    throw new IllegalStateException("Unsupported strategy: " + strategy);
                }
            // Reached for any task type not listed above, so a new type must be added here before
            // consensus can run for it.
            default:
                throw new IllegalStateException("Unexpected labeling task type: " + labelingTaskType);
        }
    }
}
