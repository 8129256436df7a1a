/*
 * Turns a partition dependency spec into the evaluator that computes which source partitions a
 * target depends on. build first resolves the flow epoch and the date blacklist. Each is taken
 * from the dataset's flow options when set there, and otherwise from the application properties.
 * build then switches on the function name. When the caller targets all partitions, several
 * functions are replaced by an AllAvailableEvaluator that logs a warning, while values,
 * latest_available, all_available and time_range are used as named.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class EvaluatorFactory {

    /**
     * Parses a comma-separated list of yyyy-MM-dd dates and inclusive start/end ranges into a set
     * of UTC dates. Empty entries, such as those from a trailing comma or an empty input, are
     * skipped, and repeated dates collapse in the set.
     */
    public static Set<Date> parseBlackList(String blackList) throws Exception {
        SimpleDateFormat fmt = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");
        Set<Date> bl = new HashSet<Date>();
        Calendar cal = DKUtils.getUTCCalendar();
        for (String d : blackList.split(",")) {
            if (d.length() == 0) {
                continue;
            }
            if (d.contains("/")) {
                // The limit of 2 splits only at the first slash.
                String[] range = d.split("/", 2);
                Date first = fmt.parse(range[0]);
                Date last = fmt.parse(range[1]);
                Date pos = first;
                // Steps one calendar day at a time, including both ends: ends two days apart add
                // three dates, equal ends add one, and a start after the end adds none.
                while (pos.before(last) || pos.equals(last)) {
                    bl.add(pos);
                    // The calendar is shared across entries, but setTime repositions it before
                    // each step, so no position carries over between ranges.
                    cal.setTime(pos);
                    cal.add(Calendar.DATE, 1);
                    pos = cal.getTime();
                }
            } else {
                bl.add(fmt.parse(d));
            }
        }
        return bl;
    }

    public static DimensionDependencyEvaluator build(AuthCtx authCtx, String projectKey, VariablesService variablesService, Partitionable dataset, DimensionDependencySpec spec, boolean isAllTargetPartitions) throws Exception {
        Params p = new Params(spec.params);
        String flowEpochStr = ApplicationConfigurator.getProperty("flowEpoch", "1970-01-01");
        if (dataset != null && dataset.getFlowOptions().flowEpoch != null) {
            flowEpochStr = dataset.getFlowOptions().flowEpoch;
        }
        // Parsing is strict, so a malformed epoch fails here before any evaluator is chosen.
        Date flowEpoch = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd").parse(flowEpochStr);

        String dateBlackList = ApplicationConfigurator.getProperty("dateBlacklist", "");
        if (dataset != null && dataset.getFlowOptions().dateBlacklist != null) {
            dateBlackList = dataset.getFlowOptions().dateBlacklist;
            logger.info("Using per-dataset blacklist " + dateBlackList);
        }
        // Parsed before the switch, so a malformed blacklist makes build fail even for functions
        // that never use it.
        Set<Date> blacklist = parseBlackList(dateBlackList);

        switch (spec.function) {
            case "values": {
                if (dataset == null) {
                    throw ErrorContext.iae("Explicit values dependency requires a dataset");
                }
                // Rejects an empty list as well as a missing one.
                if (spec.values == null || spec.values.size() == 0) {
                    throw ErrorContext.iaef("Explicit values dependency (for dataset %s), values are required", dataset.getFullName());
                }
                return new ValuesEvaluator(spec.values, spec.expandVariables, variablesService.getForProject(projectKey));
            }

            case "latest_available":
                return new LatestAvailableEvaluator(authCtx, dataset);

            case "all_available":
                // Only this path honours acceptMissingInput; the fallback evaluators always pass
                // false.
                return new AllAvailableEvaluator(authCtx, dataset, false, p.getBoolParam("acceptMissingInput", false));

            case "custom_python":
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new CustomPythonDependencyEvaluator(p.getMandParam("code"), variablesService.getForProject(projectKey)));

            case "equals":
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new EqualsEvaluator());

            case "time_range":
                return new TimeRangeEvaluator(blacklist, flowEpoch, p);

            case "sliding_days": {
                // Both day offsets are read before the fallback choice, so they are read even when
                // an AllAvailableEvaluator is returned; lastDay defaults to 0.
                int firstDay = p.getIntParam("firstDay");
                int lastDay = p.getIntParam("lastDay", 0);
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new SlidingDaysEvaluator(blacklist, flowEpoch, firstDay, lastDay));
            }
            case "whole_month":
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new WholeMonthEvaluator(blacklist, flowEpoch));

            case "current_month":
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new CurrentMonthEvaluator(blacklist, flowEpoch));

            case "current_week":
                // weekStartsOn defaults to monday when absent.
                return (isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true, false) : new CurrentWeekEvaluator(blacklist, flowEpoch, p.getParam("weekStartsOn", "monday")));

            default:
                // Any function name not matched above ends here.
                throw new IllegalArgumentException("Unknown partition dependency type " + spec.function);
        }
    }

    private static Logger logger = Logger.getLogger("dku.pdep");
}
