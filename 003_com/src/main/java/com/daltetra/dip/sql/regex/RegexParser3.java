/*
 * Parses a Java-style regular expression with an ANTLR-generated lexer and parser, then walks the
 * parse tree to collect the set of regex features the pattern uses. listCapabilitiesNeeded builds
 * a parser through initializeParser, parses from the root rule and passes the tree to
 * CapabilitiesVisitor. Most visit methods only merge their children's results. The rest read token
 * text or the shape of the tree to add a specific Capability, and visitFirstrange rewrites what a
 * child reported. A syntax error stops parsing with a RuntimeException thrown by the error
 * listener, which is attached before parsing starts.
 */
package com.daltetra.dip.sql.regex;

import com.daltetra.dip.antlrgrammars.RegexJava;
import com.daltetra.dip.antlrgrammars.RegexJava.*;
import com.daltetra.dip.antlrgrammars.RegexJavaLexer;
import com.daltetra.dip.antlrgrammars.RegexJavaVisitor;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.IntervalSet;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

@SuppressWarnings("unused")
public class RegexParser3 extends RegexParser {

	public RegexParser3(String pattern) {
		super(pattern);
	}

	/**
	 * Each call builds a new lexer and parser for the same pattern, so the method can be called
	 * more than once. A syntax error comes out as a RuntimeException, not as a partial set.
	 */
	public Set<Capability> listCapabilitiesNeeded() {
		RegexJava parser = initializeParser();
		RootContext root = parser.root();
		return root.accept(new CapabilitiesVisitor());
	}

	private class CapabilitiesVisitor extends AbstractParseTreeVisitor<Set<Capability>> implements RegexJavaVisitor<Set<Capability>> {

		@Override
		protected Set<Capability> defaultResult() {
			return Sets.newHashSet();
		}

		/**
		 * Builds a new set on every call and never changes either input; a null on either side is
		 * skipped. For example, sibling results {QUOTE} and {BACK_REFERENCE} merge into {QUOTE,
		 * BACK_REFERENCE}. Because visitChildren starts from defaultResult(), its result is a new
		 * mutable set even when there are no children, which lets overrides such as visitGroup add
		 * to it directly.
		 */
		@Override
		protected Set<Capability> aggregateResult(Set<Capability> aggregate, Set<Capability> nextResult) {
			Set<Capability> ret = Sets.newHashSet();
			if (aggregate != null) {
				ret.addAll(aggregate);
			}
			if (nextResult != null) {
				ret.addAll(nextResult);
			}
			return ret;
		}

