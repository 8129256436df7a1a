/*
 * Serves a read-only sample dataset by building a Filesystem dataset over the selected version's
 * CSV files and delegating reads to its handler. The version comes from the dataset's params and
 * is resolved once through LoadedSampleDataset, then cached for buildReal and suggestName. Every
 * write or clear operation throws a not-supported error. getSchemaForSampleDataset reads the
 * schema of the real dataset that buildReal sets up.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.DelegateFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SampleDatasetHandler extends DelegateFSDatasetHandler {
    private final LoadedSampleDataset loaded;
    /**
     * Set on the first successful lookup in getUsedDataset; a null result is not cached and is
     * looked up again next time.
     */
    private LoadedSampleDataset.AvailableDataset cachedAvailableDataset;

    public SampleDatasetHandler(AuthCtx authCtx, LoadedSampleDataset loaded, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        this.loaded = loaded;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return new SampleDatasetMeta(loaded);
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        return new SampleDatasetTestHandler(authCtx, this);
    }
    
    private static CSVFormatConfig getCSVFormatConfig() {
        // Every sample is read as Excel-style CSV with a comma separator.
        CSVFormatConfig ret = new CSVFormatConfig();
        ret.style = CSVFormatConfig.CSVStyle.EXCEL;
        ret.setSeparatorStr(",");
        return ret;
    }

    @Override
    protected void buildReal() throws IOException {
        // The entry is dereferenced below without a null check, so the requested version must
        // exist in the loaded map.
        LoadedSampleDataset.AvailableDataset availableDataset = getUsedDataset();

        SerializedDataset realSerializedDataset = new SerializedDataset();
        realSerializedDataset.type = "Filesystem";
        realSerializedDataset.name = dataset.getName();
        realSerializedDataset.shortDesc = availableDataset.description;
        realSerializedDataset.projectKey = dataset.getProjectKey();

        FilesystemDatasetConfig subConfig = new FilesystemDatasetConfig();
        // Connection left null; the location is given only by the path of the version entry.
        subConfig.connection = null;
        subConfig.path = availableDataset.path;
        realSerializedDataset.setParams(subConfig);

        realSerializedDataset.formatType = "csv";
        realSerializedDataset.setFormatParams(getCSVFormatConfig());

        // The column list is the version entry's own list, not a copy.
        realSerializedDataset.setSchema(new Schema());
        realSerializedDataset.getSchema().columns = availableDataset.columns;

        // Marked unmanaged, consistent with createManaged and the clear methods refusing to run.
        realSerializedDataset.managed = false;

        setRealDataset(Dataset.fromSerialized(realSerializedDataset));

        // The cast assumes the factory returns a Filesystem handler for the "Filesystem" type set
        // above.
        FilesystemDatasetHandler dh = (FilesystemDatasetHandler) DatasetHandlerFactory.build(authCtx, getRealDataset());
        setRealHandler(dh);
    }

    @Override
    public boolean executeFastPostCreateOperations() {
        return false;
    }

    @Override
    public String suggestName() throws CodedException, DKUSecurityException {
        // Names the suggestion after the folder holding the data: a path of
        // samples/cities/data.csv gives "cities", and no path gives an empty name.
        return getUsedDataset().path == null ? "" : new File(getUsedDataset().path).getParentFile().getName();
    }

    private LoadedSampleDataset.AvailableDataset getUsedDataset() {
        if (cachedAvailableDataset != null) {
            return cachedAvailableDataset;
        }
        // A null version string ends up as the default "" key inside getDataset.
        String version = dataset.getParamsAs(SampleDatasetParams.class).getVersionAsString();
        cachedAvailableDataset = loaded.getDataset(version);
        return cachedAvailableDataset;
    }

    private static CodedException cannotWrite() {
        // Shared by every write entry point so they all fail with the same code and message.
        return new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED,
                "Cannot perform write operation on a sample dataset");
    }

    @Override
    public void createManaged() throws Exception {
        throw cannotWrite();
    }

    @Override
    public void clearAllData() throws Exception {
        throw cannotWrite();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        throw cannotWrite();
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        throw cannotWrite();
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor,
            WarningsContext warningsContext) throws Exception {
                
        throw cannotWrite();
    }
    
    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    public Schema getSchemaForSampleDataset() throws IOException {
        Dataset realDataset = getRealDataset();
        Schema schema = realDataset.getSchema();
        // Both a missing schema and one without columns raise an error naming the sample's dataset
        // type.
        if (schema == null || !schema.hasColumns()) {
            throw ErrorContext.iaef("The sample %s has no schema or an empty schema, please update the corresponding plugin component.", dataset.getType());
        }
        return schema;
    }

    public void checkVersionExists(String version) {
        // Checks the version passed in, not the cached one used by buildReal.
        if(loaded.getDataset(version) == null) {
            throw ErrorContext.iaef("This sample dataset has no version %s, please use a correct version or update the corresponding plugin component.", version);
        }
    }
}
