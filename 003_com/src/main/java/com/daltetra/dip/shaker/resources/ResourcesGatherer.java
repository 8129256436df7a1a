/*
 * Collects every local file a streaming shaker job needs, ships those files under unique names and
 * turns them back into local files on the other side. On the submitting side, gatherAndCompute
 * fills allResourceFiles from several sources, keyed by resource ID: processor requirements,
 * Python packages and interpreters, serialized dependency datasets and contributed processors.
 * computeMapping then turns that map into a flat list of files to ship plus an ID-to-file-name
 * mapping, zipping any directory because the distributed cache keeps no directory structure. On
 * the receiving side, the static getLocalResourceFiles uses that mapping to find each shipped file
 * among the local paths and unzip archives, and loadContributedProcessors registers the
 * contributed processors from the result.
 */
package com.daltetra.dip.shaker.resources;

import com.daltetra.dip.DatasetDependency;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.contribs.PythonContrib;
import com.daltetra.dip.contribs.PythonContribService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.mrimpl.models.SerializedPythonContribs;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.udf.PythonContribProcessor;
import com.daltetra.dip.shaker.sampleio.SampleWriter;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ResourcesGatherer} is responsible for bundling up all
 * files that are required by a streaming shaker job:
 * Python processors, contributions, etc
 * 
 * Also handles how they are mapped over inside the Hadoop container.
 */
public class ResourcesGatherer {
	/**
	 * Used to resolve and read the datasets that script steps depend on.
	 */
	@Autowired
	private DatasetAccessService datasetAccessService;
	
	/**
	 * Passed to YarnPythonBinResourcesGatherer to resolve the Python interpreter for each code
	 * env.
	 */
	@Autowired
	private CodeEnvResolutionService codeEnvResolutionService;
	
	/**
	 * Resource ID to local file or directory, filled by the gather methods; a later put with the
	 * same ID replaces the earlier file.
	 */
	Map<String, File> allResourceFiles = new HashMap<String, File>();
	
	/**
	 * Resource ID to bare file name, as the file will be named once shipped; built only by
	 * computeMapping.
	 */
	HashMap<String, String> resourceMapping = new HashMap<>();
	/**
	 * Files to ship, in the order computeMapping visits allResourceFiles; directories appear here
	 * as their zip.
	 */
	List<File> resourceFiles = new ArrayList<>();

	//
	//  Gather resources
	//
	
