/*
 * Collects the warnings raised during a run, grouped by type in one map that holds each type's
 * running count and a short list of stored details. Callers report through addWarning, which
 * counts every call but stores and logs only the early ones. flushLogging later writes one summary
 * line for each type that went well past the cap. getOutput wraps the map with a computed total as
 * SerializedWarnings, and merge folds another SerializedWarnings into the map, so warnings from
 * several contexts can be combined.
 */
package com.daltetra.dip.warnings;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * Counts warnings per type and keeps details only for the first few of each type. Public methods
 * hold the instance monitor.
 */
public class WarningsContext {
	/**
	 * Cap shared by addWarning and flushLogging. addWarning tests the count after raising it, so
	 * it stores at most 19 details per type.
	 */
	public static final int MAX_WARNINGS_OF_TYPE = 20;
	
	/**
	 * Holds its own separate context and forwards every public call to it, so these calls never
	 * fill the inherited map.
	 */
	public static class DummyWarningsContext extends WarningsContext {
		WarningsContext real;

		public DummyWarningsContext() {
			real = new WarningsContext();
		}
		public int getTotalCount() {
			return real.getTotalCount();
		}

		public void merge(SerializedWarnings other) {
			real.merge(other);
		}
		
		public SerializedWarnings getOutput() {
			return real.getOutput();
		}

		/**
		 * Only this overload logs an extra line naming the context before forwarding. The
		 * three-argument overload forwards straight to real without that line.
		 */
		public void addWarning(WarningType type, String message, Throwable t, Logger logger) {
			(logger != null ? logger : WarningsContext.logger).warn("ADDING WARNING ON DUMMY WC " + this);
			real.addWarning(type, message, t, logger);
		}

		public void addWarning(WarningType type, String message, Logger logger) {
			real.addWarning(type, message, logger);
		}
		
		public void flushLogging() {
			real.flushLogging();
		}
		public String toString() {
			return real.toString();
		}
	}
	
	public static class SerializedThrowable {
		public String clazz;
		public String message;
		public String stack;
		public String code;
		public String title;
		public InfoMessage.FixabilityCategory fixability;
		/**
		 * Keeps the class name, the message chain and the full stack as strings. Code, title and
		 * fixability stay null unless t is an ICodedException with a non-null code.
		 */
		public SerializedThrowable(Throwable t) {
			clazz = t.getClass().getCanonicalName();
			message = ExceptionUtils.getMessageWithCauses(t);
			stack = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
			if (t instanceof ICodedException && ((ICodedException) t).getCode() != null) {
				InfoMessage.MessageCode errorCode = ((ICodedException) t).getCode();
				code = errorCode.getCode();
				title = errorCode.getCodeTitle();
				fixability = errorCode.getFixability();
			}
		}
		/**
		 * Leaves clazz, stack and the code fields null.
		 */
		public SerializedThrowable(String message) {
			this.message = message;
		}
		public String getMessage() {
			return message;
		}
		public String getStack() {
			return stack;
		}
		public String getClazz() {
			return clazz;
		}
	}
	
	public static class WarningTypeData {
		WarningType type;
		int count;

		WarningTypeData(WarningType wt) {
			this.type = wt;
		}

		WarningTypeData(WarningType wt, int count) {
			this.type = wt;
			this.count = count;
		}

		/**
		 * Detail entries for this type. addWarning caps how many it adds, but merge appends them
		 * without a cap.
		 */
		public List<StoredWarning> stored = new ArrayList<StoredWarning>();

		public int getCount() {
			return count;
		}
	}
	
	public static class SerializedWarnings {
		public Map<WarningType, WarningTypeData> warnings = new HashMap<WarningType, WarningTypeData>();

		public int totalCount;

		/**
		 * Copies totalCount and the per-type counts only, so the stored lists in the copy start
		 * empty.
		 */
		public static SerializedWarnings copyCounts(SerializedWarnings o) {
			SerializedWarnings ret = new SerializedWarnings();
			ret.totalCount = o.totalCount;
			for (Entry<WarningType, WarningTypeData> e : o.warnings.entrySet()) {
				ret.warnings.put(e.getKey(), new WarningTypeData(e.getValue().type, e.getValue().count));
			}
			return ret;
		}

		/**
		 * Adds counts only, creating empty entries for types not seen yet, and ignores the stored
		 * details of other. For example, totals of 3 and 5 give 8.
		 */
		public void mergeCountsFrom(SerializedWarnings other) {
			totalCount += other.totalCount;
			for (Entry<WarningType, WarningTypeData> e : other.warnings.entrySet()) {
				WarningTypeData wtd = warnings.get(e.getKey());
				if (wtd == null) {
					wtd = new WarningTypeData(e.getKey());
					warnings.put(e.getKey(), wtd);
				}
				wtd.count += e.getValue().count;
			}
		}

		public int getTotalCount() {
			return totalCount;
		}

		public Map<WarningType, WarningTypeData> getWarnings() {
			return warnings;
		}
	}

	public static class StoredWarning {
		public long timestamp;
		public SerializedThrowable t;
		public String message;
	}
	
