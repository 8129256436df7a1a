/*
 * Builds the evaluator for one partition dependency spec. It first resolves the flow epoch and the
 * date blacklist, each from a per-dataset flow option when set and otherwise from the application
 * property. It then picks the evaluator by the spec's function name. When all target partitions
 * are requested, the types tied to a specific target fall back to an all-available evaluator that
 * logs a warning.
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
	 * Parses a comma-separated list whose entries are either a single yyyy-MM-dd day or an
	 * inclusive "first/last" range, using strict UTC parsing. Empty entries are skipped, so an
	 * empty string yields an empty set, and a malformed date throws. A range from day 30 of a
	 * 31-day month to day 2 of the next adds days 30, 31, 1 and 2, four dates; a range whose last
	 * day precedes its first adds nothing.
	 */
	public static Set<Date> parseBlackList(String blackList) throws Exception {
		SimpleDateFormat fmt = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd");
		Set<Date> bl = new HashSet<Date>();
		Calendar cal = DKUtils.getUTCCalendar();
		String[] dates = blackList.split(",");
		for (String d : dates) {
			if (d.length() == 0)
				continue;
			if (d.contains("/")) {
				String[] range = d.split("/", 2);
				Date first = fmt.parse(range[0]);
				Date last = fmt.parse(range[1]);
				Date pos = first;
				while (pos.before(last) || pos.equals(last)) {
					bl.add(pos);
					cal.setTime(pos);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					pos = cal.getTime();
				}
			} else {
				bl.add(fmt.parse(d));
			}
		}
		return bl;
	}
	
	public static DimensionDependencyEvaluator build(AuthCtx authCtx, String projectKey, VariablesService variablesService,
			Partitionable dataset, DimensionDependencySpec spec, boolean isAllTargetPartitions) throws Exception
	{
		Params p = new Params(spec.params);
		
		String flowEpochStr = ApplicationConfigurator.getProperty("flowEpoch", "1970-01-01"); // can be overriden by per-dataset flowEpoch
		if (dataset != null && dataset.getFlowOptions().flowEpoch != null) {
			flowEpochStr = dataset.getFlowOptions().flowEpoch;
		}
		Date flowEpoch = DKUtils.getSimpleDateFormatUTCStrict("yyyy-MM-dd").parse(flowEpochStr);

		String dateBlackList = ApplicationConfigurator.getProperty("dateBlacklist", ""); // can be overriden by per-dataset dateBlacklist
		if (dataset != null && dataset.getFlowOptions().dateBlacklist != null) {
			dateBlackList = dataset.getFlowOptions().dateBlacklist;
			logger.info("Using per-dataset blacklist " + dateBlackList);
		}
		Set<Date> blacklist = parseBlackList(dateBlackList);
		
		// latest_available, all_available, values and time_range ignore isAllTargetPartitions; the
		// other types switch to AllAvailableEvaluator when it is set.
		switch (spec.function) {
		case "sliding_days":
			int firstDay = p.getIntParam("firstDay");
			int lastDay = p.getIntParam("lastDay", 0);
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new SlidingDaysEvaluator(blacklist,flowEpoch,
					firstDay, lastDay);
		case "current_week":
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new CurrentWeekEvaluator(blacklist,flowEpoch,
					p.getParam("weekStartsOn", "monday"));
		case "current_month":
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new CurrentMonthEvaluator(blacklist,flowEpoch);
		case "whole_month":
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new WholeMonthEvaluator(blacklist,flowEpoch);
		case "equals":
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new EqualsEvaluator();
		case "latest_available":
			return new LatestAvailableEvaluator(authCtx, dataset);
		case "all_available":
			return new AllAvailableEvaluator(authCtx, dataset, false);
		case "values":
			if (dataset == null)
				throw ErrorContext.iae("Explicit values dependency requires a dataset");
			// Both checks run at build time, so a values dependency with no dataset or an empty
			// list fails here rather than during evaluation.
			if (spec.values == null || spec.values.size() == 0)
				throw ErrorContext.iaef("Explicit values dependency (for dataset %s), values are required", dataset.getFullName());
			return new ValuesEvaluator(spec.values, spec.expandVariables, variablesService.getForProject(projectKey));
		case "custom_python":
			return isAllTargetPartitions ? new AllAvailableEvaluator(authCtx, dataset, true) : new CustomPythonDependencyEvaluator(p.getMandParam("code"), variablesService.getForProject(projectKey));
		case "time_range":
			return  new TimeRangeEvaluator(blacklist, flowEpoch, p);
		}
		
		throw new IllegalArgumentException("Unknown partition dependency type " + spec.function);
	}
	
	private static Logger logger = Logger.getLogger("dku.pdep");
}
