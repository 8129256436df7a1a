/*
 * Gives every visit method of MLflowFilterVisitor a default body that hands the node to
 * visitChildren, so a subclass overrides only the node types it cares about and the rest are
 * walked through. visitChildren, from ANTLR's AbstractParseTreeVisitor, visits the children left
 * to right, starts from defaultResult() (null unless overridden) and folds each child's result in
 * with aggregateResult, which by default keeps the newest one. A node that is not overridden
 * therefore returns whatever its last visited child produced. Overriding defaultResult,
 * aggregateResult or shouldVisitNextChild changes the outcome of every default method here at
 * once.
 */
package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link MLflowFilterVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class MLflowFilterBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements MLflowFilterVisitor<T> {
	/**
	 * Left as is, a top-level filter context yields only its final child's result, so a visitor
	 * that builds one value for the whole filter has to override this method and the two after it.
	 */
	@Override public T visitParseRunsFilter(MLflowFilterParser.ParseRunsFilterContext ctx) { return visitChildren(ctx); }
	@Override public T visitParseExperimentsFilter(MLflowFilterParser.ParseExperimentsFilterContext ctx) { return visitChildren(ctx); }
	@Override public T visitParseLoggedModelsFilter(MLflowFilterParser.ParseLoggedModelsFilterContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevRunAttributeComparison(MLflowFilterParser.RevRunAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRunMetric(MLflowFilterParser.RunMetricContext ctx) { return visitChildren(ctx); }
	/**
	 * For a node with several children only the rightmost result survives: if the children are a
	 * left operand giving A, an operator token and a right operand giving B, the running result
	 * goes null, A, null, B, and B is returned.
	 */
	@Override public T visitRunAnd(MLflowFilterParser.RunAndContext ctx) { return visitChildren(ctx); }
	@Override public T visitRunAttributeComparison(MLflowFilterParser.RunAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRunTag(MLflowFilterParser.RunTagContext ctx) { return visitChildren(ctx); }
	@Override public T visitRunOr(MLflowFilterParser.RunOrContext ctx) { return visitChildren(ctx); }
	/**
	 * Tokens are visited through visitTerminal, which returns defaultResult(); if a closing
	 * parenthesis token is the last child, its null replaces the inner expression's result, so
	 * this node yields null unless overridden.
	 */
	@Override public T visitRunParen(MLflowFilterParser.RunParenContext ctx) { return visitChildren(ctx); }
	/**
	 * If the operand is the last child, this default returns the operand's result unchanged, so
	 * the negation has no effect on the value until the method is overridden.
	 */
	@Override public T visitRunNot(MLflowFilterParser.RunNotContext ctx) { return visitChildren(ctx); }
	@Override public T visitRunParam(MLflowFilterParser.RunParamContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpAnd(MLflowFilterParser.ExpAndContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevExperimentAttributeComparison(MLflowFilterParser.RevExperimentAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpTag(MLflowFilterParser.ExpTagContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpOr(MLflowFilterParser.ExpOrContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpParen(MLflowFilterParser.ExpParenContext ctx) { return visitChildren(ctx); }
	@Override public T visitExperimentAttributeComparison(MLflowFilterParser.ExperimentAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitExpNot(MLflowFilterParser.ExpNotContext ctx) { return visitChildren(ctx); }
	@Override public T visitLoggedModelAttributeComparison(MLflowFilterParser.LoggedModelAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevLoggedModelAttributeComparison(MLflowFilterParser.RevLoggedModelAttributeComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelAnd(MLflowFilterParser.ModelAndContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelParam(MLflowFilterParser.ModelParamContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelTag(MLflowFilterParser.ModelTagContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelParen(MLflowFilterParser.ModelParenContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelOr(MLflowFilterParser.ModelOrContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelNot(MLflowFilterParser.ModelNotContext ctx) { return visitChildren(ctx); }
	@Override public T visitModelMetric(MLflowFilterParser.ModelMetricContext ctx) { return visitChildren(ctx); }
	/**
	 * Each comparison context and its Rev counterpart is a separate type with its own method, so
	 * overriding one leaves the other on the plain child walk.
	 */
	@Override public T visitParamComparison(MLflowFilterParser.ParamComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevParamComparison(MLflowFilterParser.RevParamComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitMetricComparison(MLflowFilterParser.MetricComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevMetricComparison(MLflowFilterParser.RevMetricComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitTagComparison(MLflowFilterParser.TagComparisonContext ctx) { return visitChildren(ctx); }
	@Override public T visitRevTagComparison(MLflowFilterParser.RevTagComparisonContext ctx) { return visitChildren(ctx); }
	/**
	 * Because each operator has its own context type, an override of these methods can tell which
	 * operator matched from the method called rather than from the token text.
	 */
	@Override public T visitLIKE(MLflowFilterParser.LIKEContext ctx) { return visitChildren(ctx); }
	@Override public T visitILIKE(MLflowFilterParser.ILIKEContext ctx) { return visitChildren(ctx); }
	@Override public T visitEquals(MLflowFilterParser.EqualsContext ctx) { return visitChildren(ctx); }
	@Override public T visitDiff(MLflowFilterParser.DiffContext ctx) { return visitChildren(ctx); }
	@Override public T visitGt(MLflowFilterParser.GtContext ctx) { return visitChildren(ctx); }
	@Override public T visitLt(MLflowFilterParser.LtContext ctx) { return visitChildren(ctx); }
	@Override public T visitGteq(MLflowFilterParser.GteqContext ctx) { return visitChildren(ctx); }
	@Override public T visitLteq(MLflowFilterParser.LteqContext ctx) { return visitChildren(ctx); }
	/**
	 * Every parent that keeps the default passes through here, so overriding this one method
	 * changes what those parents see, though only when this child is the one whose result they
	 * keep.
	 */
	@Override public T visitString_or_id(MLflowFilterParser.String_or_idContext ctx) { return visitChildren(ctx); }
}
