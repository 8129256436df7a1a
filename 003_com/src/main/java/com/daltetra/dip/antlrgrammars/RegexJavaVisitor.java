package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link RegexJava}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface RegexJavaVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree of type {@link RegexJava.RootContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRoot(RegexJava.RootContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.RegexContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRegex(RegexJava.RegexContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.BranchContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranch(RegexJava.BranchContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.PieceContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPiece(RegexJava.PieceContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.QuantifierContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuantifier(RegexJava.QuantifierContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.QuantityContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuantity(RegexJava.QuantityContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Property_char_classContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProperty_char_class(RegexJava.Property_char_classContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.NamedCaptureContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamedCapture(RegexJava.NamedCaptureContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.NamedRefContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamedRef(RegexJava.NamedRefContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.QuoteContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuote(RegexJava.QuoteContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.AtomContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAtom(RegexJava.AtomContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.GroupContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroup(RegexJava.GroupContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Single_charContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingle_char(RegexJava.Single_charContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Char_classContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChar_class(RegexJava.Char_classContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Char_groupContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChar_group(RegexJava.Char_groupContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Char_group_full_exprContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChar_group_full_expr(RegexJava.Char_group_full_exprContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.FirstrangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFirstrange(RegexJava.FirstrangeContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.FirstcharContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFirstchar(RegexJava.FirstcharContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.IntersectionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntersection(RegexJava.IntersectionContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.NonleadingdashchargroupContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNonleadingdashchargroup(RegexJava.NonleadingdashchargroupContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.UnionContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnion(RegexJava.UnionContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.NonleadingdashContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNonleadingdash(RegexJava.NonleadingdashContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.ConcatcharrangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcatcharrange(RegexJava.ConcatcharrangeContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.ConcatcharContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcatchar(RegexJava.ConcatcharContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Char_rangeContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChar_range(RegexJava.Char_rangeContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.Char_group_charContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitChar_group_char(RegexJava.Char_group_charContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.OctalContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOctal(RegexJava.OctalContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.HexadecimalContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHexadecimal(RegexJava.HexadecimalContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.PredefClassContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPredefClass(RegexJava.PredefClassContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.BoundaryContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBoundary(RegexJava.BoundaryContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.LinebreakContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLinebreak(RegexJava.LinebreakContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.FlagSwitchContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFlagSwitch(RegexJava.FlagSwitchContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.BackRefContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBackRef(RegexJava.BackRefContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.VanillaCharContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitVanillaChar(RegexJava.VanillaCharContext ctx);
	/**
	 * Visit a parse tree of type {@link RegexJava.NestedSingleCharEscContext}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNestedSingleCharEsc(RegexJava.NestedSingleCharEscContext ctx);
}
