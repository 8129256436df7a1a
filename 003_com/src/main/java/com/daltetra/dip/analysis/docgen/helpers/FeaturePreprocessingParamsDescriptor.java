/*
 * Turns a feature's preprocessing settings into short English labels for the generated document.
 * Each overload handles one enum or one params object, and most map known values to fixed strings.
 * An unhandled value is logged as a warning and gives an empty string rather than an exception.
 * The numeric and categorical labels are built up from several settings and reuse the rescaling
 * label. Enums without special wording fall back to a generic formatting of the constant name.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import static org.apache.commons.lang3.StringUtils.capitalize;

import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.ImpactMethod;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.MissingHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.OrdinalOrder;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams.ImageHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams.RescalingMethod;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams.TextHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams.VectorHandlingMethod;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class FeaturePreprocessingParamsDescriptor {

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private FeaturePreprocessingParamsDescriptor() {
    }

    /**
     * Lowercases the constant name, turns underscores into spaces and capitalises the first
     * letter; for example, a constant SOME_VALUE becomes "Some value".
     */
    private static <E extends Enum<E>> String defaultLabel(E enume) {
        return capitalize(enume.name().toLowerCase().replace('_', ' '));
    }

    /**
     * REJECT is the only role with its own wording; every other role uses the generic formatting.
     */
    public static String label(Role role) {
        if (role == Role.REJECT) {
            return "Rejected";
        }
        return defaultLabel(role);
    }

    public static String label(FeatureType type) {
        return defaultLabel(type);
    }

    /**
     * equals is called on the constants, so a null argument gives false. Null, and any method
     * other than the two listed, is logged and returns "".
     */
    public static String label(ImageHandlingMethod imageHandling) {
        if (!ImageHandlingMethod.CUSTOM.equals(imageHandling)
            && !ImageHandlingMethod.EMBEDDING_EXTRACTION.equals(imageHandling)) {
            logger.warn("Unsupported image_handling type : " + imageHandling);
            return "";
        }
        return imageHandling.getDisplayLabel();
    }

    /**
     * Only UNFOLD has a label; any other value, or null, is logged and returns "".
     */
    public static String label(VectorHandlingMethod vectorHandling) {
        if (VectorHandlingMethod.UNFOLD.equals(vectorHandling)) {
            return "Unfolding";
        }
        logger.warn("Unsupported vector_handling type : " + vectorHandling);
        return "";
    }

    /**
     * textHandling must not be null, because a switch on a null enum throws NullPointerException.
     */
    public static String label(TextHandlingMethod textHandling) {
        switch (textHandling) {
            case TOKENIZE_HASHING:
                return "Term hashing";
            case TOKENIZE_HASHING_SVD:
                return "Term hashing + SVD";
            case TOKENIZE_COUNTS:
                return "Count vectorization";
            case TOKENIZE_TFIDF:
                return "TF/IDF vectorization";
            case SENTENCE_EMBEDDING:
                return "Text embedding";
            case CUSTOM:
                return "Custom";
            // Reached for any constant not listed above.
            default:
                logger.warn("Unsupported text_handling type : " + textHandling);
                return "";
        }
    }

    /**
     * Used by both the numeric and the categorical labels. A null rescaling throws
     * NullPointerException from the switch.
     */
    public static String label(RescalingMethod rescaling) {
        switch (rescaling) {
            case AVGSTD:
                return "Avg-std rescaling";
            case MINMAX:
                return "Min-max rescaling";
            case NONE:
                return "No rescaling";
            default:
                logger.warn("Unsupported rescaling type : " + rescaling);
                return "";
        }
    }

    /**
     * ret starts empty, so an unsupported handling gives "". For BINARIZE, QUANTILE_BIN and
     * DATETIME_CYCLICAL, keep_regular appends the lowercased rescaling label. Example:
     * QUANTILE_BIN with 4 bins, keep_regular true and MINMAX gives "Quantization in 4 quantiles
     * and use regular (min-max rescaling)".
     */
    public static String label(NumFeaturePreprocessingParams num) {
        String ret = "";
        switch (num.numerical_handling) {
            case REGULAR:
                // REGULAR is described only by its rescaling, for example "Avg-std rescaling".
                ret = label(num.rescaling);
                break;
            case FLAG_PRESENCE:
                ret = "Presence flag";
                break;
            case BINARIZE:
                ret = "Binarization";
                if (num.keep_regular) {
                    ret += " and use regular (" + label(num.rescaling).toLowerCase() + ")";
                }
                break;
            case CUSTOM:
                ret = "Custom";
                break;
            case QUANTILE_BIN:
                ret = "Quantization in " + num.quantile_bin_nb_bins + " quantiles";
                if (num.keep_regular) {
                    ret += " and use regular (" + label(num.rescaling).toLowerCase() + ")";
                }
                break;
            case DATETIME_CYCLICAL:
                ret = "Cyclical datetime encoding: ";
                // Periods follow the order in which the Period enum declares them, not the order
                // of datetime_cyclical_periods, and only those contained in it are listed. With
                // none selected, the label ends with ": ".
                ret += Arrays.stream(DatetimeCyclicalEncoder.Period.values())
                    .filter(p -> num.datetime_cyclical_periods.contains(p))
                    .map(p -> p.name().toLowerCase())
                    .collect(Collectors.joining(", "));
                if (num.keep_regular) {
                    ret += " and use regular (" + label(num.rescaling).toLowerCase() + ")";
                }
                break;
            default:
                logger.warn("Unsupported numerical_handling type : " + num.numerical_handling);
                break;
        }
        return ret;
    }

    public static String label(CatFeaturePreprocessingParams cat) {
        // A missing category handling is worded the same as NONE.
        if (cat.category_handling == null) {
            return "No handling";
        }
        switch (cat.category_handling) {
            case NONE:
                return "No handling";
            case DUMMIFY:
                return "Dummy encoding";
            // Example: M_ESTIMATOR, impact_kfold true with k 5, and AVGSTD rescaling give "Target
            // encoding: impact with 5-fold (Avg-std rescaling)". Here the rescaling label keeps
            // its capital letter, unlike in the numeric label.
            case IMPACT:
                String ret = "Target encoding:";
                if (cat.impact_method == ImpactMethod.M_ESTIMATOR) {
                    ret += " impact";
                }
                if (cat.impact_method == ImpactMethod.GLMM) {
                    ret += " GLMM";
                }
                if (cat.impact_kfold) {
                    ret += " with " + cat.impact_kfold_k + "-fold";
                }
                if (cat.categorical_rescaling != null
                    && cat.categorical_rescaling != NumFeaturePreprocessingParams.RescalingMethod.NONE) {
                    ret += " (" + label(cat.categorical_rescaling) + ")";
                }
                return ret;
            case ORDINAL:
                // ret was declared in the IMPACT case but is in scope for the whole switch block,
                // so it is reassigned here. Example: COUNT, ascending gives "Ordinal encoding: row
                // count ascending".
                ret = "Ordinal encoding:";
                if (cat.ordinal_order == OrdinalOrder.COUNT) {
                    ret += " row count";
                }
                if (cat.ordinal_order == OrdinalOrder.LEXICOGRAPHIC) {
                    ret += " lexicographic";
                }
                ret += cat.ordinal_ascending ? " ascending" : " descending";
                return ret;
            case FREQUENCY:
                // Example: normalized with MINMAX gives "Frequency encoding: normalized counts
                // (Min-max rescaling)"; null or NONE rescaling adds nothing.
                ret = "Frequency encoding: ";
                ret += cat.frequency_normalized ? "normalized counts" : "raw counts";
                if (cat.categorical_rescaling != null
                    && cat.categorical_rescaling != NumFeaturePreprocessingParams.RescalingMethod.NONE) {
                    ret += " (" + label(cat.categorical_rescaling) + ")";
                }
                return ret;
            case FLAG_PRESENCE:
                return "Presence flag";
            case HASHING:
                return "Feature hashing";
            case CUSTOM:
                return "Custom";
            default:
                logger.warn("Unsupported category_handling type : " + cat.category_handling);
                return "";
        }
    }

    /**
     * Null is checked before the switch, so it is logged and returns "" instead of throwing.
     * Unlike the other overloads, the labels here are lowercase phrases.
     */
    public static String label(MissingHandlingMethod missingHandling) {
        if (missingHandling == null) {
            logger.warn("Unsupported missing_handling type : " + missingHandling);
            return "";
        }
        switch (missingHandling) {
            case IMPUTE:
                return "impute missing";
            case DROP_ROW:
                return "drop missing";
            default:
                logger.warn("Unsupported missing_handling type : " + missingHandling);
                return "";
        }
    }

    /**
     * Uses the same logger name as the other docgen helpers; it is static, so all overloads share
     * it.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
}
