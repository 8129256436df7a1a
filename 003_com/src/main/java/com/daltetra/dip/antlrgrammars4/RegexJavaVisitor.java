package com.daltetra.dip.antlrgrammars4;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link RegexJava}.
 * 
 * @param <T>
 *            The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface RegexJavaVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link RegexJava#root}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitRoot(RegexJava.RootContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#regex}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitRegex(RegexJava.RegexContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#branch}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBranch(RegexJava.BranchContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#piece}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPiece(RegexJava.PieceContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#quantifier}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitQuantifier(RegexJava.QuantifierContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#quantity}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitQuantity(RegexJava.QuantityContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#property_char_class}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitProperty_char_class(RegexJava.Property_char_classContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#namedCapture}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNamedCapture(RegexJava.NamedCaptureContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#namedRef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNamedRef(RegexJava.NamedRefContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#quote}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitQuote(RegexJava.QuoteContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#atom}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitAtom(RegexJava.AtomContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#group}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitGroup(RegexJava.GroupContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#single_char}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitSingle_char(RegexJava.Single_charContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#char_class}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitChar_class(RegexJava.Char_classContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#char_group}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitChar_group(RegexJava.Char_groupContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#char_group_full_expr}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitChar_group_full_expr(RegexJava.Char_group_full_exprContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#firstrange}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFirstrange(RegexJava.FirstrangeContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#firstchar}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFirstchar(RegexJava.FirstcharContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#intersection}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitIntersection(RegexJava.IntersectionContext ctx);

	/**
	 * Visit a parse tree produced by
	 * {@link RegexJava#nonleadingdashchargroup}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNonleadingdashchargroup(RegexJava.NonleadingdashchargroupContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#union}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitUnion(RegexJava.UnionContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#nonleadingdash}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNonleadingdash(RegexJava.NonleadingdashContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#concatcharrange}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConcatcharrange(RegexJava.ConcatcharrangeContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#concatchar}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitConcatchar(RegexJava.ConcatcharContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#char_range}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitChar_range(RegexJava.Char_rangeContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#char_group_char}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitChar_group_char(RegexJava.Char_group_charContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#octal}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitOctal(RegexJava.OctalContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#hexadecimal}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitHexadecimal(RegexJava.HexadecimalContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#predefClass}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitPredefClass(RegexJava.PredefClassContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#boundary}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBoundary(RegexJava.BoundaryContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#linebreak}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitLinebreak(RegexJava.LinebreakContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#flagSwitch}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitFlagSwitch(RegexJava.FlagSwitchContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#backRef}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitBackRef(RegexJava.BackRefContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#vanillaChar}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitVanillaChar(RegexJava.VanillaCharContext ctx);

	/**
	 * Visit a parse tree produced by {@link RegexJava#nestedSingleCharEsc}.
	 * 
	 * @param ctx
	 *            the parse tree
	 * @return the visitor result
	 */
	T visitNestedSingleCharEsc(RegexJava.NestedSingleCharEscContext ctx);
}
