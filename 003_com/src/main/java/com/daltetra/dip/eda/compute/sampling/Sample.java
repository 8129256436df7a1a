/*
 * Describes one cached EDA sample of a dataset: the project and selection it was drawn from, the
 * dataset signatures it was taken against, the schema at creation, the row count and whether it
 * covers the whole dataset. Its id has three '/'-separated segments (project key, dataset smart
 * name, generated key), and the static helpers map that id to a directory under caches/eda/samples
 * holding meta.json and data.csv.gz. canFulfillRequest decides whether an existing sample can be
 * reused for a new request. asFakeDataset lets the dataset writing machinery target the sample's
 * data file as if it were a filesystem dataset.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.util.Objects;

@UIModel
public class Sample extends ImmutableValueObject {
	public DataSpec dataSpec;
	public String projectKey;
	
	/**
	 * Number of rows actually written to the data file, filled in after writing completes.
	 */
	public long nbRows;
	
	/**
	 * True only when the written rows cover the full unfiltered, unpartitioned dataset under the
	 * rules of SampleManager.isSampleWholeDataset.
	 */
	public boolean isWholeDataset;
	
	/**
	 * Matched against a request's basic or legacy basic signature when deciding reuse.
	 */
	public String datasetBasicSignature;
	/**
	 * Compared with a freshly computed content signature to tell whether the sample is outdated.
	 */
	public String datasetContentSignature;
	
	/**
	 * Format "projectKey/smartName/key"; every file path of the sample is derived from it.
	 */
	public String id;
	
	/**
	 * Milliseconds since the epoch, taken before the data is written.
	 */
	public long computeTime;
	
	public Schema schema;
	
	public String containerConfName;

	public static final String META_FILE_NAME = "meta.json";
	public static final String DATA_FILE_NAME = "data.csv.gz";

	public File getDataFile() {
		return dataFile(getId());
	}

	/**
	 * For project "P1" the result is "P1/" + the dataset's smart name relative to P1 + "/" + a
	 * generated key; the caller retries until the id is unused.
	 */
	public static String generateNewSampleId(Dataset dataset, String projectKey) {
		return projectKey + "/" + dataset.getSmartName(projectKey) + "/" + SecretKeyGenerator.generate();
	}

	public String getId() {
		return id;
	}

	public StreamableDatasetSelection getSelection() {
		return dataSpec.datasetSelection;
	}

	public String getProjectKey() {
		return projectKey;
	}
	
	public AnyLoc getDatasetLoc() {
		return DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, dataSpec.inputDatasetSmartName);
	}

	public String getDatasetContentSignature() {
		return datasetContentSignature;
	}

	public String getDatasetBasicSignature() {
		return datasetBasicSignature;
	}
	
	/**
	 * Returns null for a null id; a malformed id throws IllegalArgumentException from
	 * parseSampleId. The first two segments are resolved back into a dataset location.
	 */
	public static AnyLoc getDatasetLocFromSampleId(String sampleId) {
		if (null == sampleId) {
			return null;
		}
		String[] parts = parseSampleId(sampleId);
		return DatasetLocUtils.DatasetLoc.resolveSmart(parts[0], parts[1]);
	}
	
	/**
	 * Reuse requires the same dataset location, a basic signature equal to either the current or
	 * the legacy one, the same refresh trigger, a selection equal as JSON, the same container
	 * config name, and a schema with no incompatibilities against the dataset's current schema.
	 */
	public boolean canFulfillRequest(SampleRequest request) {
		return Objects.equals(getDatasetLoc(), request.dataset.getLoc()) &&
				(Objects.equals(datasetBasicSignature, request.basicSignature) || Objects.equals(datasetBasicSignature, request.basicLegacySignature)) && 
				dataSpec.refreshTrigger == request.dataSpec.refreshTrigger &&
					JSON.jsonEquals(dataSpec.datasetSelection, request.dataSpec.datasetSelection) &&
					Objects.equals(containerConfName, request.containerConfName) &&
					SchemaComparator.findIncompatibilities(schema, request.dataset.getSchema(), true).isEmpty();
	}
	
	public Sample(String datasetBasicSignature, String datasetContentSignature, String projectKey, String id, long computeTime,
			DataSpec dataSpec, Schema schema, String containerConfName) {
		super();
		this.datasetBasicSignature = datasetBasicSignature;
		this.datasetContentSignature = datasetContentSignature;
		this.containerConfName = containerConfName;
		this.projectKey = projectKey;
		this.id = id;
		this.computeTime = computeTime;
		this.dataSpec = dataSpec;
		this.schema = schema;
	}
	
	@SuppressWarnings("unused")
	private Sample() {
		// GSON
	}
	
	/**
	 * fake filesystem dataset pointing at the sample data file (gzipped tab-separated CSV)
	 */
	public Dataset asFakeDataset() {
		// Tab-separated and gzipped, so the written file matches the data.csv.gz name and is read
		// back with the same settings.
		CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
		config.parseHeaderRow = false; // only write the csv values not the header row
		config.compress = "gz";
		// Points the fake dataset at the absolute path of this sample's data file.
		FilesystemDatasetConfig fakeConfig = new FilesystemDatasetConfig(null, getDataFile().getAbsolutePath());
		Dataset fakeDataset = new Dataset();
		fakeDataset.setFullName(getProjectKey() + "." + "this_is_not_a_real_dataset");
		fakeDataset.setType(BuiltinFSDatasets.FS_META.getType());
		fakeDataset.setParams(fakeConfig);
		fakeDataset.setFormatType(CSVFormatExtractor.META.getType());
		fakeDataset.setFormatParams(config);
		// The schema captured at creation supplies the column layout, since no header row is
		// written.
		fakeDataset.setSchema(schema);
		return fakeDataset;
	}
	
	public File getSampleDir() {
		return sampleDir(getId());
	}

	// Helpers
	private static String[] parseSampleId(String sampleId) {
		// "P1/ds/k" gives ["P1","ds","k"]; an id with more or fewer segments, including one ending
		// in "/" because split drops trailing empty strings, is rejected.
		String[] parsedSampleId = sampleId.split("/");
		if (parsedSampleId.length != 3) {
			throw new IllegalArgumentException("Invalid sample id: " + sampleId);
		}
		return parsedSampleId;
	}
	
	public static File metaFile(String sampleId) {
		return DKUFileUtils.getWithin(sampleDir(sampleId), META_FILE_NAME);
	}

	public static File dataFile(String sampleId) {
		return DKUFileUtils.getWithin(sampleDir(sampleId), DATA_FILE_NAME);
	}

	public static File sampleDir(String sampleId) {
		String[] parsedSampleId = parseSampleId(sampleId);
		// For "P1/ds/k" this resolves to samplesDir()/P1/ds/k.
		return DKUFileUtils.getWithin(samplesDir(), parsedSampleId[0], parsedSampleId[1], parsedSampleId[2]);
	}

	public static File samplesDir() {
		return ApplicationConfigurator.getFile("caches", "eda", "samples");
	}
}