	public void gatherResources(List<ScriptStep> steps) throws Exception {
		// The pipeline is built only to enumerate its processors, so it uses a fake pipeline
		// context rather than a real one.
		StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(steps, BaseProcessorsFactory.PipelineContext.fakePipelineContext(), false);
		for (Object o : streamPipeline.allProcessors) {
            if (o instanceof ProcessorWithResourceFiles) {
                ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)o;
                allResourceFiles.putAll(rproc.gatherRequirements());
            }		
            // Processors wrapped in an SRPAdapter are unwrapped so their requirements are
            // collected as well.
            if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
                ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)((SRPAdapter) o).getProcessor();
                allResourceFiles.putAll(rproc.gatherRequirements());            	
            }
		}	
	}
	
	/**
	 * Dump the Python packages, libs and interpreter definitions, and gather them as resources
	 */
    public void dumpAndGatherYarnPythonBins(List<ScriptStep> steps, String projectKey, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Python packages, lib folders and the interpreter definition file are merged in under
        // their own IDs.
        allResourceFiles.putAll(new YarnPythonBinResourcesGatherer(codeEnvResolutionService).dumpAndGather(steps, projectKey, authCtx, logger));
    }
	
	/*
	 * Dump the datasets needed out to disk to be read as dataset dependencies
	 */
	public void dumpAndGatherAdditionalDatasets(AuthCtx authCtx, String recipeProjectKey, List<ScriptStep> steps) throws Exception {
        // Steps can read other datasets; the merge collapses repeated dependencies before anything
        // is dumped.
        List<ShakerRecipeService.StepDependency> additionalDeps = ShakerRecipeService.determineAdditionalDependencies(steps);
        List<DatasetDependency> deduplicatedDeps = ShakerRecipeService.mergeDatasetDependencies(FluentIterable.from(additionalDeps).transform(new Function<ShakerRecipeService.StepDependency, DatasetDependency>(){
            @Override
            public DatasetDependency apply(ShakerRecipeService.StepDependency stepDependency) { return stepDependency.dependency; }
        }).toList());
        for (DatasetDependency dep : deduplicatedDeps) {
        	DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(recipeProjectKey, dep.datasetSM);
        	Dataset dataset = datasetAccessService.getMandatory(loc);
            logger.info("Gathering additional dataset " + dataset.getFullName());
            // A null column list means every column is needed, so the schema is left unfiltered
            // below.
            if (dep.columnNames != null) {
                logger.info("Keep only relevant columns : " + StringUtils.join(dep.columnNames, ", "));
            } else {
                logger.info("Keep only relevant columns : they are all required");                            		
            }
            Schema schema = dataset.getSchema();
            if (dep.columnNames != null) {
            	schema = schema.filter(dep.columnNames);
            }
            // The temp file name includes the dataset's smart name, so different dependencies get
            // different file names.
            File tempDatafile = FlowJobUtils.getJobTempFile("shaker-hadoop", "stepdep_dataset_" + loc.getSmartName(recipeProjectKey), "dss1");
            // The whole dataset is streamed into the sample file; try-with-resources closes the
            // writer before its length is logged.
            try (SampleWriter sw = new SampleWriter(tempDatafile, true)) {
                ColumnFactory cf = new StreamColumnFactory();
                RowFactory rf = new StreamRowFactory();
                ProcessorOutput sampleOutput = sw.writeFromProcessor(schema, cf);
                UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), sampleOutput, cf, rf);
            }
            logger.info("Serialized it to file " + tempDatafile +", size = " + tempDatafile.length());
            // The resource ID "dku.shaker.dependency." plus the smart name is how the job finds
            // this dataset again.
            allResourceFiles.put("dku.shaker.dependency." + loc.getSmartName(recipeProjectKey), tempDatafile);
        }   
	}
	
	/*
	 * Dump the contributed Python processors to disk
	 */
	public void dumpAndGatherPythonProcessors() throws Exception {
        // Every contribution known to the service is serialized, whether or not a step uses it.
        List<PythonContrib> contributedProcessors = new ArrayList<>(PythonContribService.getInstance().getContribs());
        logger.info("Serialized " + contributedProcessors.size() + " Python processor(s)");
        File tempDatafile = FlowJobUtils.getJobTempFile("shaker-hadoop", "contributed_python_processors", "json");
        JSON.prettyToFile(new SerializedPythonContribs(contributedProcessors), tempDatafile);
        // loadContributedProcessors reads this same "dku.shaker.contrib" ID back on the job side.
        allResourceFiles.put("dku.shaker.contrib", tempDatafile);
	}
	
	/**
	 * Compute the remapping of local files to the MR driver machine
	 * Distributed cache does not preserve directory structure, we need to zip
	 * directories over.
	 */
	public void computeMapping() throws IOException {
		for (Map.Entry<String, File> entry : allResourceFiles.entrySet()) {
			logger.info("Job required file " + entry.getKey() + " -> " + entry.getValue());
			// A directory is zipped and the zip is shipped instead, so the mapping points to the
			// zip's file name.
			if (entry.getValue().isDirectory()) {
				logger.info("Adding a directory -> zip it");
				File zipFileNoExt = FlowJobUtils.getJobTempFile("shaker-hadoop", "shadoop-zip-" + entry.getKey(), "zip");
				// ".zip" is added so getLocalResourceFiles recognizes the file as an archive and
				// extracts it.
				File zipFile = new File(zipFileNoExt.getAbsolutePath() + ".zip");                
				ZipUnzipDir.zipDirectory(entry.getValue(), zipFile);
				String filename = zipFile.getName();
				// Shipped files are matched by bare name only, so two resources with the same file
				// name would be ambiguous and are rejected.
				if (resourceMapping.containsValue(filename)) {
					throw new RuntimeException("Each resource must be named differently (" + filename + ")"); 
				} 
				resourceMapping.put(entry.getKey(), filename);
				resourceFiles.add(zipFile);
			} else {
				String filename = entry.getValue().getName();
				if (resourceMapping.containsValue(filename)) {
					throw new RuntimeException("Each resource must be named differently (" + filename + ")"); 
				} 
				resourceFiles.add(entry.getValue());
				resourceMapping.put(entry.getKey(), filename);
			}
		}
	}
	
	/**
	 * Order matters: every gather or dump step must finish before computeMapping reads
	 * allResourceFiles.
	 */
	public void gatherAndCompute(AuthCtx authCtx, String projectKey, List<ScriptStep> steps) throws Exception {
		gatherResources(steps);
		dumpAndGatherYarnPythonBins(steps, projectKey, authCtx);
		dumpAndGatherAdditionalDatasets(authCtx, projectKey, steps);
		dumpAndGatherPythonProcessors();
		computeMapping();
	}
	
	public List<File> getResourceFiles() {
		return resourceFiles;
	}
	public Map<String, String> getResourceMapping() {
		return resourceMapping;
	}
	
	/**
	 * Convenience method to get local mapping (that's less ok for Shadoop itself)
	 */
	public Map<String, String> getFullLocalPathResourceMapping() {
		Map<String, String> reverse = Maps.newHashMap();
		for (Map.Entry<String, String> e : resourceMapping.entrySet()) {
			reverse.put(e.getValue(), e.getKey());
		}
		Map<String, String> ret =  Maps.newHashMap();
		for (File f : resourceFiles) {
			String filename = f.getName();
			if (reverse.containsKey(filename)) {
				ret.put(reverse.get(filename), f.getAbsolutePath());
			}
		}
		return ret;
	}
	
	//
	//  Get resources & map them
	//
	
	public static Map<String, File> getLocalResourceFiles(Map<String, String> resourceMapping, List<String> localFiles) throws ZipException, IOException {
		Map<String, File> ret = new HashMap<String, File>();
		for (Map.Entry<String,String> entry : resourceMapping.entrySet()) {			
			String filename = entry.getValue();			
			String resourceID = entry.getKey();
			
			String foundPath = null;
			logger.info("Looking for resource " + filename + " in localFiles");
			for (String currentFile : localFiles) {
				String[] chunks = currentFile.split("/");
				String currentFilename = chunks[chunks.length - 1];
				if (StringUtils.equals(currentFilename, filename)) {
					foundPath = currentFile;
					break;					
				}
			}
			
			if (foundPath == null) {
				logger.error("Did not find resource " + filename + " in localFiles: " + localFiles);
				throw new Error("Did not find resource file " + filename);
			}
			
			logger.info("Distributed cache has file : " + foundPath);
			if (foundPath.endsWith(".zip")) {
				File newPath = new File(foundPath + "__" + entry.getKey());
				logger.info("unzip temporary file to " + newPath);
				ZipUnzipDir.extractFolder(new File(foundPath), newPath);
				logger.info("Reassign file " + resourceID + " to path " + newPath);
				ret.put(resourceID, newPath);
			} else {
				logger.info("Reassign file " + resourceID + " to path " + foundPath);
				ret.put(resourceID, new File(foundPath));
			}
		}
		return ret;
	}

	/**
	 * Unserialize the contributed Python processors and add them to the
	 * global processor list
	 */
	public static void loadContributedProcessors(Map<String, File> resourceMap) throws IOException {
		// A missing contribution resource means no processors are registered, and this is not an
		// error.
		File contributedProcessorsFile = resourceMap.get("dku.shaker.contrib");
		if (contributedProcessorsFile != null) {
			SerializedPythonContribs contributedProcessors = JSON.parseFile(contributedProcessorsFile, SerializedPythonContribs.class);
			for (PythonContrib contrib : contributedProcessors.contribs) {			
				// Only the processor's meta is registered with the factory; the second constructor
				// argument is null.
				BaseProcessorsFactory.addBuiltinProcessor(new PythonContribProcessor(contrib, null).getMeta());
			}
		}
	}
		
	private static Logger logger = Logger.getLogger("dku.shaker.resources");	
}
