/*
 * Turns pivot Aggregation definitions into SQL aggregate text for one dialect and builds the list
 * of aggregate select references a query needs. aggregateExpr maps each built-in function either
 * to a dialect operator or to a literal SQL template. colMapping casts the column to the
 * aggregation's type. Custom formulas are translated from GREL with project variables expanded,
 * through a mapping that adds aggregate functions. deduplicateAndAddToQuery puts a COUNT(*) first
 * and follows each non-custom measure with a non-null count of its column. It reuses an earlier
 * select reference when an earlier entry matches, and otherwise asks a callback to add a new one
 * under a random alias.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import static com.daltetra.dip.sql.queries.ExpressionUtils.ef;

import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.dss.aggregators.PercentilesAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder.SelectRef;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QuerySQLWriter;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.ast.VariableExpr;
import com.google.refine.udaf.UdafControlFunctionRegistry;
import com.google.refine.udaf.UdafUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

public class AggregateToSQL {

    /**
     * Resolves column names to typed SQL expressions; also supplies the column types checked by
     * the numeric-only aggregate functions in custom formulas.
     */
    private final ColumnMapper colMapping;
    private final SQLDialect dialect;
    /**
     * Read only by rewriteColumns, to load the project's variables before a custom formula is
     * parsed.
     */
    private final String projectkey;

    public AggregateToSQL(ColumnMapper colMapping, SQLDialect dialect, String projectKey) {
        this.colMapping = colMapping;
        this.dialect = dialect;
        this.projectkey = projectKey;
    }

    public String aggregateExpr(Aggregation aggr) {
        // Computed before the null-column check; only the COUNTD, OBJECT_MIN, OBJECT_MAX, AVG and
        // default branches use it.
        ExprType exprType = getExprType(aggr);
        ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
        // A measure with no column is valid only as a row count; every other function then fails
        // with UnsupportedOperation.
        if (aggr.column == null) {
            if (aggr.function == Aggregation.Function.COUNT) {
                return "COUNT(*)";
            } else {
                throw unsupportedAggregation(aggr.function);
            }
        }
        switch(aggr.function) {
        case VARIANCE:
        case VARIANCE_POPULATION:
        case STDEV:
        case STDEV_POPULATION: {
            OperatorType operatorType = null;
            // The outer case labels restrict the function to these four values, so each one gets
            // an operator type here.
            switch (aggr.function) {
                case VARIANCE:
                    operatorType = OperatorType.VARIANCE_SAMP;
                    break;
                case VARIANCE_POPULATION:
                    operatorType = OperatorType.VARIANCE_POP;
                    break;
                case STDEV:
                    operatorType = OperatorType.STDDEV_SAMP;
                    break;
                case STDEV_POPULATION:
                    operatorType = OperatorType.STDDEV_POP;
                    break;
                default:
            }
            AbstractOperator operator = dialect.getOperator(operatorType);
            if (operator != null) {
                // Unlike the templated branches, this passes the raw column reference from
                // ebf.col, not the type-cast expression from colMapping.
                return operator.apply(ebf.col(aggr.column).expr);
            } else {
                throw unsupportedAggregation(aggr.function);
            }
        }
        case COUNTD:
            // The column is cast according to the aggregation's type, so an ALPHANUM measure is
            // counted, minimised or maximised as a string expression.
            return String.format("COUNT(DISTINCT %s)", colMapping.getAs(aggr.column, exprType).expr);
        case OBJECT_MIN:
            return String.format("MIN(%s)", colMapping.getAs(aggr.column, exprType).expr);
        case OBJECT_MAX:
            return String.format("MAX(%s)", colMapping.getAs(aggr.column, exprType).expr);
        case CUSTOM:
            // Parentheses keep the translated formula a single operand when it is later compared
            // or combined, for example in a HAVING predicate.
            return String.format("(%s)", rewriteColumns(aggr.customFunction));
        case PERCENTILE:
        case MEDIAN: {
            // Percentiles are given on a 0-100 scale and MEDIAN is fixed at 50; the divide below
            // turns them into the fraction PERCENTILE_CONT takes, e.g. 90 becomes 0.9 and MEDIAN
            // becomes 0.5.
            double percentile = aggr.function == Aggregation.Function.MEDIAN ? 50 : aggr.percentile;
            // The value is validated before the dialect lookup, so a bad percentile is rejected
            // even on dialects that lack PERCENTILE_CONT.
            PercentilesAggregator.percentileValueCheck(percentile);
            AbstractOperator operator = dialect.getOperator(OperatorType.PERCENTILE_CONT);
            if (operator != null) {

                return operator.apply(ebf.col(aggr.column).expr, ebf.cst(percentile / 100).expr);
            } else {
                throw unsupportedAggregation(aggr.function);
            }
        }
        case AVG:
            // Adding 0.0 keeps integer columns from being averaged as integers
            return String.format("AVG(%s + 0.0)", colMapping.getAs(aggr.column, exprType).expr);
        default:
            // The function's string form is used directly as the SQL function name, e.g. SUM over
            // column x gives SUM(x), so any constant reaching this branch must match an SQL
            // aggregate name.
            return String.format("%s(%s)", aggr.function, colMapping.getAs(aggr.column, exprType).expr);
        }
    }

    /**
     * Raises UnsupportedOperation with a message naming the function; callers put it in a throw
     * statement so their branch ends there for the compiler.
     */
    private UnsupportedOperation unsupportedAggregation(Aggregation.Function function) {
        throw new UnsupportedOperation(String.format("The function %s is not yet available for your database", function));
    }

    /**
     * ALPHANUM maps to STRING and DATE to DATE; every other type, including null, is treated as
     * NUMBER.
     */
    private static ExprType getExprType(Aggregation aggr) {
        if (aggr.type == AxisDef.Type.ALPHANUM) {
            return ExprType.STRING;
        } else if (aggr.type == AxisDef.Type.DATE) {
            return ExprType.DATE;
        } else {
            return ExprType.NUMBER;
        }
    }


    /**
     * Variables are expanded in the formula text before parsing, and the same context is attached
     * to the parsed expression. The result is translated with aggregate functions enabled and
     * rendered through generateSafeSQL for this dialect.
     */
    private String rewriteColumns(String request) {
        GrelToQueryTranslator translator = new GrelToQueryTranslator(getGrelQueryMappingWithAggregates(),
            UdafControlFunctionRegistry.getInstance());
        // Needs a Spring application context at call time; the project's variables are looked up
        // again on each custom formula.
        VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getForProject(projectkey);
        Expression expression = new Expression(variablesContext.expand(request), UdafControlFunctionRegistry.getInstance());
        expression.setVariablesContext(variablesContext);
        ExpressionBuilder result = translator.translateToQuery(expression, true).result;
        return QuerySQLWriter.generateSafeSQL(dialect, result.expr);
    }

    /**
     * Extends the dialect's default GREL mapping with the aggregate functions allowed in custom
     * formulas. countd wraps its single argument in DISTINCT under COUNT, so countd(x) becomes a
     * distinct count of x.
     */
    private GrelToQueryMapping getGrelQueryMappingWithAggregates() {
        GrelToQueryMapping mapping = new GrelToQueryMapping(dialect);
        ExpressionBuilderFactory ebf  = new ExpressionBuilderFactory();
        // Applies only when the single argument is a bare column. The predicate throws instead of
        // returning false when that column is not NUMBER. Computed expressions and other argument
        // counts pass unchecked.
        Predicate<Evaluable[]> forbidNonNumericOnAggregations = args -> {
            if (args.length == 1 && args[0] instanceof VariableExpr) {
                ColumnMapper.ExprType type = colMapping.get(((VariableExpr) args[0]).getName()).type;
                if (type != ColumnMapper.ExprType.NUMBER) {
                    throw new UnsupportedOperation("Cannot aggregate on non numeric column");
                }
            }
            return true;
        };
        // When the arguments are UDAF evaluables, avg takes exactly one argument and uses the
        // builder's own average. Otherwise it falls back to the operator the mapping resolves for
        // that name and arguments; sum below works the same way.
        mapping.withDynamicOp("avg", (grelName, evaluableArgs, exprArgs) -> {
            if (UdafUtils.isUdafEvaluable(evaluableArgs)) {
                if (exprArgs.length != 1) {
                    throw new UnsupportedOperation("avg expects exactly 1 parameter(s)");
                }
                return exprArgs[0].avg();
            } else {
                OperatorType operatorType = mapping.getOperatorDssName(grelName, evaluableArgs);
                return ef.op(operatorType, mapping.getOperatorDssArgs(grelName, exprArgs));
            }
        }).withOp("count", OperatorType.COUNT)
        .withDynamicOp("sum", (grelName, evaluableArgs, exprArgs) -> {
            if (UdafUtils.isUdafEvaluable(evaluableArgs)) {
                if (exprArgs.length != 1) {
                    throw new UnsupportedOperation("sum expects exactly 1 parameter(s)");
                }
                return exprArgs[0].sum();
            } else {
                OperatorType operatorType = mapping.getOperatorDssName(grelName, evaluableArgs);
                return ef.op(operatorType, mapping.getOperatorDssArgs(grelName, exprArgs));
            }
        })
        .withOp("stdev", new Pair<>(OperatorType.STDDEV_SAMP, forbidNonNumericOnAggregations))
        .withOp("stdevp", new Pair<>(OperatorType.STDDEV_POP, forbidNonNumericOnAggregations))
        .withOp("var", new Pair<>(OperatorType.VARIANCE_SAMP, forbidNonNumericOnAggregations))
        .withOp("varp", new Pair<>(OperatorType.VARIANCE_POP, forbidNonNumericOnAggregations))
        .withOp("min", new Pair<>(OperatorType.MIN, UdafUtils::isMinMaxUdaf))
        .withOp("max", new Pair<>(OperatorType.MAX, UdafUtils::isMinMaxUdaf))
        .withOp("countd", OperatorType.COUNT, args -> args.length == 1 ? new ExpressionBuilder[] {args[0].distinct()} : args)
        .withOp("median", OperatorType.PERCENTILE_CONT, args -> {
            // median(x) becomes PERCENTILE_CONT over x at 0.5; any other number of arguments is
            // rejected.
            if (args.length == 1) {
                return new ExpressionBuilder[] {args[0], ebf.cst(0.5)};
            } else {
                throw new UnsupportedOperation("The median function should only take one parameter.");
            }
        })
        .withOp("percentile", OperatorType.PERCENTILE_CONT, args -> {
            // The second argument must be a numeric literal on the 0-100 scale, e.g. percentile(x,
            // 25) gives PERCENTILE_CONT over x at 0.25. A column or computed value falls through
            // to the exception.
            if (args.length == 2 && args[1].expr instanceof ConstExpr) {
                Object percentileArg = ((ConstExpr) args[1].expr).value;
                if (percentileArg instanceof Number) {
                    double percentile = ((Number) percentileArg).doubleValue();
                    PercentilesAggregator.percentileValueCheck(percentile);
                    return new ExpressionBuilder[] {args[0], ebf.cst(percentile / 100)};
                }
            }
            throw new UnsupportedOperation("The percentile function is incorrectly configured, please refer to the formula glossary.");
        });
        return mapping;
    }

    /**
     * Callback that adds one aggregation to the query under the given alias and returns the
     * reference that will read it back.
     */
    public interface SelectExistingRef {
        SelectRef selectRef (Aggregation aggr, String as);
    }

    /**
     * Filter out duplicates in the metrics the user added. Also add as metrics the needed counts for non null queries.
     * Add all the queries needed (based on previous operations) through the given selectExistingRef
     * @param aggrs List of aggregations to add to query
     * @param selectExistingRef Callback that adds an aggregation to the query
     * @return List of SelectRef that will be used to display the results
     */
    public List<SelectRef> deduplicateAndAddToQuery(List<Aggregation> aggrs, SelectExistingRef selectExistingRef) {
        // Example: [SUM(a), CUSTOM] gives [COUNT(*), SUM(a), COUNT(a) flagged true, CUSTOM], where
        // true marks a non-null count of the preceding measure.
        LinkedList<Pair<Aggregation, Boolean>> beforeDeduplication = new LinkedList<>();
        beforeDeduplication.add(new Pair<>(new Aggregation(Aggregation.Function.COUNT), false));
        beforeDeduplication.addAll(mapNonNullCountToAggregations(aggrs));

        List<SelectRef> selectedAggregates = new ArrayList<>();

        for (Pair<Aggregation, Boolean> basePair : beforeDeduplication)
        {
            Aggregation baseAggr = basePair.first;
            SelectRef existingRef = null;
            // Only entries already handled are compared. Index j lines up in both lists because
            // exactly one reference is added per entry, and a later match overwrites an earlier
            // one.
            for (int j = 0; j < selectedAggregates.size(); j++)  {
                Aggregation currentAggr = beforeDeduplication.get(j).first;
                SelectRef currentRef = selectedAggregates.get(j);
                // An unaggregated entry and an aggregated entry never match each other, even when
                // they name the same column.
                if (baseAggr.isUnaggregated && currentAggr.isUnaggregated) { // Unaggregated needs to match also with min/max mode
                    if (baseAggr.uaComputeMode == currentAggr.uaComputeMode
                            && StringUtils.equals(baseAggr.column, currentAggr.column)
                            && !basePair.second) { // Only deduplicate with non count
                        existingRef = currentRef;
                    }
                } else if (!baseAggr.isUnaggregated && !currentAggr.isUnaggregated) {
                    // Aggregated entries must agree on function, column, custom formula and
                    // percentile, so PERCENTILE at 25 and at 75 on one column stay separate.
                    if (baseAggr.function == currentAggr.function
                            && StringUtils.equals(baseAggr.column, currentAggr.column)
                            && Objects.equals(baseAggr.customFunction, currentAggr.customFunction)
                            && Objects.equals(baseAggr.percentile, currentAggr.percentile)
                            && !basePair.second && !beforeDeduplication.get(j).second) { // Only deduplicate with non count
                        existingRef = currentRef;
                    }
                }
            }

            if (existingRef == null) {
                // A fresh random alias per new select avoids collisions between measures that
                // share a column or function.
                String as = QueryUtils.safeRandomIdentifier("dku_aggr_");
                existingRef = selectExistingRef.selectRef(baseAggr, as);
            }

            // A reused reference object is added again, so several result positions can point to
            // the same select.
            existingRef.countOfPrevious = basePair.second;
            selectedAggregates.add(existingRef);
        }
        return selectedAggregates;
    }

    /**
     * Each measure is kept, flagged false, and is directly followed by a COUNT over its column and
     * type flagged true, unless the measure is CUSTOM.
     */
    public LinkedList<Pair<Aggregation, Boolean>> mapNonNullCountToAggregations(List<Aggregation> aggregations) {
        LinkedList<Pair<Aggregation, Boolean>> pairs = new LinkedList<>();
        for (Aggregation agg: aggregations) {
            pairs.add(new Pair<>(agg, false));
            if (!Aggregation.Function.CUSTOM.equals(agg.function)) { // No need to add a countNonNull if this is a custom measure
                pairs.add(new Pair<>(new Aggregation(Aggregation.Function.COUNT, agg.column, agg.type), true));
            }
        }
        return pairs;
    }

}
