/*
 * Turns a window-function suggestion for a single input dataset into a window recipe payload.
 * validate defaults the window type to DISABLED and checks the aggregations.
 * generateRecipeMetaPayload then builds one WindowDesc from the partitioning, ordering and frame
 * settings, sets the ranking flags, adds one WindowValue per schema column and serialises the
 * result with Gson. Suggested partitioning and ordering columns are matched against the input
 * dataset's schema, and names not found are dropped without a message. Because validate mutates
 * params, it must run before the payload fields are read.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AIWindow extends AIRecipe{
	public static final String type = "window";
	
	public static class Params extends AIRecipeParams{
		public List<String> partitioning_columns;
		public List<OrderingColumn> ordering_columns;
		public WindowType window_type;
		/**
		 * Row counts for a ROWS frame; null means that side is not limited.
		 */
		public Integer limit_previous_rows;
		public Integer limit_following_rows;
		/**
		 * Bounds for a RANGE frame, read together with range_date_unit; null means no limit on
		 * that side.
		 */
		public Integer range_lower_bound;
		public Integer range_upper_bound;
		public RangeDateUnit range_date_unit;
		public List<Computation> ranking_computations;
		/**
		 * Starts empty so getWindowValues can iterate it when no aggregations are given.
		 */
		public List<Aggregation> window_aggregations = new ArrayList<Aggregation>();
	}
	
	public Params params;
	public enum RangeDateUnit{
		SECONDS,
		MINUTES,
		HOURS,
		DAYS,
		WEEKS,
		MONTHS,
		YEARS
	}
	
	public enum WindowType{
		ROWS,
		RANGE,
		DISABLED
	}
	public enum Computation{
		RANK,
		DENSERANK,
		ROW_NUMBER,
		CUMULATIVE_DISTRIBUTION
	}

	@Override
	public List<AIRecipeGenerationService.CreationMessage> validate(List<Dataset> datasets, String contextProjectKey) {
		List<AIRecipeGenerationService.CreationMessage> creationMessages = new ArrayList<AIRecipeGenerationService.CreationMessage>();
		params.checkSingleInputDataset(datasets, "window", contextProjectKey);
		params.checkSingleOutputDataset("window");
		Dataset dataset = AIRecipeParams.getDataset(datasets, params.input_dataset, contextProjectKey);
		// Defaulting here lets generateRecipeMetaPayload call equals on window_type without a null
		// check.
		if(params.window_type == null) {
			params.window_type = WindowType.DISABLED;
		}	
		validateAggregationFunctions(creationMessages,params.window_aggregations, dataset, true);
		return creationMessages;
	}
	
	@Override
	public AIRecipeGenerationService.AIMetaCreation generateRecipeMetaPayload(AIRecipeGenerationService.RecipeGenerationContext recipeGenerationContext) {
		AIRecipeGenerationService.AIMetaCreation metaCreation = new AIRecipeGenerationService.AIMetaCreation();
		metaCreation.messages = validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey);
		Dataset dataset = AIRecipeParams.getDataset(recipeGenerationContext.datasets, params.input_dataset, recipeGenerationContext.contextProjectKey);
		WindowRecipePayloadParams windowRecipePayloadParams = new WindowRecipePayloadParams();
		WindowRecipePayloadParams.WindowDesc windowDesc = new WindowRecipePayloadParams.WindowDesc();
		// The casts hold because both helpers build their results with new ArrayList or
		// Collectors.toCollection(ArrayList::new).
		windowDesc.partitioningColumns = (ArrayList<String>) getValidPartitioningColumns(dataset);
		// Partitioning and ordering are switched on only when at least one suggested column
		// survived the schema filter.
		windowDesc.enablePartitioning = !windowDesc.partitioningColumns.isEmpty();
		windowDesc.orders = (ArrayList<WindowRecipePayloadParams.Order>) getValidOrderingColumns(dataset);
		windowDesc.enableOrdering = !windowDesc.orders.isEmpty();
		// DISABLED turns limits off, and neither branch below runs, so no frame bounds are set.
		windowDesc.enableLimits = !params.window_type.equals(WindowType.DISABLED);
		if(params.window_type.equals(WindowType.ROWS)) {
			// A null side becomes limit off with a count of 0; for example, limit_previous_rows 3
			// with limit_following_rows null gives limitPreceding true, precedingRows 3,
			// limitFollowing false and followingRows 0.
			windowDesc.limitPreceding = params.limit_previous_rows != null;
			windowDesc.precedingRows = params.limit_previous_rows != null ? params.limit_previous_rows: 0;
			windowDesc.limitFollowing = params.limit_following_rows != null;
			windowDesc.followingRows = params.limit_following_rows != null ? params.limit_following_rows: 0;
			windowDesc.windowLimitMode = WindowRecipePayloadParams.WindowLimitMode.ROWS;
		}else if (params.window_type.equals(WindowType.RANGE)) {
			// Same null handling as ROWS, but the values go to windowLowerBound and
			// windowUpperBound, with the unit taken from getDateRangeUnit.
			windowDesc.limitPreceding = params.range_lower_bound != null;
			windowDesc.windowLowerBound = params.range_lower_bound != null ? params.range_lower_bound: 0;
			windowDesc.limitFollowing = params.range_upper_bound != null;
			windowDesc.windowUpperBound = params.range_upper_bound != null ? params.range_upper_bound: 0;
			windowDesc.windowLimitMode = WindowRecipePayloadParams.WindowLimitMode.RANGE;
			windowDesc.windowDateRangeUnit = getDateRangeUnit();
		} 
		// Only this one window is ever added to the payload.
		windowRecipePayloadParams.windows.add(windowDesc);
		
		// Converting to a set makes duplicate entries harmless; when the list is null the ranking
		// flags are left as the payload object holds them.
		if(params.ranking_computations != null) {
			Set<Computation> computations = new HashSet<AIWindow.Computation>(params.ranking_computations);
			windowRecipePayloadParams.rank = computations.contains(Computation.RANK);
			windowRecipePayloadParams.rowNumber = computations.contains(Computation.ROW_NUMBER);
			windowRecipePayloadParams.denseRank = computations.contains(Computation.DENSERANK);
			windowRecipePayloadParams.cumeDist = computations.contains(Computation.CUMULATIVE_DISTRIBUTION);
		}
		windowRecipePayloadParams.values =  (ArrayList<WindowRecipePayloadParams.WindowValue>) getWindowValues(dataset);
		
		metaCreation.datasetInputNames = List.of(params.input_dataset);
		metaCreation.datasetOutputNames = List.of(params.output_dataset);
		metaCreation.payload = new Gson().toJson(windowRecipePayloadParams);
		return metaCreation;
	}
	
	/**
	 * Keeps the suggested order and drops names absent from the schema, so ["region","foo"]
	 * against a schema containing region gives ["region"]. Null input returns a new empty list, so
	 * callers can test isEmpty.
	 */
	public List<String> getValidPartitioningColumns(Dataset dataset){
		if(params.partitioning_columns == null) {
			return new ArrayList<String>();
		}
		Set<String> datasetColumnsName = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
		return params.partitioning_columns.stream().filter(datasetColumnsName::contains).collect(Collectors.toCollection(ArrayList::new));
	}
	
	/**
	 * Applies the same schema filter as partitioning to each OrderingColumn's column, then
	 * converts the survivors into executor Order objects.
	 */
	public List<WindowRecipePayloadParams.Order> getValidOrderingColumns(Dataset dataset){
		if(params.ordering_columns == null) {
			return new ArrayList<WindowRecipePayloadParams.Order>();
		}
		Set<String> datasetColumnsName = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
		return params.ordering_columns.stream().filter(oc -> datasetColumnsName.contains(oc.column)).map(oc -> {
			WindowRecipePayloadParams.Order o = new WindowRecipePayloadParams.Order();
			o.column = oc.column;
			// Ordering is descending unless explicitly marked ascending
			o.desc = oc.asc == null || !oc.asc;
			return o;
		}).collect(Collectors.toCollection(ArrayList::new));
	}
	
	/**
	 * Groups the requested function names by column, then emits one WindowValue for every schema
	 * column in schema order, with each flag true only if that function was requested.
	 * Aggregations naming columns outside the schema have no effect. With SUM and MAX on price,
	 * price gets sum and max set and every other column gets all flags false.
	 */
	public List<WindowRecipePayloadParams.WindowValue> getWindowValues(Dataset dataset){
		Map<String, Set<String>> columnToComputationFunctionMap = new HashMap<>();
		
		for( Aggregation agg : params.window_aggregations) {
			// The getOrDefault and put pair merges repeated entries for the same column into a
			// single set.
			Set<String> computationSet = columnToComputationFunctionMap.getOrDefault(agg.column, new HashSet<String>());
			computationSet.add(agg.function);
			columnToComputationFunctionMap.put(agg.column, computationSet);
		}

		return dataset.getSchema().columns.stream().map(sc -> {
			WindowRecipePayloadParams.WindowValue wv = new WindowRecipePayloadParams.WindowValue();
			wv.column = sc.getName();
			Set<String> computationSet = columnToComputationFunctionMap.getOrDefault(sc.getName(), new HashSet<String>());
			// Names are compared case-sensitively to these literals; RETRIEVE maps to value, and a
			// name not listed here sets no flag.
			wv.value = computationSet.contains("RETRIEVE");
			wv.lag = computationSet.contains("LAG");
			wv.max = computationSet.contains("MAX");
			wv.min = computationSet.contains("MIN");
			wv.avg = computationSet.contains("AVG");
			wv.concat = computationSet.contains("CONCAT");
			wv.concatDistinct = computationSet.contains("CONCAT_DISTINCT");
			wv.count = computationSet.contains("COUNT");
			wv.countDistinct = computationSet.contains("COUNT_DISTINCT");
			wv.stddev = computationSet.contains("STD_DEV");
			wv.sum = computationSet.contains("SUM");
			wv.first = computationSet.contains("FIRST");
			wv.last = computationSet.contains("LAST");
			wv.lead = computationSet.contains("LEAD");
			wv.leadDiff = computationSet.contains("LEAD_DIFF");
			wv.lagDiff = computationSet.contains("LAG_DIFF");
			return wv;
		} ).collect(Collectors.toCollection(ArrayList::new));
	}
	
	
	/**
	 * A null unit and WEEKS, which has no branch of its own, both reach the final WEEK.
	 */
	public WindowRecipePayloadParams.DateDiffUnit getDateRangeUnit() {
		if(params.range_date_unit == null) {
			return WindowRecipePayloadParams.DateDiffUnit.WEEK;
		}

		if(params.range_date_unit.equals(RangeDateUnit.YEARS)) {
			return WindowRecipePayloadParams.DateDiffUnit.YEAR;
		}
		if(params.range_date_unit.equals(RangeDateUnit.SECONDS)) {
			return WindowRecipePayloadParams.DateDiffUnit.SECOND;
		}
		if(params.range_date_unit.equals(RangeDateUnit.MINUTES)) {
			return WindowRecipePayloadParams.DateDiffUnit.MINUTE;
		}
		if(params.range_date_unit.equals(RangeDateUnit.HOURS)) {
			return WindowRecipePayloadParams.DateDiffUnit.HOUR;
		}
		if(params.range_date_unit.equals(RangeDateUnit.DAYS)) {
			return WindowRecipePayloadParams.DateDiffUnit.DAY;
		}
		if(params.range_date_unit.equals(RangeDateUnit.MONTHS)) {
			return WindowRecipePayloadParams.DateDiffUnit.MONTH;
		}
		
		return WindowRecipePayloadParams.DateDiffUnit.WEEK;
	}
}
