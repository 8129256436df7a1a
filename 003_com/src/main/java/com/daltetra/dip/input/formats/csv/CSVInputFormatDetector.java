package com.daltetra.dip.input.formats.csv;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.input.formats.InputFormatsDetector;
import com.daltetra.dip.input.formats.LineOrientedFormatDetector;
import com.daltetra.dip.input.formats.LineOrientedInputSample;
import com.daltetra.dip.input.formats.vendor.opencsv.CSVReader;
import com.daltetra.dip.utils.NumArrays;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CSVInputFormatDetector extends LineOrientedFormatDetector {
    private static Logger logger = Logger.getLogger("dku.formats.detect");

    private static class CSVMatch implements Comparable<CSVMatch> {
        char sep;
        int idx;
        int biggestNumberOfIdenticalLines;
        int bestNumberOfColumns;

        @Override
        public int compareTo(CSVMatch o) {
            if (this.biggestNumberOfIdenticalLines == o.biggestNumberOfIdenticalLines) {
                return this.bestNumberOfColumns - o.bestNumberOfColumns;
            }
            return this.biggestNumberOfIdenticalLines - o.biggestNumberOfIdenticalLines;
        }
    }

    @Override
    public Map<String, String> recomputeMetadata(String autoDetectedFormatId, LineOrientedInputSample sample, String filename) {
        return autoDetectedFormatId.equals("csv") ? new HashMap<>() : null;
    }

    @Override
    public List<InputFormatsDetector.FormatWithMetadata> detect(LineOrientedInputSample sample, final String filename) throws Exception {
        if (sample.hadHugeLines) return new ArrayList<>();
        CSVFormatConfig csvConf = detectConf(sample);
        if (csvConf.probableNumberOfRecords >= 1) {
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.type = "csv";
            fwm.params = csvConf;
            fwm.detectionScore = csvConf.getSeparatorChar() == ' ' ? 10 : 600;
            return Lists.newArrayList(fwm);
        }

        return new ArrayList<>();

    }

    public static CSVFormatConfig detectConf(LineOrientedInputSample sample) throws Exception {
        CSVFormatConfig detectedConf = new CSVFormatConfig();

        detectedConf.setMaxRowChars(DKUApp.getParams().getIntParam("dku.input.formats.csv.maxRowChars", CSVFormatConfig.DEFAULT_MAX_ROW_CHARS));
        detectedConf.charset = sample.usedCharset;

        String sampleContent = sample.allLines.toString();

        if(sampleContent.contains("\\\n") || sampleContent.contains("\\\t")) {
            detectedConf.style = CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE;
        } else if(sampleContent.contains("\"\"")) {
            detectedConf.style = CSVFormatConfig.CSVStyle.EXCEL;
        } else {
            detectedConf.style = CSVFormatConfig.CSVStyle.EXCEL;
        }

        detectedConf.setQuoteStr("\"");
        detectedConf.setEscapeStr("\\");

        char[] testedSeparators = {'\u0001', '?', ';', ' ', ':', ',', '|', '\t', '#'};
        CSVMatch matches[] = new CSVMatch[testedSeparators.length];
        for (int ts = 0; ts < testedSeparators.length; ts++) {
            char testedSeparator = testedSeparators[ts];

            try (CSVReader reader = new CSVReader(new StringReader(sample.allLines.toString()), testedSeparator)) {
                int[] lineLengths = new int[sample.lines.size()];
                for (int i = 0; i < sample.lines.size(); i++) {
                    String chunks[] = reader.readNext();
                    if (chunks == null)
                        break;
                    lineLengths[i] = chunks.length;
                }
                int[][] analysis =  NumArrays.distinctValuesCounts(lineLengths);
                CSVMatch m = new CSVMatch();
                m.sep = testedSeparator;
                m.idx = ts;
                if (analysis.length > 0 && analysis[analysis.length - 1][0] > 1) {
                    m.bestNumberOfColumns = analysis[analysis.length - 1][0];
                    m.biggestNumberOfIdenticalLines = analysis[analysis.length - 1][1];
                }
                matches[ts] = m;
            }
        }
        Arrays.sort(matches);
        logger.info("Best separator is " + matches[matches.length - 1].idx);

        detectedConf.setSeparatorStr("" + matches[matches.length - 1].sep);
        detectedConf.probableNumberOfRecords =  matches[matches.length - 1].bestNumberOfColumns;

        // Now, try to detect the presence of a header row
        try (CSVReader reader = new CSVReader(new StringReader(sample.allLines.toString()), detectedConf.getSeparatorChar())) {
            for (int i = 0; i < 20; i++) {
                String chunks[] = reader.readNext();
                if (chunks == null) {
                    return detectedConf;
                }
                boolean isAllEmptyCells = Arrays.stream(chunks).noneMatch(StringUtils::isNotBlank);
                if (chunks.length == detectedConf.probableNumberOfRecords && !isAllEmptyCells) {
                    if (chunks[0].startsWith("#")) {
                        detectedConf.parseHeaderRow = true;
                        return detectedConf;
                    }
                    detectedConf.parseHeaderRow = true;

                    // Be defensive about assuming there is a header row
                    for (String chunk : chunks) {
                        if(StringUtils.isNotBlank(chunk) && StringUtils.isNumeric(chunk)) {
                            detectedConf.parseHeaderRow = false;
                        }
                    }
                    return detectedConf;
                }
                detectedConf.skipRowsBeforeHeader++;
            }
        }
        return detectedConf;
    }
}
