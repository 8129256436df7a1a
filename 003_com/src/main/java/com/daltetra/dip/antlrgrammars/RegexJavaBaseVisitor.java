/*
 * Supplies a default for every RegexJavaVisitor method that simply walks the node's children
 * through visitChildren, letting a subclass override only the regex constructs it handles. ANTLR's
 * visitChildren starts from defaultResult() and keeps the newest child result through
 * aggregateResult, so a node that is not overridden reports what its last child returned.
 * Overriding shouldVisitNextChild stops the walk early for every method here at once.
 */
package com.daltetra.dip.antlrgrammars;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link RegexJavaVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class RegexJavaBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements RegexJavaVisitor<T> {
	/**
	 * Calling visit on a RootContext reaches this method through the context's accept, and the
	 * default then descends into the whole pattern.
	 */
	@Override public T visitRoot(RegexJava.RootContext ctx) { return visitChildren(ctx); }
	@Override public T visitRegex(RegexJava.RegexContext ctx) { return visitChildren(ctx); }
	/**
	 * For a node with many children, results from earlier children are dropped: children giving X,
	 * Y and Z leave Z, so collecting all of them needs an override here or of aggregateResult.
	 */
	@Override public T visitBranch(RegexJava.BranchContext ctx) { return visitChildren(ctx); }
	@Override public T visitPiece(RegexJava.PieceContext ctx) { return visitChildren(ctx); }
	/**
	 * Tokens are visited through visitTerminal, which returns defaultResult(), so a node whose
	 * last child is a token yields null by default even when an earlier child produced a value.
	 */
	@Override public T visitQuantifier(RegexJava.QuantifierContext ctx) { return visitChildren(ctx); }
	@Override public T visitQuantity(RegexJava.QuantityContext ctx) { return visitChildren(ctx); }
	@Override public T visitProperty_char_class(RegexJava.Property_char_classContext ctx) { return visitChildren(ctx); }
	@Override public T visitNamedCapture(RegexJava.NamedCaptureContext ctx) { return visitChildren(ctx); }
	@Override public T visitNamedRef(RegexJava.NamedRefContext ctx) { return visitChildren(ctx); }
	@Override public T visitQuote(RegexJava.QuoteContext ctx) { return visitChildren(ctx); }
	@Override public T visitAtom(RegexJava.AtomContext ctx) { return visitChildren(ctx); }
	@Override public T visitGroup(RegexJava.GroupContext ctx) { return visitChildren(ctx); }
	@Override public T visitSingle_char(RegexJava.Single_charContext ctx) { return visitChildren(ctx); }
	@Override public T visitChar_class(RegexJava.Char_classContext ctx) { return visitChildren(ctx); }
	@Override public T visitChar_group(RegexJava.Char_groupContext ctx) { return visitChildren(ctx); }
	@Override public T visitChar_group_full_expr(RegexJava.Char_group_full_exprContext ctx) { return visitChildren(ctx); }
	@Override public T visitFirstrange(RegexJava.FirstrangeContext ctx) { return visitChildren(ctx); }
	@Override public T visitFirstchar(RegexJava.FirstcharContext ctx) { return visitChildren(ctx); }
	/**
	 * The set-operation contexts get no combining logic of their own; a visitor that must merge
	 * both sides has to read them from ctx in an override.
	 */
	@Override public T visitIntersection(RegexJava.IntersectionContext ctx) { return visitChildren(ctx); }
	@Override public T visitNonleadingdashchargroup(RegexJava.NonleadingdashchargroupContext ctx) { return visitChildren(ctx); }
	@Override public T visitUnion(RegexJava.UnionContext ctx) { return visitChildren(ctx); }
	@Override public T visitNonleadingdash(RegexJava.NonleadingdashContext ctx) { return visitChildren(ctx); }
	@Override public T visitConcatcharrange(RegexJava.ConcatcharrangeContext ctx) { return visitChildren(ctx); }
	@Override public T visitConcatchar(RegexJava.ConcatcharContext ctx) { return visitChildren(ctx); }
	@Override public T visitChar_range(RegexJava.Char_rangeContext ctx) { return visitChildren(ctx); }
	@Override public T visitChar_group_char(RegexJava.Char_group_charContext ctx) { return visitChildren(ctx); }
	@Override public T visitOctal(RegexJava.OctalContext ctx) { return visitChildren(ctx); }
	@Override public T visitHexadecimal(RegexJava.HexadecimalContext ctx) { return visitChildren(ctx); }
	@Override public T visitPredefClass(RegexJava.PredefClassContext ctx) { return visitChildren(ctx); }
	@Override public T visitBoundary(RegexJava.BoundaryContext ctx) { return visitChildren(ctx); }
	@Override public T visitLinebreak(RegexJava.LinebreakContext ctx) { return visitChildren(ctx); }
	@Override public T visitFlagSwitch(RegexJava.FlagSwitchContext ctx) { return visitChildren(ctx); }
	@Override public T visitBackRef(RegexJava.BackRefContext ctx) { return visitChildren(ctx); }
	@Override public T visitVanillaChar(RegexJava.VanillaCharContext ctx) { return visitChildren(ctx); }
	/**
	 * The class declares no fields, so one instance of it carries no state from one tree to the
	 * next unless a subclass adds some.
	 */
	@Override public T visitNestedSingleCharEsc(RegexJava.NestedSingleCharEscContext ctx) { return visitChildren(ctx); }
}
