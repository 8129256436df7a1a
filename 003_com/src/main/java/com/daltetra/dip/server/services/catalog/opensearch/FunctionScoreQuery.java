/*
 * Reproduces function_score scoring on Lucene. rewrite rewrites the sub-query and each filter.
 * createWeight builds a weight whose per-segment scorer walks the sub-query's matches and, for
 * each document, advances every filter iterator to it, collects the scores of the functions whose
 * filters match, joins them by the score mode and combines the result with the sub-query score. A
 * min-score wrapper then drops low scores. The filter iterators only move forward, so the scorer
 * depends on documents being scored in increasing order.
 */
package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.index.LeafReaderContext;
import com.daltetra.dss.shadelib.org.apache.lucene.search.DocIdSetIterator;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;
import com.daltetra.dss.shadelib.org.apache.lucene.search.FilterScorer;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.QueryVisitor;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Scorer;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Weight;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * A query that matches what its sub-query matches and rescores each document with functions, as
 * the function_score query of the search engine that the catalog used before Lucene: each function
 * applies to the documents that its filter matches, the function scores are joined by the score
 * mode, capped by maxBoost, and combined with the sub-query score. Documents scoring under
 * minScore, when set, are dropped.
 */
public class FunctionScoreQuery extends Query {

    public enum ScoreMode {
        /** log10(1 + the sum of the scores of the functions that apply). */
        LOG10P_OF_SUM;

        /**
         * Only the first count entries are read, because the scores array is reused across
         * documents. For example, function scores 4 and 5 give log10(1 + 9) = 1.
         */
        double join(double[] scores, int count) {
            double sum = 0;
            for (int i = 0; i < count; i++) sum += scores[i];
            return Math.log10(1 + sum);
        }
    }

    /**
     * A function that applies to the documents matched by its filter.
     */
    public static class FilterScoreFunction {
        final Query filter;
        final FieldValueFactorFunction function;

        public FilterScoreFunction(Query filter, FieldValueFactorFunction function) {
            this.filter = filter;
            this.function = function;
        }

