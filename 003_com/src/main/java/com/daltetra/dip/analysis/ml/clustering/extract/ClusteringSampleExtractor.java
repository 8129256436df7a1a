/*
 * Builds the single full sample file that a clustering ML task trains on, and the identifiers that
 * decide when that sample must be rebuilt. getPolicyId combines the extract-before-prepare flag,
 * the resolved dataset name, the selection identifier and, when extraction happens after
 * preparation, an MD5 of the inherited pretty script text. getExpectedInstanceId_NT hashes that
 * policy id together with the dataset's semantic serialization, the script text and the analysis
 * column data. initSplitDesc builds the description, and updateSplitAndSplitDesc then streams the
 * selected rows through the preparation script into one file and records that file's name and row
 * count.
 */
package com.daltetra.dip.analysis.ml.clustering.extract;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitUtils;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.TaggableObjectHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringSampleExtractor extends SplitGenerator {

	@Autowired
	private DatasetAccessService datasetAccessService;

	@Autowired
	private ShakerStreamService shakerStreamService;
	
	@Autowired
	private TransactionService transactionService;

	/**
	 * Sampling settings: an optional dataset override, the row selection, the
	 * extract-before-prepare flag and a refresher value appended to instance ids.
	 */
	private ClusteringMLTask.ClusterSampling params;
	
	public ClusteringSampleExtractor(MLTaskLoc taskLoc, AnalysisCoreParams coreParams, ClusteringMLTask.ClusterSampling params, AuthCtx authCtx) {
		super(taskLoc, coreParams, authCtx);
		// The object is built with new rather than by Spring, so the @Autowired services stay null
		// until this call wires them; it must run before any method that reads or pushes data.
		SpringUtils.getInstance().autowire(this);
		this.params = params;
	}

	/**
	 * When the sampling settings name no dataset of their own, the analysis input dataset is used,
	 * so both ids and the extraction follow the same dataset.
	 */
	private DatasetLocUtils.DatasetLoc getDatasetLoc() {
		if (params.datasetSmartName == null) {
			return DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);
		} else {
			return DatasetLocUtils.resolveSmart(coreParams.projectKey, params.datasetSmartName);
		}
	}

	@Override
	public String getPolicyId() {
		if (params.extractBeforePrepare) {
			// No need to account for script on extract-before-prepare
			// We don't want the instance id to change just because the user added a step
			// in the script
			return "extractBeforePrepare=" + params.extractBeforePrepare + ",,ds="	+ getDatasetLoc().getSmartName(taskLoc.analysisProjectKey)	+ ",sel=("
					+ params.selection.getIdentifier() + ")";

		} else {
			// The script digest makes the policy id change whenever a preparation step is added,
			// removed or edited, which forces a new sample in this mode.
			return "extractBeforePrepare=" + params.extractBeforePrepare + ",,ds=" + getDatasetLoc().getSmartName(taskLoc.analysisProjectKey) +

					",script=" + DigestUtils.md5Hex(scriptStepsPrettyStr) +

					",sel=(" + params.selection.getIdentifier() + ")";
		}
	}
	
	@Override
	public String getExpectedInstanceId_NT() throws IOException {
		Dataset dataset = null;
		// The dataset definition is read inside a short read transaction that closes before
		// hashing; only the loaded object is used afterwards.
		try (Transaction t = transactionService.beginRead()) {
			dataset = datasetAccessService.getMandatory(getDatasetLoc());
		}
		// The refresher value is appended outside the MD5, so changing it alone yields a new
		// instance id even when dataset, script and dictionaries are unchanged, e.g. "<md5>-1"
		// becomes "<md5>-2".
		return DigestUtils.md5Hex(getPolicyId() + "-" + 

				TaggableObjectHashComputer.getJsonForHash(dataset.serialize(), HashFormat.SEMANTIC) + "-" + 

				scriptStepsStr + "-" + 
				
				// TO be as reactive as possible to changes in the dictionaries
				JSON.json(coreParams.script.analysisColumnData)
				
		) + "-" + params.instanceIdRefresher;
	}

	@Override
	public SplitDesc initSplitDesc(String expectedPolicyId, String expectedInstanceId, Schema schema) {
		// The description keeps a JSON deep copy of the sampling settings alongside the policy id,
		// instance id and schema.
		return new SplitDesc(expectedPolicyId, expectedInstanceId, JSON.deepCopy(params), schema);
	}

	@Override
	public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
		Dataset dataset = null;
		try (Transaction t = transactionService.beginRead()) {
			dataset = datasetAccessService.getMandatory(getDatasetLoc());
		}
		
		RowFactory rf = new StreamRowFactory();
		ColumnFactory cf = new StreamColumnFactory();
		
		File fullPath = SplitUtils.getMlTaskFullSetFile(taskLoc, expectedInstanceId);
			
		// Rows flow from the dataset pusher, through the script pipeline built below, into this
		// counting writer, which writes one file under the task's full-set location for this
		// instance id.
		CountingProcessorOutput fullWriter = SplitUtils.getWriterToSingleFile(fullPath, splitDesc.schema, cf);
				
		try {
			ProcessorOutput fullPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, fullWriter, cf, rf);
		
			UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, fullPipeline, cf, rf);

			ustp.setDatasetSelection(params.selection);
		
			ustp.push();
		} catch (Exception e) {
			// On any push failure the writer is still finished so the file is closed; an error
			// while finishing is attached as suppressed, so the original exception is the one
			// rethrown.
			try {
				fullWriter.lastRowEmitted();
			} catch (Exception e2) {
				e.addSuppressed(e2);
			}
			throw e;
		}
		fullWriter.lastRowEmitted();
		
		// Only the bare file name is stored; the location is rebuilt from the task and instance id
		// when the file is needed again.
		splitDesc.fullPath = fullPath.getName();
		// The row count comes from the counting writer, so it reflects rows after selection and
		// script processing, not rows read from the dataset.
		splitDesc.fullRows = fullWriter.getCount();
		return splitDesc;
	}
}
