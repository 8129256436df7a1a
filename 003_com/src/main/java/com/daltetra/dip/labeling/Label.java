/*
 * Models an annotator's label as a list of task-specific annotations plus an optional comment,
 * with one subclass per label kind chosen from the JSON type field through the PolyJSON mappings.
 * Each subclass converts between its annotations and a single string: format produces that string
 * and setAnnotations parses it back. A null or empty string sets annotations to null rather than
 * to an empty list. Validation first applies the task type's rule on empty annotations and then
 * asks each annotation to validate itself.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.labeling.classification.ClassificationAnnotation;
import com.daltetra.dip.labeling.entityextraction.NamedEntity;
import com.daltetra.dip.labeling.freetext.FreeTextAnnotation;
import com.daltetra.dip.labeling.objectdetection.BoundingBox;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A Label is the labeling data provided by the Annotator.
 * E.g. for an image labeling task, this would be:
 * [{category: "tiger", bb: {x0: 100, y0: 200, width: 50, height: 30}},...]
 * For a tabular labeling task, this would be a single string (the label)
 * {
 * outlook: sunny,
 * temperature: warm,
 * humidity: normal
 * wind: false
 * }
 * For a document labeling task, this could be a string, each
 * word being tagged with a given POS
 */
@PolyJSON({
        @Mapping(value = Label.ObjectDetectionLabel.class, type = "OBJECT_DETECTION"),
        @Mapping(value = Label.ClassificationLabel.class, type = "CLASSIFICATION", typeAliases = "IMAGE_CLASSIFICATION"),
        @Mapping(value = Label.NamedEntityExtractionLabel.class, type = "NAMED_ENTITY_EXTRACTION"),
        @Mapping(value = Label.FreeTextLabel.class, type = "FREE_TEXT"),
})
@UIModel
public abstract class Label<T extends Annotation> {
    public List<T> annotations = new ArrayList<>();
    public @Nullable String comment;

    public void validate(LabelingTask task) {
        // The emptiness check runs before the null guard, so a null list is rejected for task
        // types that forbid empty annotations; where empty is allowed, null simply skips the
        // per-annotation checks.
        if (!task.type.emptyAnnotationsAllowed && (annotations == null || annotations.isEmpty())) {
            throw ErrorContext.iae("Empty annotations are not allowed for " + task.type + " labeling tasks");
        }
        if (annotations == null) {
            return;
        }
        for (T annotation : annotations) {
            annotation.validate(task);
        }
    }

    // The default string form is the JSON of the annotation list, which named-entity labels use as
    // is.
    public String format() {
        return JSON.json(annotations);
    }

    public abstract void setAnnotations(String rawAnnotations);

    public static class ObjectDetectionLabel extends Label<BoundingBox> {

        public static final String TYPE = "OBJECT_DETECTION";

        @Override
        public String format() {
            // Each box becomes {category, bbox} with bbox flattened to [x0, y0, width, height];
            // for example, a tiger box at x0 100, y0 200, width 50, height 30 becomes bbox [100,
            // 200, 50, 30].
            List<LabelsDatasetBoundingBox> labelsDatasetBoundingBoxes = new ArrayList<>();
            for (BoundingBox boundingBox : annotations) {
                labelsDatasetBoundingBoxes.add(new LabelsDatasetBoundingBox(boundingBox));
            }
            return JSON.json(labelsDatasetBoundingBoxes);
        }

        @Override
        public void setAnnotations(String rawAnnotations) {
            if (!Strings.isNullOrEmpty(rawAnnotations)) {
                List<LabelsDatasetBoundingBox> labelsDatasetBoundingBoxes = JSON.parse(rawAnnotations, new TypeToken<List<LabelsDatasetBoundingBox>>() {
                });
                // Each parsed entry goes through checkFormat inside toBoundingBox, so one
                // malformed entry fails the whole parse.
                this.annotations = labelsDatasetBoundingBoxes.stream().map(LabelsDatasetBoundingBox::toBoundingBox).collect(Collectors.toList());
            } else {
                this.annotations = null;
            }
        }

