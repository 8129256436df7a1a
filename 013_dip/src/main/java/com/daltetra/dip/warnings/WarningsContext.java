/*
 * Collects warnings by type, counting every one but keeping and logging full details only for the
 * first few of each type. addWarning creates a type's entry on first use and bumps its count.
 * While the count is below the limit, it also stores a timestamped message with an optional
 * serialized throwable and logs it. flushLogging later prints one summary line for each type that
 * went past the limit. getOutput and the nested SerializedWarnings carry the per-type entries out,
 * and merge or mergeCountsFrom fold another set back in. The context's public methods all lock on
 * the instance, guarding the shared per-type map.
 */
package com.daltetra.dip.warnings;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarningsContext {

	/**
	 * Because addWarning increments first and then compares strictly, a type stores and logs its
	 * first nineteen warnings, and from the twentieth on they are only counted.
	 */
	public static final int MAX_WARNINGS_OF_TYPE = 20;
	
	/**
	 * Forwards each overridden call to its own separate context, leaving the inherited map
	 * untouched. It logs an extra marker line naming this instance only when a warning is added
	 * through the four-argument overload.
	 */
	public static class DummyWarningsContext extends WarningsContext {
		WarningsContext real = new WarningsContext();

		public int getTotalCount() {
			return real.getTotalCount();
		}

		public void merge(SerializedWarnings other) {
			real.merge(other);
		}

		public SerializedWarnings getOutput() {
			return real.getOutput();
		}

		public void addWarning(WarningType type, String message, Throwable t, DKULogger logger) {
			(logger != null ? logger : LOGGER).warn("ADDING WARNING ON DUMMY WC " + this);
			real.addWarning(type, message, t, logger);
		}

		public void addWarning(WarningType type, String message, DKULogger logger) {
			real.addWarning(type, message, logger);
		}

		public void flushLogging() {
			real.flushLogging();
		}

		public boolean hasWarningType(WarningType type) {
			return real.hasWarningType(type);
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
		 * Captures the class name, the message chain and the full stack text. Code, title and
		 * fixability are filled only for a coded exception whose code is non-null, and stay null
		 * otherwise.
		 */
		public SerializedThrowable(Throwable t) {
			clazz = t.getClass().getCanonicalName();
			message = ExceptionUtils.getMessageWithCauses(t);
			stack = org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(t);
			if(t instanceof ICodedException && ((ICodedException)t).getCode() != null) {
				InfoMessage.MessageCode errorCode = ((ICodedException) t).getCode();
				code = errorCode.getCode();
				title = errorCode.getCodeTitle();
				fixability = errorCode.getFixability();
			}
		}

		/**
		 * Builds a message-only record whose class, stack and code fields stay null.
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
	
	
	/**
	 * Holds the count of all warnings of one type plus the details of those that were kept, so the
	 * count can be larger than the stored list.
	 */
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
		public List<StoredWarning> stored  = new ArrayList<>();

		public int getCount() {
			return count;
		}
		
	}
	
	@UIModel
	public static class SerializedWarnings {
		/**
		 * Creates a new SerializedWarnings from an existing one. Keeps only warning counts
		 */
		public static SerializedWarnings copyCounts(SerializedWarnings o) {
			// Copies are built with the count constructor and a fresh empty stored list, so no
			// warning details carry over.
			SerializedWarnings ret = new SerializedWarnings();
			ret.totalCount = o.totalCount;
			for(Map.Entry<WarningType,WarningTypeData> e : o.warnings.entrySet()) {
				ret.warnings.put(e.getKey(), new WarningTypeData(e.getValue().type, e.getValue().count));
			}
			return ret;
		}

		/**
		 * Just adds counts from other. Top lists are not taken into account.
		 */
		public void mergeCountsFrom(SerializedWarnings other) {
			this.totalCount += other.totalCount;
			for(Map.Entry<WarningType,WarningTypeData> e : other.warnings.entrySet()) {
				WarningTypeData wtd = this.warnings.get(e.getKey());
				// A type missing here gets a new entry at zero before the other side's count is
				// added to it.
				if(wtd == null) {
					wtd = new WarningTypeData(e.getKey());
					warnings.put(e.getKey(), wtd);
				}
				wtd.count += e.getValue().count;
			}
		}
		
		public Map<WarningType,WarningTypeData> warnings = new HashMap<>();
		public int totalCount;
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
	
	public enum WarningType {
		// Core
		INPUT_DATA_BAD_DATA,
		INPUT_DATA_BAD_DATE,
		INPUT_DATA_BAD_INT,
		INPUT_DATA_INT_OOR,
		INPUT_DATA_BAD_FLOAT,
		INPUT_DATA_BAD_DOUBLE,
		INPUT_DATA_BAD_BOOLEAN,
		INPUT_DATA_BAD_GEO,
		INPUT_DATA_BAD_NBCOLS,
		INPUT_DATA_EXTRA_COLUMNS,
		INPUT_DATA_MISSING_COLUMNS,
		INPUT_ELASTICSEARCH_INDEX_NOT_FOUND,
		INPUT_ELASTICSEARCH_COUNT_MISMATCH,
		INPUT_ELASTICSEARCH_BAD_QUERY,
		INPUT_ELASTICSEARCH_RESULT_WINDOW_TOO_LARGE,
		INPUT_DATA_VERY_LONG,
		MEMSIZE_TRUNCATED_SAMPLE,
		KB_UNSUPPORTED_NEW_METADATA,
		INPUT_DATA_LINE_DOES_NOT_PARSE,

		OUTPUT_DATA_BAD_DATE,
		OUTPUT_DATA_BAD_INT,
		OUTPUT_DATA_BAD_DOUBLE,
		OUTPUT_DATA_INT_OOR,
		OUTPUT_DATA_BAD_FLOAT,
		OUTPUT_DATA_BAD_BOOLEAN,
		HIVE_METASTORE_SYNCHRONIZE,
		MISSING_SOURCE_PARTITION,
		IMPALA_METADATA_SYNCHRONIZE,
		
		// Shaker
		SHAKER_BAD_DATE,
		SHAKER_COLUMN_IGNORED,
		
		PARTITION_MODE_UNSUPPORTED,
		DATA_DRIFT_COMPUTATION_ERROR,
		LLM_EVALUATION_COMPUTATION_ERROR,

		OUTPUT_DATA_SQL_BAD_DATA,
		OUTPUT_DATA_BAD_TYPE,
		CSV_OUTPUT_BAD_COMPLEX_VALUE,
		CSV_OUTPUT_BAD_DATE,
		OUTPUT_DATA_ELASTICSEARCH_ERROR,
		
		COMMUNITY_EDITION_TRUNCATED_OUTPUT,

		SAMPLING_BAD_COLUMN,
		SQL_CREATE_QUERY_WARNING,
		SQL_SCRIPT_INFER_SCHEMA_FAILED,

		GOVERNANCE_ISSUE,

		DEPLOYMENT_ISSUE,
		INPUT_DATA_BAD_TYPE,
		ENGINE_DEPRECATED,
		ENGINE_UNSUPPORTED,
		HASH_JOIN_INELIGIBLE,
		DEPRECATED_SPARK,
		DEPRECATED_PYTHON_INTERPRETER,
		DEPRECATED_ALGORITHM,
		
		ML_DIAGNOSTICS_TRAINING_OVERFIT,
		ML_DIAGNOSTICS_MODELING_PARAMETERS,
		ML_DIAGNOSTICS_LEAKAGE_DETECTION,
		ML_DIAGNOSTICS_DATASET_SANITY_CHECKS,
		ML_DIAGNOSTICS_MODEL_CHECK,
		ML_DIAGNOSTICS_RUNTIME,
		ML_DIAGNOSTICS_REPRODUCIBILITY,
		ML_DIAGNOSTICS_ML_ASSERTIONS,
		ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION,
		ML_DIAGNOSTICS_SCORING_DATASET_SANITY_CHECKS,
		ML_DIAGNOSTICS_EVALUATION_DATASET_SANITY_CHECKS,
		ML_DIAGNOSTICS_TIMESERIES_RESAMPLING_CHECKS,
		ML_DIAGNOSTICS_CAUSAL_TREATMENT_CHECKS,
		ML_DIAGNOSTICS_CAUSAL_PROPENSITY_CHECKS,
		
		STATISTICS_ENGINE_ISSUE,
		CONTAINERIZED_SHAKER_INCOMPATIBILITY,
		CONTAINERIZED_ENGINE_INCOMPATIBILITY,
		LLM_QUERY_ERROR,
		LLM_TOOL_UNKNOWN_COLUMN,
		DOCUMENT_PROCESSING_FAILED,
		SQL_DYNAMIC_REPEAT_ITERATION_FAILED;
	}

	/**
	 * Sums the per-type counts on every call rather than keeping a running total, so the result
	 * always matches the map.
	 */
	public synchronized int getTotalCount() {
		int total = 0;
		for(Map.Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
			total += e.getValue().count;
		}
		return total;
	}

	public synchronized void merge(SerializedWarnings other) {
		// Adds counts and appends every stored entry with no cap, so after a merge a type can hold
		// more stored warnings than addWarning alone would keep.
		for(WarningTypeData theirs : other.warnings.values()) {
			WarningTypeData ours = this.perType.get(theirs.type);
			if(ours == null) {
				ours = new WarningTypeData(theirs.type);
				perType.put(ours.type, ours);
			}
			ours.count += theirs.count;
			ours.stored.addAll(theirs.stored);
		}
	}

	public synchronized SerializedWarnings getOutput() {
		SerializedWarnings sw = new SerializedWarnings();
		// The output holds this context's live map, not a copy, so warnings added later show up in
		// it, and edits to it change this context.
		sw.warnings = perType;
		sw.totalCount = getTotalCount();
		return sw;
	}

	public synchronized void addWarning(WarningType type, String message, Throwable t, DKULogger logger) {
		// A type's entry is created on its first warning, which is what makes hasWarningType true
		// from then on.
		WarningTypeData wtd = perType.get(type);
		if(wtd == null) {
			wtd = new WarningTypeData(type);
			perType.put(type, wtd);
		}
		
		wtd.count++;
		// Only the first warnings of each type are stored and logged; the rest are just counted
		if(wtd.count < MAX_WARNINGS_OF_TYPE) {
			StoredWarning sw = new StoredWarning();
			sw.timestamp = System.currentTimeMillis();
			sw.message = message;
			if(t != null) {
				sw.t = new SerializedThrowable(t);
			}
			wtd.stored.add(sw);
			
			// A null logger falls back to the shared warnings logger.
			if(logger == null) {
				logger = LOGGER;
			}
			
			if(t != null) {
				logger.warn(type + ": " + message, t);
			} else {
				logger.warn(type + ": " + message);
			}
		}
	}

	/**
	 * Passes a null throwable, so the stored warning has no serialized throwable and the log line
	 * carries no stack.
	 */
	public synchronized void addWarning(WarningType type, String message, DKULogger logger) {
		addWarning(type, message, null, logger);
	}

	public synchronized boolean hasWarningType(WarningType type) {
		return perType.containsKey(type);
	}
	
	
	/**
	 * It prints one summary line per type whose count exceeds
	 * MAX_WARNINGS_OF_TYPE.
	 */
	public synchronized void flushLogging() {
		// The comparison is strict: for example, a count of 25 prints one line, while a count of
		// 20 prints none.
		for(Map.Entry<WarningType, WarningTypeData> e : perType.entrySet()) {
			if(e.getValue().count > WarningsContext.MAX_WARNINGS_OF_TYPE) {
				LOGGER.warn("Warning "+e.getKey()+" repeated "+e.getValue().count+" times");
			}
		}
	}
	
	/**
	 * Keyed by warning type and touched only by the synchronized methods, apart from the reference
	 * handed out by getOutput.
	 */
	private final Map<WarningType,WarningTypeData> perType = new HashMap<WarningType, WarningTypeData>();

	private static final DKULogger LOGGER = DKULogger.getLogger("dku.warnings");
}
