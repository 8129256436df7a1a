/*
 * Builds SQL SELECT queries that reproduce a trained model's predictions on top of a preprocessing
 * query, using SelectQueryBuilder and the shared ExpressionBuilder factory. The public entry
 * points regression and classification pick a generator by the model's runtime type. Each
 * generator nests subqueries: inner layers compute scores or probabilities, and the outermost
 * layer emits a prediction column, plus proba_<class> columns where available. Tree models become
 * nested CASE WHEN expressions through TreeToExpressionBuilder subclasses, and MLPs become one
 * subquery per layer. Columns prefixed "__dku_in_" are carried through every layer by
 * keepBackupColumns and renamed back in the outermost select by restoreBackupColumns.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GenericMLP;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.models.MLPClassifier;
import com.daltetra.scoring.models.MLPRegressor;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.MathUtils;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generate SQL instructions to apply a model to a DB table
 *
 *
 */
@SuppressWarnings("unused")
public class SQLPrediction {

    /**
     * Single factory shared by every generator to create column references, constants, empty
     * expressions and CASE expressions.
     */
    private final static ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * Produces one scalar expression for the regression output, so it only covers models whose
     * prediction fits in a single expression. MLPs are routed elsewhere by regression before this
     * is reached. Linear models read the name-to-index map directly, while tree models need the
     * index-ordered name array from getColumnNames.
     */
    private static ExpressionBuilder getRegressorExpression(Regressor model, PreprocessingPipeline preprocessing, Double missingValue) {
        Map<String, Integer> columnMapping = preprocessing.getColumnMapping();
        String[] columnNames = getColumnNames(columnMapping);
        if (model instanceof LinearRegression) {
            // Linear
            return linearRegressionQuery((LinearRegression) model, columnMapping);
        } else if (model instanceof DecisionTreeRegressor) {
            // Decision tree
            return regressionNode2sql((DecisionTreeRegressor) model, columnNames, missingValue);
        } else if (model instanceof ForestRegressor) {
            // Random Forest
            return regressionForestQuery((ForestRegressor) model, columnNames, missingValue);
        } else if (model instanceof GradientBoostingRegressor) {
            // GBT
            return boostingRegressorQuery((GradientBoostingRegressor) model, columnNames, missingValue);
        } else {
            throw new IllegalArgumentException("Model type unsupported for SQL export : " + model.getClass().getSimpleName());
        }
    }

