package com.daltetra.dip.antlrgrammars;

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
	 * Visit a parse tree of type {@link MLflowFilterParser.ParseRunsFilterContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseRunsFilter(MLflowFilterParser.ParseRunsFilterContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ParseExperimentsFilterContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseExperimentsFilter(MLflowFilterParser.ParseExperimentsFilterContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ParseLoggedModelsFilterContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParseLoggedModelsFilter(MLflowFilterParser.ParseLoggedModelsFilterContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevRunAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevRunAttributeComparison(MLflowFilterParser.RevRunAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunMetricContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunMetric(MLflowFilterParser.RunMetricContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunAndContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunAnd(MLflowFilterParser.RunAndContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunAttributeComparison(MLflowFilterParser.RunAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunTagContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunTag(MLflowFilterParser.RunTagContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunOrContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunOr(MLflowFilterParser.RunOrContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunParenContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunParen(MLflowFilterParser.RunParenContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunNotContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunNot(MLflowFilterParser.RunNotContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RunParamContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRunParam(MLflowFilterParser.RunParamContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExpAndContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpAnd(MLflowFilterParser.ExpAndContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevExperimentAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevExperimentAttributeComparison(MLflowFilterParser.RevExperimentAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExpTagContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpTag(MLflowFilterParser.ExpTagContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExpOrContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpOr(MLflowFilterParser.ExpOrContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExpParenContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpParen(MLflowFilterParser.ExpParenContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExperimentAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExperimentAttributeComparison(MLflowFilterParser.ExperimentAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ExpNotContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpNot(MLflowFilterParser.ExpNotContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.LoggedModelAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLoggedModelAttributeComparison(MLflowFilterParser.LoggedModelAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevLoggedModelAttributeComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevLoggedModelAttributeComparison(MLflowFilterParser.RevLoggedModelAttributeComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelAndContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelAnd(MLflowFilterParser.ModelAndContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelParamContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelParam(MLflowFilterParser.ModelParamContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelTagContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelTag(MLflowFilterParser.ModelTagContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelParenContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelParen(MLflowFilterParser.ModelParenContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelOrContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelOr(MLflowFilterParser.ModelOrContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelNotContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelNot(MLflowFilterParser.ModelNotContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ModelMetricContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModelMetric(MLflowFilterParser.ModelMetricContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ParamComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamComparison(MLflowFilterParser.ParamComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevParamComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevParamComparison(MLflowFilterParser.RevParamComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.MetricComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMetricComparison(MLflowFilterParser.MetricComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevMetricComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevMetricComparison(MLflowFilterParser.RevMetricComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.TagComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTagComparison(MLflowFilterParser.TagComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.RevTagComparisonContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRevTagComparison(MLflowFilterParser.RevTagComparisonContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.LIKEContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLIKE(MLflowFilterParser.LIKEContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.ILIKEContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitILIKE(MLflowFilterParser.ILIKEContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.EqualsContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEquals(MLflowFilterParser.EqualsContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.DiffContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDiff(MLflowFilterParser.DiffContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.GtContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGt(MLflowFilterParser.GtContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.LtContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLt(MLflowFilterParser.LtContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.GteqContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGteq(MLflowFilterParser.GteqContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.LteqContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLteq(MLflowFilterParser.LteqContext ctx);
	/**
	 * Visit a parse tree of type {@link MLflowFilterParser.String_or_idContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString_or_id(MLflowFilterParser.String_or_idContext ctx);
}
