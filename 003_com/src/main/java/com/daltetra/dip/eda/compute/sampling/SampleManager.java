/*
 * Creates, finds, lists, checks and deletes EDA samples stored on disk. createSample_NT computes
 * the dataset signatures, picks an id with no existing metadata, clears its directory, then runs
 * writeSampleData inside a WriteSampleDataFutureThread through FutureService and blocks until it
 * finishes. From the returned row counts it sets nbRows and isWholeDataset, and only then writes
 * meta.json, so a sample counts as existing for findSample and listAllSamples once its metadata
 * file is present. On any failure the sample directory is deleted and the exception rethrown.
 * isProvablyOutdated_NT compares a freshly computed content signature with the stored one. The
 * instance methods touching sample files are synchronized on the service; writeSampleData is
 * static and is not.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.SilentLimitProcessorOutput;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.signature.DatasetSignatures;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SampleManager {
	
	@Autowired
	DatasetAccessService datasetAccessService;
	@Autowired
	TransactionService transactionService;
	@Autowired
	FutureService futureService;

	/**
	 * Result of the write future, used to fill nbRows and decide isWholeDataset.
	 */
	private static class WrittenSampleInfo {
		// number of rows processed by the pusher
		long nProcessedRows;
		// number of rows written to disk
		long nWrittenRows;
		// did hit max record limit?
		boolean maxRecordLimitOverReached;

		public WrittenSampleInfo(long nProcessedRows, long nWrittenRows, boolean maxRecordLimitOverReached) {
			super();
			this.nProcessedRows = nProcessedRows;
			this.nWrittenRows = nWrittenRows;
			this.maxRecordLimitOverReached = maxRecordLimitOverReached;
		}
	}

	/**
	 * Runs writeSampleData as a future so the write goes through FutureService. Only the request
	 * and the sample are serialized; the payload is rebuilt by the constructor and the result is
	 * not carried in the JSON.
	 */
	private static class WriteSampleDataFutureThread extends FutureThread<WrittenSampleInfo>{

		private final FuturePayload futurePayload;
		private SampleRequest request;
		private Sample sample;
		private WrittenSampleInfo writtenSampleInfo;

		static {
			// Registered once, when the class is initialized, so the future can be converted to
			// and from JSON.
			JSON.registerAdapter(WriteSampleDataFutureThread.class, new JSON.Adapter<WriteSampleDataFutureThread>(){
				@Override
				public WriteSampleDataFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
					JsonObject jsonObj = jsonElement.getAsJsonObject();
					SampleRequest request = ctx.deserialize(jsonObj.get("request"), SampleRequest.class);
					Sample sample = ctx.deserialize(jsonObj.get("sample"), Sample.class);
					// Goes through the constructor so futurePayload is rebuilt from the
					// deserialized request and sample.
					return new WriteSampleDataFutureThread(request, sample);
				}

				@Override
				public JsonElement serialize(WriteSampleDataFutureThread ft, Type type, JsonSerializationContext ctx) {
					JsonObject ret = new JsonObject();
					ret.add("request", ctx.serialize(ft.request));
					ret.add("sample", ctx.serialize(ft.sample));
					return ret;
				}

			});
		}

		public WriteSampleDataFutureThread(final SampleRequest request, final Sample sample) {
			super(request.authCtx);
			this.request = request;
			this.sample = sample;
			this.futurePayload = buildFuturePayload(request, sample);
		}

		private static FuturePayload buildFuturePayload(SampleRequest request, Sample sample) {
			String displayName = "Write sample:"+sample.id + "for dataset "+request.dataset.getFullName() + " with dataset selection "+request.dataSpec.datasetSelection.toString();
			FuturePayload fp = FuturePayload.newSimple("eda_build_sample", "Build EDA sample");
			// The future is targeted at the sample's project key and id.
			fp.targets.add(new FuturePayload.FuturePayloadTarget(sample.projectKey, sample.id, displayName, null));
			return fp;
		}

		@Override
		public FuturePayload getPayload() {
			return futurePayload;
		}

		@Override
		public double getDangerosity() {
			return 1d;
		}

		@Override
		public WrittenSampleInfo getResult() {
			// Null until execute has completed.
			return writtenSampleInfo;
		}

		public void execute() throws Exception {
			writtenSampleInfo = writeSampleData(request, sample);
		}
	}


	/**
	 * assumes no attached transaction
	 */
	public Sample createSample_NT(SampleRequest sampleRequest) throws Exception {
		// Throws if the calling thread has a transaction attached.
		TransactionContext.assertNoAttachedTransaction();

		Stopwatch stopwatch = Stopwatch.createStarted();
		logger.error("Started creating new sample from dataset" + sampleRequest.dataset.getFullName());

		StreamableDatasetSelection selection = sampleRequest.dataSpec.datasetSelection;
		// Both signatures cover only the selected partitions; the basic one is used for reuse
		// matching and the content one for outdatedness checks.
		String basicSignature = DatasetSignatures.computeBasicSignature(
				sampleRequest.dataset,
				selection.selectedPartitions);
		String contentSignature = DatasetSignatures.computeContentSignature(
				sampleRequest.authCtx,
				sampleRequest.dataset,
				selection.selectedPartitions);
		// Captured before the data is written, so it marks when creation started.
		final long computeTime = System.currentTimeMillis();
		
		String id;
		// An id counts as taken only when a readable meta.json exists for it, so a leftover
		// directory without metadata does not block reuse of that id.
		do {
			id = Sample.generateNewSampleId(sampleRequest.dataset, sampleRequest.projectKey);
		} while (findSample(id) != null);

		Sample sample = new Sample(
				basicSignature,
				contentSignature,
				sampleRequest.projectKey,
				id,
				computeTime,
				sampleRequest.dataSpec,
				sampleRequest.dataset.getSchema(),
				sampleRequest.containerConfName);

		// Clears any leftover files for this id, such as data from an earlier run that failed
		// before writing its metadata.
		deleteSample(sample);
		try {
			// execute the request
			WriteSampleDataFutureThread ft = new WriteSampleDataFutureThread(sampleRequest, sample);
			FutureResponse<WrittenSampleInfo> futureResponse = futureService.runFuture(ft, 0L,
					new TypeToken<FutureResponse<WrittenSampleInfo>>() {});
			// Blocks until the future reaches its final response.
			futureResponse = futureService.waitForFinalResponse(futureResponse);

			// A null result is treated as a failed write.
			if (futureResponse.result == null) {
				throw new Exception("Failed to write sample data, remote future failed.");
			}

			WrittenSampleInfo writtenSampleInfo = futureResponse.result;
			sample.nbRows = writtenSampleInfo.nWrittenRows;
			sample.isWholeDataset = isSampleWholeDataset(sampleRequest, writtenSampleInfo);
			// Metadata is written last, after the counts are set, so a sample only becomes
			// findable once its data is complete.
			writeSampleMetaFile(sample);
			logger.info("Sample " + sample.getId() + " created in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
			return sample;
		} catch (Exception e) {
			logger.error("Failed to create sample " + sample.getId() + " after " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms", e);
			// Removes partial data before rethrowing, so no half-written sample is left behind.
			deleteSample(sample);
			throw e;
		}
	}

	/**
	 * Worked cases: HEAD_SEQUENTIAL with maxRecords 1000 on an 800-row dataset leaves the limit
	 * unexceeded, giving true; on a 5000-row dataset the extra row is seen, giving false. For
	 * another method, 1000 processed and 1000 written gives true, while 1000 processed and 400
	 * written gives false.
	 */
	private static boolean isSampleWholeDataset(SampleRequest request, WrittenSampleInfo info) {
		StreamableDatasetSelection selection = request.dataSpec.datasetSelection;
		// cases of "non-whole" datasets
		if (selection.hasPartition(request.dataset) || selection.hasFilter()) {
			return false;
		} // (else) Whole dataset can be either "FULL" or "HEAD_SEQUENTIAL within limits of scan"
		if (selection.samplingMethod == SamplingParam.SamplingMethod.FULL) {
			return true;
		} else if (selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
			return ! info.maxRecordLimitOverReached;
		} else { // other methods: whole only if every processed row was written
			return info.nProcessedRows == info.nWrittenRows;
		}
	}

	/**
	 * assumes no attached transaction
	 */
	public boolean isProvablyOutdated_NT(AuthCtx authCtx, Sample sample) throws InterruptedException, DKUSecurityException, IOException, CodedException {
		// A dataset that can no longer be found counts as outdated. The read transaction covers
		// only the lookup; the signature is computed after it closes.
		TransactionContext.assertNoAttachedTransaction();
		Dataset dataset;
		try( Transaction t = transactionService.beginRead() ) {
			dataset = datasetAccessService.getOrNull(sample.getDatasetLoc());
			if (dataset == null) {
				return true;
			}
		}
		StreamableDatasetSelection selection = sample.getSelection();
		String contentSignature = DatasetSignatures.computeContentSignature(
				authCtx,
				dataset, selection.selectedPartitions);
		// StringUtils.equals treats two nulls as equal and null versus non-null as different.
		return !StringUtils.equals(contentSignature, sample.getDatasetContentSignature());
	}

	public Sample findSample(String sampleId) {
		if (sampleId == null) {
			return null;
		}
		// Returns null when no metadata exists; a malformed id throws IllegalArgumentException.
		File metaFile = Sample.metaFile(sampleId);
		return readSampleMetaFile(metaFile);
	}

	private static WrittenSampleInfo writeSampleData(SampleRequest request, Sample sample) throws Exception {
		// create the data file even if no row gets written
		FileUtils.touch(sample.getDataFile());
		ColumnFactory cf = new StreamColumnFactory();

		// The writer targets the fake dataset, so rows go to this sample's data.csv.gz in
		// overwrite mode with no partition.
		ToDatasetStreamer sampleWriter = ToDatasetStreamer.newNonSplittedNonBucketed(
				request.authCtx,
				sample.asFakeDataset(), // pass a fake
				Partition.newNP(),
				cf,
				new WarningsContext.DummyWarningsContext(),
				Output.WriteMode.OVERWRITE); // output dataset must be overwritten

		// Counts the rows that reach the writer; this becomes nWrittenRows.
		CountingProcessorOutput counter = new CountingProcessorOutput(sampleWriter.getAsOutput());
		// Works on a copy because the request's selection is the same object as the sample's
		// dataSpec selection, which is saved to meta.json; expanding variables or bumping
		// maxRecords on it would change the stored selection.
		StreamableDatasetSelection datasetSelection = (StreamableDatasetSelection) JSON.deepCopy(request.dataSpec.datasetSelection);

		// local expansion of variables for sample
		VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
		VariablesContext vc = variablesService.getForProject(sample.getProjectKey());
		// Resolves variables in the filter using the sample project's variables before the rows
		// are pushed.
		FilterDescUtils.expand(datasetSelection.filter, vc);

		// trick sampling counter to not blow up if reach max rec
		// which for interactivity sampling will intentionally be the case
		boolean maxRecordLimitOverReached = false;
		// where we write sample rows to
		ProcessorOutput writer = counter;
		SilentLimitProcessorOutput limiter = null;
		// read one extra record so the limiter can tell whether the limit was exceeded
		if (datasetSelection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
			limiter = new SilentLimitProcessorOutput(counter, datasetSelection.maxRecords);
			writer = limiter;
			// With maxRecords 1000 the pusher may read 1001 rows; the limiter passes the first
			// 1000 on to the counter and reports the limit as exceeded only if a 1001st row
			// arrives.
			datasetSelection.maxRecords++;
		}
		
		UniversalSingleThreadPusher pusher = UniversalSingleThreadPusher.prepareForCount(
				request.authCtx,
				request.dataset,
				datasetSelection, // add tricks to selection
				writer,
				cf,
				new StreamRowFactory());

		pusher.push();
		// Signals the end of the stream to the output chain after the pusher has finished.
		writer.lastRowEmitted();

		if (datasetSelection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
			maxRecordLimitOverReached = (limiter != null) && limiter.isLimitOverReached();
			// back to nominal
			datasetSelection.maxRecords--;
		}

		// Processed rows come from the pusher and written rows from the counter; they differ when
		// sampling or the limiter drops rows.
		return new WrittenSampleInfo(pusher.getProcessedRowCount(), counter.getCount(), maxRecordLimitOverReached);
	}

	/**
	 * Walks every file under the samples directory and keeps each meta.json that parses;
	 * unreadable ones are skipped after being logged.
	 */
	public synchronized List<Sample> listAllSamples() throws IOException {
		List<Sample> output = new ArrayList<>();
		for(File file : DKUFileUtils.recursiveListFiles(Sample.samplesDir())) {
			if (StringUtils.equals(file.getName(), Sample.META_FILE_NAME)) {
				Sample sample = readSampleMetaFile(file);
				if (sample != null) {
					output.add(sample);
				}
			}
		}
		return output;
	}

	/**
	 * Returns null for a missing file or for a parse or IO error, which is logged, so callers
	 * treat bad metadata as no sample.
	 */
	private synchronized Sample readSampleMetaFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			return JSON.parseFile(file, Sample.class);
		} catch(JsonParseException | IOException e) {
			logger.error("Cannot read sample metadata: "+file, e);
			return null;
		}
	}

	/**
	 * Removes the whole sample directory, both metadata and data.
	 */
	public synchronized void deleteSample(Sample sample) throws IOException {
		DKUFileUtils.deleteDirectory(sample.getSampleDir());
	}

	/**
	 * Overwrites meta.json with the sample's current fields, including nbRows and isWholeDataset.
	 */
	public synchronized void writeSampleMetaFile(Sample sample) throws IOException {
		final File metaFile = Sample.metaFile(sample.getId());
		JSON.prettyToFile(sample, metaFile);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.eda.compute.sample");
}
