/*
 * Holds the XML shapes for PMML segmentations, which combine several sub-models. Every segment
 * carries a True predicate element, so each sub-model applies to every record. Subclasses add the
 * wrapped model. The segmentation classes fix how the results combine: sum for tree segments,
 * selectAll or modelChain for generic segments, and majorityVote for classification trees unless a
 * caller replaces it.
 */
package com.daltetra.dip.scoring.exports.pmml.helpers;

import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLTreeMultiClassClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressionModel;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLTreeRegressor;

import java.util.ArrayList;
import java.util.List;

public class PMMLSegmentations {

    public static class PMMLSegment {
        @XML.Element
        final Object True = new Object();
    }

    public static class PMMLPerClassSegment extends PMMLSegment {
        @XML.Attribute
        final String id;

        @XML.Element
        final PMMLClassifier MiningModel;

        public PMMLPerClassSegment(String id, PMMLClassifier MiningModel) {
            this.id = id;
            this.MiningModel = MiningModel;
        }
    }

    public static class PMMLModelSegment extends PMMLSegment {
        /**
         * Public, non-final and with no constructor, so callers must assign MiningModel after
         * creating the segment.
         */
        @XML.Element
        public PMMLModel MiningModel;
    }

    public static class PMMLTreeSegment extends PMMLSegment {
        @XML.Element
        final PMMLTreeRegressor TreeModel;

        public PMMLTreeSegment(PMMLTreeRegressor treeModel) {
            this.TreeModel = treeModel;
        }
    }

    public static class PMMLRegressionSegment extends PMMLSegment {
        @XML.Element
        public PMMLRegressionModel RegressionModel;
    }

    public static class PMMLSumSegmentation {
        /**
         * Only tree segments are accepted here, matching the sum method that adds up tree outputs.
         */
        @XML.Element
        public List<PMMLTreeSegment> Segment;

        @XML.Attribute
        final String multipleModelMethod = "sum";
    }

    public static class PMMLSegmentation {
        @XML.Element
        public List<PMMLSegment> Segment;
    }

    public static class PMMLModelConcatSegmentation extends PMMLSegmentation {

        @XML.Attribute
        final String multipleModelMethod = "selectAll";
    }

    public static class PMMLModelChainSegmentation extends PMMLSegmentation {

        @XML.Attribute
        final String multipleModelMethod = "modelChain";
    }


    public static class PMMLTreeClassificationSegmentation {
        @XML.Element
        public List<PMMLSegment> Segment = new ArrayList<>();


        /**
         * Mutable so TreeUtils can replace it with average when the forest policy asks for it.
         */
        @XML.Attribute
        public String multipleModelMethod = "majorityVote";


        /**
         * Shadows the outer PMMLSegment name inside this class, so the Segment list above holds
         * only these tree segments.
         */
        public static class PMMLSegment extends PMMLSegmentations.PMMLSegment {
            @XML.Element
            final PMMLTreeMultiClassClassifier TreeModel;

            public PMMLSegment(PMMLTreeMultiClassClassifier treeModel) {
                this.TreeModel = treeModel;
            }
        }
    }
}
