/*
 * A file-system dataset handler that forwards nearly every operation to a second handler, which a
 * subclass builds lazily. The first call to getProviderInternal, getRealDataset, getRealHandler or
 * any forwarding method goes through ensureRealDatasetAndHandler. That method runs buildReal while
 * realDataset is still null. The subclass's buildReal is expected to fill both fields through
 * setRealDataset and setRealHandler. close never triggers a build, and suggestName stays abstract,
 * so those two do not depend on the real handler.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.List;

public abstract class DelegateFSDatasetHandler extends AbstractFSDatasetHandler {

    /**
     * Its being null is the only signal that decides whether buildReal still has to run; the
     * handler field is not checked.
     */
    private Dataset realDataset;
    /**
     * The target of all delegation; close also uses it to release the real handler's resources.
     */
    private AbstractFSDatasetHandler realHandler;

    public DelegateFSDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
    }

    @Override
    public synchronized void close() throws IOException {
        if (realHandler != null) {
            realHandler.close();
        }
    }

    @Override
    public FSProviderAndPath getProviderInternal(String stringPath) throws IOException, CodedException, DKUSecurityException {
        // Building happens before the lookup, so even a plain path resolution can surface an
        // IOException from buildReal.
        ensureRealDatasetAndHandler();
        return realHandler.getProviderInternal(stringPath);
    }

    /**
     * Holding the instance lock makes concurrent first callers run buildReal once; later callers
     * see realDataset set and skip it. If buildReal throws before setting realDataset, the next
     * call tries again. The asserts only fire when assertions are enabled, raising AssertionError
     * if buildReal left either field null.
     */
    private synchronized void ensureRealDatasetAndHandler() throws IOException {
        if (realDataset == null) {
            buildReal();
            assert (realDataset != null);
            assert (realHandler != null);

        }
    }

    /**
     * Triggers the build on first use, so callers never see the null that the field holds before
     * buildReal.
     */
    public Dataset getRealDataset() throws IOException {
        ensureRealDatasetAndHandler();
        return realDataset;
    }

    /**
     * buildReal must pass a non-null value here, or every later access runs buildReal again.
     */
    protected void setRealDataset(Dataset realDataset) {
        this.realDataset = realDataset;
    }

    /**
     * Every forwarding method below goes through this accessor, so each one may be the call that
     * builds the real handler.
     */
    public AbstractFSDatasetHandler getRealHandler() throws IOException {
        ensureRealDatasetAndHandler();
        return realHandler;
    }

    /**
     * Should be called within buildReal before it returns, because the forwarding methods use the
     * handler as soon as realDataset is non-null.
     */
    protected void setRealHandler(AbstractFSDatasetHandler realHandler) {
        this.realHandler = realHandler;
    }

    /**
     * Subclasses create the real dataset and handler here and store them with the two setters; it
     * runs under the instance lock.
     */
    protected abstract void buildReal() throws IOException;

    /**
     * Re-declared abstract so each subclass supplies its own name instead of taking it from the
     * real handler.
     */
    @Override
    public abstract String suggestName() throws CodedException, DKUSecurityException;

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException, CodedException, DKUSecurityException {
        // Validation is done by the real handler, so a failure to build it shows up here as an
        // IOException.
        getRealHandler().checkConfiguration();
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return getRealHandler().executeFastPostCreateOperations();
    }

    @Override
    public void executePreRenameOperations() throws IOException {
        getRealHandler().executePreRenameOperations();
    }

    @Override
    public InputSplit getSampleSplit() throws Exception {
        return getRealHandler().getSampleSplit();
    }

    @Override
    public InputSplit getSingleSplit() throws Exception {
        return getRealHandler().getSingleSplit();
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        return getRealHandler().listPartitions();
    }

    @Override
    public long getRecords() throws Exception {
        return getRealHandler().getRecords();
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        return getRealHandler().getPartitionRecords(p);
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return getRealHandler().partitionExists(p);
    }

    @Override
    public void createManaged() throws Exception {
        getRealHandler().createManaged();
    }

    @Override
    public void clearAllData() throws Exception {
        getRealHandler().clearAllData();
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        getRealHandler().clearPartitions(partitions);
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        getRealHandler().clearAllDataAndStructure();
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().getPartitionSplit(partition);
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        return getRealHandler().getFilterSplits(filter);
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        return getRealHandler().buildOutput(targetPartition, targetSplit, resplitFactor, warningsContext);
    }

    @Override
    public boolean matchesPartitioningScheme(String subFolderRelativePath) throws IOException {
        return getRealHandler().matchesPartitioningScheme(subFolderRelativePath);
    }

    @Override
    public FilePartitioner.ResolvedFilesFilterResult getRequiredFiles(InputFilter filter) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().getRequiredFiles(filter);
    }

    @Override
    public StreamsInputSplit getSplitForBucket(FilePartition fp, FileBucket bucket) throws IOException {
        return getRealHandler().getSplitForBucket(fp, bucket);
    }

    @Override
    public StreamsInputSplit getSplitForFile(FilePartition fp, FSPath p) throws IOException {
        return getRealHandler().getSplitForFile(fp, p);
    }

    @Override
    public StreamsInputSplit getGlobalSplit() throws Exception {
        return getRealHandler().getGlobalSplit();
    }

    @Override
    public StreamsInputSplit getSplitForPartitions(List<FilePartition> partitions) throws IOException {
        return getRealHandler().getSplitForPartitions(partitions);
    }

    @Override
    public StreamsInputSplit getSplitForPartition(FilePartition partition) throws IOException {
        return getRealHandler().getSplitForPartition(partition);
    }

    @Override
    public List<FSPath> enumerateFilesystem() throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().enumerateFilesystem();
    }

    @Override
    public List<FSPath> enumeratePartition(Partition partition, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().enumeratePartition(partition, enumerationSettings);
    }

    @Override
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings enumerationSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().enumerateFilesystem(prefix, enumerationSettings);
    }

    @Override
    public FSEnumerationSettings getEnumerationSettings() {
        // This method declares no checked exceptions, so an IOException from building the real
        // handler is wrapped in a RuntimeException that keeps it as the cause.
        try {
            return getRealHandler().getEnumerationSettings();
        } catch (IOException e) {
            throw new RuntimeException("Failed to get real handler to get enumeration settings", e);
        }
    }

    @Override
    public EnrichedInputStream getStream(FSPath path, FilePartition partition) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getRealHandler().getStream(path, partition);
    }

    @Override
    public String getInformationalRootPath() throws IOException, DKUSecurityException, CodedException {
        return getRealHandler().getInformationalRootPath();
    }

    @Override
    public boolean isSingleFile() throws IOException, DKUSecurityException, CodedException {
        return getRealHandler().isSingleFile();
    }

}
