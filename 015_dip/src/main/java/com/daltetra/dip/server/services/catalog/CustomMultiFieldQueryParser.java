package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.Analyzer;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.TokenStream;
import com.daltetra.dss.shadelib.org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BoostQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.DisjunctionMaxQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MultiPhraseQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.PhraseQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.PrefixQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CustomMultiFieldQueryParser extends MultiFieldQueryParser {

    protected static final DKULogger logger = DKULogger.getLogger(CustomMultiFieldQueryParser.class.getCanonicalName());

    /**
     * With a tie breaker of 0, a DisjunctionMaxQuery scores a document by its best matching field
     * only. Matches in other fields add nothing.
     */
    private static final float TIE_BREAKER = 0.0F;

    private final Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping;

    /**
     * Whether we analyze wildcard queries.
     */
    private final boolean analyzeWildcard;

    /**
     * Whether the boost of the field applies when the query has a single default field.
     */
    private boolean allowSingleFieldBoost;

    /**
     * How the parser treats wildcard terms and the boost of a single default field.
     */
    public record ParserOptions(boolean analyzeWildcard, boolean allowSingleFieldBoost) {
    }

    public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer, Map<String, Float> boosts, Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping, ParserOptions options) {
        this(fields, analyzer, boosts, fieldsMapping, options.analyzeWildcard());
        this.allowSingleFieldBoost = options.allowSingleFieldBoost();
    }

    public CustomMultiFieldQueryParser(String[] fields, Analyzer analyzer, Map<String, Float> boosts, Map<String, LuceneMappingsAnalyzer.Field> fieldsMapping, boolean analyzeWildcard) {
        super(fields, analyzer, boosts);
        this.fieldsMapping = fieldsMapping;
        this.analyzeWildcard = analyzeWildcard;
        // Keeps the position gaps left by removed tokens, so phrase positions stay as the analyzer
        // produced them.
        this.setEnablePositionIncrements(true);
    }

    /**
     * Create a DisjunctionMaxQuery from the list of queries.
     *
     * @param queries List of queries build (one for each field).
     * @return a DisjunctionMaxQuery or the single field wrapped in the list.
     */
    private Query getDisjunctionMaxQuery(List<Query> queries) {
        // Returns null when every field was skipped. A single query is returned without a wrapper.
        if (queries.isEmpty()) {
            return null;
        } else {
            return queries.size() > 1 ? new DisjunctionMaxQuery(queries, TIE_BREAKER) : queries.get(0);
        }
    }

    /**
     * Apply QueryString for every field then wraps these queries in a DisjunctionMaxQuery (if more than 1).
     */
    @Override
    protected Query getFieldQuery(String field, String queryText, int slop) throws ParseException {
        List<Query> queryList = new ArrayList<>();
        List<String> fieldList = getFields(field);

        for (String mField : fieldList) {
            Query q = getFieldQuerySingle(mField, queryText, slop);
            if (q != null) {
                // The boost is only applied when several fields are queried, or to a single
                // default field when the options allow it
                if (fieldList.size() > 1 || (allowSingleFieldBoost && field == null)) {
                    q = applyBoost(q, mField);
                }
                q = applySlop(q, slop);
                queryList.add(q);
            }
        }
        return getDisjunctionMaxQuery(queryList);
    }

    /**
     * Builds the query for a single field as a quoted query.
     * <p>
     * The slop is not used here; it is applied afterwards by applySlop.
     */
    private Query getFieldQuerySingle(String field, String queryText, int slop) throws ParseException {
        return getFieldQuerySingle(field, queryText, true);
    }

    /**
     * Returns the list of fields to use for query
     */
    private List<String> getFields(String field){
        // A null field means the query had no field prefix, so all default fields are searched.
        return field == null ? List.of(fields) : List.of(field);
    }

    /**
     * Apply boost with the field.
     */
    private Query applyBoost(Query q, String field) {
        if (boosts != null) {
            Float boost = boosts.get(field);
            if (boost != null && boost != 1f) {
                q = new BoostQuery(q, boost);
            }
        }
        return q;
    }


    /**
     * Apply slop if necessary.
     */
    private Query applySlop(Query q, int slop) {
        Query result = q;
        // The query is rebuilt through a builder that copies each term with its original position.
        // Gaps are kept and only the slop changes. Other query types are returned unchanged.
        if (q instanceof PhraseQuery) {
            PhraseQuery.Builder builder = new PhraseQuery.Builder();
            builder.setSlop(slop);
            PhraseQuery pq = (PhraseQuery) q;
            Term[] terms = pq.getTerms();
            int[] positions = pq.getPositions();
            for (int i = 0; i < terms.length; ++i) {
                builder.add(terms[i], positions[i]);
            }
            result = builder.build();
        } else if (q instanceof MultiPhraseQuery) {
            MultiPhraseQuery mpq = (MultiPhraseQuery)q;

            // The query is rebuilt only when the slop differs from the current one.
            if (slop != mpq.getSlop()) {
                result = new MultiPhraseQuery.Builder(mpq).setSlop(slop).build();
            }
        } else if (q instanceof BoostQuery){
            Query subQuery = ((BoostQuery) q).getQuery();

            // Apply slop on the subquery recursively
            subQuery = applySlop(subQuery, slop);

            // Rebuild the same BoostQuery with the updated subquery and same boost
            result = new BoostQuery(subQuery,((BoostQuery) q).getBoost());
        }
        return result;
    }

    @Override
    protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
        if (field != null) {
            return getFieldQuerySingle(field, queryText, quoted);
        }
        // With a single default field no boost is applied, unless the options allow it. With
        // several fields, each query is boosted and then combined.
        if (this.fields.length == 1) {
            Query q = getFieldQuerySingle(this.fields[0], queryText, quoted);
            return allowSingleFieldBoost && q != null ? applyBoost(q, this.fields[0]) : q;
        }

        ArrayList<Query> queries = new ArrayList<>();
        for (String s : this.fields) {
            Query q = getFieldQuerySingle(s, queryText, quoted);
            if (q != null) {
                q = applyBoost(q, s);
                queries.add(new BooleanClause(q, BooleanClause.Occur.SHOULD).getQuery());
            }
        }
        return getDisjunctionMaxQuery(queries);
    }

    private Query getFieldQuerySingle(String field, String queryText, boolean quoted) throws ParseException {
        Query q;
        // Restricted fields match nothing. Mapped fields with an analyzer go through normal
        // analysis. Any other field gets one exact term on the raw text, without lowercasing.
        if (fieldsMapping.containsKey(field)) {
            if (fieldsMapping.get(field).restricted) {
                q = new MatchNoDocsQuery();
            } else if(fieldsMapping.get(field).analyzer != null){
                q = super.getFieldQuery(field, queryText, quoted);
            } else {
                q = new TermQuery(new Term(field, queryText));
            }
        } else {
            q = new TermQuery(new Term(field, queryText));
        }
        return q;
    }

    @Override
    protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
        // The fuzziness written in the query is ignored. Lucene reads a value of 1 or more as an
        // edit distance, so every fuzzy term allows one edit.
        minSimilarity = 1f;

        if (field != null) {
            return getFuzzyQuerySingle(field, termStr, minSimilarity);
        }
        if (this.fields.length == 1) {
            return getFuzzyQuerySingle(this.fields[0], termStr, minSimilarity);
        }

        // Fuzzy queries on all fields iterate the boost map rather than the field array, so only
        // fields with a boost entry are searched and an empty map is rejected. A boost of exactly
        // 1 adds no wrapper.
        Map<String, Float> fields = boosts;
        if (fields.isEmpty()) {
            throw new IllegalStateException("No boost passed in input");
        }

        ArrayList<Query> queries = new ArrayList<>();
        for (Map.Entry<String, Float> entry : fields.entrySet()) {
            Query q = getFuzzyQuerySingle(entry.getKey(), termStr, minSimilarity);
            if (q != null) {
                queries.add(entry.getValue() == 1f ? q : new BoostQuery(q, entry.getValue()));
            }
        }

        return getDisjunctionMaxQuery(queries);
    }

    private Query getFuzzyQuerySingle(String field, String termStr, float minSimilarity) {
        Query q;
        // Only mapped, non-restricted fields lowercase the term; an unmapped field keeps its case.
        if (!fieldsMapping.containsKey(field)) {
            q = newFuzzyQuery(new Term(field, termStr), minSimilarity, getFuzzyPrefixLength());
        } else {
            if (fieldsMapping.get(field).restricted) {
                q = new MatchNoDocsQuery();
            } else {
                q = newFuzzyQuery(new Term(field, termStr.toLowerCase()), minSimilarity, getFuzzyPrefixLength());
            }
        }

        return q;
    }

    /**
     * Builds a new PrefixQuery instance.
     * @param field Field name
     * @param termStr Prefix term
     *
     * @return new PrefixQuery instance
     */
    @Override
    protected Query getPrefixQuery(String field, String termStr) throws ParseException {
        if (field != null) {
            return getPrefixQuerySingle(field, termStr);
        }
        if (this.fields.length == 1) {
            return getPrefixQuerySingle(this.fields[0], termStr);
        }

        Map<String, Float> fields = boosts;
        if (fields.isEmpty()) {
            throw new IllegalStateException("No boost passed in input");
        }

        List<Query> queries = new ArrayList<>();
        for (Map.Entry<String, Float> entry : fields.entrySet()) {
            Query q = getPrefixQuerySingle(entry.getKey(), termStr);
            if (q != null) {
                // A boost of exactly 1 adds no wrapper. Without wildcard analysis the parent
                // already boosts the prefix query of a mapped field.
                if (entry.getValue() != 1f && (analyzeWildcard || !fieldsMapping.containsKey(entry.getKey()))) {
                    q = new BoostQuery(q, entry.getValue());
                }
                queries.add(q);
            }
        }
        return getDisjunctionMaxQuery(queries);
    }

    private Query getPrefixQuerySingle(String field, String termStr) throws ParseException {
        // An unmapped field gets the prefix as typed. Mapped fields are lowercased below before
        // any matching.
        if (!fieldsMapping.containsKey(field)) {
            return new PrefixQuery(new Term(field, termStr));
        } else if (fieldsMapping.get(field).restricted) {
            return new MatchNoDocsQuery();
        } else {
            Query q;
            termStr = termStr.toLowerCase();
            // Without wildcard analysis the parent builds the prefix query from the lowercased
            // text.
            if (!analyzeWildcard) {
                q = super.getPrefixQuery(field, termStr);
            } else {
                // We need to generate a phrase prefix query matching all the terms with the last one
                // with the prefix comparison
                List<String> termList = (fieldsMapping.get(field).analyzer != null) ? extractTokens(field, termStr) : Arrays.asList(termStr);
                // Example with an analyzer that splits on spaces: "sales rep" gives "sales" as a
                // required term and "rep" as a required prefix. Positions are not checked, so word
                // order does not matter.
                if (termList.size() == 1){
                    q = new PrefixQuery(new Term(field, termList.get(0)));
                } else {
                    BooleanQuery.Builder bqb = new BooleanQuery.Builder();
                    for(int i = 0; i < termList.size(); i++){
                        if(i == termList.size()-1){
                            bqb.add(new PrefixQuery(new Term(field, termList.get(i))), BooleanClause.Occur.MUST);
                        } else {
                            bqb.add(new TermQuery(new Term(field, termList.get(i))), BooleanClause.Occur.MUST);
                        }
                    }
                    q = bqb.build();
                }
            }

            return q;
        }
    }

    /**
     * Extract tokens using the underlying analyzer
     */
    private List<String> extractTokens(String field, String termStr) {
        List<String> termList = new ArrayList<>();
        // The TokenStream contract requires reset() before reading and end() after. The try block
        // closes the stream.
        try (TokenStream ts = getAnalyzer().tokenStream(field, termStr)) {
            CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
            ts.reset();
            while (ts.incrementToken()) {
                String term = charTermAttribute.toString();
                termList.add(term);
            }
            ts.end();
        } catch (IOException e) {
            logger.error(String.format("The token stream extraction failed for field [%s]: [%s]", field, termStr), e);
            return List.of(termStr);
        }

        // This also covers analysis that filters out every token.
        if (termList.isEmpty()){
            // If no tokens could be extracted return the original term
            return List.of(termStr);
        } else {
            return termList;
        }
    }

    /**
     * Only call "newMatchAllDocsQuery" when default field is * and that no field are specified (neither restricted nor boosted)
     */
    @Override
    protected Query getWildcardQuery(String field, String termStr) throws ParseException {
        // Returns match-all only for a bare "*" term whose field is null or "*", as in "*" or
        // "*:*". "name:*" still becomes a normal wildcard query.
        if ("*".equals(termStr) && ("*".equals(field) || Objects.equals(field, this.field))
                && (field == null || "*".equals(field))) {
            return newMatchAllDocsQuery();
        }

        return super.getWildcardQuery(field, termStr);
    }
}