		@Override
		public Set<Capability> visitRoot(RootContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitRegex(RegexContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitBranch(BranchContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		/**
		 * The quantifier children return empty sets, so only the atom contributes through
		 * visitChildren. When a piece has two quantifiers, as a*+ or a*? would if parsed that way,
		 * the second decides: PLUS gives POSSESSIVE_QUANTIFIER and QUESTION gives
		 * RELUCTANT_QUANTIFIER. Any third quantifier is not checked.
		 */
		@Override
		public Set<Capability> visitPiece(PieceContext ctx) {
			Set<Capability> ret = new HashSet<>();
			ret.addAll(visitChildren(ctx));
			List<QuantifierContext> quantifiers = ctx.quantifier();
			if (quantifiers != null && quantifiers.size() > 1) {
				QuantifierContext second = quantifiers.get(1);
				if (second.PLUS() != null) {
					ret.add(new Capability(CapabilityType.POSSESSIVE_QUANTIFIER));
				} else if (second.QUESTION() != null) {
					ret.add(new Capability(CapabilityType.RELUCTANT_QUANTIFIER));
				}
			}
			return ret;
		}

		@Override
		public Set<Capability> visitQuantifier(QuantifierContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitQuantity(QuantityContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitProperty_char_class(Property_char_classContext ctx) {
			// bare, gc=, general_category=, blk=, block=, sc=, script=
			String name = ctx.Category().getText();
			// The checks run in a fixed order and the first match returns, so a name matching
			// UNICODE_CATEGORY is never tested against the later prefixes.
			if (UNICODE_CATEGORY.matcher(name).matches()) {
				return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_UNICODE_CATEGORY));
			}
			// For a name such as gc=Lu, propName is the text after the first '=', so "Lu". If that
			// part is not a category, the full name, prefix included, is kept as a generic
			// PROPERTY_CLASS.
			if (name.startsWith("gc=") || name.startsWith("general_category=")) {
				String propName = name.substring(name.indexOf('=') + 1);
				if (UNICODE_CATEGORY.matcher(propName).matches()) {
					return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_EQ_UNICODE_CATEGORY));
				} else {
					return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
				}
			}
			// POSIX_PREDICATE is tested on the bare name before the "Is" prefix is stripped, so a
			// bare POSIX name and an Is-prefixed one give different capabilities.
			if (POSIX_PREDICATE.matcher(name).matches()) {
				return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_POSIX_PREDICATE));
			}
            // After "Is" is removed, the rest is tested as a Unicode predicate, then as a POSIX
            // predicate, then as a category. Only if all three fail is it looked up as a script.
            // Character.UnicodeScript.forName throws IllegalArgumentException for an unknown name,
            // and that case falls back to PROPERTY_CLASS with a warning.
            if (name.startsWith("Is")) {
                String propName = name.substring(2);
                if (UNICODE_PREDICATE.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_PREDICATE));
                }
                if (POSIX_PREDICATE.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_POSIX_PREDICATE));
                }
                if (UNICODE_CATEGORY.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_CATEGORY));
                }
                try {
                    Character.UnicodeScript.forName(propName);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_SCRIPT));
                } catch (Exception e) {
                    logger.warn("Did not find unicode script for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            }
            // "InGreek" and "blk=Greek" both give propName "Greek". usesIn decides whether the
            // block capability is the In form or the = form. An unknown block makes
            // Character.UnicodeBlock.forName throw, which falls back to PROPERTY_CLASS.
            if (name.startsWith("In") || name.startsWith("blk=") || name.startsWith("block=")) {
                boolean usesIn = name.startsWith("In");
                String propName = name.startsWith("In") ? name.substring(2) : name.substring(name.indexOf('=') + 1);
                try {
                    Character.UnicodeBlock.forName(propName);
                    return Sets.newHashSet(new Capability(usesIn ? CapabilityType.PROPERTY_IN_UNICODE_BLOCK : CapabilityType.PROPERTY_EQ_UNICODE_BLOCK));
                } catch (Exception e) {
                    logger.warn("Did not find unicode block for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            }
            if (name.startsWith("sc=") || name.startsWith("script=")) {
                String propName = name.substring(name.indexOf('=') + 1);
                try {
                    Character.UnicodeScript.forName(propName);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_EQ_UNICODE_SCRIPT));
                } catch (Exception e) {
                    logger.warn("Did not find unicode script for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            }
			// Any name not handled above is reported as a generic property class that carries its
			// full text.
			return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
		}

		@Override
		public Set<Capability> visitNamedCapture(NamedCaptureContext ctx) {
			return visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitNamedRef(NamedRefContext ctx) {
			return Sets.newHashSet(new Capability(CapabilityType.NAMED_REFERENCE));
		}

		@Override
		public Set<Capability> visitQuote(QuoteContext ctx) {
			return Sets.newHashSet(new Capability(CapabilityType.QUOTE));
		}

		/**
		 * Drops the first character of the text, so \d is reported with the name "d".
		 */
		@Override
		public Set<Capability> visitPredefClass(PredefClassContext ctx) {
			String name = ctx.getText();
			return Sets.newHashSet(new Capability(CapabilityType.PREDEF_CLASS, name.substring(1)));
		}

		@Override
		public Set<Capability> visitBoundary(BoundaryContext ctx) {
			// \b is reported as BOUNDARY with the name "b". A boundary written without a leading
			// backslash adds nothing.
			String name = ctx.getText();
			if (name.startsWith("\\")) {
				return Sets.newHashSet(new Capability(CapabilityType.BOUNDARY, name.substring(1)));
			}
			return new HashSet<Capability>();
		}

		@Override
		public Set<Capability> visitLinebreak(LinebreakContext ctx) {
			return Sets.newHashSet(new Capability(CapabilityType.LINEBREAK));
		}

		@Override
		public Set<Capability> visitFlagSwitch(FlagSwitchContext ctx) {
			return Sets.newHashSet(new Capability(CapabilityType.FLAG_SWITCH));
		}

		@Override
		public Set<Capability> visitBackRef(BackRefContext ctx) {
			return Sets.newHashSet(new Capability(CapabilityType.BACK_REFERENCE));
		}

		@Override
		public Set<Capability> visitVanillaChar(VanillaCharContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitNestedSingleCharEsc(NestedSingleCharEscContext ctx) {
			// Only the escaped dash is reported. This method does not visit its children, so no
			// other nested escape adds anything.
			if ("\\-".equals(ctx.getText())) {
				return Sets.newHashSet(new Capability(CapabilityType.ESCAPED_DASH));
			} else {
				return new HashSet<Capability>();
			}
		}

		@Override
		public Set<Capability> visitAtom(AtomContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitGroup(GroupContext ctx) {
			// Children are visited first, then at most one group kind is added, chosen in the
			// order below. A StartNonCapturing token that does not begin with "(?:" counts as
			// NON_CAPTURING_SWITCH. A group that matches none of the branches adds nothing of its
			// own.
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			if (ctx.StartNonCapturing() != null) {
				if (ctx.StartNonCapturing().getText().startsWith("(?:")) {
					ret.add(new Capability(CapabilityType.NON_CAPTURING));
				} else {
					ret.add(new Capability(CapabilityType.NON_CAPTURING_SWITCH));
				}
			} else if (ctx.namedCapture() != null) {
				ret.add(new Capability(CapabilityType.NAMED_GROUP));
			} else if (ctx.PositiveLookahead() != null) {
				ret.add(new Capability(CapabilityType.POSITIVE_LOOKAHEAD));
			} else if (ctx.NegativeLookahead() != null) {
				ret.add(new Capability(CapabilityType.NEGATIVE_LOOKAHEAD));
			} else if (ctx.PositiveLookbehind() != null) {
				ret.add(new Capability(CapabilityType.POSITIVE_LOOKBEHIND));
			} else if (ctx.NegativeLookbehind() != null) {
				ret.add(new Capability(CapabilityType.NEGATIVE_LOOKBEHIND));
			}
			return ret;
		}

		@Override
		public Set<Capability> visitChar_class(Char_classContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitChar_group(Char_groupContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		/**
		 * Flags bare dash terminals at the start or at the end of a character group.
		 */
		@Override
		public Set<Capability> visitChar_group_full_expr(Char_group_full_exprContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// Per the Javadoc, a terminal child here is a bare dash. A dash as the first child is
			// leading.
			if (ctx.children.get(0) instanceof TerminalNode) {
				ret.add(new Capability(CapabilityType.LEADING_DASH));
			}
			// The size check keeps a lone first dash from also counting as trailing. Example:
			// children [-, -] give LEADING_DASH and TRAILING_DASH, while [a, -, -] gives
			// TRAILING_DOUBLE_DASH and no leading dash.
			if (ctx.children.size() > 1 && ctx.children.get(ctx.children.size() - 1) instanceof TerminalNode) {
				if (ctx.children.size() > 2 && ctx.children.get(ctx.children.size() - 2) instanceof TerminalNode) {
					ret.add(new Capability(CapabilityType.TRAILING_DOUBLE_DASH));
				} else {
					ret.add(new Capability(CapabilityType.TRAILING_DASH));
				}
			}
			return ret;
		}

		@Override
		public Set<Capability> visitFirstrange(FirstrangeContext ctx) {
			// visitChar_range cannot see its position, so it always reports
			// NONLEADING_RANGE_FROM_DASH. When the range is the first one in the group, that flag
			// is replaced by the leading form. The check depends on Capability equality between
			// separate instances.
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// A range starting from a dash in first position is a leading one
			if (ret.contains(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH))) {
				ret.remove(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH));
				ret.add(new Capability(CapabilityType.LEADING_RANGE_FROM_DASH));
			}
			return ret;
		}

		@Override
		public Set<Capability> visitConcatchar(ConcatcharContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitChar_range(Char_rangeContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// Children 0 and 2 are read as the two ends of the range, so the rule is expected to
			// have at least three children. A range written as "--/" has "-" as child 0 and is
			// flagged as a range from a dash.
			if ("-".equals(ctx.children.get(0).getText())) {
				ret.add(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH));
			}
			// A range ending in a dash, such as "+--", has "-" as child 2 and gets RANGE_TO_DASH.
			if ("-".equals(ctx.children.get(2).getText())) {
				ret.add(new Capability(CapabilityType.RANGE_TO_DASH));
			}
			return ret;
		}

		@Override
		public Set<Capability> visitConcatcharrange(ConcatcharrangeContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitUnion(UnionContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// Union is added whatever the operands contain.
			ret.add(new Capability(CapabilityType.CHARGROUP_UNION));
			return ret;
		}

		@Override
		public Set<Capability> visitNonleadingdash(NonleadingdashContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// The dash capability is added on top of whatever the children report.
			ret.add(new Capability(CapabilityType.MIDDLE_DASH));
			return ret;
		}

		@Override
		public Set<Capability> visitFirstchar(FirstcharContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitIntersection(IntersectionContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// Intersection is added whatever the operands contain.
			ret.add(new Capability(CapabilityType.CHARGROUP_INTERSECTION));
			return ret;
		}

		@Override
		public Set<Capability> visitNonleadingdashchargroup(NonleadingdashchargroupContext ctx) {
			Set<Capability> ret = (Set<Capability>) visitChildren(ctx);
			// Adds the same MIDDLE_DASH as visitNonleadingdash, so both rules count as one
			// capability in the set.
			ret.add(new Capability(CapabilityType.MIDDLE_DASH));
			return ret;
		}

		@Override
		public Set<Capability> visitChar_group_char(Char_group_charContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		@Override
		public Set<Capability> visitOctal(OctalContext ctx) {
			return getOctalCapability(ctx);
		}

		@Override
		public Set<Capability> visitHexadecimal(HexadecimalContext ctx) {
			return getHexadecimalCapability(ctx);
		}

		@Override
		public Set<Capability> visitSingle_char(Single_charContext ctx) {
			return (Set<Capability>) visitChildren(ctx);
		}

		private static HashSet<Capability> getHexadecimalCapability(ParserRuleContext ctx) {
			if (ctx.getText().contains("\\u")) {
				return Sets.newHashSet(new Capability(CapabilityType.HEXADECIMAL_4));
			} else if (ctx.getText().contains("\\x{")) {
				return Sets.newHashSet(new Capability(CapabilityType.HEXADECIMAL_N));
			} else {
				return Sets.newHashSet(new Capability(CapabilityType.HEXADECIMAL_2));
			}
		}

		/**
		 * Drops the first two characters and counts the digits left. \012 leaves "12", which gives
		 * OCTAL_2. One digit gives OCTAL_1, and three or more give OCTAL_3.
		 */
		private static HashSet<Capability> getOctalCapability(ParserRuleContext ctx) {
			String octalValue = ctx.getText().substring(2);
			if (octalValue.length() == 1) {
				return Sets.newHashSet(new Capability(CapabilityType.OCTAL_1));
			} else if (octalValue.length() == 2) {
				return Sets.newHashSet(new Capability(CapabilityType.OCTAL_2));
			} else {
				return Sets.newHashSet(new Capability(CapabilityType.OCTAL_3));
			}
		}
	}

	/**
	 * The listener is added next to the parser's existing listeners, not in their place. Throwing
	 * from syntaxError stops parsing at the first error, so at most one message is produced per
	 * parse.
	 */
	private RegexJava initializeParser() {
		logger.info("Initialize regex parser for : " + pattern);
		RegexJavaLexer lexer = new RegexJavaLexer(CharStreams.fromString(pattern));
		RegexJava parser = new RegexJava(new CommonTokenStream(lexer));
		BaseErrorListener errorListener = new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
									int charPositionInLine, String msg, RecognitionException e) {
				IntervalSet expectedTokens = ((RegexJava) recognizer).getExpectedTokens();
				String message;
				// Token type -1 is ANTLR's EOF. Here the input ran out, so the message lists the
				// expected tokens rather than an offending text.
				if (((CommonToken) offendingSymbol).getType() == -1) {
					// A TreeSet sorts and deduplicates the display names, so the same error always
					// gives the same message.
					Set<String> expectedTokensNames = new TreeSet<>();
					for (Integer expectedToken : expectedTokens.toSet()) {
						expectedTokensNames.add(recognizer.getVocabulary().getDisplayName(expectedToken));
					}
					message = "Unexpected end of expression, expected : " + String.join(", ", expectedTokensNames);
				} else {
					// For any other offending token, its text is reported with the line and column
					// that ANTLR supplies.
					message = String.format("Did not recognize expression \"%s\" at %d:%d", ((CommonToken) offendingSymbol).getText(), line, charPositionInLine);
				}
				logger.warnV("Regex parsing error : %s at %d:%d, original message:%s", message, line, charPositionInLine, msg);
				throw new RuntimeException(message);
			}
		};
		parser.addErrorListener(errorListener);
		return parser;
	}

	/**
	 * A static logger, shared by all instances and by the inner visitor's fallback warnings.
	 */
	private static DKULogger logger = DKULogger.getLogger("dip.regex.parser");
}
