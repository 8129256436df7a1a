/*
 * Expands each input row into expansionFactor rows: the row itself, then expansionFactor−1
 * synthetic copies built from it. In each copy, every value first has its digit runs replaced and
 * then its words replaced. Short digit runs and words come from small per-column pools of values
 * seen earlier at the same token position, and long digit runs become random numbers. The pools
 * live in per-thread maps keyed by column name, so each thread keeps its own history. The column
 * list is computed lazily once and shared, and postProcess signals the end of output.
 */
package com.daltetra.dip.shaker.processors.bigdata;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.Category;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.ProcessorTag;
import com.daltetra.dip.shaker.server.ProcessorDesc;
import com.daltetra.dip.utils.FastSafePatternMatcher;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;

public class GenerateBigData extends SingleInputSingleOutputRowProcessor implements Processor {

    public static class Parameter implements StepParams {
        private static final long serialVersionUID = -1L;

        /**
         * Total rows emitted per input row, including the original; describe bounds it to
         * 1..1000000, and with 1 only the original row is emitted.
         */
        public int expansionFactor;

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }

    public static final ProcessorMeta<GenerateBigData, Parameter> META = new ProcessorMeta<GenerateBigData, Parameter>() {

        @Override
        public String getName() {
            return "GenerateBigData";
        }

        @Override
        public Category getCategory() {
            return Category.TRANSFORMATION;
        }


        @Override
        public Set<ProcessorTag> getTags() {
            return Sets.newHashSet(ProcessorTag.MISC, ProcessorTag.RESHAPING);
        }

        @Override
        public String getHelp(String language) {
            return translate(language, "SHAKER.PROCESSOR.GenerateBigData.HELP",
                    "This processor generates Big Data out of small data." );
        }

        @Override
        public Class<Parameter> stepParamClass() {
            return Parameter.class;
        }

        @Override
        public ProcessorDesc describe(String language) {
            return ProcessorDesc.withGenericForm(getName(), 
                    translate(language, "SHAKER.PROCESSOR.GenerateBigData.DESCRIPTION" , actionVerb("Generate" ) + " Big Data"))
                        .withBoundedMandInt("expansionFactor",
                        translate(language, "SHAKER.PROCESSOR.GenerateBigData.DESCRIPTION.EXPANSION_FACTOR", "Expansion Factor" ), 1, 1000000);
        }

        @Override
        public GenerateBigData build(Parameter parameter) {
            return new GenerateBigData(parameter.expansionFactor);
        }

        @Override
        public RecipeLineage getUpdatedRecipeLineage(ProcessorScriptStep pss, RecipeLineage previousRecipeLineage) {
            // The step adds and renames no columns, so the previous lineage is returned as is once
            // the param type is checked.
            if (!(pss.params instanceof Parameter)) {
                throw new IllegalArgumentException("Unsupported param type: " + pss.params.getClass().getSimpleName());
            }

            return previousRecipeLineage;
        }
    };
    /**
     * Matches maximal digit runs, so "ab123c45" yields "123" then "45".
     */
    private static final FastSafePatternMatcher NUMBER_MATCHER = new FastSafePatternMatcher("[0-9]+");
    /**
     * Word tokens are runs of letters, digits and hyphens; turnWords runs after turnNumbers, so
     * digits it just produced become part of words.
     */
    private static final FastSafePatternMatcher WORD_MATCHER= new FastSafePatternMatcher("\\b[A-Za-z0-9-]+\\b");
    private final static Random RANDOM = new Random();
    private final int expansionFactor;

    public GenerateBigData(int expansionFactor) {
        this.expansionFactor = expansionFactor;
    }

    @Override
    public void init() throws Exception {
    }


    private final ColumnTrackers stringTrackers = new ColumnTrackers();
    private final ColumnTrackers intTrackers = new ColumnTrackers();
    /**
     * Volatile so the double-checked locking in getColumns publishes a fully built list to other
     * threads.
     */
    private volatile List<Column> columns;

