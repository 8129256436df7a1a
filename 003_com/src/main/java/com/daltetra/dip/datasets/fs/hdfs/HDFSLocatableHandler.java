package com.daltetra.dip.datasets.fs.hdfs;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.List;

/**
 * An HDFS dataset or managed folder, seen by HDFSPermissionsHandler: where it stands in HDFS and
 * which object of which project it is.
 */
public class HDFSLocatableHandler {
    private final HDFSProvider provider;
    private final AnyLoc loc;
    private final ITaggingService.TaggableType objectType;
    private final boolean singleFile;
    private final HDFSDatasetHandler datasetHandler;
    private final ManagedFolder folder;

    public HDFSLocatableHandler(HDFSDatasetHandler handler) throws IOException, DKUSecurityException, CodedException {
        this.provider = handler.getTypedProvider();
        this.loc = new AnyLoc(handler.getDataset().getProjectKey(), handler.getDataset().getName());
        this.objectType = ITaggingService.TaggableType.DATASET;
        this.singleFile = handler.isSingleFile();
        this.datasetHandler = handler;
        this.folder = null;
    }

    /** A managed folder is always a directory */
    public HDFSLocatableHandler(ManagedFolderHandler handler) throws IOException, DKUSecurityException, CodedException {
        this.provider = (HDFSProvider) handler.getProvider();
        this.folder = handler.getFolder();
        this.loc = new AnyLoc(folder.projectKey, folder.id);
        this.objectType = ITaggingService.TaggableType.MANAGED_FOLDER;
        this.singleFile = false;
        this.datasetHandler = null;
    }

    public HDFSProvider getHDFSProvider() {
        return provider;
    }

    public AnyLoc getLoc() {
        return loc;
    }

    public ITaggingService.TaggableType getObjectType() {
        return objectType;
    }

    public boolean isSingleFile() {
        return singleFile;
    }

    public String getConnectionRootWithinURIAuthority() {
        return provider.getConnectionRootWithinURIAuthority();
    }

    /** The root path of the object within the URI authority, as its settings give it */
    public String getConfiguredRootPathWithinAuthority() {
        return provider.getRoot();
    }

    /** The path the data stands at: the root directory, or the file itself for a single file */
    public String getEffectiveRootWithinAuthority() {
        return provider.getRoot();
    }

    public String getPartitionRelPath(Partition partition) throws IOException {
        if (datasetHandler != null) {
            return datasetHandler.getPartitionRelPath(partition);
        }
        return FilePartitioner.computePartitionRelPathAsFolder(partition, folder.getPartitioningSchema());
    }

    public String getRootPathUri() {
        return provider.getRootPathUri();
    }

    public List<SimpleKeyValue> getFSExtraConf() {
        return provider.getFSExtraConf();
    }
}
