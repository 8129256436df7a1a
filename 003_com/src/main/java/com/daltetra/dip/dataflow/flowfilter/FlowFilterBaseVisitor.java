package com.daltetra.dip.dataflow.flowfilter;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * Fallback visitor: every rule just visits its children. With the default aggregation of
 * AbstractParseTreeVisitor, a rule's result is the result of its last child, and null when it has
 * none. FlowEvaluationVisitor depends on this for the rules it does not override. A selector text
 * value, a selector date value or a modification date value hands back whatever its child string,
 * date or date-time rule produced, which is how asString and the date selectors receive a String
 * or a Date without any code of their own. Any rule left without an override here yields its last
 * child's value rather than a computed Boolean, so adding a rule to the grammar without an
 * override can make matches fail its Boolean cast.
 */
public class FlowFilterBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements FlowFilterVisitor<T> {
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitParse(FlowFilterParser.ParseContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithDateExpression(FlowFilterParser.SelectorWithDateExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitBinaryExpression(FlowFilterParser.BinaryExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithFloatingModificationDateExpression(FlowFilterParser.SelectorWithFloatingModificationDateExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithFloatingDateExpression(FlowFilterParser.SelectorWithFloatingDateExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithDateRangeExpression(FlowFilterParser.SelectorWithDateRangeExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithModificationDateRangeExpression(FlowFilterParser.SelectorWithModificationDateRangeExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitNotExpression(FlowFilterParser.NotExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitParenExpression(FlowFilterParser.ParenExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithTextExpression(FlowFilterParser.SelectorWithTextExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorWithModificationDateExpression(FlowFilterParser.SelectorWithModificationDateExpressionContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitAndOperator(FlowFilterParser.AndOperatorContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitOrOperator(FlowFilterParser.OrOperatorContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSpaceOperator(FlowFilterParser.SpaceOperatorContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitEscapedTextValue(FlowFilterParser.EscapedTextValueContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitStringValue(FlowFilterParser.StringValueContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorTextValue(FlowFilterParser.SelectorTextValueContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorDateValue(FlowFilterParser.SelectorDateValueContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitSelectorModificationDateValue(FlowFilterParser.SelectorModificationDateValueContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitDate(FlowFilterParser.DateContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitDateTime(FlowFilterParser.DateTimeContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitDateTimeRange(FlowFilterParser.DateTimeRangeContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitModificationDateTimeRange(FlowFilterParser.ModificationDateTimeRangeContext ctx) { return visitChildren(ctx); }
	/**
	 * {@inheritDoc}
	 * <p>
	 * The default implementation returns the result of calling
	 * {@link #visitChildren} on {@code ctx}.
	 * </p>
	 */
	@Override public T visitFloatingTimeRange(FlowFilterParser.FloatingTimeRangeContext ctx) { return visitChildren(ctx); }
}
