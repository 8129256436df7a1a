/*
 * Reads object-detection column values stored as JSON lists: ground-truth boxes, predicted boxes
 * with a confidence, and ground-truth/prediction pairings. A blank string parses to an empty list.
 * Item check methods throw BadColumnFormatException on invalid data. ObjectDetectionTargetParser
 * parses and checks ground-truth values, turns syntax or format errors into null, and caps how
 * many warnings it logs.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeepHubColumnFormat {

    /**
     * This exception is unchecked because it extends IllegalArgumentException, so it propagates
     * from check without any throws clause.
     */
    static class BadColumnFormatException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public BadColumnFormatException(String message) {
            super(message);
        }
    }

    @UIModel
    public static class ObjectDetectionTargetItem {
        public String category;
        public float[] bbox; //x0y0wh

        public void check() {
            if (StringUtils.isBlank(category)) {
                throw new BadColumnFormatException("Category is empty");
            }
            if (bbox == null) {
                throw new BadColumnFormatException("Bbox is null");
            }
            if (bbox.length != 4) {
                throw new BadColumnFormatException("Wrong length for bbox: should be of size 4, is of size " + bbox.length);
            }
            // Origin coordinates may be zero, but width and height must be positive. For example,
            // [0, 0, 10, 5] passes and [0, 0, 0, 5] fails.
            if (bbox[0]<0 || bbox[1]<0 || bbox[2]<=0 || bbox[3]<=0) {
                throw new BadColumnFormatException("Wrong bbox format, expecting COCO like [x0, y0, w, h] format bbox is " + Arrays.toString(bbox));
            }
        }
    }

    @UIModel
    public static class ObjectDetectionPredictedItem extends ObjectDetectionTargetItem {
        public float confidence;

        @Override
        public void check() {
            super.check();
            // Both bounds are inclusive, so a confidence of exactly 0 or exactly 1 passes.
            if (confidence<0 || confidence>1) {
                throw new BadColumnFormatException("confidence is out of (0, 1) interval: " + confidence);
            }
        }
    }

    @UIModel
    public static class PairingItem{
        public int gt_id; // index in the list of ground-truth objects
        public int det_id; // index in the list of model predictions
        public double iou; // Intersection over union between the ground truth bbox and the predicted bbox
    }

    /**
     * The single-argument constructors leave the other side null and iou at 0.0.
     */
    @UIModel
    public static class EnrichedObjectDetectionPairedItem {
        public double iou;
        public ObjectDetectionPredictedItem detection;
        public ObjectDetectionTargetItem groundTruth;

        public EnrichedObjectDetectionPairedItem(double iou, ObjectDetectionPredictedItem detection, ObjectDetectionTargetItem groundTruth) {
            this.iou = iou;
            this.detection = detection;
            this.groundTruth = groundTruth;
        }
        
        public EnrichedObjectDetectionPairedItem(ObjectDetectionTargetItem groundTruth) {
            this.groundTruth = groundTruth;
        }
        
        public EnrichedObjectDetectionPairedItem(ObjectDetectionPredictedItem detection) {
            this.detection = detection;
        }
    }
    /**
     * numWarnings persists across calls, so the logging cap only applies when one instance is
     * reused for many values.
     */
    public static class ObjectDetectionTargetParser {
        private static final int MAX_WARNING_MESSAGES = 50;
        private int numWarnings = 0;

        public List<ObjectDetectionTargetItem> parse(String odTargetStr) {
            try {
                List<ObjectDetectionTargetItem> parsed = DeepHubColumnFormat.parseObjectDetectionTarget(odTargetStr);
                // The first invalid item throws, which discards the whole value, not just that
                // item.
                parsed.forEach(ObjectDetectionTargetItem::check);
                return parsed;
            } catch (JsonSyntaxException | BadColumnFormatException e) {
                if (numWarnings < MAX_WARNING_MESSAGES) {
                    logger.warn("Failed to parse column as bounding box, value=" + odTargetStr, e);
                    numWarnings += 1;
                } else if (numWarnings == MAX_WARNING_MESSAGES) {
                    logger.warn("Too many failures to parse column as bounding box, skipping next warnings");
                    numWarnings += 1;
                }
                // Returning null marks an unparsable value and keeps it distinct from a blank
                // value, which yields an empty list.
                return null;
            }
        }

    }

    /**
     * Parses without calling check, so invalid items pass through unvalidated.
     */
    public static List<ObjectDetectionTargetItem> parseObjectDetectionTarget(String odTargetStr) {
        if (StringUtils.isBlank(odTargetStr)) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken subclass keeps the full List element type at runtime, which a
        // plain class literal cannot express.
        return JSON.parse(odTargetStr, new TypeToken<List<ObjectDetectionTargetItem>>() {});
    }

    public static List<ObjectDetectionPredictedItem> parseObjectDetectionPrediction(String odPrediction) {
        if (StringUtils.isBlank(odPrediction)) {
            return new ArrayList<>();
        }
        return JSON.parse(odPrediction, new TypeToken<List<ObjectDetectionPredictedItem>>() {});
    }

    public static List<PairingItem> parseObjectDetectionPairing(String odPairing) {
        if (StringUtils.isBlank(odPairing)) {
            return new ArrayList<>();
        }
        return JSON.parse(odPairing, new TypeToken<List<PairingItem>>() {});
    }

    /**
     * This logger is static, so it is shared by every parser instance, while each instance keeps
     * its own warning count.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.data_format");

}
