package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link FlowFilterParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface FlowFilterVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.ParseContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParse(FlowFilterParser.ParseContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithDateExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithDateExpression(FlowFilterParser.SelectorWithDateExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.BinaryExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinaryExpression(FlowFilterParser.BinaryExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithFloatingModificationDateExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithFloatingModificationDateExpression(FlowFilterParser.SelectorWithFloatingModificationDateExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithFloatingDateExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithFloatingDateExpression(FlowFilterParser.SelectorWithFloatingDateExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithDateRangeExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithDateRangeExpression(FlowFilterParser.SelectorWithDateRangeExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithModificationDateRangeExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithModificationDateRangeExpression(FlowFilterParser.SelectorWithModificationDateRangeExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.NotExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotExpression(FlowFilterParser.NotExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.ParenExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParenExpression(FlowFilterParser.ParenExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithTextExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithTextExpression(FlowFilterParser.SelectorWithTextExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorWithModificationDateExpressionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorWithModificationDateExpression(FlowFilterParser.SelectorWithModificationDateExpressionContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.AndOperatorContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAndOperator(FlowFilterParser.AndOperatorContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.OrOperatorContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrOperator(FlowFilterParser.OrOperatorContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SpaceOperatorContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSpaceOperator(FlowFilterParser.SpaceOperatorContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.EscapedTextValueContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEscapedTextValue(FlowFilterParser.EscapedTextValueContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.StringValueContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringValue(FlowFilterParser.StringValueContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorTextValueContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorTextValue(FlowFilterParser.SelectorTextValueContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorDateValueContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorDateValue(FlowFilterParser.SelectorDateValueContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.SelectorModificationDateValueContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectorModificationDateValue(FlowFilterParser.SelectorModificationDateValueContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.DateContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDate(FlowFilterParser.DateContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.DateTimeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTime(FlowFilterParser.DateTimeContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.DateTimeRangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTimeRange(FlowFilterParser.DateTimeRangeContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.ModificationDateTimeRangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModificationDateTimeRange(FlowFilterParser.ModificationDateTimeRangeContext ctx);
	/**
	 * Visit a parse tree of type {@link FlowFilterParser.FloatingTimeRangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloatingTimeRange(FlowFilterParser.FloatingTimeRangeContext ctx);
}
