/*
 * Works out which regular-expression features a pattern uses by parsing it with an ANTLR grammar
 * and walking the tree. listCapabilitiesNeeded builds a parser over the inherited pattern through
 * initializeParser, parses from the root rule and hands the tree to CapabilitiesVisitor. The
 * visitor returns a set of Capability values for each node, and parent nodes merge the sets of
 * their children, so the root's set covers the whole pattern. Property names inside property
 * classes are sorted by the matchers inherited from RegexParser and by the JDK's Unicode script
 * and block lookups. Any syntax error stops the parse with an exception, so callers get either a
 * full set or no result.
 */
package com.daltetra.dip.sql.regex;

import com.daltetra.dip.antlrgrammars4.RegexJava;
import com.daltetra.dip.antlrgrammars4.RegexJavaLexer;
import com.daltetra.dip.antlrgrammars4.RegexJavaVisitor;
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
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;
import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * RegexParser implementation backed by the RegexJava grammar; the pattern and the name matchers
 * come from the superclass.
 */
public class RegexParser4 extends RegexParser {
    
    public RegexParser4(String pattern) {
        super(pattern);
    }
    
    /**
     * A new lexer and parser are built on every call, so repeated calls parse again and can run in
     * parallel on the same instance; the RuntimeException thrown by the error listener propagates
     * out of this method.
     */
    @Override
    public Set<Capability> listCapabilitiesNeeded() {
        RegexJava parser = initializeParser();

        RegexJava.RootContext root = parser.root();
        return root.accept(new CapabilitiesVisitor());
    }
 
    
    /**
     * Each visit method returns the features found in its subtree; rules with nothing of their own
     * simply return visitChildren, which folds every child's result through aggregateResult
     * starting from defaultResult.
     */
    private class CapabilitiesVisitor extends AbstractParseTreeVisitor<Set<Capability>> implements RegexJavaVisitor<Set<Capability>> {
        /**
         * Every node starts from a new mutable set, so a rule with no children still yields an
         * empty set that callers may add to.
         */
        @Override
        protected Set<Capability> defaultResult() {
            return Sets.newHashSet();
        }
        
        /**
         * Copies both inputs into a new set rather than adding to one of them, so the set
         * visitChildren returns is never shared with a child and overrides such as visitGroup can
         * add to it; null results from either side are skipped.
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
        public Set<Capability> visitRoot(RegexJava.RootContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitRegex(RegexJava.RegexContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitBranch(RegexJava.BranchContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Adds quantifier-form features on top of what the piece's own children contribute.
         */
        @Override
        public Set<Capability> visitPiece(RegexJava.PieceContext ctx) {
            Set<Capability> ret = new HashSet<>();
            ret.addAll(visitChildren(ctx));
            // A second quantifier marks a possessive (+) or reluctant (?) form
            List<RegexJava.QuantifierContext> quantifiers = ctx.quantifier();
            // Only the second quantifier is checked: for "a*+" the list holds "*" and "+", giving
            // POSSESSIVE_QUANTIFIER, and for "a*?" the second is "?", giving RELUCTANT_QUANTIFIER;
            // a single quantifier adds nothing here.
            if (quantifiers != null && quantifiers.size() > 1) {
                RegexJava.QuantifierContext second = quantifiers.get(1);
                if (second.PLUS() != null) {
                    ret.add(new Capability(CapabilityType.POSSESSIVE_QUANTIFIER));
                } else if (second.QUESTION() != null) {
                    ret.add(new Capability(CapabilityType.RELUCTANT_QUANTIFIER));
                }
            }
            return ret;
        }

