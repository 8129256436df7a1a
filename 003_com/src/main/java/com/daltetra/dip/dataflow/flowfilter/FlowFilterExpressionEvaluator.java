/*
 * Parses a filter expression once, at construction, with an ANTLR lexer and parser whose only
 * error listener turns the first syntax error into a FlowFilterParsingException. Each matches call
 * then walks the stored parse tree with a fresh FlowEvaluationVisitor bound to one object and
 * returns a boolean. Leaf selectors compare the object's name, tags, author, type, dates or
 * downstream membership, NOT negates, and binary nodes combine their sides with short-circuit AND
 * or OR. Downstream sets are computed from the flow graph on first use and kept in a map that
 * every matches call on the same evaluator shares.
 */
package com.daltetra.dip.dataflow.flowfilter;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.filtering.FlowFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.PatternSyntaxException;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang.time.DateUtils;

public class FlowFilterExpressionEvaluator {

    /**
     * Built with a null expression, graph and service; the null expression is lexed as an empty
     * string, and visitParse answers true whenever the resulting tree holds no expression.
     */
    public static final FlowFilterExpressionEvaluator MATCHES_ALL_EVALUATOR = new FlowFilterExpressionEvaluator(null, null, null);
    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.dataflow.flowfilter.FlowFilterExpressionEvaluator");

    private final FlowFilterParser.ParseContext parseTree;


    private final FlowGraphService flowGraphService;
    private final FlowGraph flowGraph;

    /**
     * Maps a source node id to the graph ids downstream of it; filled lazily by the downstream
     * selector, shared by every matches call on this evaluator and never cleared, so it reflects
     * the graph as it was at first lookup.
     */
    private Map<String, Set<String>> downstreamElementsCache = new HashMap<>();


    /**
     * Parsing runs here, so a malformed expression throws FlowFilterParsingException from the
     * constructor; the graph and service are read only when a downstream selector is evaluated.
     */
    public FlowFilterExpressionEvaluator(FlowGraph flowGraph, String filterExpression, FlowGraphService flowGraphService) {
        FlowFilterParser parser = initializeParser(filterExpression);
        this.parseTree = parser.parse();
        this.flowGraph = flowGraph;
        this.flowGraphService = flowGraphService;
    }

    /**
     * Returned by the operator visit methods so visitBinaryExpression can choose the combination
     * by comparing enum identity.
     */
    private enum Operators {
        AND,
        OR
    }

    /**
     * Error detail handed to callers through FlowFilterParsingException; the one-argument
     * constructor leaves expectedTokens null.
     */
    public static class ParsingError {
        public String message;
        public Set<String> expectedTokens;

        public ParsingError(String message, Set<String> expectedTokens) {
            this.message = message;
            this.expectedTokens = expectedTokens;
        }

        public ParsingError(String message) {
            this.message = message;
        }
    }

