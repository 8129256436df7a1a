/*
 * Guesses default preprocessing for one column of an in-memory table from its detected type and
 * its value statistics. guessSingleFeature sends a column to the numerical, text or categorical
 * guess. The numerical path runs NumericalVariableAnalyzer. The categorical path counts distinct
 * and missing values with buildStats, then applies the shared rejection rules in
 * standardSparsityChecks before a guesser picks dummy encoding. Each rejection is tagged with a
 * FeatureHandlingReason, and image columns have a separate entry point that guessSingleFeature
 * does not reach.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.CategoryHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.DummyClippingMethod;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.DummyDroppingMethod;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureHandlingReason;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams.ImageHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams.PretrainedModelsParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams.TextHandlingMethod;
import com.daltetra.dip.analysis.stats.CategoryVariableBasicStats;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.FreeText;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder.Period;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

public class FeatureGuessUtils {

    /**
     * A null column, or a column with no selected type, is not temporal. The three date-like
     * shaker types are matched with instanceof, so their subclasses match too.
     */
    public static boolean isTemporal(MemColumn column) {
        return column != null && column.selectedType != null && (column.selectedType.type instanceof Date || column.selectedType.type instanceof DateOnly || column.selectedType.type instanceof DatetimeNoTz);
    }

    /**
     * A column is numerical only when every value parsed under the selected type (nbFails is zero)
     * and that type reports isDouble. The column and its selectedType must be non-null.
     */
    public static boolean isNumerical(MemColumn column) {
        return column.selectedType.nbFails == 0 && column.selectedType.type.isDouble();
    }

    /**
     * The class is compared exactly, so a subclass of FreeText is not treated as text.
     */
    public static boolean isText(MemColumn column) {
        return column.selectedType.type.getClass() == FreeText.class;
    }

    /**
     * Numerical is tested before text. Any column that is neither, including a temporal column
     * whose type is not a double, falls through to the categorical guess.
     */
    public static FeaturePreprocessingParams guessSingleFeature(MemTable table, MemColumn column, MLTask task) {
        // can't be text and numerical
        boolean isNumerical = isNumerical(column);
        boolean isText = isText(column);
        // The assert runs only when assertions are enabled; otherwise a column meeting both tests
        // takes the numerical branch.
        assert(!isNumerical ||!isText);
        if (isNumerical) {
            return standardNumFeatureGuess(table, column, task.backendType);
        } else if (isText) {
            return standardTextFeatureGuess(column, task.backendType);
        } else {
            return standardNoSparseCatFeatureGuess(table, column, task);
        }
    }

    /**
     * Makes one pass over all rows. A null cell increases nbMissing, and every other value goes
     * into a set whose size becomes cardinality, so missing values never count as a category. For
     * the rows A, B, null, A this gives nbMissing 1 and cardinality 2.
     */
    public static CategoryVariableBasicStats buildStats(MemTable table, MemColumn col) {
        CategoryVariableBasicStats cvbs = new CategoryVariableBasicStats();
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < table.rows.size(); i++) {
            String v = table.rows.get(i).get(col);
            if (v == null) {
                cvbs.nbMissing++;
            } else {
                set.add(v);
            }
        }
        cvbs.cardinality = set.size();
        return cvbs;
    }

    public static boolean isID(MemColumn column, int nrows, long cardinality) {
        // A column whose meaning id is DoubleMeaning is never treated as an identifier, whatever
        // its cardinality.
        if(column.selectedType.type.getMeaningId().equals("DoubleMeaning")) return false;
        String columnName = column.getName();
        // With 1000 rows, a column named userId with 960 distinct values passes, because 960 >=
        // 950 and the lower-cased name ends with id. Any other name needs exactly 1000 distinct
        // values.
        if (cardinality >= 0.95 * nrows &&
                (columnName.toLowerCase(Locale.ENGLISH).startsWith("id") || columnName.toLowerCase(Locale.ENGLISH).endsWith("id"))) return true;
        if (cardinality == nrows) return true;
        return false;
    }

    public static NumFeaturePreprocessingParams standardNumFeatureGuess(MemTable table, MemColumn column, BackendType backendType) {
        // enableTimePeriodAnalysis is set after analyse and before compute. relevantPeriods is
        // used further down only when that flag is on.
        NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(15);
        analyzer.analyse(table, column.getName(), null);
        analyzer.enableTimePeriodAnalysis = isTemporal(column);
        analyzer.compute();
        NumericalVariableAnalysis analysis = analyzer.getOut();

        // A null analysis is handled as a fully missing column.
        if (analysis == null)
            return NumFeaturePreprocessingParams.buildReject(FeatureHandlingReason.REJECT_MISSING);
        // A single distinct value becomes boolean handling only when that value is 1 and some
        // values are missing, so the feature encodes present versus missing. A constant column
        // with no missing values is rejected for zero variance.
        if (analysis.cardinality == 1) {
            if (analysis.mode == 1 && analysis.missing > 0)
                return NumFeaturePreprocessingParams.buildBooleanHandling();
            else
                return NumFeaturePreprocessingParams.buildReject(FeatureHandlingReason.REJECT_ZERO_VARIANCE);
        } else if (analysis.missing + analysis.bad >= 0.95) {
            // This branch is reached when the analysis reports combined missing and bad values of
            // at least 0.95.
            return NumFeaturePreprocessingParams.buildReject(FeatureHandlingReason.REJECT_MISSING);
        } else if (isID(column, table.nrows(), analysis.cardinality)) {
            // The identifier check uses the distinct count from the analysis and the row count of
            // the table.
            return NumFeaturePreprocessingParams.buildReject(FeatureHandlingReason.REJECT_IDENTIFIER);
        } else {
            Set<Period> relevantPeriods = analysis.relevantPeriods;
            // Cyclical date encoding needs all three conditions: a temporal column, at least one
            // relevant period, and a Python-based backend. Otherwise the column gets plain numeric
            // handling.
            if (analyzer.enableTimePeriodAnalysis && !relevantPeriods.isEmpty() && backendType.isPythonBased()) {
                NumFeaturePreprocessingParams ret = NumFeaturePreprocessingParams.buildDateHandling();
                ret.datetime_cyclical_periods = relevantPeriods;
                return ret;
            } else {
                return NumFeaturePreprocessingParams.buildStandardHandling();
            }
        }
    }


    /**
     * The first matching rule wins, in this order: a single distinct value; missing cells on at
     * least 95% of rows; an id-like name with distinct values on at least 95% of rows; distinct
     * values equal to the row count. With 200 rows and 190 nulls, the second rule rejects the
     * column for missing values. An empty table is also rejected as missing, since 0 >= 0. Because
     * cardinality excludes nulls, the last rule can fire only on a column with no missing cells.
     * If no rule matches, the buildStdInput result is returned unchanged.
     */
    private static CatFeaturePreprocessingParams standardSparsityChecks(MemTable table, MemColumn column, CategoryVariableBasicStats cvbs) {

        CatFeaturePreprocessingParams ret = CatFeaturePreprocessingParams.buildStdInput();

        if (cvbs.cardinality == 1) {
            ret.role = FeaturePreprocessingParams.Role.REJECT;
            ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_ZERO_VARIANCE;
        } else if (cvbs.nbMissing >= 0.95 * table.nrows()) {
            ret.role = FeaturePreprocessingParams.Role.REJECT;
            ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_MISSING;
        } else if (
                cvbs.cardinality >= 0.95 * table.nrows()
                        && (column.getName().toLowerCase(Locale.ENGLISH).startsWith("id") || column.getName().toLowerCase(Locale.ENGLISH).endsWith("id"))) {
            ret.role = FeaturePreprocessingParams.Role.REJECT;
            ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_IDENTIFIER;
        } else if (cvbs.cardinality == table.nrows()) {
            ret.role = FeaturePreprocessingParams.Role.REJECT;
            ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_IDENTIFIER;
        }
        return ret;
    }

    /**
     * Strategy for guessing the handling of one column. Both categorical guessers below run
     * buildStats and standardSparsityChecks first, and they refine only results that were not
     * rejected.
     */
    public interface FeatureGuesser<T extends FeaturePreprocessingParams> {
        T guess(MemTable table, MemColumn column, MLTask task);
    }

    public static class StandardCategoricalGuesser implements FeatureGuesser<CatFeaturePreprocessingParams> {

        @Override
        public CatFeaturePreprocessingParams guess(MemTable table, MemColumn column, MLTask task) {
            Logger.getLogger(getClass()).info("ENTERING STANDARD GUESSER");
            CategoryVariableBasicStats cvbs = buildStats(table, column);
            CatFeaturePreprocessingParams ret = standardSparsityChecks(table, column, cvbs);

            // Returning early keeps the reason set by the shared checks.
            if (ret.role == FeaturePreprocessingParams.Role.REJECT) return ret;

            // Clustering tasks reject categoricals with more than 100 distinct values. Otherwise
            // H2O receives the raw categories, and every other backend dummy-encodes with
            // automatic dropping and at most 100 dummy categories.
            if (task.taskType == MLTask.MLTaskType.CLUSTERING && cvbs.cardinality > 100) {
                ret.role = FeaturePreprocessingParams.Role.REJECT;
                ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_CARDINALITY;
            } else {
                ret.role = FeaturePreprocessingParams.Role.INPUT;
                if (task.backendType == BackendType.H2O) {
                    ret.category_handling = CategoryHandlingMethod.NONE;
                } else {
                    ret.category_handling = CategoryHandlingMethod.DUMMIFY;
                    ret.dummy_drop = DummyDroppingMethod.AUTO;
                    ret.dummy_clip = DummyClippingMethod.MAX_NB_CATEGORIES;
                    ret.max_nb_categories = 100;
                }
            }

            return ret;
        }
    }

    /**
     * Categorical guesser with limits set by the caller. Columns with more distinct values than
     * maxToDrop are rejected, and the rest are dummy-encoded keeping at most maxToDummify
     * categories. With maxToDummify 50 and maxToDrop 500, a column with 300 distinct values is
     * dummified and clipped at 50, while one with 600 is rejected.
     */
    public static class SparsityLimitGuesser implements FeatureGuesser<CatFeaturePreprocessingParams> {
        private final int maxToDummify;
        private final int maxToDrop;
        public SparsityLimitGuesser(int maxToDummify, int maxToDrop) {
            this.maxToDummify = maxToDummify;
            this.maxToDrop = maxToDrop;
        }
        @Override
        public CatFeaturePreprocessingParams guess(MemTable table, MemColumn column, MLTask task) {
            Logger.getLogger(getClass()).info("ENTERING SPARSITY GUESSER");
            CategoryVariableBasicStats cvbs = buildStats(table, column);
            CatFeaturePreprocessingParams ret = standardSparsityChecks(table, column, cvbs);
            if (ret.role == FeaturePreprocessingParams.Role.REJECT) return ret;
            Logger.getLogger(FeatureGuessUtils.class).info("found feature with : " + cvbs.cardinality + " max : " + maxToDummify + " , " + maxToDrop);
            if (cvbs.cardinality > maxToDrop) {
                ret.role = FeaturePreprocessingParams.Role.REJECT;
                ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_CARDINALITY;
            } else {
                // Unlike the standard guesser, this one leaves the role as built by buildStdInput
                // and does not consult the backend type.
                ret.category_handling = CategoryHandlingMethod.DUMMIFY;
                ret.dummy_drop = DummyDroppingMethod.AUTO;
                ret.dummy_clip = DummyClippingMethod.MAX_NB_CATEGORIES;
                ret.max_nb_categories = maxToDummify;
            }
            return ret;
        }
    }


    /**
     * Creates a new guesser for each call; the guesser holds no state.
     */
    public static CatFeaturePreprocessingParams standardNoSparseCatFeatureGuess(MemTable table, MemColumn column, MLTask task) {
        return new StandardCategoricalGuesser().guess(table, column, task);
    }

    /**
     * Only Keras keeps text as an input. It gets custom Python code that tokenizes the text and
     * writes to a column named after the feature plus _preprocessed.
     */
    public static TextFeaturePreprocessingParams standardTextFeatureGuess(MemColumn column, BackendType backendType) {
        TextFeaturePreprocessingParams ret = new TextFeaturePreprocessingParams();
        ret.name = column.getName();

        if (backendType == BackendType.KERAS) {
            ret.text_handling = TextHandlingMethod.CUSTOM;
            ret.role = FeaturePreprocessingParams.Role.INPUT;
            ret.sendToInput = ret.name + "_preprocessed";
            ret.customHandlingCode = "from daltetra.doctor.deep_learning.preprocessing import TokenizerProcessor\n"
                + "\n"
                + "# Defines a processor that tokenizes a text. It computes a vocabulary on all the corpus.\n"
                + "# Then, each text is converted to a vector representing the sequence of words, where each \n"
                + "# element represents the index of the corresponding word in the vocabulary. The result is \n"
                + "# padded with 0 up to the `max_len` in order for all the vectors to have the same length.\n"
                + "\n"
                + "#   num_words  - maximum number of words in the vocabulary\n"
                + "#   max_len    - length of each sequence. If the text is longer,\n"
                + "#                it will be truncated, and if it is shorter, it will be padded\n"
                + "#                with 0.\n"
                + "processor = TokenizerProcessor(num_words=10000, max_len=32)";
        } else {
            // Other backends get a hashing tokenizer, with SVD added unless the backend is
            // Spark-based. The feature is still rejected by default, so the method is already
            // filled in should the role be changed.
            ret.text_handling = backendType.isSparkBased() ? TextHandlingMethod.TOKENIZE_HASHING :TextHandlingMethod.TOKENIZE_HASHING_SVD;

            ret.role = FeaturePreprocessingParams.Role.REJECT;
            ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_DEFAULT_TEXT_HANDLING;
        }

        return ret;
    }
    
    /**
     * Throws NotImplementedException for Keras and for Spark-based backends. Otherwise it records
     * embedding extraction, with embeddingModelId as the pretrained model reference, and rejects
     * the feature by default.
     */
    public static ImageFeaturePreprocessingParams standardImageFeatureGuess(MemColumn column, BackendType backendType, String embeddingModelId) {
        ImageFeaturePreprocessingParams ret = new ImageFeaturePreprocessingParams();
        ret.name = column.getName();

        if (backendType == BackendType.KERAS) {
            throw new NotImplementedException("standardImageFeatureGuess does not support Keras Backend Type yet.");
        }

        if (backendType.isSparkBased()) {
            throw new NotImplementedException("standardImageFeatureGuess does not support Spark Based Backend Type yet.");
        }
    
        ret.image_handling = ImageHandlingMethod.EMBEDDING_EXTRACTION;
        ret.pretrainedModelsParams = new PretrainedModelsParams();
        ret.pretrainedModelsParams.structureRefId = embeddingModelId;

        ret.role = FeaturePreprocessingParams.Role.REJECT;
        ret.autoReason = FeaturePreprocessingParams.FeatureHandlingReason.REJECT_DEFAULT_IMAGE_HANDLING;

        return ret;
    }
    


}
