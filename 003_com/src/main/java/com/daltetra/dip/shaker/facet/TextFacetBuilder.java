/*
 * Builds a token-frequency facet for one text column of an in-memory table. The constructor
 * prepares an optional stop-word set and Snowball stemmer from the simplification parameters.
 * build then tokenizes each non-blank cell of each non-deleted row, applies normalization,
 * stop-word removal and stemming in that order, and counts the resulting tokens. Counts are sorted
 * by the facet COUNT order, and the first maxResults become parallel arrays of values, counts,
 * percentages and cumulative percentages.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.processors.expr.TextSimplifier;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.shaker.processors.expr.WordType;
import com.daltetra.dip.utils.DKUMathsUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.tartarus.snowball.SnowballStemmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class TextFacetBuilder {

    private TextSimplifier.Parameter simplificationParameters;

    /**
     * Lowercased stop words, loaded only when clearStopWords is set and otherwise null; build
     * checks for null before using them.
     */
    private Set<String> stopWords;

    private SnowballStemmer stemmer;

    public TextFacetBuilder(TextSimplifier.Parameter simplificationParameters) throws Exception {
        super();
        this.simplificationParameters = simplificationParameters;
        if (simplificationParameters.clearStopWords) {
            // The resource name is built from the language and the file is read as one word per
            // line; lowercasing at load lets entries match whatever their case in the file.
            String content = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/shaker/processors/expr/stopwords_" + simplificationParameters.language + ".txt");
            String[] splitContent = content.split("\n");
            stopWords = new HashSet<>(splitContent.length);
            for (String s : splitContent) {
                stopWords.add(s.toLowerCase());
            }
        }
        if (simplificationParameters.stem) {
            // The stemmer class is looked up by name, so language "english" becomes EnglishStemmer
            // in the ext package; a language with no such class makes Class.forName throw and
            // construction fails.
            Class<?> stemClass = Class.forName("com.daltetra.dss.shadelib.org.tartarus.snowball.ext." + StringUtils.capitalize(simplificationParameters.getLanguage()) + "Stemmer");
            stemmer = (SnowballStemmer) stemClass.newInstance();
        }
    }

    public TextFacet build(MemTable mt, Column col, int maxResults) {
        TextFacet ret = new TextFacet();

        CountMap<String> counts = new CountMap<>();
        for (MemRow row : mt.rows) {
            if (row.isDeleted())
                continue;

            String v = row.get(col);
            // Blank cells, including whitespace-only ones, add to missing and contribute no
            // tokens.
            if (StringUtils.isBlank(v)) {
                ret.missing++;
            } else {
                TokenizedText tt = new TokenizedText(v);
                if (simplificationParameters.normalize) {
                    tt.normalize();
                }
                if (simplificationParameters.clearStopWords && stopWords != null) {
                    tt.clearStopWords(stopWords);
                }
                if (simplificationParameters.stem && stemmer != null) {
                    tt.stem(stemmer);
                }

                for (WordType token : tt) {
                    // Counts are per token yielded by the iteration, not per row.
                    counts.inc(token.toString());
                }
            }
        }

        List<FacetUtils.FacetValue> values = new ArrayList<FacetUtils.FacetValue>();
        for (Map.Entry<String, MutableInt> e : counts) {
            FacetUtils.FacetValue fv = new FacetUtils.FacetValue();
            fv.key = e.getKey();
            fv.value = e.getValue().intValue();
            values.add(fv);
        }

        Collections.sort(values, FacetUtils.Sort.COUNT);

        // totalNbValues is the number of distinct tokens before truncation to maxResults.
        ret.totalNbValues = counts.size();
        ret.counts = new int[Math.min(counts.size(), maxResults)];
        ret.values = new String[Math.min(counts.size(), maxResults)];
        ret.percentages = new double[Math.min(counts.size(), maxResults)];
        ret.cumPercentages = new double[Math.min(counts.size(), maxResults)];
        // missing becomes a share of the row count; an empty table yields 0 instead of dividing by
        // zero.
        ret.missing = mt.nrows() == 0 ? 0 : ret.missing / mt.nrows();
        ret.totalRows = mt.nrows();

        int i = 0;
        int total = 0;
        // total sums the counts of every distinct token, not only the kept ones, so percentages of
        // the top entries can add up to less than 1. With counts a=3 and b=1, total is 4,
        // percentages are 0.75 and 0.25, and cumulative percentages are 0.75 and 1.0.
        for (FacetUtils.FacetValue fv : values) {
            total += fv.value;
        }
        int cur = 0;
        for (FacetUtils.FacetValue fv : values) {
            cur += fv.value;
            ret.values[i] = fv.key;
            ret.counts[i] = fv.value;
            ret.percentages[i] = DKUMathsUtils.safeDivide(fv.value, total);
            ret.cumPercentages[i] = DKUMathsUtils.safeDivide(cur, total);
            i++;

            // Stops once the arrays, sized min(distinct tokens, maxResults), are full.
            if (i >= maxResults)
                break;
        }

        return ret;
    }
}
