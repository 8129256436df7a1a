/*
 * Proposes a fixed-width format for a line sample by finding character positions that hold
 * whitespace on every sampled line and using them as column start offsets. detect rejects samples
 * with huge lines or with no offset besides 0. Otherwise it runs FixedWidthFormatExtractor over
 * the sample with those offsets and a 10-record limit, and checks the first parsed row to decide
 * whether it is a header. The result has type fixed and a constant score of 500.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.input.formats.FixedWidthFormatExtractor.Config;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;
import com.daltetra.dip.input.utils.ByteArrayInputStreamInput;
import com.daltetra.dip.utils.LongList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** Detector for format consisting of lines where, at some constant offsets, spaces are present
 *  As an output separators, returns a list of offsets where spaces normaly start
 */
public class FixedWidthFormatDetector extends LineOrientedFormatDetector {
    private static Logger logger = Logger.getLogger("dku.formats.detect");
    
    public FormatWithMetadata detect(LineOrientedInputSample sample) throws Exception {
        if (sample.hadHugeLines) {
            return null;
        }
        
        List<Integer> offsets = detectWithConstantSpaces(sample.lines);
        // Offset 0 is always added, so a list of one means no shared whitespace column was found.
        if(offsets.size() <= 1) {
            return null;
        }
        
        Config config = new Config();
        config.charset = sample.usedCharset;
        config.offsets = StringUtils.join(offsets, ",");
        
        MemTable mt = new MemTable();
        FixedWidthFormatExtractor extractor = new FixedWidthFormatExtractor(config);
        // Only the first parsed row is inspected afterwards, so a small record limit is enough.
        extractor.setLimit(new ExtractionLimit(10)); // after all, we know offsets...
        try (ByteArrayInputStreamInput input = new ByteArrayInputStreamInput(sample.allLines.toString().getBytes(sample.usedCharset))) {
            extractor.run(input.getSingleSplit(), new MemTableAppendingOutput(mt), mt, mt);
        }
        
        logger.debug("Testing detected offsets " + mt.nrows());
        
        // cheap heuristic for detecting header row
        if(mt.nrows() > 0) {
            // The first row counts as a header only when none of its cells is numeric; a single
            // numeric cell rules it out.
            boolean canBeHeaderRow = true;
            for(Column c : mt.columns()) {
                String cellValue = mt.rows.get(0).get(c);
                if(cellValue != null && StringUtils.isNumeric(cellValue)) {
                    canBeHeaderRow = false;
                }
            }
            if(canBeHeaderRow) {
                config.parseHeaderRow = true;
            }
        }
        
        FormatWithMetadata out = new FormatWithMetadata();
        out.type = "fixed";
        out.detectionScore = 500;
        out.params = config; 
        
        return out;
    }

    @Override
    public List<FormatWithMetadata> detect(LineOrientedInputSample sample, String filename) throws Exception {
        FormatWithMetadata detected = detect(sample);
        return detected != null ? Lists.newArrayList(detected) : new ArrayList<FormatWithMetadata>();
    }

    @Override
    public Map<String, String> recomputeMetadata(String autoDetectedFormatId, LineOrientedInputSample sample,
            String filename) throws Exception {
        // Returns an empty map when the id is csv and null for any other id.
        return "csv".equals(autoDetectedFormatId) ? new HashMap<String,String>() : null;
    }

    private List<Integer> detectWithConstantSpaces(List<String> firstLines) {

        // Positions are seeded from whitespace on the first line, then narrowed: each later line
        // removes positions where it has a non-whitespace character or that lie past its end. For
        // example, the lines "ab cd  e" and "xy zw  q" keep {2,5,6}.
        Set<Integer> constantSpaces = new HashSet<>();
        // Identify constant spaces
        for (int lineIdx = 0; lineIdx < firstLines.size(); lineIdx++) {
            String line = firstLines.get(lineIdx);
            for (int c = 0; c < line.length(); c++) {
                if(lineIdx == 0) {
                    // we can use this as constant space
                    if (StringUtils.isWhitespace("" + line.charAt(c)))
                        constantSpaces.add(c);
                } else {
                    if(!StringUtils.isWhitespace("" + line.charAt(c)))
                        constantSpaces.remove(c);
                }
            }
            logger.info("After line " + lineIdx + " cspaces:" + StringUtils.join(constantSpaces, "-"));
            // A line shorter than a kept position also removes that position, so ragged lines
            // shrink the set.
            if(lineIdx > 0) {
                LongList toRemove = new LongList();
                for(Integer c : constantSpaces) {
                    if(c >= line.length()) {
                        toRemove.add(c);
                    }
                }
                for(long i : toRemove) {
                    logger.debug("i " + i + " is invalid for " + line.length());
                    // The cast to int boxes to an Integer that equals the set's elements; a boxed
                    // Long would never be equal, and nothing would be removed.
                    constantSpaces.remove((int) i);
                }
            }
        }
        
        // We always want 0 to be in there
        if(!constantSpaces.contains(0)) {
            constantSpaces.add(0);
        }
        
        // for consecutive spaces, keep only the first one
        List<Integer> result = new ArrayList<Integer>();
        // After sorting, each run of adjacent positions collapses to its first one. prevMatching
        // tracks every element, removed or not, so {0,2,5,6} becomes [0,2,5]. Because prevMatching
        // starts at 0, a position 1 is dropped too.
        result.addAll(constantSpaces);
        Collections.sort(result);
        ListIterator<Integer> iterator = result.listIterator();
        Integer prevMatching = 0;
        while(iterator.hasNext()) {
            Integer i = iterator.next();
            if(i == prevMatching + 1) {
                iterator.remove();
            }
            prevMatching = i;
        }
        
        return result;
    }


}