        @Override
        public boolean equals(Object o) {
            // Arrays.equals and Arrays.hashCode in the query's equals and hashCode rely on this
            // value equality.
            return o instanceof FilterScoreFunction other && filter.equals(other.filter) && function.equals(other.function);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filter, function);
        }
    }

    private final Query subQuery;
    private final ScoreMode scoreMode;
    private final FilterScoreFunction[] functions;
    private final CombineFunction combineFunction;
    private final Float minScore;
    private final float maxBoost;

    public FunctionScoreQuery(Query subQuery, ScoreMode scoreMode, FilterScoreFunction[] functions, CombineFunction combineFunction, Float minScore, float maxBoost) {
        this.subQuery = subQuery;
        this.scoreMode = scoreMode;
        this.functions = functions;
        this.combineFunction = combineFunction;
        this.minScore = minScore;
        this.maxBoost = maxBoost;
    }

    @Override
    public Query rewrite(IndexSearcher searcher) throws IOException {
        // Each part is rewritten on its own; when none changes, this same instance is returned,
        // which tells IndexSearcher that rewriting is done.
        Query rewritten = searcher.rewrite(subQuery);
        FilterScoreFunction[] rewrittenFunctions = new FilterScoreFunction[functions.length];
        boolean changed = rewritten != subQuery;
        for (int i = 0; i < functions.length; i++) {
            Query filter = searcher.rewrite(functions[i].filter);
            changed |= filter != functions[i].filter;
            // The function itself is shared with the rewritten copy; only its filter is replaced.
            rewrittenFunctions[i] = new FilterScoreFunction(filter, functions[i].function);
        }
        return changed ? new FunctionScoreQuery(rewritten, scoreMode, rewrittenFunctions, combineFunction, minScore, maxBoost) : this;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode luceneScoreMode, float boost) throws IOException {
        // When the caller needs no scores but a minimum score is set, the sub-query must still
        // score completely, or the min-score test would have no score to compare.
        boolean needsMinScore = minScore != null && !luceneScoreMode.needsScores();
        Weight subWeight = subQuery.createWeight(searcher,
                needsMinScore ? com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode.COMPLETE : luceneScoreMode, boost);
        // When no scores are needed and there is no minimum, rescoring changes nothing the caller
        // sees, so the sub-query's weight is used directly.
        if (!luceneScoreMode.needsScores() && minScore == null) {
            return subWeight;
        }
        Weight[] filterWeights = new Weight[functions.length];
        for (int i = 0; i < functions.length; i++) {
            // Filters only decide whether a function applies, so they are weighted without scores
            // and with a neutral boost of 1.
            filterWeights[i] = searcher.createWeight(functions[i].filter, com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode.COMPLETE_NO_SCORES, 1f);
        }
        return new Weight(this) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                Scorer subScorer = subWeight.scorer(context);
                // No sub-query match in this segment means no match for this query either.
                if (subScorer == null) return null;
                DocIdSetIterator[] filterIterators = new DocIdSetIterator[functions.length];
                FieldValueFactorFunction.LeafScore[] leafScores = new FieldValueFactorFunction.LeafScore[functions.length];
                for (int i = 0; i < functions.length; i++) {
                    Scorer filterScorer = filterWeights[i].scorer(context);
                    // A filter with no match in the segment is left null and skipped for every
                    // document.
                    filterIterators[i] = filterScorer == null ? null : filterScorer.iterator();
                    leafScores[i] = functions[i].function.getLeafScore(context);
                }
                // One buffer per segment scorer, refilled for each document.
                double[] scores = new double[functions.length];
                Scorer scorer = new FilterScorer(subScorer, this) {
                    @Override
                    public float score() throws IOException {
                        int doc = docID();
                        int count = 0;
                        for (int i = 0; i < functions.length; i++) {
                            DocIdSetIterator it = filterIterators[i];
                            if (it == null) continue;
                            // Filter iterators are advanced lazily to the current document;
                            // because doc ids only grow, an iterator that is already past it means
                            // the filter does not match.
                            if (it.docID() < doc) it.advance(doc);
                            if (it.docID() == doc) scores[count++] = leafScores[i].score(doc);
                        }
                        // With no function applying, the function score is 1, so the combined
                        // score is the sub-query score whenever maxBoost is at least 1. For
                        // example, with sub-query score 2, function scores 4 and 5 and maxBoost 3:
                        // log10(10) = 1, then 2 * min(1, 3) = 2.
                        float functionScore = count == 0 ? 1f : (float) scoreMode.join(scores, count);
                        return combineFunction.combine(in.score(), functionScore, maxBoost);
                    }

                    @Override
                    public float getMaxScore(int upTo) {
                        // No score bound is known, so callers cannot skip blocks by maximum score.
                        return Float.MAX_VALUE;
                    }
                };
                if (minScore == null) return scorer;
                return new MinScoreScorer(scorer, this, minScore);
            }

            @Override
            public Explanation explain(LeafReaderContext context, int doc) throws IOException {
                Scorer scorer = scorer(context);
                // A fresh scorer is advanced to the document; a document that the sub-query
                // misses, or that the min-score scorer skips, lands on another id and gives a
                // non-match.
                if (scorer == null || scorer.iterator().advance(doc) != doc) {
                    return Explanation.noMatch("no matching document");
                }
                return Explanation.match(scorer.score(), "function score, computed as " + FunctionScoreQuery.this,
                        subWeight.explain(context, doc));
            }

            @Override
            public boolean isCacheable(LeafReaderContext ctx) {
                // This weight is never offered to Lucene's query cache.
                return false;
            }
        };
    }

    /**
     * Skips the documents that score under the minimum.
     */
    private static class MinScoreScorer extends Scorer {
        private final Scorer in;
        private final float minScore;

        MinScoreScorer(Scorer in, Weight weight, float minScore) {
            super(weight);
            this.in = in;
            this.minScore = minScore;
        }

        @Override
        public int docID() {
            return in.docID();
        }

        @Override
        public float score() throws IOException {
            return in.score();
        }

        @Override
        public DocIdSetIterator iterator() {
            DocIdSetIterator inner = in.iterator();
            return new DocIdSetIterator() {
                @Override
                public int docID() {
                    return inner.docID();
                }

                @Override
                public int nextDoc() throws IOException {
                    return skipLowScores(inner.nextDoc());
                }

                @Override
                public int advance(int target) throws IOException {
                    return skipLowScores(inner.advance(target));
                }

                private int skipLowScores(int doc) throws IOException {
                    // The score is read at each document the inner iterator lands on, and
                    // documents under minScore are passed over with nextDoc until one reaches it
                    // or the segment ends.
                    while (doc != NO_MORE_DOCS && in.score() < minScore) {
                        doc = inner.nextDoc();
                    }
                    return doc;
                }

                @Override
                public long cost() {
                    return inner.cost();
                }
            };
        }

        @Override
        public float getMaxScore(int upTo) {
            return Float.MAX_VALUE;
        }
    }

    @Override
    public void visit(QueryVisitor visitor) {
        // Only the sub-query is visited, so term collectors such as the catalog highlighter see
        // its terms and not those of the function filters.
        subQuery.visit(visitor.getSubVisitor(com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause.Occur.MUST, this));
    }

    @Override
    public String toString(String field) {
        return "function score (" + subQuery.toString(field) + ", functions: " + Arrays.toString(Arrays.stream(functions).map(f -> f.function).toArray()) + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!sameClassAs(o)) return false;
        FunctionScoreQuery other = (FunctionScoreQuery) o;
        // Equality covers every setting, including the function array element by element.
        return subQuery.equals(other.subQuery) && scoreMode == other.scoreMode && Arrays.equals(functions, other.functions)
                && combineFunction == other.combineFunction && Objects.equals(minScore, other.minScore) && maxBoost == other.maxBoost;
    }

    @Override
    public int hashCode() {
        return Objects.hash(classHash(), subQuery, scoreMode, Arrays.hashCode(functions), combineFunction, minScore, maxBoost);
    }
}
