/*
 * Scores how likely a value is a US state name or code, using sets loaded once per class from a
 * gzipped CSV file under the install folder. detects checks, in order, blank values, check outcome
 * names, names, exact codes and uppercased codes, returning at the first that applies.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

public class USStateMeaning extends AbstractAnumMeaning {

    private static Set<String> names = new HashSet<>();
    private static Set<String> codes = new HashSet<>();

    private static File statesFile = new File(ApplicationConfigurator.getInstallFolder() + "/resources/publicdata/usa_states/usa_states.csv.gz");

    private static DKULogger logger = DKULogger.getLogger("dku.meaning.usstate");

    private static final Set<String> dataQualityRuleStatuses = Arrays.stream(AbstractCheckContext.CheckOutcome.values()).map(AbstractCheckContext.CheckOutcome::name).collect(Collectors.toSet());
    private static final String OK_STATE = AbstractCheckContext.CheckOutcome.OK.name();

    static {
        // Reads ';'-separated rows, skipping the header and any row with fewer than two fields;
        // codes keep their case and names are stored lowercased. A load failure is only logged,
        // leaving the sets empty so no value scores as a state.
        try (GZIPInputStream is = new GZIPInputStream(new FileInputStream(statesFile))) {
            InputStreamLineReader islr = new InputStreamLineReader(is, "utf8");
            RFC4180CSVParser parser = new RFC4180CSVParser(islr, ';');
            List<String> buff = new ArrayList<>();
            parser.next(buff); // skip header
            while (parser.next(buff)) {
                if (buff.size() < 2)
                    continue;
                codes.add(buff.get(0));
                names.add(buff.get(1).toLowerCase());
            }
        } catch (Exception e) {
            logger.error("Failed to load USStates data", e);
        }
    }

    @Override
    public double detects(String v) {
        if (StringUtils.isBlank(v)) {
            return 0;
        }
        // A value equal to a check outcome name is scored only here, OK at 0.01 and the others at
        // 0, even if it also appears among the codes.
        if (dataQualityRuleStatuses.contains(v)) {
            return (v.equals(OK_STATE)) ? 0.01 : 0;
        }
        if (names.contains(v.toLowerCase())) {
            return 0.025;
        }
        if (codes.contains(v)) {
            return 0.018; // exact-case codes score higher than case-insensitive matches
        }
        // Lowercase or mixed-case codes match only after uppercasing and score lowest.
        if (codes.contains(v.toUpperCase())) {
            return 0.009;
        }
        return 0;
    }
}
