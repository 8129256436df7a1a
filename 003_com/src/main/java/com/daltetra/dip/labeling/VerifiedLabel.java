/*
 * Records the result of checking an answer's label against the reviewer's verified label, with one
 * subclass per labeling kind. Each subclass holds a list: matched boxes with iou, categories,
 * entity pairs or texts. Each also carries a TYPE constant that the PolyJSON mappings use as its
 * tag. The empty constructors leave that list empty. The list constructors either keep the
 * caller's list or copy it, depending on the subclass.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of the verification done on a {@link Label} during review.
 */
@PolyJSON({
        // Each mapping pairs a subclass with its own TYPE string, so a new subclass needs both a
        // TYPE constant and an entry here to get a tag.
        @Mapping(value = VerifiedLabel.ObjectDetectionVerifiedLabel.class, type = VerifiedLabel.ObjectDetectionVerifiedLabel.TYPE),
        @Mapping(value = VerifiedLabel.ClassificationVerifiedLabel.class, type = VerifiedLabel.ClassificationVerifiedLabel.TYPE),
        @Mapping(value = VerifiedLabel.NamedEntityExtractionVerifiedLabel.class, type = VerifiedLabel.NamedEntityExtractionVerifiedLabel.TYPE),
        @Mapping(value = VerifiedLabel.FreeTextVerifiedLabel.class, type = VerifiedLabel.FreeTextVerifiedLabel.TYPE)
})
public abstract class VerifiedLabel {

    // Pairs a verified category with the index of the annotation it was matched to. The index is a
    // boxed Integer, so it may be null.
    public static class AnnotationPair {
        public String verifiedCategory;
        public Integer annotationIdx;

        public AnnotationPair(String category, Integer index) {
            this.verifiedCategory = category;
            this.annotationIdx = index;
        }
    }

    public static class ObjectDetectionVerifiedLabel extends VerifiedLabel {
        public static class BoundingBoxPair extends AnnotationPair {
            /**
             * Besides the category and index, the pair keeps an iou value supplied by whoever
             * builds it.
             */
            public double iou;
            public BoundingBoxPair(double iou, String category, Integer index) {
                super(category, index);
                this.iou = iou;
            }
        }

        public static final String TYPE = "OBJECT_DETECTION";
        public List<BoundingBoxPair> boundingBoxPairs = new ArrayList<>();

        public ObjectDetectionVerifiedLabel() { }

        /**
         * Stores the given list itself, so later changes to that list show up in this label.
         */
        public ObjectDetectionVerifiedLabel(List<BoundingBoxPair> boundingBoxPairs) {
            this.boundingBoxPairs = boundingBoxPairs;
        }
    }

    public static class ClassificationVerifiedLabel extends VerifiedLabel {
        public static final String TYPE = "CLASSIFICATION";
        public List<String> verifiedCategories = new ArrayList<>();

        public ClassificationVerifiedLabel() { }

        public ClassificationVerifiedLabel(List<String> verifiedCategories) {
            // Copies into the field's own ArrayList, so later changes to the argument do not
            // affect this label. A null argument makes addAll throw NullPointerException.
            this.verifiedCategories.addAll(verifiedCategories);
        }
    }

    public static class NamedEntityExtractionVerifiedLabel extends VerifiedLabel {
        public static final String TYPE = "NAMED_ENTITY_EXTRACTION";
        public List<AnnotationPair> entityPairs = new ArrayList<>();
        public NamedEntityExtractionVerifiedLabel() { }
        /**
         * Keeps the caller's list by reference, as the object detection constructor does.
         */
        public NamedEntityExtractionVerifiedLabel(List<AnnotationPair> entityPairs) {
            this.entityPairs = entityPairs;
        }
    }

    public static class FreeTextVerifiedLabel extends VerifiedLabel {
        public static final String TYPE = "FREETEXT";
        public List<String> verifiedTexts = new ArrayList<>();

        public FreeTextVerifiedLabel() { }

        /**
         * Copies the texts, as the classification constructor does, so the label owns its list.
         */
        public FreeTextVerifiedLabel(List<String> texts) {
            this.verifiedTexts.addAll(texts);
        }
    }
}
