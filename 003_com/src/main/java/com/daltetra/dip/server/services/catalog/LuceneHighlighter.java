package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenStream;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.QueryVisitor;
import com.daltetra.dss.shadelib.org.apache.lucene.util.BytesRef;
import com.daltetra.dss.shadelib.org.apache.lucene.util.automaton.ByteRunAutomaton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Fills the highlight part of a search hit, as Elasticsearch did: for each field to highlight, the
 * stored values in which a term of the query matches, with each matching token wrapped in
 * &lt;em&gt;...&lt;/em&gt;.
 */
public class LuceneHighlighter {
    private static final String PRE_TAG = "<em>";
    private static final String POST_TAG = "</em>";

    /**
     * The stored values are re-analyzed with the analyzer of their field, so a token matches when
     * the query holds the same analyzed term, or a wildcard, prefix or fuzzy pattern accepting it.
     * A multi-valued field gives one fragment per matching value; a single-valued one, its first
     * value. Fields that match nothing are left out of the highlight map.
     */
    public static void highlight(Query query, LuceneSecureIndexReader secureIndexReader, Document document, int docId,
                                 Set<String> fieldsToHighlight, Set<String> multiValuedFields,
                                 Map<String, Boolean> isTermVectorEnabledByField, Analyzer analyzer,
                                 LuceneResponseWrapper.Hit hit) throws IOException {
        for (String field : fieldsToHighlight) {
            Predicate<BytesRef> matcher = termsMatcher(query, field);
            if (matcher == null) continue;
            String[] values = document.getValues(field);
            if (!multiValuedFields.contains(field) && values.length > 1) {
                values = new String[]{values[0]};
            }
            List<String> fragments = new ArrayList<>();
            for (String value : values) {
                String fragment = highlightValue(analyzer, field, value, matcher);
                if (fragment != null) fragments.add(fragment);
            }
            if (!fragments.isEmpty()) {
                hit.highlight.put(field, fragments);
            }
        }
    }

    /**
     * What the query looks for in this field, or null when it looks for nothing there. Terms under
     * a MUST_NOT clause are not highlighted.
     */
    private static Predicate<BytesRef> termsMatcher(Query query, String field) {
        Set<BytesRef> terms = new HashSet<>();
        List<ByteRunAutomaton> automata = new ArrayList<>();
        query.visit(new QueryVisitor() {
            @Override
            public boolean acceptField(String f) {
                return field.equals(f);
            }

            @Override
            public void consumeTerms(Query q, Term... queryTerms) {
                for (Term t : queryTerms) {
                    if (field.equals(t.field())) terms.add(BytesRef.deepCopyOf(t.bytes()));
                }
            }

            @Override
            public void consumeTermsMatching(Query q, String f, Supplier<ByteRunAutomaton> automaton) {
                if (field.equals(f)) automata.add(automaton.get());
            }

            @Override
            public QueryVisitor getSubVisitor(BooleanClause.Occur occur, Query parent) {
                return occur == BooleanClause.Occur.MUST_NOT ? QueryVisitor.EMPTY_VISITOR : this;
            }
        });
        if (terms.isEmpty() && automata.isEmpty()) return null;
        return bytes -> terms.contains(bytes)
                || automata.stream().anyMatch(a -> a.run(bytes.bytes, bytes.offset, bytes.length));
    }

    private static String highlightValue(Analyzer analyzer, String field, String value, Predicate<BytesRef> matcher) throws IOException {
        if (value == null || value.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        int last = 0;
        try (TokenStream ts = analyzer.tokenStream(field, value)) {
            CharTermAttribute termAtt = ts.addAttribute(CharTermAttribute.class);
            OffsetAttribute offsetAtt = ts.addAttribute(OffsetAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                int start = offsetAtt.startOffset();
                int end = offsetAtt.endOffset();
                // Overlapping tokens (synonyms, sub-words) of an already highlighted span are skipped
                if (start < last || !matcher.test(new BytesRef(termAtt))) continue;
                sb.append(value, last, start).append(PRE_TAG).append(value, start, end).append(POST_TAG);
                last = end;
            }
            ts.end();
        }
        if (last == 0) return null;
        return sb.append(value.substring(last)).toString();
    }
}