        @Override
        public Set<Capability> visitQuantifier(RegexJava.QuantifierContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitQuantity(RegexJava.QuantityContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Sorts the name inside a property class into one feature; the branches are tried in order
         * and the first match wins, so a name caught by an earlier matcher never reaches the
         * prefix checks below.
         */
        @Override
        public Set<Capability> visitProperty_char_class(RegexJava.Property_char_classContext ctx) {
            String name = ctx.Category().getText();
            
            if (UNICODE_CATEGORY.matcher(name).matches()) {
                return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_UNICODE_CATEGORY));
            } else if (name.startsWith("gc=") || name.startsWith("general_category=")) {
                String propName = name.substring(name.indexOf('=') + 1);
                if (UNICODE_CATEGORY.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_EQ_UNICODE_CATEGORY));
                }
                return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
            } else if (POSIX_PREDICATE.matcher(name).matches()) {
                return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_POSIX_PREDICATE));
            } else if (name.startsWith("Is")) {
                String propName = name.substring(2);
                if (UNICODE_PREDICATE.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_PREDICATE));
                } else if (POSIX_PREDICATE.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_POSIX_PREDICATE));
                } else if (UNICODE_CATEGORY.matcher(propName).matches()) {
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_CATEGORY));
                }
                // Character.UnicodeScript.forName throws IllegalArgumentException for an unknown
                // name; the catch turns that into a warning and a PROPERTY_CLASS capability
                // carrying the full name, so no exception leaves the visitor.
                try {
                    Character.UnicodeScript.forName(propName);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_IS_UNICODE_SCRIPT));
                } catch (Exception e) {
                    logger.warn("Did not find unicode script for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            } else if (name.startsWith("In") || name.startsWith("blk=") || name.startsWith("block=")) {
                boolean usesIn = name.startsWith("In");
                // The "In" form drops two characters, while the "blk=" and "block=" forms drop
                // everything up to and including the first '='.
                String propName = name.startsWith("In") ?  name.substring(2) : name.substring(name.indexOf('=') + 1);
                try {
                    Character.UnicodeBlock.forName(propName);
                    return Sets.newHashSet(new Capability(usesIn ? CapabilityType.PROPERTY_IN_UNICODE_BLOCK : CapabilityType.PROPERTY_EQ_UNICODE_BLOCK));
                } catch (Exception e) {
                    logger.warn("Did not find unicode block for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            } else if (name.startsWith("sc=") || name.startsWith("script=")) {
                String propName = name.substring(name.indexOf('=') + 1);
                try {
                    Character.UnicodeScript.forName(propName);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_EQ_UNICODE_SCRIPT));
                } catch (Exception e) {
                    logger.warn("Did not find unicode script for " + name);
                    return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
                }
            } else {
                // Names matching no known form still produce a capability, carrying the raw name
                // so it can be reported.
                return Sets.newHashSet(new Capability(CapabilityType.PROPERTY_CLASS, name));
            }
        }

        @Override
        public Set<Capability> visitNamedCapture(RegexJava.NamedCaptureContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitNamedRef(RegexJava.NamedRefContext ctx) {
            return Sets.newHashSet(new Capability(CapabilityType.NAMED_REFERENCE));
        }
        
        @Override
        public Set<Capability> visitQuote(RegexJava.QuoteContext ctx) {
            return Sets.newHashSet(new Capability(CapabilityType.QUOTE));
        }

        /**
         * The leading backslash is dropped, so "\d" records PREDEF_CLASS with "d".
         */
        @Override
        public Set<Capability> visitPredefClass(RegexJava.PredefClassContext ctx) {
            String name = ctx.getText();
            return Sets.newHashSet(new Capability(CapabilityType.PREDEF_CLASS, name.substring(1)));
        }

        /**
         * Only boundaries written as an escape record a capability, with the backslash removed,
         * for example "b" from "\b".
         */
        @Override
        public Set<Capability> visitBoundary(RegexJava.BoundaryContext ctx) {
            String name = ctx.getText();
            if (name.startsWith("\\")) {
                return Sets.newHashSet(new Capability(CapabilityType.BOUNDARY, name.substring(1)));
            }
            // Boundaries written without a backslash add nothing.
            return new HashSet<>();
        }

        @Override
        public Set<Capability> visitLinebreak(RegexJava.LinebreakContext ctx) {
            return Sets.newHashSet(new Capability(CapabilityType.LINEBREAK));
        }

        @Override
        public Set<Capability> visitFlagSwitch(RegexJava.FlagSwitchContext ctx) {
            return Sets.newHashSet(new Capability(CapabilityType.FLAG_SWITCH));
        }

        @Override
        public Set<Capability> visitBackRef(RegexJava.BackRefContext ctx) {
            return Sets.newHashSet(new Capability(CapabilityType.BACK_REFERENCE));
        }

        @Override
        public Set<Capability> visitVanillaChar(RegexJava.VanillaCharContext ctx) {
            return visitChildren(ctx);
        }
        
        /**
         * Only the escaped dash is recorded; any other nested single-character escape contributes
         * an empty set.
         */
        @Override
        public Set<Capability> visitNestedSingleCharEsc(RegexJava.NestedSingleCharEscContext ctx) {
            if ("\\-".equals(ctx.getText())) {
                return Sets.newHashSet(new Capability(CapabilityType.ESCAPED_DASH));
            }
            return new HashSet<>();
        }

        @Override
        public Set<Capability> visitAtom(RegexJava.AtomContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Adds one group-kind feature to the features of the group's contents; the checks are
         * exclusive and tried in order, and a group that fits none of them adds nothing of its
         * own.
         */
        @Override
        public Set<Capability> visitGroup(RegexJava.GroupContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            // An opening token that starts with "(?:" is a plain non-capturing group; any other
            // text for that token is recorded as NON_CAPTURING_SWITCH.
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
        public Set<Capability> visitChar_class(RegexJava.Char_classContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitChar_group(RegexJava.Char_groupContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Detects bare dashes at the edges of a character group by the kind of child node rather
         * than its text.
         */
        @Override
        public Set<Capability> visitChar_group_full_expr(RegexJava.Char_group_full_exprContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            // Terminal children at the edges of the group are bare dashes
            if (ctx.children.get(0) instanceof TerminalNode) {
                ret.add(new Capability(CapabilityType.LEADING_DASH));
            }
            // The size guard keeps a group with a single terminal child from being counted as both
            // leading and trailing.
            if (ctx.children.size() > 1) {
                if (ctx.children.get(ctx.children.size() - 1) instanceof TerminalNode) {
                    // Two terminal children at the end record TRAILING_DOUBLE_DASH instead of, not
                    // as well as, TRAILING_DASH.
                    if (ctx.children.size() > 2 && ctx.children.get(ctx.children.size() - 2) instanceof TerminalNode) {
                        ret.add(new Capability(CapabilityType.TRAILING_DOUBLE_DASH));
                    } else {
                        ret.add(new Capability(CapabilityType.TRAILING_DASH));
                    }
                }
            }
            return ret;
        }

        /**
         * A dash-start range found under the first range of a group is relabelled as leading; the
         * contains and remove calls only find the entry added by visitChar_range if Capability
         * objects made from the same type compare equal.
         */
        @Override
        public Set<Capability> visitFirstrange(RegexJava.FirstrangeContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            if (ret.contains(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH))) {
                ret.remove(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH));
                ret.add(new Capability(CapabilityType.LEADING_RANGE_FROM_DASH));
            }
            return ret;
        }

        @Override
        public Set<Capability> visitConcatchar(RegexJava.ConcatcharContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Children are read by position as start, separator and end, so this needs at least three
         * children; a dash at index 0 marks a range starting at a dash and one at index 2 a range
         * ending at a dash.
         */
        @Override
        public Set<Capability> visitChar_range(RegexJava.Char_rangeContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            // Recorded as non-leading here; visitFirstrange swaps it for the leading form when the
            // range is the first in its group.
            if ("-".equals(ctx.children.get(0).getText())) {
                ret.add(new Capability(CapabilityType.NONLEADING_RANGE_FROM_DASH));
            }
            if ("-".equals(ctx.children.get(2).getText())) {
                ret.add(new Capability(CapabilityType.RANGE_TO_DASH));
            }
            return ret;
        }
        
        @Override
        public Set<Capability> visitConcatcharrange(RegexJava.ConcatcharrangeContext ctx) {
            return visitChildren(ctx);
        }

        /**
         * Set union and intersection inside a character group are each marked on top of their
         * operands' features.
         */
        @Override
        public Set<Capability> visitUnion(RegexJava.UnionContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            ret.add(new Capability(CapabilityType.CHARGROUP_UNION));
            return ret;
        }

        /**
         * Both dash-in-the-middle rules record the same MIDDLE_DASH feature, so the two forms are
         * not told apart in the result.
         */
        @Override
        public Set<Capability> visitNonleadingdash(RegexJava.NonleadingdashContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            ret.add(new Capability(CapabilityType.MIDDLE_DASH));
            return ret;
        }

        @Override
        public Set<Capability> visitFirstchar(RegexJava.FirstcharContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitIntersection(RegexJava.IntersectionContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            ret.add(new Capability(CapabilityType.CHARGROUP_INTERSECTION));
            return ret;
        }

        @Override
        public Set<Capability> visitNonleadingdashchargroup(RegexJava.NonleadingdashchargroupContext ctx) {
            Set<Capability> ret = visitChildren(ctx);
            ret.add(new Capability(CapabilityType.MIDDLE_DASH));
            return ret;
        }

        @Override
        public Set<Capability> visitChar_group_char(RegexJava.Char_group_charContext ctx) {
            return visitChildren(ctx);
        }

        @Override
        public Set<Capability> visitOctal(RegexJava.OctalContext ctx) {
            return getOctalCapability(ctx);
        }
                
        @Override
        public Set<Capability> visitHexadecimal(RegexJava.HexadecimalContext ctx) {
            return getHexadecimalCapability(ctx);
        }

        @Override
        public Set<Capability> visitSingle_char(RegexJava.Single_charContext ctx) {
            return visitChildren(ctx);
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
         * Classifies by how many digits follow the escape prefix.
         */
        private static HashSet<Capability> getOctalCapability(ParserRuleContext ctx) {
            // Drops the two-character prefix (in Java syntax "\0"), so "\07" leaves "7" for
            // OCTAL_1 and "\0377" leaves "377" for OCTAL_3; three or more digits all map to
            // OCTAL_3.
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
     * The listener is attached to the parser only; the lexer keeps its own default listeners, so
     * only errors the parser reports go through the message built below.
     */
    private RegexJava initializeParser() {
        logger.info("Initialize regex parser for : " + pattern);
        RegexJavaLexer lexer = new RegexJavaLexer(CharStreams.fromString(pattern));
        RegexJava parser = new RegexJava(new CommonTokenStream(lexer));
        
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                    int charPositionInLine, String msg, RecognitionException e) {
                RegexJava parser = (RegexJava) recognizer;
                IntervalSet expectedTokens = parser.getExpectedTokens();
                String message;
                // At end of input the offending token text is not useful, so the message lists
                // what could have come next instead.
                if (((CommonToken)offendingSymbol).getType() == Token.EOF) {
                    // A TreeSet sorts the display names and drops duplicates, giving a stable
                    // message for the same input.
                    Set<String> expectedTokensNames = new TreeSet<>();
                    for (Integer expectedToken : expectedTokens.toSet()) {
                        expectedTokensNames.add(recognizer.getVocabulary().getDisplayName(expectedToken));
                    }
                    message = "Unexpected end of expression, expected : " + String.join(", ", expectedTokensNames);
                } else {
                    message = String.format("Did not recognize expression \"%s\" at %d:%d", ((CommonToken)offendingSymbol).getText(), line, charPositionInLine);
                }
                
                // Throwing from the listener stops parsing at the first error instead of letting
                // ANTLR recover, so no partial tree reaches the visitor.
                logger.warnV("Regex parsing error : %s at %d:%d, original message:%s", message, line, charPositionInLine, msg);
                throw new RuntimeException(message);
            }
            
        };
        parser.addErrorListener(errorListener);
        return parser;
    }
    /**
     * One static logger is shared by every instance, including the anonymous listener and the
     * visitor.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.regex.parser");
}