    /**
     * A helper class to track numeric or string variations in a column, on a per thread basis
     */
    private static class ColumnTracker {
        /**
         * One pool per token position (the index of the match within a value), each holding at
         * most 10 earlier tokens.
         */
        ArrayList<ArrayList<String>> positions = new ArrayList<ArrayList<String>>();
        /**
         * Returns a random token from the pool for this position, or previousValue itself when the
         * pool is empty. It then records previousValue, always while the pool has fewer than 10
         * entries and with 50% chance once full. For example, at position 0 with an empty pool,
         * "12" returns "12" and the pool becomes ["12"]; a later "34" may return "12".
         */
        protected String getRandomPick(String previousValue, int position) {

            // Grows the list so index position exists; a value with three tokens creates pools
            // 0..2.
            while (position >= positions.size()) {
                positions.add(new ArrayList<String>());
            }
            List<String> possibles = positions.get(position);
            String n;
            if (possibles.size() == 0) {
                n = previousValue;
            } else {
                n = possibles.get(RANDOM.nextInt(possibles.size()));
            }
            // The pick is made before adding, so the current token is returned only if the pool is
            // empty or already holds it.
            if (possibles.size() < 10 || RANDOM.nextBoolean()) {
                possibles.add(previousValue);
                // Evicting a random entry keeps the pool at exactly 10 once it is full.
                if (possibles.size() > 10) {
                    possibles.remove(RANDOM.nextInt(possibles.size()));
                }
            }

            return n;
        }
    }

    /**
     * Creates the map on first get() in each thread instead of overriding initialValue;
     * get(column) likewise creates a tracker on first use.
     */
    private static class ColumnTrackers extends ThreadLocal<HashMap<String,ColumnTracker>> {

        @Override
        public HashMap<String, ColumnTracker> get() {
            HashMap<String, ColumnTracker> t = super.get();
            if (t == null) {
                t = new HashMap<String, ColumnTracker>();
                super.set(t);
            }
            return t;
        }
        public ColumnTracker get(String column) {
            ColumnTracker tracker = get().get(column);
            if (tracker == null) {
                tracker = new ColumnTracker();
                get().put(column, tracker);
            }
            return tracker;
        }
    }

    /**
     * Null stays null. Replacement strings hold only digits, so appendReplacement never sees the $
     * or \ characters it would treat specially.
     */
    public String turnNumbers(String column, String value) {
        if (value == null) {
            return null;
        }
        Matcher m = NUMBER_MATCHER.getMatcher(value);
        StringBuffer buffer = new StringBuffer();
        ColumnTracker tracker = intTrackers.get(column);

        int pos = 0;
        while (m.find()) {
            int length = m.end() - m.start();
            // Example: "2023-123456" gives "2023", which is drawn from the pool at position 0, and
            // "123456", which becomes a random number in 0..999999.
            if (length <= 4) {
                m.appendReplacement(buffer, tracker.getRandomPick(m.group(), pos));
            } else {
                // The random number can be shorter than the original run, since leading zeros are
                // not kept.
                m.appendReplacement(buffer, Integer.toString(RANDOM.nextInt((int) Math.pow(10, length))));
            }
            pos++;
        }
        m.appendTail(buffer);

        return buffer.toString();
    }

    public String turnWords(String column, String value) {
        if (value == null) {
            return null;
        }
        ColumnTracker tracker = stringTrackers.get(column);
        Matcher m = WORD_MATCHER.getMatcher(value);
        StringBuffer buffer = new StringBuffer();

        // Word positions are counted separately from number positions, since the two use different
        // trackers.
        int pos = 0;
        while (m.find()) {
            String word = m.group();
            // Pool entries are earlier matches of WORD_MATCHER, so they contain no $ or \ either.
            String replacement = tracker.getRandomPick(word, pos);
            pos++;
            m.appendReplacement(buffer, replacement);
        }
        m.appendTail(buffer);

        return buffer.toString();
    }

    public String transformValue(String column, String value) {
        value = turnNumbers(column, value);
        // Numbers are turned first; turnWords then tokenises the already altered value.
        value = turnWords(column, value);
        return value;
    }

    @Override
    public void processRow(Row row) throws Exception {
        // Always emit the original row first
        getProcessorOutput().emitRow(row);


        List<Column> columns = getColumns();
        for (int i = 0; i < expansionFactor - 1; i++) {
            Row nr = getRf().row();
            for (Column c: columns) {
                // A null value passes through both transforms and stays null.
                String value = row.get(c);
                nr.put(c, transformValue(c.getName(), value));
            }
            getProcessorOutput().emitRow(nr);
        }
    }

    @Override
    public void postProcess() throws Exception {
        getProcessorOutput().lastRowEmitted();
    }

    /**
     * Copies the column factory's columns on first call and never refreshes, so every row and
     * thread uses the same snapshot.
     */
    private List<Column> getColumns() {
        if (columns == null) {
            synchronized (this) {
                if (columns == null) {
                    List<Column> cols = new ArrayList<Column>();
                    for (Column c : getCf().columns()) {
                        cols.add(c);
                    }
                    columns = cols;
                }
            }
        }
        return columns;
    }
}
