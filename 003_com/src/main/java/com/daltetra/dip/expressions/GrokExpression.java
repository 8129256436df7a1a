/*
 * Compiles a Grok pattern, with the default pattern library registered, and answers queries on
 * text: captured values, capture variable names, and start and end offsets of the groups and of
 * the whole match. A blank pattern leaves grok null, and every query then returns null, an empty
 * list or a (0, 0) offset instead of touching the matcher. SampleResponse and Offset are plain
 * carriers for these results.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.utils.DKULogger;

import io.krakens.grok.api.Converter;
import io.krakens.grok.api.Grok;
import io.krakens.grok.api.GrokCompiler;
import io.krakens.grok.api.Match;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Grok expression that can be parsed to extract variables
 * Note: casing for variables resolves to: %{PATTERN:newname:datatype} => PATTERN with capture into variable named newname
 */
public class GrokExpression {
    public final String expression;
    public final Grok grok;

    public static class SampleResponse {
        public List<List<Offset>> captureOffsets;

        public List<Offset> matchOffsets;

        public SerializedTableChunk table;

        /**
         * Counters start at zero and are filled by the caller.
         */
        public int matchedLines = 0;
        public int processedLines = 0;
    }

    public static class Offset {

        public final int start;
        public final int end;

        public Offset(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * (0, 0) is what getMatchOffset returns for an empty expression, so it is read as no
         * match.
         */
        public boolean noMatch() {
            return start == 0 && end == 0;
        }
    }

    /**
     * Null, empty and whitespace-only patterns all produce an empty instance with expression set
     * to "". Otherwise the pattern is compiled once, here.
     */
    public GrokExpression(String expression) {
        if (!StringUtils.isBlank(expression)) {
            final GrokCompiler grokCompiler = GrokCompiler.newInstance();
            grokCompiler.registerDefaultPatterns();

            this.grok = grokCompiler.compile(expression);
            this.expression = expression;
        } else {
            this.grok = null;
            this.expression = "";
        }

    }

    public String getString() {
        return this.expression;
    }

    private boolean isEmpty() {
        return grok == null;
    }

    public Map<String, Object> capture(String log) {
        if (isEmpty()) {
            // Returns null rather than an empty map, so callers must check for it.
            return null;
        }
        return grok.capture(log);
    }

    public List<String> getVariables() {
        final List<String> variableList = new ArrayList<>();
        if (isEmpty()) {
            return variableList;
        }

        // The LinkedHashSet removes duplicate labels while keeping first-seen order.
        final Set<String> variableSet = new LinkedHashSet<>();
        final Map<String, String> namedRegexCollection = grok.getNamedRegexCollection();

        logger.debug("namedRegexCollection: " + namedRegexCollection);
        logger.debug("namedGroups: " + grok.namedGroups);

        grok.namedGroups.forEach(name -> {
            final String label;
            if (namedRegexCollection.containsKey(name)) {
                // Groups present in the named regex collection are labelled through
                // Converter.extractKey; other groups keep their raw names.
                label = Converter.extractKey(namedRegexCollection.get(name));
            } else {
                label = name;
            }
            variableSet.add(label);
        });

        variableList.addAll(variableSet);
        return variableList;
    }

    public List<Offset> getCaptureOffsets(String text) {
        List<Offset> captureOffsets = new ArrayList<>();
        if (isEmpty()) {
            return captureOffsets;
        }

        Matcher matcher = grok.match(text).getMatch();
        if (matcher == null) {
            return captureOffsets;
        }

        // Groups are numbered from 1, so group 0, the whole match, is excluded. For a group that
        // did not take part in the match, java.util.regex reports -1 for both ends.
        for (int i = 1; i < matcher.groupCount() + 1; i++) {
            captureOffsets.add(new Offset(matcher.start(i), matcher.end(i)));
        }

        return captureOffsets;
    }

    public Offset getMatchOffset(String text) {
        if (isEmpty()) {
            return new Offset(0, 0);
        }

        Match match = grok.match(text);
        // Reports the bounds of the whole match rather than of a capture group.
        return new Offset(match.getStart(), match.getEnd());
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.shaker.processor.grok.expr");
}