	public static enum WarningType {
		INPUT_DATA_BAD_DATA, INPUT_DATA_BAD_DATE, INPUT_DATA_BAD_INT, INPUT_DATA_INT_OOR, INPUT_DATA_BAD_FLOAT, INPUT_DATA_BAD_BOOLEAN, INPUT_DATA_BAD_NBCOLS, INPUT_DATA_EXTRA_COLUMNS, INPUT_DATA_MISSING_COLUMNS, INPUT_ELASTICSEARCH_INDEX_NOT_FOUND, INPUT_ELASTICSEARCH_COUNT_MISMATCH, INPUT_DATA_VERY_LONG, MEMSIZE_TRUNCATED_SAMPLE, INPUT_DATA_LINE_DOES_NOT_PARSE, OUTPUT_DATA_BAD_DATE, OUTPUT_DATA_BAD_INT, OUTPUT_DATA_INT_OOR, OUTPUT_DATA_BAD_FLOAT, OUTPUT_DATA_BAD_BOOLEAN, HIVE_METASTORE_SYNCHRONIZE, MISSING_SOURCE_PARTITION, IMPALA_METADATA_SYNCHRONIZE,SHAKER_BAD_DATE, SHAKER_COLUMN_IGNORED, PARTITION_MODE_UNSUPPORTED, OUTPUT_DATA_SQL_BAD_DATA, OUTPUT_DATA_BAD_TYPE, CSV_OUTPUT_BAD_COMPLEX_VALUE, CSV_OUTPUT_BAD_DATE, OUTPUT_DATA_ELASTICSEARCH_ERROR, COMMUNITY_EDITION_TRUNCATED_OUTPUT, SAMPLING_BAD_COLUMN, SQL_SCRIPT_INFER_SCHEMA_FAILED, INPUT_DATA_BAD_TYPE, ENGINE_DEPRECATED, ENGINE_UNSUPPORTED, DEPRECATED_SPARK
	}
	
	/**
	 * Recomputed from the per-type counts on each call: counts of 4 and 21 give 25.
	 */
	public synchronized int getTotalCount() {
		int total = 0;
		for (Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
			total += e.getValue().count;
		}
		return total;
	}
	
	/**
	 * Counts add up and stored lists are appended without the cap, so a type can end up with more
	 * than 19 details. other.totalCount is not read, because the total always follows from the
	 * counts.
	 */
	public synchronized void merge(SerializedWarnings other) {
		for (WarningTypeData theirs : other.warnings.values()) {
			WarningTypeData ours = perType.get(theirs.type);
			if (ours == null) {
				ours = new WarningTypeData(theirs.type);
				perType.put(ours.type, ours);
			}
			
			ours.count += theirs.count;
			ours.stored.addAll(theirs.stored);
		}
	}
	
	/**
	 * The result holds this context's own map rather than a copy, so warnings added later also
	 * show up in it. Its totalCount is fixed at the time of the call.
	 */
	public synchronized SerializedWarnings getOutput() {
		SerializedWarnings sw = new SerializedWarnings();
		sw.warnings = perType;
		sw.totalCount = getTotalCount();
		return sw;
	}
	
	public synchronized void addWarning(WarningType type, String message, Throwable t, Logger logger) {
		WarningTypeData wtd = perType.get(type);
		if (wtd == null) {
			wtd = new WarningTypeData(type);
			perType.put(type, wtd);
		}

		// The count is raised before the cap check, so totals stay exact even when details are
		// dropped. The 1st to 19th warnings of a type are stored and logged; the 20th and later
		// are only counted.
		wtd.count++;
		
		if (wtd.count < MAX_WARNINGS_OF_TYPE) {
			StoredWarning sw = new StoredWarning();
			sw.timestamp = System.currentTimeMillis();
			sw.message = message;
			
			if (t != null) {
				sw.t = new SerializedThrowable(t);
			}
			wtd.stored.add(sw);
			
			// A null logger falls back to the shared static logger.
			if (logger == null) {
				logger = WarningsContext.logger;
			}
			
			// LOG AS WARNING MESSAGE
			if (t != null) {
				logger.warn(type + ": " + message, t);
			} else {
				logger.warn(type + ": " + message);
			}
		}
	}
	
	public synchronized void addWarning(WarningType type, String message, Logger logger) {
		addWarning(type, message, null, logger);
	}

	/**
	 * Always uses the static logger, whatever logger was passed to addWarning. A type reported 21
	 * times logs "repeated 21 times", while one reported exactly 20 times logs no line.
	 */
	public synchronized void flushLogging() {
		for (Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
			if (e.getValue().count > MAX_WARNINGS_OF_TYPE) {
				logger.warn("Warning " + e.getKey() + " repeated " + e.getValue().count + " times");
			}
		}
	}

	/**
	 * Keyed by warning type. addWarning or merge creates an entry the first time a type is used.
	 */
	private Map<WarningType, WarningTypeData> perType = new HashMap<WarningType, WarningTypeData>();
	private static Logger logger = Logger.getLogger("dku.warnings");
}
