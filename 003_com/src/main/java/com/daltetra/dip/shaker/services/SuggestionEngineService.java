/*
 * Tests a regex against the non-empty cells of one column of an in-memory table and builds a
 * preview of matching and non-matching values. validate walks the rows once, skipping deleted
 * ones, and counts matches and non-matches. It keeps at most five sample cells per side in FIFO
 * queues. Once a queue is full, a new cell replaces the oldest one with a probability scaled by
 * table size, so samples can also come from later rows.
 */
package com.daltetra.dip.shaker.services;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKUMathsUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SuggestionEngineService {
    private Random RANDOM = new Random();
    /**
     * One sampled cell; start and end bound the first capture group, or are -1 for a non-matching
     * cell.
     */
    static class Matched {
        String cellValue;
        int start;
        int end;
    }

    public static class SuggestionPreview {
        // More than 5 -> reservoir reduction
        Queue<Matched> sampleOK = new LinkedList<>();
        Queue<Matched> sampleNOK = new LinkedList<>();
        int nbOK;
        int nbNOK;
    }

    /**
     * The regex needs at least one capturing group, because matcher.start(1) is read for every
     * sampled match.
     */
    public SuggestionPreview validate(MemTable mt, String column, String regex) {
        Column c = mt.column(column);
        SuggestionPreview preview = new SuggestionPreview();
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        final int max = 5;
        int foundGood = 0;
        int foundBad = 0;
        // Counts deleted rows too, and the replacement probabilities below use this total.
        int nRows = mt.rows.size();
        for (MemRow mr : mt.rows) {
            if (mr.isDeleted())
                continue;

            String cellValue = mr.get(c);
            if (cellValue == null || cellValue.length() == 0) continue;
            Matcher matcher = pattern.matcher(cellValue);
            // Share of good samples among those taken so far, computed before this row is counted;
            // both counters stop at five, so it settles at 0.5 once both queues are full.
            float estimatedRatio = DKUMathsUtils.safeDivideAsFloat(foundGood, foundGood + foundBad);
            if (matcher.find()) {
                preview.nbOK++;
                if (foundGood < max) {
                    Matched m = new Matched();
                    m.cellValue = cellValue;
                    m.start = matcher.start(1);
                    m.end = matcher.end(1);
                    preview.sampleOK.add(m);
                    foundGood++;
                } else {
                    // With 1000 rows and a ratio of 0.5, this is 5/(0.5*1000)=0.01, so about one
                    // later match in a hundred evicts the head of the queue.
                    if (max/(estimatedRatio * nRows) > RANDOM.nextFloat()) {
                        preview.sampleOK.remove();
                        Matched m = new Matched();
                        m.cellValue = cellValue;
                        m.start = matcher.start(1);
                        m.end = matcher.end(1);
                        preview.sampleOK.add(m);
                    }
                }
            } else {
                preview.nbNOK++;
                if (foundBad < max) {
                    Matched m = new Matched();
                    m.cellValue = cellValue;
                    m.start = -1;
                    m.end = -1;
                    preview.sampleNOK.add(m);
                    foundBad++;
                } else {
                    if (max/((1.0f - estimatedRatio) * nRows) > RANDOM.nextFloat()) {
                        preview.sampleNOK.remove();
                        Matched m = new Matched();
                        m.cellValue = cellValue;
                        m.start = -1;
                        m.end = -1;
                        preview.sampleNOK.add(m);
                    }
                }
            }
        }

        logger.debug("validate suggestion ok=" + preview.nbOK + " nok=" + preview.nbNOK + " regex="+regex);

        return preview;
    }

    private static Logger logger = Logger.getLogger("dku.shaker.services.suggestion-engine");
}