    /**
     * A null expression is lexed as the empty string, and the default listeners are removed so the
     * throwing listener below is the only one that reports errors.
     */
    private FlowFilterParser initializeParser(String filterExpression) {
        FlowFilterLexer lexer = new FlowFilterLexer(CharStreams.fromString(filterExpression != null ? filterExpression : ""));
        FlowFilterParser parser = new FlowFilterParser(new org.antlr.v4.runtime.CommonTokenStream(lexer));
        parser.removeErrorListeners();
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e)
            {
                // Taken from the parser at the point of failure, before the message is chosen, so
                // the end-of-input case can list what would have been accepted.
                IntervalSet expectedTokens = ((FlowFilterParser)recognizer).getExpectedTokens();
                ParsingError parsingError;
                if (((org.antlr.v4.runtime.CommonToken) offendingSymbol).getType() == Token.EOF) { // simplify message on end of expression
                    // A TreeSet keeps the display names sorted and free of duplicates; the message
                    // ends at the colon because the names travel separately in expectedTokens.
                    Set<String> expectedTokensNames = new TreeSet<>();
                    for (Integer expectedToken: expectedTokens.toSet()) {
                        expectedTokensNames.add(recognizer.getVocabulary().getDisplayName(expectedToken));
                    }
                    parsingError = new ParsingError("Unexpected end of expression, expected : ", expectedTokensNames);
                } else {
                    String message = String.format(
                            "Did not recognize expression \"%s\" at %d:%d",
                            ((org.antlr.v4.runtime.CommonToken) offendingSymbol).getText(),
                            line,
                            charPositionInLine
                    );
                    parsingError = new ParsingError(message);
                }
                logger.warnV("Flow filter parsing error : %s at %d:%d, original message:%s", parsingError.message, line, charPositionInLine, msg);
                // Throwing from the listener aborts parsing at the first error, so parse() never
                // hands back a partially recovered tree.
                throw new FlowFilterParsingException(parsingError);
            }
        };
        parser.addErrorListener(errorListener);
        return parser;
    }

    public boolean matches(TaggableObjectsService.TaggableObject taggableObject) {
        // A new visitor per call carries the object being tested; the cast relies on the root
        // visit returning a Boolean.
        FlowEvaluationVisitor flowEvaluationVisitor = new FlowEvaluationVisitor(taggableObject);
        return (boolean) flowEvaluationVisitor.visit(parseTree);
    }

    public class FlowEvaluationVisitor extends FlowFilterBaseVisitor<Object> {

        private final TaggableObjectsService.TaggableObject taggableObject;

        public FlowEvaluationVisitor(TaggableObjectsService.TaggableObject taggableObject) {
            this.taggableObject = taggableObject;
        }

        /**
         * Both bounds are inclusive, and objects with no creationTag never match; because bounds
         * parse to whole minutes, an object created 30 seconds into the "to" minute falls after
         * "to" and is excluded.
         */
        @Override
        public Object visitDateTimeRange(FlowFilterParser.DateTimeRangeContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            Date from = (Date) visitDateTime(ctx.from);
            Date to = (Date) visitDateTime(ctx.to);
            long objectCreationDate = taggableObject.creationTag.getLastModifiedOn();
            return (objectCreationDate >= from.getTime() && objectCreationDate <= to.getTime());
        }

        /**
         * The object is excluded only when creationTag is null, while the compared time comes from
         * versionTag's last-modified value; bounds are inclusive.
         */
        @Override
        public Object visitModificationDateTimeRange(FlowFilterParser.ModificationDateTimeRangeContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            Date from = (Date) visitDateTime(ctx.from);
            Date to = (Date) visitDateTime(ctx.to);
            long objectModificationDate = taggableObject.versionTag.getLastModifiedOn();
            return (objectModificationDate >= from.getTime() && objectModificationDate <= to.getTime());
        }

        /**
         * The range is computed at evaluation time from the current clock, so the same filter can
         * match different objects when run later.
         */
        @Override
        public Object visitSelectorWithFloatingDateExpression(FlowFilterParser.SelectorWithFloatingDateExpressionContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            FlowFilter.TimeRange timeRange = visitFloatingTimeRange(ctx.value);
            long objectCreationDate = taggableObject.creationTag.getLastModifiedOn();
            return (objectCreationDate >= timeRange.from && objectCreationDate <= timeRange.to);
        }

        @Override
        public Object visitSelectorWithFloatingModificationDateExpression(FlowFilterParser.SelectorWithFloatingModificationDateExpressionContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            FlowFilter.TimeRange timeRange = visitFloatingTimeRange(ctx.value);
            long objectModificationDate = taggableObject.versionTag.getLastModifiedOn();
            return (objectModificationDate >= timeRange.from && objectModificationDate <= timeRange.to);
        }

        /**
         * Both ends start at the current instant and "from" is moved back by one unit of the
         * keyword present, e.g. PAST_DAY evaluated at 12:00 gives from 12:00 the previous day to
         * now; with no known keyword from equals to and the range is a single instant.
         */
        @Override
        public FlowFilter.TimeRange visitFloatingTimeRange(FlowFilterParser.FloatingTimeRangeContext ctx) {
            DateTime to = new DateTime();
            DateTime from = new DateTime();
            if (is(ctx.PAST_HOUR())) {
                from = to.minusHours(1);
            } else if (is(ctx.PAST_DAY())) {
                from = to.minusDays(1);
            } else if (is(ctx.PAST_MONTH())) {
                from = to.minusMonths(1);
            } else if (is(ctx.PAST_WEEK())) {
                from = to.minusWeeks(1);
            } else if (is(ctx.PAST_YEAR())) {
                from = to.minusYears(1);
            }
            return new FlowFilter.TimeRange(from.toDate().getTime(), to.toDate().getTime());
        }

        /**
         * An expression-free tree matches every object.
         */
        @Override
        public Object visitParse(FlowFilterParser.ParseContext ctx) {
            FlowFilterParser.ExpressionContext expression = ctx.expression();
            if (expression == null) {
                return true;
            }
            return super.visit(expression);
        }

        @Override
        public Object visitParenExpression(FlowFilterParser.ParenExpressionContext ctx) {
            return super.visit(ctx.expression());
        }

        @Override
        public Object visitSelectorWithTextExpression(FlowFilterParser.SelectorWithTextExpressionContext ctx) {
            // TYPE converts the value to a TaggableType by exact constant name; an unknown name is
            // logged and treated as a match instead of failing the filter.
            if (is(ctx.TYPE())) {
                String type = String.valueOf(visit(ctx.value));

                try {
                    ITaggingService.TaggableType taggableType = ITaggingService.TaggableType.valueOf(type);

                    return taggableType.equals(taggableObject.getTaggableType());
                } catch (IllegalArgumentException e) {
                    logger.error("Illegal flow object type occurred while filtering : " + type);
                    return true;
                }

            }

            // selectorTextValue is not overridden, so this relies on the default visitChildren,
            // which returns the result of the last child visited.
            String textValue = asString(ctx.selectorTextValue());
            if (is(ctx.NAME())) {
                // String.matches requires the whole display name to match, e.g. "sales" fails on
                // "sales_2" while "sales.*" matches; an invalid pattern is reported as a parsing
                // error so callers handle it like a syntax error.
                try {
                    return taggableObject.getDisplayName().matches(textValue);
                } catch (PatternSyntaxException exception) {
                    logger.errorV("Failed to compile regular expression %s", textValue);
                    throw new FlowFilterParsingException(new ParsingError("Invalid regular expression"));
                }
            }
            if (is(ctx.TAG())) {
                // Tags and authors are compared exactly, with no pattern or case folding; an
                // object without creationTag never matches USER.
                return taggableObject.tags.contains(textValue);
            }
            if (is(ctx.USER())) {
                return (taggableObject.creationTag != null && taggableObject.creationTag.getLastAuthor().equals(textValue));
            }
            // The first object tested for a given source id triggers the graph traversal; every
            // later object only does a set lookup on the cached ids.
            if (is(ctx.DOWNSTREAM_FROM())) {
                String downstreamSourceId = textValue;
                if (downstreamElementsCache.get(downstreamSourceId) == null) {
                    GraphNode downstreamNode = flowGraph.getNode(downstreamSourceId);
                    Set<String> downstreamIds = new HashSet<>();
                    for (FlowComputable flowComputable: flowGraphService.getDownstream(downstreamNode)) {
                        downstreamIds.add(flowComputable.getGraphId());
                    }
                    downstreamElementsCache.put(downstreamSourceId, downstreamIds);
                }

                return downstreamElementsCache.get(downstreamSourceId).contains(taggableObject.getId());
            }
            // Both type selectors require the matching serialized class first, so a recipe never
            // matches DATASET_TYPE, then compare its type field to the visited value.
            if (is(ctx.DATASET_TYPE())) {
                return (taggableObject instanceof SerializedDataset && ((SerializedDataset) taggableObject).type.equals(visit(ctx.value)));
            }
            if (is(ctx.RECIPE_TYPE())) {
                return (taggableObject instanceof SerializedRecipe && ((SerializedRecipe) taggableObject).type.equals(visit(ctx.value)));
            }
            // Reached only when the key token is none of the selectors handled above.
            throw new RuntimeException("not implemented: selector " + ctx.key.getText());
        }

        /**
         * Objects with no creationTag never match any created selector.
         */
        @Override
        public Object visitSelectorWithDateExpression(FlowFilterParser.SelectorWithDateExpressionContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            // Both sides are truncated to the start of their day, so an object created at 17:45
            // matches that day's date; FROM and TO compare full instants inclusively, so when the
            // value parses to midnight an object created later that same day fails CREATED_TO.
            if (is(ctx.CREATED_ON())) {
                Date creationDate = DateUtils.truncate(new Date(taggableObject.creationTag.getLastModifiedOn()), Calendar.DATE);
                Date parsedDate = DateUtils.truncate((Date) super.visit(ctx.selectorDateValue()), Calendar.DATE);
                return creationDate.equals(parsedDate);
            }
            if (is(ctx.CREATED_FROM())) {
                Date creationDate = new Date(taggableObject.creationTag.getLastModifiedOn());
                Date parsedDate = (Date) super.visit(ctx.selectorDateValue());
                return (creationDate.after(parsedDate) || creationDate.equals(parsedDate));
            }
            if (is(ctx.CREATED_TO())) {
                Date creationDate = new Date(taggableObject.creationTag.getLastModifiedOn());
                Date parsedDate = (Date) super.visit(ctx.selectorDateValue());
                return (creationDate.before(parsedDate) || creationDate.equals(parsedDate));
            }
            throw new RuntimeException("not implemented: selector " + ctx.key.getText());
        }

        /**
         * Mirrors the creation-date selectors but reads versionTag's last-modified time; exclusion
         * still depends only on creationTag being null.
         */
        @Override
        public Object visitSelectorWithModificationDateExpression(FlowFilterParser.SelectorWithModificationDateExpressionContext ctx) {
            if (taggableObject.creationTag == null) {
                return false;
            }
            if (is(ctx.MODIFIED_ON())) {
                Date modificationDate = DateUtils.truncate(new Date(taggableObject.versionTag.getLastModifiedOn()), Calendar.DATE);
                Date parsedDate = DateUtils.truncate((Date) super.visit(ctx.selectorModificationDateValue()), Calendar.DATE);
                return modificationDate.equals(parsedDate);
            }
            if (is(ctx.MODIFIED_FROM())) {
                Date modificationDate = new Date(taggableObject.versionTag.getLastModifiedOn());
                Date parsedDate = (Date) super.visit(ctx.selectorModificationDateValue());
                return (modificationDate.after(parsedDate) || modificationDate.equals(parsedDate));
            }
            if (is(ctx.MODIFIED_TO())) {
                Date modificationDate = new Date(taggableObject.versionTag.getLastModifiedOn());
                Date parsedDate = (Date) super.visit(ctx.selectorModificationDateValue());
                return (modificationDate.before(parsedDate) || modificationDate.equals(parsedDate));
            }
            throw new RuntimeException("not implemented: selector " + ctx.key.getText());
        }

        /**
         * ANTLR token accessors return null when the keyword is absent, so non-null tells which
         * alternative was written.
         */
        private boolean is(TerminalNode node) {
            return node != null;
        }

        @Override
        public Object visitDateTime(FlowFilterParser.DateTimeContext ctx) {
            return parseDate(ctx.getText(), "yyyy-MM-dd HH:mm");
        }

        @Override
        public Object visitDate(FlowFilterParser.DateContext ctx) {
            return parseDate(ctx.getText(), "yyyy-MM-dd");
        }

        /**
         * Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
         * over; the text is read in the default time zone, and the Calendar step returns a new
         * Date for the same instant. A failure surfaces as a plain RuntimeException, not a parsing
         * error.
         */
        private Object parseDate(String input, String format) {
            try {
                Date date = DateUtils.parseDateStrictly(input, new String[]{format});
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar.getTime();
            } catch (ParseException e) {
                throw new RuntimeException("Couldn't parse date : " + input, e);
            }
        }

        /**
         * Unescapes quotes before stripping the outer pair, e.g. the text "a\"b" becomes "a"b" and
         * then a"b.
         */
        @Override
        public Object visitEscapedTextValue(FlowFilterParser.EscapedTextValueContext ctx) {
            String str = ctx.getText().replaceAll("\\\\\"", "\"");
            return str.substring(1, str.length() -1);
        }

        /**
         * Unquoted values are used exactly as written.
         */
        @Override
        public Object visitStringValue(FlowFilterParser.StringValueContext ctx) {
            return ctx.getText();
        }

        /**
         * Fails with a ClassCastException if the operand does not evaluate to a Boolean.
         */
        @Override
        public Object visitNotExpression(FlowFilterParser.NotExpressionContext ctx) {
            return !((Boolean) visit(ctx.expr));
        }

        /**
         * Two expressions separated only by whitespace combine as AND.
         */
        @Override
        public Object visitSpaceOperator(FlowFilterParser.SpaceOperatorContext ctx) {
            return Operators.AND;
        }

        @Override
        public Object visitAndOperator(FlowFilterParser.AndOperatorContext ctx) {
            return Operators.AND;
        }

        @Override
        public Object visitOrOperator(FlowFilterParser.OrOperatorContext ctx) {
            return Operators.OR;
        }

        /**
         * The operator subtree may be visited twice; && and || skip the right side once the left
         * decides, e.g. a false left under AND leaves the right unvisited, avoiding its downstream
         * traversal or regex errors.
         */
        @Override
        public Object visitBinaryExpression(FlowFilterParser.BinaryExpressionContext ctx) {
            if (visit(ctx.op) == Operators.AND) {
                return asBoolean(ctx.left) && asBoolean(ctx.right);
            } else if (visit(ctx.op) == Operators.OR) {
                return asBoolean(ctx.left) || asBoolean(ctx.right);
            } else {
                throw new RuntimeException("not implemented: binary operator " + ctx.op.getText());
            }
        }

        /**
         * Every expression visit must yield a Boolean; other results fail at this cast.
         */
        private boolean asBoolean(FlowFilterParser.ExpressionContext ctx) {
            return (boolean) visit(ctx);
        }

        /**
         * Cast target for text values, which come from visitEscapedTextValue or visitStringValue.
         */
        private String asString(FlowFilterParser.SelectorTextValueContext ctx) {
            return (String) visit(ctx);
        }

    }
}