        /**
         * Flat JSON shape of a bounding box used by the object detection string form, with index
         * constants that fix the layout of the bbox array.
         */
        public static class LabelsDatasetBoundingBox {
            public static final int BB_INDEX_X0 = 0;
            public static final int BB_INDEX_Y0 = 1;
            public static final int BB_INDEX_WIDTH = 2;
            public static final int BB_INDEX_HEIGHT = 3;
            public String category;
            public double[] bbox; // x0, y0, width, height

            public LabelsDatasetBoundingBox(BoundingBox boundingBox) {
                this.category = boundingBox.category;
                this.bbox = flattenBoxCoordinates(boundingBox.bbox);
            }

            private double[] flattenBoxCoordinates(BoundingBox.BoxCoordinates bbox) {
                double[] boundingBox = new double[4];
                boundingBox[BB_INDEX_X0] = bbox.x0;
                boundingBox[BB_INDEX_Y0] = bbox.y0;
                boundingBox[BB_INDEX_WIDTH] = bbox.width;
                boundingBox[BB_INDEX_HEIGHT] = bbox.height;

                return boundingBox;
            }

            /**
             * Missing fields are gathered before throwing so that the message names all of them,
             * for example "category, bbox"; the length check runs only after bbox is known to be
             * non-null.
             */
            public void checkFormat() {
                List<String> missingAttributes = new ArrayList<>();
                if (Strings.isNullOrEmpty(category)) {
                    missingAttributes.add("category");
                }
                if (bbox == null) {
                    missingAttributes.add("bbox");
                }
                if (!missingAttributes.isEmpty()) {
                    throw new IllegalArgumentException("Invalid annotation format, missing attributes: " + String.join(", ", missingAttributes));
                }
                if (bbox.length != 4) {
                    throw new IllegalArgumentException("Invalid annotation format, bbox should be an array of size 4.");
                }
            }

            public BoundingBox toBoundingBox() {
                checkFormat();
                return new BoundingBox(category, bbox[BB_INDEX_X0], bbox[BB_INDEX_Y0], bbox[BB_INDEX_WIDTH], bbox[BB_INDEX_HEIGHT]);
            }
        }
    }

    public static class ClassificationLabel extends Label<ClassificationAnnotation> {

        public static final String DEPRECATED_TYPE = "IMAGE_CLASSIFICATION"; // only here to read existing labeling answers
        public static final String TYPE = "CLASSIFICATION";

        @Override
        public String format() {
            // The string form is the first annotation's category alone, so at least one annotation
            // must exist.
            return annotations.get(0).category;
        }

        @Override
        public void setAnnotations(String rawAnnotations) {
            if (!Strings.isNullOrEmpty(rawAnnotations)) {
                // The raw string is taken as the category itself. Arrays.asList gives a fixed-size
                // list, so adding annotations to it later throws UnsupportedOperationException.
                this.annotations = Arrays.asList(new ClassificationAnnotation(rawAnnotations));
            } else {
                this.annotations = null;
            }
        }
    }

    public static class NamedEntityExtractionLabel extends Label<NamedEntity> {

        public static final String TYPE = "NAMED_ENTITY_EXTRACTION";

        @Override
        public void setAnnotations(String rawAnnotations) {
            if (!Strings.isNullOrEmpty(rawAnnotations)) {
                this.annotations = JSON.parse(rawAnnotations, new TypeToken<List<NamedEntity>>() {
                });
                // Each parsed entity checks its own format, so one malformed entity fails the
                // parse.
                this.annotations.stream().forEach(a -> a.checkFormat());
            } else {
                this.annotations = null;
            }
        }
    }

    public static class FreeTextLabel extends Label<FreeTextAnnotation> {

        public static final String TYPE = "FREE_TEXT";

        @Override
        public String format() {
            // Null or empty annotations format to null; otherwise only the first annotation's text
            // is used.
            if (annotations == null || annotations.size() == 0) {
                return null;
            }
            return annotations.get(0).text;
        }

        @Override
        public void setAnnotations(String rawAnnotation) {
            if (!Strings.isNullOrEmpty(rawAnnotation)) {
                // The raw string becomes the text of a single annotation in a fixed-size list.
                this.annotations = Arrays.asList(new FreeTextAnnotation(rawAnnotation));
            } else {
                this.annotations = null;
            }
        }
    }
}
