/*
 * Scores object-detection labeling by pairing a labeler's bounding boxes with a verified answer's
 * boxes. Both answers go to a region dispatcher built with the same IoU threshold. Each returned
 * region yields one pair holding the boxes' IoU, the verified category and the labeler's
 * annotation index, with null on a side that has no box. isFalsePositive adds an IoU check to the
 * inherited rule, so the threshold is used both when forming regions and when judging pairs.
 */
package com.daltetra.dip.labeling.objectdetection;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.RegionElement;
import com.daltetra.dip.labeling.score.LabelingClassicalScoreComputer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SimpleObjectDetectionScoreComputer
        extends LabelingClassicalScoreComputer<VerifiedLabel.ObjectDetectionVerifiedLabel.BoundingBoxPair> {
    private final double iouThreshold;

    public SimpleObjectDetectionScoreComputer(double iouThreshold) {
        this.iouThreshold = iouThreshold;
    }

    @Override
    public VerifiedLabel.ObjectDetectionVerifiedLabel computeVerifiedLabel(LabelingAnswer answer, VerifiedLabelingAnswer verifiedAnswer) {
        // List order sets answerIdx: the labeler's answer becomes 0 and the verified answer 1,
        // which the filters below rely on.
        List<BaseLabelingAnswer> answersToDispatch = Arrays.asList(answer, verifiedAnswer);
        List<LabelingRegion<BoundingBox>> regions = new SimpleObjectDetectionRegionDispatcher(iouThreshold).dispatch(answersToDispatch);
        List<VerifiedLabel.ObjectDetectionVerifiedLabel.BoundingBoxPair> boundingBoxPairs = regions.stream().map(region -> {
            // Only the first element from each answer is taken per region; any further boxes from
            // the same answer in that region are not paired.
            RegionElement<BoundingBox> annotation = region.elements.stream().filter(e -> e.answerIdx == 0).findFirst().orElse(null);
            RegionElement<BoundingBox> verifiedAnnotation = region.elements.stream().filter(e -> e.answerIdx == 1).findFirst().orElse(null);
            // IoU stays 0.0 when either side is missing, so with a positive threshold such a pair
            // fails the IoU test in isFalsePositive.
            double iou = 0.0;
            if (annotation != null && verifiedAnnotation != null) {
                iou = annotation.annotation.bbox.computeIoUWith(verifiedAnnotation.annotation.bbox);
            }
            return new VerifiedLabel.ObjectDetectionVerifiedLabel.BoundingBoxPair(
                    iou,
                    verifiedAnnotation != null ? verifiedAnnotation.annotation.category : null,
                    annotation != null ? annotation.annotationIdx : null
            );
        }).collect(Collectors.toList());
        return new VerifiedLabel.ObjectDetectionVerifiedLabel(boundingBoxPairs);
    }

    @Override
    public List<VerifiedLabel.ObjectDetectionVerifiedLabel.BoundingBoxPair> getPairsFromVerifiedLabel(VerifiedLabel verifiedLabel) {
        return ((VerifiedLabel.ObjectDetectionVerifiedLabel) verifiedLabel).boundingBoxPairs;
    }

    @Override
    public boolean isFalsePositive(VerifiedLabel.ObjectDetectionVerifiedLabel.BoundingBoxPair boundingBoxPair) {
        // For example, a pair whose boxes overlap with IoU 0.4 counts as a false positive under a
        // 0.5 threshold even when the inherited check passes.
        return super.isFalsePositive(boundingBoxPair) || boundingBoxPair.iou < iouThreshold;
    }
}
