package com.daltetra.dip.dataflow.flowfilter;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * One method per grammar rule and labeled alternative. Each visit method receives the context of
 * that rule, from which the labeled children, such as left, right, op, from, to, value and key,
 * are read. The type parameter is the result of a visit. FlowEvaluationVisitor uses Object,
 * because expression rules yield Boolean, operators yield an Operators value, text rules yield
 * String, date rules yield Date and the floating range yields a TimeRange. A new alternative in
 * the grammar adds a method here and a default in FlowFilterBaseVisitor, and it needs an override
 * wherever it must return something other than its last child's result.
 */
public interface FlowFilterVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#parse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParse(FlowFilterParser.ParseContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithDateExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithDateExpression(FlowFilterParser.SelectorWithDateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code BinaryExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinaryExpression(FlowFilterParser.BinaryExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithFloatingModificationDateExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithFloatingModificationDateExpression(FlowFilterParser.SelectorWithFloatingModificationDateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithFloatingDateExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithFloatingDateExpression(FlowFilterParser.SelectorWithFloatingDateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithDateRangeExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithDateRangeExpression(FlowFilterParser.SelectorWithDateRangeExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithModificationDateRangeExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithModificationDateRangeExpression(FlowFilterParser.SelectorWithModificationDateRangeExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code NotExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotExpression(FlowFilterParser.NotExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code ParenExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParenExpression(FlowFilterParser.ParenExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithTextExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithTextExpression(FlowFilterParser.SelectorWithTextExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SelectorWithModificationDateExpression}
	 * labeled alternative in {@link FlowFilterParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithModificationDateExpression(FlowFilterParser.SelectorWithModificationDateExpressionContext ctx);
	/**
	 * Visit a parse tree produced by the {@code AndOperator}
	 * labeled alternative in {@link FlowFilterParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAndOperator(FlowFilterParser.AndOperatorContext ctx);
	/**
	 * Visit a parse tree produced by the {@code OrOperator}
	 * labeled alternative in {@link FlowFilterParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrOperator(FlowFilterParser.OrOperatorContext ctx);
	/**
	 * Visit a parse tree produced by the {@code SpaceOperator}
	 * labeled alternative in {@link FlowFilterParser#operator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSpaceOperator(FlowFilterParser.SpaceOperatorContext ctx);
	/**
	 * Visit a parse tree produced by the {@code EscapedTextValue}
	 * labeled alternative in {@link FlowFilterParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEscapedTextValue(FlowFilterParser.EscapedTextValueContext ctx);
	/**
	 * Visit a parse tree produced by the {@code StringValue}
	 * labeled alternative in {@link FlowFilterParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringValue(FlowFilterParser.StringValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#selectorTextValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorTextValue(FlowFilterParser.SelectorTextValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#selectorDateValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorDateValue(FlowFilterParser.SelectorDateValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#selectorModificationDateValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorModificationDateValue(FlowFilterParser.SelectorModificationDateValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#date}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDate(FlowFilterParser.DateContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#dateTime}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTime(FlowFilterParser.DateTimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#dateTimeRange}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTimeRange(FlowFilterParser.DateTimeRangeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#modificationDateTimeRange}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModificationDateTimeRange(FlowFilterParser.ModificationDateTimeRangeContext ctx);
	/**
	 * Visit a parse tree produced by {@link FlowFilterParser#floatingTimeRange}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatingTimeRange(FlowFilterParser.FloatingTimeRangeContext ctx);
}
