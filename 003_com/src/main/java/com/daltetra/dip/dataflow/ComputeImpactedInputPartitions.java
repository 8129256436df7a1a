/*
 * Works out which partitions of each source a recipe subgraph needs in order to build its target
 * partitions, and stores them in the subgraph's source partitions. prepare_T must run first: it
 * checks every partition dependency spec against the source and target partitioning schemes,
 * builds one evaluator per spec, and resolves every partitioned source. work_NT then asks each
 * evaluator which values its input dimension needs. It merges those values per source dataset and
 * dimension, and expands them into full partitions by cartesian product. compute runs both steps
 * and copies requiredPartitions into the subgraph.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.pdep.DimensionDependencyEvaluator;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.dataflow.pdep.EvaluatorFactory;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.LazyHashMap;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ComputeImpactedInputPartitions {
	@Autowired private VariablesService variablesService;
	@Autowired private DatasetsDAO dao;
	
	private final RecipeRunnableSubgraph subgraph;
    private final AuthCtx authCtx;	

    private final Map<String, List<Partition>> datasetPartitionsCache;

	/**
	 * Autowiring runs first because prepare_T uses the injected dao and variablesService. The
	 * partitions cache is kept as given and passed to every getDependent call.
	 */
	public ComputeImpactedInputPartitions(AuthCtx authCtx, RecipeRunnableSubgraph subgraph, Map<String, List<Partition>> datasetPartitionsCache) {
		SpringUtils.getInstance().autowire(this);
		this.subgraph = subgraph;
        this.authCtx = authCtx;
        this.datasetPartitionsCache = datasetPartitionsCache;
	}
	
	/**
	 * Collects, for one source dataset, the values required on each dimension name. The values
	 * keep first-seen order and hold no duplicates.
	 */
	public static class SrcDatasetRequiredValues {
		void addRequiredValue(String dimension, DimensionValue value) {
			List<DimensionValue> alreadyRequired = required.get(dimension);
			if (alreadyRequired == null) {
				alreadyRequired = new ArrayList<DimensionValue>();
				required.put(dimension, alreadyRequired);
			}
			// Duplicates are found with contains, which uses DimensionValue equality. Adding a, b,
			// a leaves [a, b].
			if (!alreadyRequired.contains(value)) {
				alreadyRequired.add(value);
			}
			
		}
		
		Map<String, List<DimensionValue>> required = Maps.newHashMap();
	}
	
	/**
	 * Keyed by source full name, or by full id for saved models. Only filled by work_NT.
	 */
	Map<String, List<Partition>> requiredPartitions = Maps.newHashMap();
	Map<String, Partitionable> partitionables = Maps.newHashMap();
	Map<DimensionDependencySpec, PreparedSpecInfo> specInfos = Maps.newHashMap();
	
	/**
	 * Holds what prepare_T resolved for one spec. targetObj and targetPartition stay null when
	 * pdepHasOutputDataset is false.
	 */
	private static class PreparedSpecInfo {
        Partitionable srcObj;
        Partitionable targetObj;
   		DimensionDependencyEvaluator dep;
   		boolean pdepHasOutputDataset;
   		Partition targetPartition;
	}

	public void prepare_T() throws Exception {
		for (DimensionDependencySpec spec : subgraph.getPartitionDeps()) {
			logger.info("Preparing dependency " + JSON.log(spec));
			
			PreparedSpecInfo specInfo = new PreparedSpecInfo();
			specInfos.put(spec, specInfo);
			
			FlowComputable srcComputable = subgraph.getSourcesMap().get(spec.inputDataset);
			// Each spec's inputDataset must be in the sources map as a FlowPartitionable,
			// otherwise this cast or the call below fails.
			FlowPartitionable srcPartitionable = (FlowPartitionable)srcComputable;
			specInfo.srcObj = srcPartitionable.getPartitioned(dao);

			PartitioningScheme srcScheme = specInfo.srcObj.getPartitioningSchema();
			if (!srcScheme.isPartitioned()) {
				throw ErrorContext.iaef("Invalid partition dependency, source %s is not partitioned", srcComputable.getFullId());
			}
			
			specInfo.pdepHasOutputDataset = false;
			
			FlowComputable targetComputable = subgraph.getTargetsMap().get(spec.outputDataset);
			// The output counts only when it is named, found among the targets and partitionable.
			// Otherwise the spec is evaluated with no target value.
			if (spec.outputDataset != null && null != targetComputable && targetComputable.isPartitionable()) {
				specInfo.pdepHasOutputDataset = true;
			}

			// Without a partitioned output dataset, only some dependency functions are supported
			if (!specInfo.pdepHasOutputDataset) {
				switch(spec.function) {
				case "values":
				case "latest_available":
				case "all_available":
				case "time_range":
					break;
				default:
					throw ErrorContext.iaef(
						"Dependency %s needs a dataset as output(recipe: %s)", 
						spec.function,
						new Object[] {
							subgraph.getRecipe().getName()
						}
					);
				}
			}
			
			if (specInfo.pdepHasOutputDataset) {
				assert targetComputable != null && targetComputable.isPartitionable();
				FlowPartitionable targetPartitionable = (FlowPartitionable)targetComputable;
				specInfo.targetObj = targetPartitionable.getPartitioned(dao);
	
				PartitioningScheme targetScheme = specInfo.targetObj.getPartitioningSchema();
				if (!targetScheme.isPartitioned()) {
					// If the output is not partitioned, only some specific dependency functions are supported
					switch(spec.function) {
					case "values":
					case "latest_available":
					case "all_available":
					case "time_range":
						break;
					default:
						throw ErrorContext.iaef("Invalid partition dependency, target %s is not partitioned", specInfo.targetObj.getFullName());
					}
				}
	
				// The output dimension is optional; when it is given, the target must have it.
				if (spec.outputDimension != null) {
					if (targetScheme.getDimension(spec.outputDimension) == null) {
						throw ErrorContext.iaef("Invalid partition dependency, target %s has no dimension %s", specInfo.targetObj.getFullName(), spec.outputDimension);
					}
				}
				if (srcScheme.getDimension(spec.inputDimension) == null) {
					throw ErrorContext.iaef("Invalid partition dependency, source %s has no dimension %s", specInfo.srcObj.getFullName(), spec.inputDimension);
				}
				
				// work_NT reads this partition to get the target value of the output dimension.
				specInfo.targetPartition = subgraph.getTargetPartition(targetComputable);
				assert  specInfo.targetPartition != null;

				specInfo.dep = EvaluatorFactory.build(authCtx, subgraph.getRecipe().getProjectKey(),
						variablesService, specInfo.srcObj, spec, subgraph.isAllTargetPartitions());
			} else {
				// Built exactly as in the branch above; the branches differ only in which specInfo
				// fields they set.
				specInfo.dep = EvaluatorFactory.build(authCtx, subgraph.getRecipe().getProjectKey(),
						variablesService,  specInfo.srcObj, spec, subgraph.isAllTargetPartitions());
			}
		}				
		
		// Every partitioned source is resolved, including those no spec mentions, so that work_NT
		// can read each scheme.
		for (FlowPartitionable source : subgraph.getPartitionedSources()) {
			Partitionable sourcePartitioned = source.getPartitioned(dao);
			partitionables.put(source.getFullName(), sourcePartitioned);
		}
	}
	
	public void work_NT() throws Exception {		
		// Only sources reached through getOrCreate in the first loop get an entry. The second loop
		// treats a missing entry as a source with no dependency.
		LazyHashMap<String, SrcDatasetRequiredValues> srcDatasetsMap = new LazyHashMap<String, SrcDatasetRequiredValues>(SrcDatasetRequiredValues.class);

		// For each partition dependency, find which values we need for each dimension of each source dataset
		for (DimensionDependencySpec spec : subgraph.getPartitionDeps()) {
			logger.info("Processing dependency " + JSON.log(spec));
			PreparedSpecInfo specInfo = specInfos.get(spec);

			// The key is the source full name, so several specs on one source merge into the same
			// record.
			SrcDatasetRequiredValues datasetRequiredValues = srcDatasetsMap.getOrCreate(specInfo.srcObj.getFullName()); 
			PartitioningScheme srcScheme = specInfo.srcObj.getPartitioningSchema();
			
			if (specInfo.pdepHasOutputDataset) {
				// Without an output dimension, the dependency receives null as target value
				DimensionValue targetDimensionValue = null;
				if (spec.outputDimension != null)
					targetDimensionValue = specInfo.targetPartition.getDimensionValues().get(spec.outputDimension);
	
				// By default, say we need nothing
				if (!datasetRequiredValues.required.containsKey(spec.inputDimension))
					datasetRequiredValues.required.put(spec.inputDimension, new ArrayList<DimensionValue>());
				
				// Ask the dependency for new required values
				List<DimensionValue> newRequiredValues = specInfo.dep.getDependent(targetDimensionValue, srcScheme.getDimension(spec.inputDimension), datasetPartitionsCache);
				// The empty list created just above stays empty if the evaluator returns nothing.
				// The second loop then skips this whole source.
				for (DimensionValue newRequiredValue : newRequiredValues) {
					datasetRequiredValues.addRequiredValue(spec.inputDimension, newRequiredValue);
				}
			} else {
				// No partitioned output dataset
				if (!datasetRequiredValues.required.containsKey(spec.inputDimension))
					datasetRequiredValues.required.put(spec.inputDimension, new ArrayList<DimensionValue>());
				// Ask the dependency for new required values
				List<DimensionValue> newRequiredValues = specInfo.dep.getDependent(null, srcScheme.getDimension(spec.inputDimension), datasetPartitionsCache);
				// Same as the branch above, but a null target value is always passed.
				for (DimensionValue newRequiredValue : newRequiredValues) {
					datasetRequiredValues.addRequiredValue(spec.inputDimension, newRequiredValue);
				}
			}
		}
		
		// Now compute the source partitions for each source dataset
		for (FlowPartitionable source : subgraph.getPartitionedSources()) {
			SrcDatasetRequiredValues datasetRequiredValues = srcDatasetsMap.get(source.getFullName());
			PartitioningScheme srcScheme = partitionables.get(source.getFullName()).getPartitioningSchema();	
			// When no spec names this source, an unpartitioned source gets the single global
			// partition, Partition(null), and a partitioned one is an error.
			if (datasetRequiredValues == null) {
				// No dependency: only legit when the source is not partitioned
				logger.info("0 dependency for " + source.getFullName());
				assert srcScheme != null;
				if (!srcScheme.isPartitioned()) {
					logger.info("source " + source.getFullName() + " is not partitioned, including the global partition");
					requiredPartitions.put(source.getFullName(), Lists.newArrayList(new Partition(null)));
				} else {
					// For a partitioned source, the partition dependencies are not enough to infer
					// which partitions are needed
					throw ErrorContext.iae("for partitioned source " + source.getFullName() + ", don't have enough dependency information to compute required partitions");
				} 
				continue;
			}

			// One dimension with zero values makes the product empty. For example {d1:[x,y],
			// d2:[]} gives 2*0 = 0 rows. The source is then left out of requiredPartitions
			// entirely, not given an empty list.
			boolean foundOne0 = false; 
			for (Map.Entry<String, List<DimensionValue>> e : datasetRequiredValues.required.entrySet()) {
				if (e.getValue().size() == 0) { 
					logger.info("0 required values for dimension " + e.getKey() + " --> Not adding dependencies on " + source.getFullName());
					foundOne0 = true;
					break;					
				}
			}
			if (foundOne0) {
				continue;
			}

			// Called only when every list is non-empty, which keeps patternSize above zero in
			// cartesianProduct.
			List<Partition> out = cartesianProduct(srcScheme, datasetRequiredValues.required);
			
			for (Partition p : out) {
				// The product sets only the dimensions that are keys of required. Any produced
				// partition that fails isComplete aborts the whole computation.
				if (!p.isComplete()) {
					throw new IllegalArgumentException("List of partitions to compute is incomplete: " + p + " - scheme is " + StringUtils.join(p.getScheme().getDimensionNames(), "-"));
				}
			}
			requiredPartitions.put(source.getFullName(), out);
		}
		
		// A saved-model source that appears under its full id in srcDatasetsMap keeps its computed
		// partitions. Any other saved-model source gets the global partition.
		for (FlowComputable fc : this.subgraph.getSources()) {
			switch (fc.getType()) {
			case SAVED_MODEL:
				// Saved models without dependency information get the global partition
				if (!srcDatasetsMap.containsKey(fc.getFullId())) {
					requiredPartitions.put(fc.getFullId(), Lists.newArrayList(new Partition(null)));
				}
				break;
			default:
			}
			
		}
	}
		
	/**
	 * Row order follows the map's iteration order, which a HashMap does not fix. An empty map
	 * yields one partition with no values set. An empty value list makes patternSize zero at the
	 * division below, so callers must not pass one.
	 */
	public List<Partition> cartesianProduct(PartitioningScheme scheme, Map<String, List<DimensionValue>> vals) {
		/*
		 * Tuple expansion of the values of all dimensions:
		 * p1:[1,2] & p2:[a,b]
		 * --> [1,a], [2,a], [1,b], [2,b]
		 *
		 * The result vector is pre-allocated, then filled dimension by dimension.
		 */
		
		List<Partition> out = new ArrayList<Partition>();
		
		// compute total number of partitions (the rows of a tuple expansion table)
		int totalNbPartitions = 1;
		for (List<DimensionValue> values : vals.values()) {
			totalNbPartitions *= values.size();
		}
		
		// create an empty partition vector of appropriate size
		for (int i = 0; i < totalNbPartitions; i++) {
			out.add(new Partition(scheme));
		}
		
		// fill the vector with correct values (fill the tuple expansion table)
		int alreadyHandledProduct = 1;
		for (Map.Entry<String, List<DimensionValue>> le : vals.entrySet()) {

			// each value of the worked dimension is written repeatValue times in a row, which makes
			// a pattern of size patternSize, and this pattern is repeated repeatPattern times
			int repeatValue = alreadyHandledProduct;
			int patternSize = le.getValue().size() * repeatValue;
			int repeatPattern = totalNbPartitions / patternSize;
			
			for (int p = 0; p < repeatPattern; p++) {
				int patternBase = p * patternSize;
				for (int valIdx = 0; valIdx < le.getValue().size(); valIdx++) {
					for (int repeatIdx = 0; repeatIdx < repeatValue; repeatIdx++) {
						// In the p2 pass, valIdx 1 and repeatIdx 0 give offset 0 + 1*2 + 0 = 2, so
						// row 2 gets b.
						int offset = patternBase + (valIdx * repeatValue) + repeatIdx;
						out.get(offset).setDimensionValue(le.getKey(), le.getValue().get(valIdx));
					}
				}
			}
			
			// now the worked dimension is handled, we move forward by combining it with the previously handled values
			alreadyHandledProduct *= le.getValue().size();
		}
		
		return out;
	}
	

	/**
	 * Needs prepare_T to have run. putAll replaces entries with the same key and leaves the other
	 * entries of the subgraph's map alone.
	 */
	public void compute_NT() throws Exception {
		work_NT();
		subgraph.getSourcePartitions().putAll(requiredPartitions);
	}

    /**
     * Validation and evaluator building run before any evaluation, so an invalid spec fails before
     * anything is computed.
     */
    public void compute() throws Exception {
    	prepare_T();
    	compute_NT();
    }
    
	
	private static Logger logger = Logger.getLogger("dku.flow.compute.ip");
}