    /**
     * Decision tree classifiers in the multiclass case emit only the argmax class label (see
     * decisionTreePredictionQuery), so no per-class probabilities exist for them.
     */
    public static boolean canOutputMulticlassProbas(PreTrainPredictionModelingParams.Algorithm algo) {
        switch (algo) {
            // compute only the best class, can't give probas
            case DECISION_TREE_CLASSIFICATION:
            case MLLIB_DECISION_TREE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Outermost-layer counterpart of keepBackupColumns. It selects each prefixed column under the
     * name that follows the prefix. For example, "__dku_in_age" is selected as "age", because
     * splitting on the prefix yields ["", "age"]. Columns without the prefix are ignored.
     */
    static void restoreBackupColumns(SelectQueryBuilder sqb, Columns columns) {
        for (String s : columns) {
            if (s.startsWith("__dku_in_")) {
                sqb.select(s, s.split("__dku_in_")[1]);
            }
        }
    }

    /**
     * Re-selects prefixed columns under their own names so that the next enclosing subquery can
     * still reference them. It is used on every intermediate layer, while restoreBackupColumns is
     * used only on the final one.
     */
    static void keepBackupColumns(SelectQueryBuilder sqb, Columns columns) {
        for (String s : columns) {
            if (s.startsWith("__dku_in_")) {
                sqb.select(s);
            }
        }
    }

    /**
     * Builds the outermost regression query with the output aliased "prediction". MLPs are
     * dispatched first because they need a chain of per-layer subqueries rather than one
     * expression over the preprocessed data.
     */
    public static SelectQueryBuilder regression(RegressionPipeline pipeline, SQLPreprocessing.SelectWithSchema prep, Double missingValue) {
        Regressor model = pipeline.getModel();
        PreprocessingPipeline preprocessing = pipeline.getPreprocessing();
        Map<String, Integer> columnMapping = preprocessing.getColumnMapping();
        if (model instanceof MLPRegressor) {
            return regressionNetQuery((MLPRegressor) model, columnMapping, prep);
        }
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.select(getRegressorExpression(model, preprocessing, missingValue), "prediction");
        restoreBackupColumns(sqb, prep.columns);
        sqb.from(prep.query, "preprocessed_data");
        return sqb;
    }

    /**
     * Builds intercept + sum(column * coefficient), taking each coefficient from the array slot
     * given by the column's mapped index. For example, intercept 1.5, mapping {a:0, b:1} and
     * coefficients [2, 3] give 1.5 + a*2 + b*3. The order of the terms follows the map's iteration
     * order.
     */
    private static ExpressionBuilder linearRegressionQuery(LinearRegression model, Map<String, Integer> columnMapping) {
        double[] coefficients = model.getCoefficients();
        ExpressionBuilder eb = EBF.cst(model.getIntercept());
        for (Map.Entry<String, Integer> column : columnMapping.entrySet()) {
            eb = eb.plus(EBF.col(column.getKey()).time(EBF.cst(coefficients[column.getValue()])));
        }
        return eb;
    }

    /**
     * Averages the trees: each tree's CASE expression is added to an initially empty expression,
     * and the sum is divided by the tree count. For example, three trees yielding 2, 4 and 6 give
     * 12/3 = 4.
     */
    private static ExpressionBuilder regressionForestQuery(ForestRegressor model, String[] columnNames, Double missingValue) {
        DecisionTreeRegressor[] trees = model.getTrees();
        ExpressionBuilder eb = EBF.expr();
        for (DecisionTreeRegressor tree : trees) {
            eb = eb.plus(regressionNode2sql(tree, columnNames, missingValue));
        }
        return eb.div(trees.length);
    }

    /**
     * Gradient boosting score is baseline + shrinkage * (sum of tree outputs). For example,
     * shrinkage 0.1, tree outputs 2 and 4, and baseline 10 give 10 + 0.1*6 = 10.6.
     */
    private static ExpressionBuilder boostingRegressorQuery(GradientBoostingRegressor model, String[] columnNames, Double missingValue) {
        ExpressionBuilder eb = EBF.expr();
        for (DecisionTreeRegressor tree : model.getTrees()) {
            eb = eb.plus(regressionNode2sql(tree, columnNames, missingValue));
        }
        return eb.time(model.getShrinkage()).plus(model.getBaseline());
    }

    /**
     * Inverts the name-to-index mapping into an array indexed by feature position, so tree nodes
     * and MLP weights can look up columns by index. For example, {x:1, y:0} becomes ["y", "x"].
     * Indices must be distinct and within 0..size-1, otherwise the assignment throws or leaves
     * null slots.
     */
    private static String[] getColumnNames(Map<String, Integer> columnMapping) {
        String[] columnNames = new String[columnMapping.size()];
        for (Map.Entry<String, Integer> column : columnMapping.entrySet()) {
            columnNames[column.getValue()] = column.getKey();
        }
        return columnNames;
    }

    private static ExpressionBuilder regressionNode2sql(DecisionTreeRegressor tree, String[] columns,
            Double missingValue) {
        return new RegressionTreeToExpressionBuilder(tree, columns, missingValue).buildQuery();
    }

    /**
     * Compiles a decision tree recursively into nested CASE WHEN expressions. Subclasses decide
     * what a leaf evaluates to. The tree's variant flags decide the casts and whether the split
     * comparison is strict.
     */
    static abstract class TreeToExpressionBuilder<T> {
        private final DecisionTreeModel<T> tree;
        private final String[] columns;
        private final Double missingValue;

        TreeToExpressionBuilder(DecisionTreeModel<T> tree, String[] columns, Double missingValue) {
            this.tree = tree;
            this.columns = columns;
            this.missingValue = missingValue;
        }

        /**
         * Starts the recursion at the root. The result's nesting depth equals the tree depth, and
         * its size grows with the number of nodes.
         */
        public ExpressionBuilder buildQuery() {
            return buildQuery(tree.getRoot());
        }

        /**
         * Returns the leaf value for a leaf. For an internal node, it emits CASE WHEN condition
         * THEN <left subtree> ELSE <right subtree>, so rows satisfying the condition follow the
         * left son.
         */
        private ExpressionBuilder buildQuery(DecisionTreeModel.Node<T> node) {
            if (node.isLeaf) {
                return getLeafNodeExpressionBuilder(node);
            }

            ExpressionBuilder variable;
            // Unless the variant works on doubles, the column is cast to float so the comparison
            // matches single-precision training splits.
            if (tree.variant.expectsProcessedFeatureAsDouble) {
                variable = EBF.col(columns[node.variable]);
            } else {
                variable = EBF.col(columns[node.variable]).castToFloat();
            }

            ExpressionBuilder threshold;
            if (tree.variant.expectsThresholdAsDouble) {
                threshold = EBF.cst(node.threshold);
            } else {
                threshold = EBF.cst(node.threshold).castToFloat();
            }

            ExpressionBuilder thresholdComparison;
            // A strict variant sends x < threshold left, and a non-strict one x <= threshold. Rows
            // exactly on the threshold go right in the first case and left in the second.
            if (tree.variant.expectsStrictComparison) {
                thresholdComparison = variable.lt(threshold);
            } else {
                thresholdComparison = variable.lte(threshold);
            }

            ExpressionBuilder condition;
            // A null missingGoesLeft means the node has no missing-value rule, so only the
            // threshold test applies.
            if (node.missingGoesLeft == null) {
                condition = thresholdComparison;
            } else if (node.missingGoesLeft) {
                // Without a sentinel, missing means SQL NULL, tested on the uncast column. With a
                // sentinel such as -999 and threshold 3.5, the condition is roughly x = -999 OR x
                // <= 3.5.
                if (missingValue == null) {
                    condition = EBF.col(columns[node.variable]).isnull();
                } else {
                    condition = variable.eq(missingValue);
                }
                condition = condition.or(thresholdComparison);
            } else {
                // With no sentinel, a NULL column makes the comparison not true, so the CASE falls
                // to the ELSE branch and the row goes right. With a sentinel, the sentinel is
                // explicitly excluded from the left branch.
                if (missingValue == null) {
                    condition = thresholdComparison;
                } else {
                    condition = variable.ne(missingValue).and(thresholdComparison);
                }
            }
            ExpressionBuilder leftSubQuery = buildQuery(node.leftSon);
            ExpressionBuilder rightSubQuery = buildQuery(node.rightSon);
            // The one-argument caseWhen supplies the fallback (ELSE) branch, as it does elsewhere
            // in this class.
            return EBF.caseWhen().caseWhen(condition, leftSubQuery).caseWhen(rightSubQuery);
        }

        protected abstract ExpressionBuilder getLeafNodeExpressionBuilder(DecisionTreeModel.Node<T> node);
    }

    /**
     * Regression trees hold a single Double per leaf, which becomes a numeric constant.
     */
    static class RegressionTreeToExpressionBuilder extends TreeToExpressionBuilder<Double> {
        @SuppressWarnings({"rawtypes", "unchecked"})
        RegressionTreeToExpressionBuilder(DecisionTreeRegressor tree, String[] columns, Double missingValue) {
            super((DecisionTreeModel) tree, columns, missingValue);
        }

        @Override
        protected ExpressionBuilder getLeafNodeExpressionBuilder(DecisionTreeModel.Node<Double> node) {
            return EBF.cst(node.label);
        }
    }

    /**
     * Classification tree leaves hold a per-class value array. proba_1 selects whether a leaf
     * yields the class-1 value (binary probability mode) or the name of the class with the largest
     * value.
     */
    static class ClassificationTreeToExpressionBuilder extends TreeToExpressionBuilder<double[]> {
        private final String[] classes;
        private final boolean proba_1;

        @SuppressWarnings({"rawtypes", "unchecked"})
        ClassificationTreeToExpressionBuilder(DecisionTreeClassifier tree, String[] columns, String[] classes,
                boolean proba1, Double missingValue) {
            super((DecisionTreeModel) tree, columns, missingValue);
            this.classes = classes;
            this.proba_1 = proba1;
        }

        @Override
        protected ExpressionBuilder getLeafNodeExpressionBuilder(DecisionTreeModel.Node<double[]> node) {
            // Every leaf reached must carry a label array, since both output modes read it.
            if (node.label == null) {
                throw new IllegalArgumentException("Cannot build SQL query on leaf without label");
            }
            // With label [0.2, 0.7, 0.1] and classes [a, b, c], the leaf yields 'b', or 0.7 in
            // proba_1 mode. The label array is indexed in the same order as the classes array.
            return EBF.cst(proba_1 ? node.label[1] : classes[MathUtils.argmax(node.label)]);
        }
    }

    /**
     * Generate SQL for the prediction query of a classification problem
     */
    public static SelectQueryBuilder classification(ClassificationPipeline pipeline, SQLDialect dialect,
            SQLPreprocessing.SelectWithSchema prep, Double missingValue) {
        // The assert runs only when assertions are enabled. Otherwise a non-probabilistic model
        // fails at the cast with ClassCastException.
        assert pipeline.getModel() instanceof ProbabilisticClassifier;
        ProbabilisticClassifier model = (ProbabilisticClassifier) pipeline.getModel();
        PreprocessingPipeline preprocessing = pipeline.getPreprocessing();
        Map<String, Integer> columnMapping = preprocessing.getColumnMapping();
        String[] classes = pipeline.getClasses();

        // The default cut-off of 0.5 is replaced by the pipeline's own threshold only for binary
        // probabilistic pipelines. It is compared strictly: a row is assigned the second class
        // only when proba_1 > threshold.
        Double threshold = 0.5;
        if (pipeline instanceof BinaryProbabilisticPipeline) {
            threshold = ((BinaryProbabilisticPipeline) pipeline).getThreshold();
        }
        // Both the logistic and MLP paths can emit GREATEST(), so dialects lacking it are rejected
        // before any query is built.
        if (model instanceof LogisticRegression) {
            if (!dialect.supportsGreatest()) {
                throw new UnsupportedOperationException("This SQL dialect does not support GREATEST()");
            }
            return logitProbaQuery(columnMapping, classes, prep, (LogisticRegression) model, threshold);
        }
        if (model instanceof DecisionTreeClassifier) {
            return decisionTreePredictionQuery(columnMapping, classes, threshold, prep, (DecisionTreeClassifier) model, missingValue);
        } else if (model instanceof ForestClassifier) {
            // Forests and gradient boosting are only compiled for two classes. Their generators
            // compute a single proba_1 column.
            if (model.getNumClasses() > 2) {
                throw new UnsupportedOperationException("Forest classification in SQL does not support multiclass");
            }
            return forestPredictionQuery(columnMapping, classes, threshold, prep, (ForestClassifier) model, missingValue);
        } else if (model instanceof GradientBoostingClassifier) {
            if (model.getNumClasses() > 2) {
                throw new UnsupportedOperationException("GBT classification in SQL does not support multiclass");
            }
            return boostingBinaryClassifierQuery(columnMapping, classes, threshold, prep, (GradientBoostingClassifier) model, missingValue);
        }
        if (model instanceof MLPClassifier) {
            if (!dialect.supportsGreatest()) {
                throw new UnsupportedOperationException("This SQL dialect does not support GREATEST()");
            }
            return classificationNetQuery((MLPClassifier) model, classes, threshold, columnMapping, prep);
        }
        throw new IllegalArgumentException("Model kind " + model.getClass().getSimpleName() + " is not supported.");
    }

    /**
     * Builds four nested layers. expQuery computes a per-class score exp_t_<c> from the
     * preprocessed data. sumQuery adds a normalizer "norm". probaQuery divides each score by norm
     * into proba_<c>. The result layer chooses the class, through an extra GREATEST layer when
     * there are more than two classes. Backup columns are kept at each layer and restored at the
     * end.
     */
    private static SelectQueryBuilder logitProbaQuery(Map<String, Integer> columnMapping, String[] classes,
            SQLPreprocessing.SelectWithSchema prep, LogisticRegression logit, Double threshold) {
        int numClasses = logit.getNumClasses();
        ExpressionBuilder classExpr = EBF.caseWhen();
        SelectQueryBuilder result = new SelectQueryBuilder();

        SelectQueryBuilder probaQuery = new SelectQueryBuilder();
        double[] baseline = logit.getBaseline();
        double[][] coefficients = logit.getCoefficients();
        LogisticRegression.Policy policy = logit.getPolicy();

        SelectQueryBuilder expQuery = new SelectQueryBuilder();

        // Linear score for class c: t_c = baseline[c] + sum(column * coefficients[c][index]),
        // using the mapped column index to pick the coefficient.
        for (int c = 0; c < baseline.length; c++) {
            ExpressionBuilder t_c = EBF.cst(baseline[c]);
            for (Map.Entry<String, Integer> column : columnMapping.entrySet()) {
                t_c = t_c.plus(EBF.col(column.getKey()).time(EBF.cst(coefficients[c][column.getValue()])));
            }
            ExpressionBuilder probaExp;
            // ONE_VERSUS_ALL takes the sigmoid of t_c. MULTINOMIAL takes exp(t_c) with t_c capped
            // at 200, which keeps EXP from overflowing, so that normalization yields a softmax.
            // MODIFIED_HUBER clips t_c to [-1, 1] and maps it to [0, 1]: t_c = 0.4 gives 0.7, and
            // t_c = 3 gives 1.0.
            switch (policy) {
                case ONE_VERSUS_ALL:
                    //1/(1+exp(0-(X))
                    probaExp = EBF.cst(1.0).div(EBF.cst(1.0).plus(EBF.cst(0.0).minus(t_c).exp()));
                    break;
                case MULTINOMIAL:
                    //exp(least(200, X))
                    probaExp = EBF.expr().least(EBF.cst(200.0), t_c).exp();
                    break;
                case MODIFIED_HUBER:
                    //0.5*(1.0 + greatest(-1.0, least(1.0, t_c)));
                    probaExp = EBF.cst(0.5).time(EBF.cst(1.0).plus(EBF.expr().greatest(EBF.cst(-1.0), EBF.expr().least(EBF.cst(1.0), t_c))));
                    break;
                default:
                    throw new IllegalArgumentException("unknown policy");
            }
            expQuery.select(probaExp, "exp_t_" + c);
        }
        keepBackupColumns(expQuery, prep.columns);
        expQuery.from(prep.query, "with_probas");

        SelectQueryBuilder sumQuery = new SelectQueryBuilder();
        // For binary modified Huber, norm is fixed at 1 and exp_t_0 is rebuilt as 1 - exp_t_1, so
        // exp_t_1 = 0.7 yields probas 0.3 and 0.7. In all other cases norm is the sum of scores:
        // one-versus-all sigmoids 0.6 and 0.2 give norm 0.8 and probas 0.75 and 0.25.
        if (baseline.length == 2 && policy == LogisticRegression.Policy.MODIFIED_HUBER) {
            sumQuery.select(EBF.cst(1.0), "norm");
            sumQuery.select(EBF.cst(1.0).minus(EBF.col("exp_t_1")), "exp_t_0");
            sumQuery.select(EBF.col("exp_t_1"));
        } else {
            ExpressionBuilder eb = EBF.expr();
            for (int c = 0; c < baseline.length; c++) {
                ExpressionBuilder exp = EBF.col("exp_t_" + c);
                sumQuery.select(exp);
                eb = eb.plus(exp);
            }
            sumQuery.select(eb, "norm");
        }
        keepBackupColumns(sumQuery, prep.columns);
        sumQuery.from(expQuery, "exp_t");
        for (int c = 0; c < baseline.length; c++) {
            probaQuery.select(EBF.col("exp_t_" + c).div(EBF.col("norm")), "proba_" + c);
        }

        // @formatter:on
        // EVALUATE PROBAS
        // @formatter:off
        keepBackupColumns(probaQuery, prep.columns);
        probaQuery.from(sumQuery, "exp_with_sum");

        // Binary: the second class is predicted only when proba_1 is strictly above the threshold.
        // The probability columns are renamed proba_<class name>.
        if (numClasses == 2) {
            classExpr = classExpr.caseWhen(EBF.col("proba_1").gt(threshold), EBF.cst(classes[1]));
            classExpr = classExpr.caseWhen(EBF.cst(classes[0]));
            // @formatter:off
            result.select(classExpr, "prediction");
            result.select("proba_0", "proba_" + classes[0]);
            result.select("proba_1", "proba_" + classes[1]);
            result.from(probaQuery, "probas");
            restoreBackupColumns(result, prep.columns);
        } else {
            // @formatter:off
            ExpressionBuilder[] classColumns = new ExpressionBuilder[numClasses];
            for (int c = 0; c < numClasses; c++) {
                classColumns[c] = EBF.col("proba_" + c);
            }
            SelectQueryBuilder greatestQuery = new SelectQueryBuilder();
            for (int i = 0; i < numClasses; i++) {
                greatestQuery.select(EBF.col("proba_" + i));
            }
            keepBackupColumns(greatestQuery, prep.columns);
            greatestQuery.select(EBF.expr().greatest(classColumns), "proba__");
            greatestQuery.from(probaQuery, "probas");
            for (int c = 0; c < numClasses; c++) {
                classExpr = classExpr.caseWhen(classColumns[c].eq(EBF.col("proba__")), EBF.cst(classes[c]));
            }
            classExpr = classExpr.caseWhen(EBF.cst(null));
            result.select(classExpr, "prediction");
            for (int i = 0; i < numClasses; i++) {
                result.select(EBF.col("proba_" + i), "proba_" + classes[i]);
            }
            restoreBackupColumns(result, prep.columns);
            result.from(greatestQuery, "highest");
            // @formatter:on
        }
        return result;
    }

    /**
     * Binary trees are compiled in proba_1 mode: the leaf's class-1 value becomes proba_1, the
     * first class gets 1 - proba_1, and the label is chosen by threshold. With more classes, the
     * tree yields the argmax class name directly, and no probability columns are produced.
     */
    private static SelectQueryBuilder decisionTreePredictionQuery(Map<String, Integer> columnMapping, String[] classes, Double threshold,
            SQLPreprocessing.SelectWithSchema prep, DecisionTreeClassifier dtc, Double missingValue) {
        String[] columnNames = getColumnNames(columnMapping);
        // @formatter:off
        SelectQueryBuilder predQuery = new SelectQueryBuilder();
        if (dtc.getNumClasses() == 2) {
            SelectQueryBuilder probaQuery = new SelectQueryBuilder();
            {
                ExpressionBuilder treeExpr = classificationNode2sql(dtc, columnNames, classes, true, missingValue);
                probaQuery.select(treeExpr, "proba_1");
                keepBackupColumns(probaQuery, prep.columns);
                probaQuery.from(prep.query, "with_probas");
            }
            ExpressionBuilder proba_1 = EBF.col("proba_1");
            {
                predQuery.select(EBF.cst(1.0).minus(proba_1), "proba_" + classes[0]);
                predQuery.select(proba_1, "proba_" + classes[1]);
                predQuery.select(EBF.caseWhen().caseWhen(proba_1.gt(threshold), classes[1]).caseWhen(classes[0]), "prediction");
                restoreBackupColumns(predQuery, prep.columns);
                predQuery.from(probaQuery, "probas");
            }
        } else {
            predQuery.select(classificationNode2sql(dtc, columnNames, classes, false, missingValue), "prediction");
            restoreBackupColumns(predQuery, prep.columns);
            predQuery.from(prep.query, "with_predict");
        }
        return predQuery;
    }

    /**
     * Two ensembling modes. AVERAGE sums each tree's leaf class-1 value and divides by the tree
     * count. Any other policy sums each tree's leaf argmax-class constant and compares the sum
     * with half the tree count using integer division: 5 trees give a bound of 2, so the sum must
     * exceed 2.
     */
    private static SelectQueryBuilder forestPredictionQuery(Map<String, Integer> columnMapping, String[] classes,
            double threshold, SQLPreprocessing.SelectWithSchema prep, ForestClassifier fc, Double missingValue) {
        assert fc.getNumClasses() == 2;
        String[] columnNames = getColumnNames(columnMapping);
        // @formatter:off
        SelectQueryBuilder predQuery = new SelectQueryBuilder();
        {
            ExpressionBuilder res = EBF.expr();
            boolean useProbas = fc.getPolicy() == ForestClassifier.EnsemblingPolicy.AVERAGE;
            for (DecisionTreeClassifier dtc : fc.getTrees()) {
                res = res.plus(classificationNode2sql(dtc, columnNames, classes, useProbas, missingValue));
            }
            if (!useProbas) {
                predQuery.select(EBF.caseWhen().caseWhen(res.gt(Integer.valueOf(fc.getTrees().length / 2)), classes[1]).caseWhen(classes[0]), "prediction");
                restoreBackupColumns(predQuery, prep.columns);
                predQuery.from(prep.query, "with_predict");
            } else {
                SelectQueryBuilder probaQuery = new SelectQueryBuilder();
                {
                    // Averaged probability: for example, 4 trees with leaf values 0.9, 0.6, 0.2
                    // and 0.5 give proba_1 = 2.2/4 = 0.55.
                    probaQuery.select(res.div(EBF.cst((double) fc.getTrees().length)), "proba_1");
                    keepBackupColumns(probaQuery, prep.columns);
                    probaQuery.from(prep.query, "with_probas");
                }
                {
                	ExpressionBuilder proba_1 = EBF.col("proba_1");
                    predQuery.select(EBF.cst(1.0).minus(proba_1), "proba_" + classes[0]);
                    predQuery.select(proba_1, "proba_" + classes[1]);
                    predQuery.select(EBF.caseWhen().caseWhen(proba_1.gt(Double.valueOf(threshold)), classes[1]).caseWhen(classes[0]), "prediction");
                    restoreBackupColumns(predQuery, prep.columns);
                    predQuery.from(probaQuery, "probas");
                    // @formatter:on
                }
            }
            return predQuery;
        }
    }

    private static SelectQueryBuilder boostingBinaryClassifierQuery(Map<String, Integer> columnMapping,
            String[] classes, double threshold, SQLPreprocessing.SelectWithSchema prep,
            GradientBoostingClassifier model, Double missingValue) {
        // Binary boosting keeps one regression tree per stage, read from slot 0 of each stage
        // array. The summed raw score goes through a sigmoid to become proba_1.
        assert model.getNumClasses() == 2;
        ExpressionBuilder res = EBF.cst(0.0);
        String[] columnNames = getColumnNames(columnMapping);
        // For example, baseline[0] = 0, shrinkage 0.1 and stage outputs summing to 10 give t = 1
        // and proba_1 ≈ 0.731.
        for (DecisionTreeRegressor[] tree : model.getTrees()) {
            res = res.plus(regressionNode2sql(tree[0], columnNames, missingValue));
        }
        // t_c = model.baseline(0) + model.shrinkage * sum(trees)
        res = res.time(model.getShrinkage()).plus(model.getBaseline()[0]);
        // compute the logistic proba
        // proba_1 = 1.d0 / (1.d0 + exp(0.d0 - t_c))
        // @formatter:off
        res = EBF.cst(1.0).div(EBF.cst(1.0).plus(EBF.cst(0.0).minus(res).exp()));
        SelectQueryBuilder probaQuery = new SelectQueryBuilder();
        {
            probaQuery.select(res, "proba_1");
            keepBackupColumns(probaQuery, prep.columns);
            probaQuery.from(prep.query, "with_probas");
        }
        ExpressionBuilder proba_1 = EBF.col("proba_1");
        SelectQueryBuilder predQuery = new SelectQueryBuilder();
        {
            predQuery.select(EBF.cst(1.0).minus(proba_1), "proba_" + classes[0]);
            predQuery.select(proba_1, "proba_" + classes[1]);
            predQuery.select(EBF.caseWhen().caseWhen(proba_1.gt(Double.valueOf(threshold)), classes[1]).caseWhen(classes[0]), "prediction");
            restoreBackupColumns(predQuery, prep.columns);
            predQuery.from(probaQuery, "probas");
        }
        // @formatter:on
        return predQuery;
    }

    /**
     * Translate the Tree model to a SQL query
     */
    private static ExpressionBuilder classificationNode2sql(DecisionTreeClassifier tree, String[] columns,
            String[] classes, boolean proba1, Double missingValue) {
        return new ClassificationTreeToExpressionBuilder(tree, columns, classes, proba1, missingValue).buildQuery();
    }

    /**
     * Maps a neuron's pre-activation to its output. TANH is written as (e^(2x) - 1)/(e^(2x) + 1),
     * which equals tanh(x); the shared exp term therefore appears twice in the SQL. RELU is a
     * CASE, so -2 gives 0 and 3 gives 3.
     */
    private static ExpressionBuilder applyActivation(GenericMLP.Activation activation, ExpressionBuilder dotExpr) {
        switch (activation) {
            case LOGISTIC:
                // 1.d0 / (1.d0 + exp(0.d0 - (dot)))
                return EBF.cst(1.0).div(EBF.cst(1.0).plus(EBF.cst(0.0).minus(dotExpr).exp()));
            case TANH:
                // 2.0/(1+exp(-2(dot))) - 1
                ExpressionBuilder exp = EBF.cst(2.0).time(dotExpr).exp();
                return exp.minus(EBF.cst(1.0)).div(exp.plus(EBF.cst(1.0)));
            case RELU:
                // (dot) > 0 ? (dot) : 0
                return EBF.caseWhen(dotExpr.gt(0.0), dotExpr, EBF.cst(0.0));
            case IDENTITY:
                // (dot)
                return dotExpr;
            default:
                throw new IllegalArgumentException("unknown activation");
        }
    }

    /**
     * Builds the network as one subquery per layer. The first layer reads the input columns in
     * index order, with weights[0][i][j] linking input j to neuron i. Each later layer reads the
     * previous layer's __dku_output_<k> columns. Output names are reused at every layer, and each
     * layer wraps the previous one as a subquery. Activation is applied to every layer except the
     * last loop iteration, so the final outputs are raw values for the callers to transform.
     */
    private static SQLPreprocessing.SelectWithSchema genericNetQuery(GenericMLP mlp, Map<String, Integer> columnMapping, SQLPreprocessing.SelectWithSchema prepped) {
        String[] columns = getColumnNames(columnMapping);
        GenericMLP.Activation activation = mlp.getActivation();
        double[][] biases = mlp.getBiases();
        double[][][] weights = mlp.getWeights();
        Columns toKeep = prepped.columns;
        SelectQueryBuilder prep = prepped.query;
        // @formatter:off
        SelectQueryBuilder afterInput = new SelectQueryBuilder();
        // compute first hidden layer and pass it through the activation
        for (int i = 0; i < biases[0].length; i++) {
            ExpressionBuilder dotExpr = EBF.cst(biases[0][i]);
            for (int j = 0; j < columns.length; j++) {
                dotExpr = dotExpr.plus(EBF.cst(weights[0][i][j]).time(EBF.col(columns[j])));
            }
            // Neuron i of the first hidden layer is exposed as __dku_output_i so that the next
            // layer can reference it by index.
            afterInput.select(applyActivation(activation, dotExpr), "__dku_output_" + i);
        }
        afterInput.from(prep, "after_input");
        keepBackupColumns(afterInput, toKeep);
        // compute next layers
        SelectQueryBuilder afterHidden = afterInput;
        for (int i = 1; i < biases.length; i++) {
            SelectQueryBuilder newQuery = new SelectQueryBuilder();
            for (int j = 0; j < biases[i].length; j++) {
                ExpressionBuilder dotExpr = EBF.cst(biases[i][j]);
                for (int k = 0; k < weights[i][j].length; k++) {
                    dotExpr = dotExpr.plus(EBF.cst(weights[i][j][k]).time(EBF.col("__dku_output_" + k)));
                }
                // The last layer is left linear. The classifier applies its own sigmoid or
                // softmax, and the regressor uses the raw output as its prediction.
                if (i != biases.length - 1) {
                    dotExpr = applyActivation(activation, dotExpr);
                }
                newQuery.select(dotExpr, "__dku_output_" + j);
            }
            newQuery.from(afterHidden, "hidden_" + i);
            // Backup columns are skipped on the last loop layer here, because they are added to
            // the final query once after the loop.
            if (i != biases.length - 1) {
                keepBackupColumns(newQuery, toKeep);
            }
            afterHidden = newQuery;
        }
        keepBackupColumns(afterHidden, prepped.columns);
        return new SQLPreprocessing.SelectWithSchema(afterHidden, toKeep);
        // @formatter:on
    }

    /**
     * Regression networks have their prediction in output neuron 0, which is renamed to
     * "prediction" with the backup columns restored.
     */
    private static SelectQueryBuilder regressionNetQuery(MLPRegressor mlp, Map<String, Integer> columnMapping, SQLPreprocessing.SelectWithSchema prepped) {
        SQLPreprocessing.SelectWithSchema gen = genericNetQuery(mlp, columnMapping, prepped);
        // @formatter:off
        SelectQueryBuilder res = new SelectQueryBuilder();
        res.select("__dku_output_0", "prediction");
        restoreBackupColumns(res, gen.columns);
        res.from(gen.query, "result");
        // @formatter:on
        return res;
    }

    /**
     * The binary case uses a single output logit: probabilities come from its sigmoid, and the
     * decision compares the raw logit with the log-odds of the threshold. Since the sigmoid is
     * increasing, logit > ln(t/(1-t)) exactly when the probability exceeds t. For example,
     * threshold 0.5 gives 0 and threshold 0.8 gives ln 4 ≈ 1.386.
     */
    private static SelectQueryBuilder classificationNetQuery(MLPClassifier mlp, String[] classes, double threshold, Map<String, Integer> columnMapping,  SQLPreprocessing.SelectWithSchema prepped) {
        SQLPreprocessing.SelectWithSchema gen = genericNetQuery(mlp, columnMapping, prepped);
        if (classes.length == 2) {
            // logistic(af3_output)
            // @formatter:off
            SelectQueryBuilder res = new SelectQueryBuilder();
            ExpressionBuilder positiveProba = applyActivation(GenericMLP.Activation.LOGISTIC, EBF.col("__dku_output_0"));
            ExpressionBuilder negativeProba = EBF.cst(1.0).minus(positiveProba);
            double logThreshold = Math.log(threshold / (1.0 - threshold));
            ExpressionBuilder prediction = EBF.caseWhen(EBF.col("__dku_output_0").gt(logThreshold), classes[1], classes[0]);

            res.select(prediction, "prediction");
            res.select(negativeProba, "proba_" + classes[0]);
            res.select(positiveProba, "proba_" + classes[1]);
            restoreBackupColumns(res, gen.columns);
            res.from(gen.query, "result");
            return res;
            // @formatter:on
        } else {
            // softmax(af3_output)
            SelectQueryBuilder withExp = new SelectQueryBuilder();
            // @formatter:off
            for (int i = 0; i < classes.length; i++) {
                // Multiclass softmax: one exponential per class output. Unlike the logistic
                // multinomial path, the exponent is not capped.
                withExp.select(EBF.col("__dku_output_" + i).exp(), "__exp_" + i);
            }
            keepBackupColumns(withExp, gen.columns);
            withExp.from(gen.query, "with_exp");

            SelectQueryBuilder withNormAndGreatest = new SelectQueryBuilder();

            ExpressionBuilder norm = EBF.col("__exp_0");
            withNormAndGreatest.select(EBF.col("__exp_0"), "__exp_0");
            for (int i = 1; i < classes.length; i++) {
                norm = norm.plus(EBF.col("__exp_" + i));
                withNormAndGreatest.select(EBF.col("__exp_" + i), "__exp_" + i);
            }
            ExpressionBuilder[] expColumns = new ExpressionBuilder[classes.length];
            for (int i = 0; i < classes.length; i++) {
                expColumns[i] = EBF.col("__exp_" + i);
            }
            // The largest exponential and the sum of all exponentials are computed once in this
            // layer, so the outer layer can derive both probabilities and the argmax.
            withNormAndGreatest.select(EBF.expr().greatest(expColumns), "__greatest");
            withNormAndGreatest.select(norm, "__norm");
            // @formatter:on
            keepBackupColumns(withNormAndGreatest, gen.columns);
            withNormAndGreatest.from(withExp, "with_norm_greatest");

            // @formatter:off
            SelectQueryBuilder withProbas = new SelectQueryBuilder();
            for (int i = 0; i < classes.length; i++) {
                // Each probability is exp_i / norm. For example, exponentials [1, 3, 4] give norm
                // 8 and probabilities 0.125, 0.375 and 0.5.
                withProbas.select(EBF.col("__exp_" + i).div(EBF.col("__norm")), "proba_" + classes[i]);
            }

            ExpressionBuilder prediction = EBF.caseWhen();
            // The predicted class is the first one whose exponential equals the greatest, checking
            // all but the last class. The last class is the fallback, so exponentials [1, 3, 3]
            // predict class 1, and [1, 2, 5] fall through to class 2.
            for (int i = 0; i < classes.length - 1; i++) {
                prediction = prediction.caseWhen(EBF.col("__exp_" + i).eq(EBF.col("__greatest")), classes[i]);
            }
            prediction = prediction.caseWhen(classes[classes.length - 1]);
            withProbas.select(prediction, "prediction");
            // @formatter:on

            restoreBackupColumns(withProbas, gen.columns);
            withProbas.from(withNormAndGreatest, "result");
            return withProbas;
        }
    }

    static Logger logger = Logger.getLogger("daltetra.scoring.sql");
}
