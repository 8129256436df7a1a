/*
 * Evaluates a user-defined aggregate formula over pivot bins by splitting it into ordinary
 * sub-aggregators. Construction expands variables in the request's custom function and parses it
 * with the UDAF function registry. It then walks the parsed tree and builds one sub-aggregator,
 * with the same bins, for each aggregate call it finds. Before a block is handled, setBlockIdx
 * must load that block's columns into the shared columnsBlock map, and handleBlock then feeds each
 * sub-aggregator the block of its own column. Merge, post-processing and close calls reach every
 * sub-aggregator after this aggregator's own step.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.exceptions.PivotMissingColumnException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.expr.ArgsEvaluable;
import com.google.refine.expr.Evaluable;
import com.google.refine.grel.ast.FunctionCallExpr;
import com.google.refine.grel.ast.VariableExpr;
import com.google.refine.udaf.UdafControlFunctionRegistry;
import com.google.refine.udaf.UdafUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractCustomAggregator extends GenericAggregator<Object> {

    public Expression expression;
    public List<String> columns = new ArrayList<>();
    /**
     * Holds the column blocks for the current block index, keyed by the column name as the formula
     * writes it; setBlockIdx refills it, and EvaluateAggregator children share it by reference.
     */
    public final Map<String, ColumnBlock> columnsBlock = new HashMap<>();
    /**
     * Holds one entry per aggregate call found in the formula, in depth-first order of the parsed
     * tree.
     */
    public final List<AbstractAggregator<?>>  otherAggregators = new ArrayList<>();
    public final Properties bindings = new Properties();
    protected Object bins; //int[] or int, depending on the constructor
    protected final boolean formulaValidation;
    public LinoReader linoReader;

    public AbstractCustomAggregator(Aggregation req, int[] numsBins, VariablesContext vc, LinoReader linoReader) {
        super(req, new GenericDataTensor.Builder<Object>().clazz(Object.class).axisLengths(numsBins).initNonNullCounts(true).build());
        bins = numsBins;
        formulaValidation = false;
        init(vc, linoReader);
    }

    public AbstractCustomAggregator(Aggregation req, int bins, VariablesContext vc, boolean formulaValidation, LinoReader linoReader) {
        super(req, new GenericDataTensor.Builder<Object>().clazz(Object.class).axisLengths(bins).initNonNullCounts(true).build());
        // Set before init because initAggregators passes both bins and formulaValidation on to
        // every sub-aggregator it builds.
        this.bins = bins;
        this.formulaValidation = formulaValidation;
        init(vc, linoReader);
    }
    
    private void init(VariablesContext vc, LinoReader linoReader) {
        // Without a variables context, the formula is parsed exactly as the request writes it.
        String cf = vc != null ? vc.expand(req.customFunction) : req.customFunction;
        this.expression = new Expression(cf, UdafControlFunctionRegistry.getInstance());
        this.expression.setColumnFactory(new LinoColumnFactory(linoReader));
        this.expression.setVariablesContext(vc);
        // Assigned before initAggregators because building sub-aggregators reads this field.
        this.linoReader = linoReader;
        initAggregators(this.expression);
    }
    
    protected Object doCalculation(Evaluable evaluable, int progress) {
        // Exposes the progress value to the formula through the bindings under a fixed key, then
        // evaluates the formula against those bindings.
        bindings.put("UDAF_BINDING_KEY", progress);
        return UdafUtils.evaluate(evaluable, bindings);
    }

    //geo columns are read from their raw counterpart
    public void setBlockIdx(int blockIdx) {
        try {
            for (String column : columns) {
                // A geo column is read from the block of its raw counterpart but stored under its
                // plain name, so lookups by the formula's column name still find it.
                if (linoReader.isGeo(column)) {
                    addToColumnBlocks(column + "__dku_raw", column, blockIdx);
                } else {
                    addToColumnBlocks(column, blockIdx);
                }
            }

            for (AbstractAggregator<?> otherAggregator : otherAggregators) {
                // Evaluating children take this shared map and refresh their bindings, so their
                // inner expressions see the blocks just loaded.
                if (otherAggregator instanceof EvaluateAggregator) {
                    ((EvaluateAggregator) otherAggregator).columnsBlock = columnsBlock;
                    ((EvaluateAggregator) otherAggregator).updateBindings();
                }
            }
        } catch(PivotMissingColumnException e){
            // A missing column keeps its own exception type; any other failure is rethrown
            // unchecked, keeping only its message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private void addToColumnBlocks(String colName, int blockIdx) throws IOException {
        addToColumnBlocks(colName ,colName, blockIdx);
    }
    
    private void addToColumnBlocks(String colName, String mappedName, int blockIdx) throws IOException {
        ColumnBlock columnBlock = linoReader.readColumnBlock(colName, blockIdx);
        columnsBlock.put(mappedName, columnBlock);
    }


    public void initAggregators(Expression expression) {
        // The formula's variables become the columns that setBlockIdx loads.
        this.columns = expression.getVariables();
        initAggregators(expression.evaluable, expression.variablesContext);
    }
    
    public void initAggregators(Evaluable e, VariablesContext variablesContext) {
        // Recursion continues into the arguments even after an aggregate call is found, so an
        // aggregate nested inside another call's arguments also gets its own sub-aggregator.
        if(UdafUtils.isAggFunction(e)) {
            AbstractAggregator<?> agg = PivotUtils.buildAggregator(variablesContext, linoReader, formulaValidation, UdafUtils.buildAggregation(e, linoReader), bins);
            otherAggregators.add(buildAggregatorEnriched(agg, ((FunctionCallExpr)e)));
        }
        if(e instanceof ArgsEvaluable){
            for (int i = 0; i < ((ArgsEvaluable) e)._args.length; i++) {
                initAggregators(((ArgsEvaluable) e)._args[i], variablesContext);
            }
        }
    }
    
    private AbstractAggregator<?> buildAggregatorEnriched(AbstractAggregator<?> agg, FunctionCallExpr e) {
        // When the first argument is a bare column reference, the sub-aggregator reads that column
        // directly and only records the call it belongs to; any other argument is wrapped in an
        // EvaluateAggregator that evaluates it.
        UdafUtils.numberOfArgumentsChecker(e);
        Evaluable arg0 = e._args[0];
        if(arg0 instanceof VariableExpr) {
            agg.parentReference = e;
            return agg;
        }
        else return new EvaluateAggregator(agg, arg0, e, expression.variablesContext, formulaValidation);
    }

    @Override
    public void close() throws Exception {
        super.close();
        for (AbstractAggregator<?> otherAggregator : otherAggregators) {
            otherAggregator.close();
        }
    }

    @Override
    public void initMerge() {
        super.initMerge();
        otherAggregators.forEach(AbstractAggregator::initMerge);
    }

    @Override
    public void initMerge(int[] axisLengths) {
        super.initMerge(axisLengths);
        otherAggregators.forEach(c -> c.initMerge(axisLengths));
    }

    @Override
    public void initMerge(int bins) {
        super.initMerge(bins);
        otherAggregators.forEach(c -> c.initMerge(bins));
    }

    @Override
    public void postProcessEndPhase2() {
        super.postProcessEndPhase2();
        otherAggregators.forEach(AbstractAggregator::postProcessEndPhase2);
    }

    @Override
    public void handleBlock(
            ColumnBlock block, int offset, int length,
            int[] binNums, int[] binAxises,
            boolean[] filtered, boolean foldAggregation)
            throws IOException {
        for(AbstractAggregator<?> c : otherAggregators){
            // A sub-aggregator whose column was not loaded into columnsBlock receives a null
            // block.
            c.handleBlock(columnsBlock.get(c.req.column), offset, length, binNums, binAxises, filtered, foldAggregation);
        }
    }

    @Override
    public Object mergeValues(Object v1, Object v2) {
        // No merge of single values exists at this level; every call throws.
        throw new NotImplementedException("Not able to merge that type of values");
    }
}
