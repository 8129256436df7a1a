package com.daltetra.dip.antlrgrammars4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link MLflowFilterParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface MLflowFilterVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#parseRunsFilter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseRunsFilter(MLflowFilterParser.ParseRunsFilterContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#parseExperimentsFilter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseExperimentsFilter(MLflowFilterParser.ParseExperimentsFilterContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#parseLoggedModelsFilter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseLoggedModelsFilter(MLflowFilterParser.ParseLoggedModelsFilterContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revRunAttributeComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevRunAttributeComparison(MLflowFilterParser.RevRunAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunMetric}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunMetric(MLflowFilterParser.RunMetricContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunAnd}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunAnd(MLflowFilterParser.RunAndContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunAttributeComparison}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunAttributeComparison(MLflowFilterParser.RunAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunTag}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunTag(MLflowFilterParser.RunTagContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunOr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunOr(MLflowFilterParser.RunOrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunParen}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunParen(MLflowFilterParser.RunParenContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunNot}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunNot(MLflowFilterParser.RunNotContext ctx);
	/**
	 * Visit a parse tree produced by the {@code RunParam}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunParam(MLflowFilterParser.RunParamContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpAnd}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpAnd(MLflowFilterParser.ExpAndContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revExperimentAttributeComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevExperimentAttributeComparison(MLflowFilterParser.RevExperimentAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpTag}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpTag(MLflowFilterParser.ExpTagContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpOr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpOr(MLflowFilterParser.ExpOrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpParen}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpParen(MLflowFilterParser.ExpParenContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExperimentAttributeComparison}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExperimentAttributeComparison(MLflowFilterParser.ExperimentAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ExpNot}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpNot(MLflowFilterParser.ExpNotContext ctx);
	/**
	 * Visit a parse tree produced by the {@code LoggedModelAttributeComparison}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLoggedModelAttributeComparison(MLflowFilterParser.LoggedModelAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revLoggedModelAttributeComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevLoggedModelAttributeComparison(MLflowFilterParser.RevLoggedModelAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelAnd}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelAnd(MLflowFilterParser.ModelAndContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelParam}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelParam(MLflowFilterParser.ModelParamContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelTag}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelTag(MLflowFilterParser.ModelTagContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelParen}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelParen(MLflowFilterParser.ModelParenContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelOr}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelOr(MLflowFilterParser.ModelOrContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelNot}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelNot(MLflowFilterParser.ModelNotContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ModelMetric}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelMetric(MLflowFilterParser.ModelMetricContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#paramComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamComparison(MLflowFilterParser.ParamComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revParamComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevParamComparison(MLflowFilterParser.RevParamComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#metricComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetricComparison(MLflowFilterParser.MetricComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revMetricComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevMetricComparison(MLflowFilterParser.RevMetricComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#tagComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTagComparison(MLflowFilterParser.TagComparisonContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#revTagComparison}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevTagComparison(MLflowFilterParser.RevTagComparisonContext ctx);
	/**
	 * Visit a parse tree produced by the {@code LIKE}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLIKE(MLflowFilterParser.LIKEContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ILIKE}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitILIKE(MLflowFilterParser.ILIKEContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Equals}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEquals(MLflowFilterParser.EqualsContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Diff}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDiff(MLflowFilterParser.DiffContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Gt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGt(MLflowFilterParser.GtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Lt}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLt(MLflowFilterParser.LtContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Gteq}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGteq(MLflowFilterParser.GteqContext ctx);
	/**
	 * Visit a parse tree produced by the {@code Lteq}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLteq(MLflowFilterParser.LteqContext ctx);
	/**
	 * Visit a parse tree produced by {@link MLflowFilterParser#string_or_id}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_or_id(MLflowFilterParser.String_or_idContext ctx);
}
