/*
 * Model of a managed folder: a taggable, partitionable object holding its name, storage type,
 * file-system connection params, partitioning, file selection, flow options, metrics and checks.
 * The DAO sets projectKey and id from the file's location, and buildHandler gives access to the
 * folder's files. registerJsonAdapter installs a Gson deserializer that reads each key separately
 * and picks the concrete params class from the stored type through DatasetHandlerFactory, so
 * params come back as the config class of that storage type rather than the declared base class.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A managed folder, that is a set of files.
 */
@UIModel
public class ManagedFolder extends TaggableObjectsService.TaggableObject implements Partitionable {

    /**
     * Marked to be left out of the stored file; FilesBasedManagedFolderDAO fills it from the file
     * path on load, as it does for id.
     */
    @JSON.FileTransient
    public String projectKey;

    @JSON.FileTransient
    public String id;

    public String name;
    public String contentType;
    /**
     * Storage type name; the deserializer uses it to choose the params class, and the copier
     * compares it with "HDFS".
     */
    public String type;

    /**
     * Declared as the base config class, but holds whatever class DatasetHandlerFactory maps the
     * type to.
     */
    public AbstractFSDatasetHandler.AbstractFSConfig params;

    public PartitioningScheme partitioning;

    public ManagedFolderSelection selection;

    /**
     * Starts non-null, like metrics and checks below; the deserializer replaces these only when
     * the JSON has the key.
     */
    public SerializedDataset.FlowOptions flowOptions = new SerializedDataset.FlowOptions();

    public ProbesSet metrics = new ProbesSet();
    public ChecksSet checks = new ChecksSet();

    private static DKULogger logger = DKULogger.getLogger("dku.managedfolders");

    public ManagedFolder() {
    }

    public ManagedFolder(String projectKey, String id) {
        this.projectKey = projectKey;
        this.id = id;
    }

    /**
     * Shallow copy: object fields such as params, tags, metrics, checks and partitioning are
     * shared with the original, so changing one of them through either folder changes both.
     */
    public ManagedFolder(ManagedFolder other) {
        Preconditions.checkNotNull(other, "Can't copy null folder");
        projectKey = other.projectKey;
        id = other.id;
        description = other.description;
        name = other.name;
        contentType = other.contentType;
        type = other.type;
        params = other.params;
        shortDesc = other.shortDesc;
        checklists = other.checklists;
        creationTag = other.creationTag;
        versionTag = other.versionTag;
        flowOptions = other.flowOptions;
        tags = other.tags;
        metrics = other.metrics;
        checks = other.checks;
        partitioning = other.partitioning;
        selection = other.selection;
        customFields = other.customFields;
    }

    public String getType() {
        return type;
    }

    public AbstractFSDatasetHandler.AbstractFSConfig getParams() {
        return params;
    }

    public void setParams(AbstractFSDatasetHandler.AbstractFSConfig params) {
        this.params = params;
    }

    public <T extends DatasetHandler.DatasetParams> T getParamsAs(Class<T> clazz) {
        // Throws ClassCastException when params is not of the requested class; null params come
        // back as null.
        return clazz.cast(getParams());
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MANAGED_FOLDER;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public SerializedDataset.FlowOptions getFlowOptions() {
        return flowOptions;
    }

    @Override
    public PartitioningScheme getPartitioningSchema() {
        // Never returns null; an empty scheme stands in when no partitioning is set.
        return partitioning == null ?
                new PartitioningScheme() :
                partitioning;
    }

    public boolean isPartitioned() {
        // A scheme with zero dimensions counts as not partitioned, the same as a missing scheme.
        return partitioning != null && partitioning.getDimensionNames().size() > 0;
    }

    @Override
    public String getName() {
        // Returns the id, while the user-facing name field is returned by getDisplayName.
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public ManagedFolderHandler buildHandler(AuthCtx authCtx) {
        // Each call builds a new handler; the copier closes every one it opens with
        // try-with-resources.
        return new ManagedFolderHandler(authCtx, this);
    }

    public String getSmartName(String contextProjectKey) {
        return getLoc().getSmartName(contextProjectKey);
    }

    /**
     * Only after this call does JSON use the custom deserializer for ManagedFolder.
     */
    public static void registerJsonAdapter() {
        JSON.registerAdapter(ManagedFolder.class, new JsonDeserializer<ManagedFolder>() {
            @Override
            public ManagedFolder deserialize(JsonElement elt, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject json = elt.getAsJsonObject();
                ManagedFolder folder = new ManagedFolder();
                // Every optional key is read only when present; absent keys leave the constructor
                // defaults, that is null or the fresh FlowOptions, ProbesSet and ChecksSet.
                if (json.has("projectKey"))
                    folder.projectKey = json.get("projectKey").getAsString();
                if (json.has("id"))
                    folder.id = json.get("id").getAsString();
                if (json.has("checklists"))
                    folder.checklists = ctx.deserialize(json.get("checklists"), Checklists.class);
                if (json.has("creationTag"))
                    folder.creationTag = ctx.deserialize(json.get("creationTag"), VersionTag.class);
                if (json.has("versionTag"))
                    folder.versionTag = ctx.deserialize(json.get("versionTag"), VersionTag.class);
                if (json.has("description"))
                    folder.description = json.get("description").getAsString();
                if (json.has("shortDesc"))
                    folder.shortDesc = json.get("shortDesc").getAsString();
                if (json.has("tags"))
                    folder.tags = ctx.deserialize(json.get("tags"), List.class);
                if (json.has("name"))
                    folder.name = json.get("name").getAsString();
                if (json.has("contentType"))
                    folder.contentType = json.get("contentType").getAsString();
                if (json.has("partitioning"))
                    folder.partitioning = ctx.deserialize(json.get("partitioning"), PartitioningScheme.class);
                if (json.has("selection"))
                    folder.selection = ctx.deserialize(json.get("selection"), ManagedFolderSelection.class);
                if (json.has("flowOptions"))
                    folder.flowOptions = ctx.deserialize(json.get("flowOptions"), SerializedDataset.FlowOptions.class);
                if (json.has("checks"))
                    folder.checks = ctx.deserialize(json.get("checks"), ChecksSet.class);
                if (json.has("metrics"))
                    folder.metrics = ctx.deserialize(json.get("metrics"), ProbesSet.class);

                // "type" is the one key read without a has() check, so JSON without it cannot be
                // deserialized.
                String dtype = json.get("type").getAsString();
                folder.type = dtype;

                try {
                    // For example, a type that getParamsClass resolves to class C makes params
                    // deserialize as C.
                    Class<? extends DatasetHandler.DatasetParams> paramsClass = DatasetHandlerFactory.getParamsClass(dtype);
                    if (json.has("params"))
                        folder.params = ctx.deserialize(json.get("params"), paramsClass);
                } catch (Error e) {
                    logger.error("Error instantiating dataset handler for type " + dtype, e);
                }
                if (json.has("customFields"))
                    folder.customFields = json.getAsJsonObject("customFields");

                return folder;
            }
        });
    }
}
