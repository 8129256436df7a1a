/*
 * Records the state, timings, row counts, environment and hyperparameter search descriptions of
 * one model training run, all as public fields. PreSearchDescription and PostSearchDescription are
 * built by chaining with* calls, and each call appends one SearchParam to importantParams and
 * returns the same object. Values are always stored as strings, in the val, vals, min/max or cnt
 * slot depending on the method used. For PreSearchDescription, the strategy chosen in its
 * constructor decides whether a numerical dimension is listed as explicit values or as a range.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.NumericalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelTrainInfo {
	public static enum ModelTrainState {
		PENDING,
		RUNNING,
		DONE,
		FAILED,
		ABORTED
	;
	
		/**
		 * Only PENDING and RUNNING return true, and DONE, FAILED and ABORTED return false.
		 */
		public boolean isBeingTrained() {
			return this == PENDING || this == RUNNING;
		}
	}
	
	public ModelTrainState state;
	public APIError failure;
	public PreSearchDescription preSearchDescription;
	public PostSearchDescription postSearchDescription;
	public boolean resumed;

	public boolean timeOrderingEnabled;
	public String timeVariable;
	
    public boolean sampleWeightsEnabled;
    public String sampleWeightsVariable;
	
	public String modelId;
	
	/**
	 * Progress snapshot: names still to do, a stack of progress states, and finished top-level
	 * steps, each paired with a time.
	 */
	public static class TrainProgress {
		public List<String> top_level_todo;
		public List<FutureProgressState> stack;
		public List<TopLevelDone> top_level_done;
		
		public static class TopLevelDone {
			public String name;
			public long time;
			
			public TopLevelDone(String name, long time) {
				this.name = name;
				this.time = time;
			}
		}
	}
	public TrainProgress progress;
	
	public long startTime;
	public long endTime;
	public long preprocessingTime;
	public long trainingTime;
	public long hyperparamsSearchTime;
	@JSON.FileTransient
	public boolean kfold;
	public Long fullRows;
	public Long trainRows;
	public Long testRows;
	
	public String pythonVersion;
	public JsonObject packagesVersion;
	
	/**
	 * Each builder fills only one value slot: val for a single value, vals for a list, min and max
	 * for a range, or cnt for a count. The id field is set only by the three-argument
	 * PostSearchDescription.withSVParam, so readers must check which slot is non-null.
	 */
	public static class SearchParam {
		public SearchParam(){}
		public String id;
		public String name;
		public Integer cnt;
		public String[] vals;
		public String val;
		public String min;
		public String max;
	}

	public static class PreSearchDescription {
		/**
		 * A null rpmp or null grid_search_params falls back to GRID, and otherwise the given
		 * strategy is copied. The strategy is fixed here and is read later by withMVParam(String,
		 * NumericalHyperparameterDimension).
		 */
		public PreSearchDescription(PreTrainPredictionModelingParams rpmp) {
			if (rpmp == null || rpmp.grid_search_params == null) {
				this.searchStrategy = PredictionModelingParams.GridSearchParams.Strategy.GRID;
			} else {
				this.searchStrategy = rpmp.grid_search_params.strategy;
			}
		}
		
		/**
		 * gridLength keeps its default of 1 unless this is called.
		 */
		public PreSearchDescription withGridLength(int len) {
			this.gridLength = len;
			return this;
		}
		
		/**
		 * val.toString() is called unguarded, so a null val throws NullPointerException before
		 * anything is added.
		 */
		public PreSearchDescription withSVParam(String key, Object val) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.val = val.toString();
			importantParams.add(sp);
			return this;
		}
		
		/**
		 * Despite the SV name, this fills vals exactly as withMVParam(String, int[]) does, for
		 * example {3, 5} gives ["3", "5"].
		 */
		public PreSearchDescription withSVParam(String key, int[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Integer.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}
		
		public PreSearchDescription withMVParam(String key, List<? extends Object> vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.size()];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = vals.get(i).toString();
			}
			importantParams.add(sp);
			return this;
		}
		
		public PreSearchDescription withRangeParam(String key, NumericalHyperparameterDimension.Range<?> vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.min = vals.min.toString();
			sp.max = vals.max.toString();
			importantParams.add(sp);
			return this;
		}
		
		/**
		 * GRID reads gridMode, and any other strategy reads randomMode. EXPLICIT lists
		 * param.values, and every other mode records only range min and max. For example, a
		 * non-GRID strategy whose randomMode is not EXPLICIT produces a SearchParam with min and
		 * max set and vals null.
		 */
		public PreSearchDescription withMVParam(String key, NumericalHyperparameterDimension<?> param) {
		    NumericalHyperparameterDimension.ValueMode paramMode;
		    if (PredictionModelingParams.GridSearchParams.Strategy.GRID.equals(searchStrategy)) {
		        paramMode = param.gridMode;
		    } else {
		        paramMode = param.randomMode;
		    }
		    if (NumericalHyperparameterDimension.ValueMode.EXPLICIT == paramMode) {
                return withMVParam(key, Arrays.asList(param.values));
		    } else {
		        return withRangeParam(key, param.range);
		    }
        }

		/**
		 * Only keys whose entry has enabled set are listed, in the key iteration order of
		 * param.values. If none are enabled, the result is an empty vals array, not a skipped
		 * entry.
		 */
		public PreSearchDescription withMVParam(String key, CategoricalHyperparameterDimension param) {
		    List<String> keyList = new ArrayList<>();
		    for (String hpkey : param.values.keySet()) {
		        if (param.values.get(hpkey).enabled) {
		            keyList.add(hpkey);
		        }
		    }
		    return withMVParam(key, keyList);
		}

		/**
		 * data alternates value and boolean flag, and a value is kept only when its flag is true.
		 * For example, ("a", true, "b", false) records ["a"]. An odd length throws
		 * ArrayIndexOutOfBoundsException, and a non-Boolean flag throws ClassCastException.
		 */
		public PreSearchDescription withMVParamFromBooleans(String key, Object... data) {
            List<String> selectedValues = new ArrayList<>();
            for (int i = 0; i < data.length; i += 2) {
                if ((boolean) data[i + 1]) {
                    selectedValues.add(data[i].toString());
                }
            }

            return withMVParam(key, selectedValues);
		}

		public PreSearchDescription withMVParam(String key, int[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Integer.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}
		
		/**
		 * Float.toString gives the shortest float form, for example 0.1f becomes "0.1", not the
		 * longer double expansion.
		 */
		public PreSearchDescription withMVParam(String key, float[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Float.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}

		public PreSearchDescription withMVParam(String key, double[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Double.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}
		
		/**
		 * Only cnt is set, so val, vals, min and max stay null.
		 */
		public PreSearchDescription withCountParam(String key, int count) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.cnt = count;
			importantParams.add(sp);
			return this;
		}
		
		public int gridLength = 1;
		public List<SearchParam> importantParams = new ArrayList<>();
        /**
         * Private and set only by the constructor. There is no setter, so the strategy cannot
         * change after construction.
         */
        private PredictionModelingParams.GridSearchParams.Strategy searchStrategy;
	}

	/**
	 * Unlike PreSearchDescription, this has no strategy or grid length and only appends values
	 * through the same chained pattern.
	 */
	public static class PostSearchDescription {
		public PostSearchDescription withSVParam(String key, Object val) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.val = val.toString();
			importantParams.add(sp);
			return this;
		}

		/**
		 * Same as the two-argument form, but also tags the entry with id.
		 */
		public PostSearchDescription withSVParam(String key, Object val, String id) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.val = val.toString();
			sp.id = id;
			importantParams.add(sp);
			return this;
		}
		
		public PostSearchDescription withMVParam(String key, int[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Integer.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}

		public PostSearchDescription withMVParam(String key, float[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Float.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}

		public PostSearchDescription withMVParam(String key, double[] vals) {
			SearchParam sp = new SearchParam();
			sp.name = key;
			sp.vals = new String[vals.length];
			for (int i = 0; i < sp.vals.length; ++i) {
				sp.vals[i] = Double.toString(vals[i]);
			}
			importantParams.add(sp);
			return this;
		}
		
		public List<SearchParam> importantParams = new ArrayList<>();
	}

}
