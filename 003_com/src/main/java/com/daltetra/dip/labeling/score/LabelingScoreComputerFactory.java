/*
 * Maps a task's type to the score computer used to rate answers. The three classification types
 * share one computer, object detection gets the task's IoU threshold, and unsupported types throw
 * NotImplementedException rather than the IllegalArgumentException of the dispatcher factory.
 */
package com.daltetra.dip.labeling.score;

import com.daltetra.dip.labeling.ImageLabelingTask;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.classification.SimpleClassificationScoreComputer;
import com.daltetra.dip.labeling.entityextraction.SimpleNamedEntityExtractionScoreComputer;
import com.daltetra.dip.labeling.freetext.FreeTextScoreComputer;
import com.daltetra.dip.labeling.objectdetection.SimpleObjectDetectionScoreComputer;
import com.daltetra.dip.utils.NotImplementedException;

public class LabelingScoreComputerFactory {
    public static LabelingScoreComputer<?, ?> getScoreComputer(LabelingTask task) {
        switch (task.type) {
            case OBJECT_DETECTION:
                // As in the dispatcher factory, the cast requires an ImageLabelingTask, so scoring
                // and region conflicts use the same threshold.
                return new SimpleObjectDetectionScoreComputer(((ImageLabelingTask)task).objectDetectionIOUConflictThreshold);
            case IMAGE_CLASSIFICATION:
            case TEXT_CLASSIFICATION:
            case RECORD_CLASSIFICATION:
                return new SimpleClassificationScoreComputer();
            case NAMED_ENTITY_EXTRACTION:
                return new SimpleNamedEntityExtractionScoreComputer();
            case RECORD_FREETEXT:
                return new FreeTextScoreComputer();
            default:
                throw new NotImplementedException("Score computer not implemented for type " + task.type);
        }
    }
}
