/*
 * Fills a tree classification segmentation from a forest classifier pipeline. It maps the forest's
 * combination policy to the PMML method and then appends one tree segment per tree, in the
 * forest's order.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLSegmentations.PMMLTreeClassificationSegmentation;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLTreeMultiClassClassifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.pipelines.ClassificationPipeline;

public class TreeUtils {

    public static void addTreesToSegmentation(ClassificationPipeline<?> pipe, ResolvedPredictionPreprocessingParams rppp, PMMLTreeClassificationSegmentation segmentation) {
        // The cast is unchecked, so a pipeline whose model is not a ForestClassifier throws
        // ClassCastException here.
        final ForestClassifier forest = (ForestClassifier) pipe.getModel();

        switch (forest.getPolicy()) {
            case AVERAGE:
                segmentation.multipleModelMethod = "average";
                break;
            case VOTE:
                segmentation.multipleModelMethod = "majorityVote";
                break;
            // Any policy other than AVERAGE or VOTE stops before any segment is added.
            default:
                throw new IllegalStateException("Unexpected value: " + forest.getPolicy());
        }
        // Each tree model gets its position counted from 0, so the third tree gets 2; segments are
        // appended, so a second call on the same segmentation adds the trees again.
        int treeIndex = 0;
        for (DecisionTreeClassifier t : forest.getTrees()) {
            segmentation.Segment.add(new PMMLTreeClassificationSegmentation.PMMLSegment(new PMMLTreeMultiClassClassifier(pipe, rppp, t, treeIndex)));
            treeIndex ++;
        }
    }
}
