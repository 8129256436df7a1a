/*
 * Computes the choices offered when creating a managed dataset, managed folder or streaming
 * endpoint, and builds or saves a dataset from the chosen settings. getOptionsForRecipe and
 * getOptionsNoContext gather candidate connections through addAllConnections, addAllSQLConnections
 * or addAllCustomFSProviders, attach format choices from getFormats, reorder them by recipe inputs
 * and configured preferences, and finally add partitioning choices through handlePartitioning. The
 * partitioning option ids built there ("copy:dataset:..." or "copy:folder:...") come back in
 * ManagedDatasetCreationSettings, and getPartitionableFromPartitioningOptionId resolves them when
 * prepare, prepareCopyPartitioning or create builds the Dataset. Other public methods list
 * connections usable for file uploads and the dataset types creatable with or without a
 * connection. Defaults come from project creation settings, or from the global ones when the
 * project sets useGlobal.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AthenaConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.DatabricksVolumeConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.NonWritableConnection;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.connections.StreamingConnection;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuilder;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuildersRegistry;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.sharepointonline.SharePointOnlineListDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.i18n.BackendTranslationService;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.ManagedDatasetConnection;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManagedDatasetsCreationService {

    /**
     * Connection-specific part of a creation request; prepare and prepareCopyPartitioning hand
     * this object as-is to the dataset meta's fillManagedDatasetParams.
     */
    public static class ManagedDatasetCreationSpecificSettings {
        /**
         * One of the FormatOptionId values that getFormats offered for the chosen connection.
         */
        public FormatOptionId formatOptionId;
        public String overrideSQLCatalog;
        public String overrideSQLSchema;
        public String overrideSQLTableName;
        public String overrideIcebergNamespace;
    }

    /**
     * Creation request consumed by prepare, prepareCopyPartitioning and create. prepare ignores
     * connectionId when inlineDataset is true; prepareCopyPartitioning, and therefore create,
     * always resolves connectionId.
     */
    public static class ManagedDatasetCreationSettings {
        public String connectionId;
        /**
         * Expected to be an id produced by handlePartitioning; null or a value without a "copy:"
         * prefix means no partitioning is copied.
         */
        public String partitioningOptionId;
        /**
         * Replaces the connection's main managed dataset type, but only when the connection is an
         * FSProviderizableConnection.
         */
        public String typeOptionId;
        /**
         * When true, prepare builds an "Inline" dataset with no connection at all.
         */
        public boolean inlineDataset;
        public boolean preserveOrder;
        public String zone;
        /**
         * When true, create drops the new dataset from the never-built computables cache right
         * after saving it.
         */
        public boolean markCreatedAsBuilt;

        public ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetCreationSpecificSettings();
    }

    /**
     * Format choices offered per connection by getFormats and turned into format type and params
     * by setFormat; JSON and STRING have no case in setFormat, so they reach its default branch
     * and leave the dataset's format untouched.
     */
    public enum FormatOptionId {

        // HDFS & filesystems
        CSV_ESCAPING_NOGZIP_FORHIVE, // CSV escaped, no gzip
        CSV_UNIX_GZIP, // CSV UNIX-style, gzip
        CSV_EXCEL_GZIP, // CSV Excel-style, gzip
        CSV_EXCEL_GZIP_BIGQUERY, // CSV Excel-style, gzip, for BigQuery sync
        CSV_NOQUOTING_NOGZIP_FORPIG, // CSV with no quoted cells, no gzip

        // Common
        PARQUET_HIVE, // Hadoop parquet
        AVRO, // Avro format

        //HDFS specific
        ORC, // Native ORC for Hive

        // Streaming
        JSON,
        STRING,
    }

    public static class ConnectionOption {
        public String id;
        public String connectionName;
        public String connectionDisplayName;
        public String connectionDescription;
        public String connectionType;

        public List<String> fsProviderTypes; // for connections that support the FSProvider system

        public List<FormatOption> formats = new ArrayList<>();

        /**
         * Copied from the SQL connection's naming rule in addAllConnections; left false for every
         * other connection kind.
         */
        public boolean canOverrideSQLCatalog;
        public String unoverridenSQLCatalog;
        public boolean canOverrideSQLSchema;
        public String unoverridenSQLSchema;

        /**
         * Stays true unless addAllConnections reads the connection property for an
         * AbstractSQLConnection.
         */
        public boolean canFetchCatalogs = true;
        public boolean canFetchSchemas = true;

        /**
         * Filled only for IcebergConnection from its params.
         */
        public boolean canOverrideIcebergNamespace;
        public String unoverridenIcebergNamespace;

    }

    public static class FormatOption {
        public FormatOptionId id;
        public String label;

        public FormatOption() {}

        public FormatOption(FormatOptionId id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * The id has the form "copy:dataset:<fullName>" or "copy:folder:<fullName>", which
     * getPartitionableFromPartitioningOptionId parses back.
     */
    public static class PartitioningOption {
        public String id;
        public String label;

        public PartitioningOption() {}

        public PartitioningOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * inputPartitionings come from the recipe's partitioned inputs; projectPartitionings hold one
     * entry per distinct partitioning scheme found in the project.
     */
    public static class CreationOptions {
        public List<ConnectionOption> connections = new ArrayList<>();
        public List<PartitioningOption> inputPartitionings = new ArrayList<>();
        public List<PartitioningOption> projectPartitionings = new ArrayList<>();
    }

    /**
     * Fills both partitioning lists of ret. With a recipe, every partitioned dataset or managed
     * folder input becomes a "Same as" option; with a null recipe only the project-wide list is
     * built. Input items resolving to other computable types add nothing.
     */
    private void handlePartitioning(String projectKey, SerializedRecipe recipe, CreationOptions ret, String lang) throws IOException {
        if(recipe != null) {
            for(SerializedRecipe.InputRole ir : recipe.getInputsUnsafe().values()) {
                for(SerializedRecipe.RecipeInput ri : ir.items) {
                    // Refs are resolved against the recipe's own project key, while the projectKey
                    // argument is used for the label and the project scan below.
                    FlowComputable fc = cfrService.get(recipe.projectKey, ri.ref);
                    if(fc.getType() == FlowComputable.FCType.DATASET) {
                        Dataset dataset = ((FlowDataset)fc).getMandatoryUnsafe(datasetsDAO);
                        if(dataset.getPartitioningSchema().isPartitioned()) {
                            // The translation falls back to "Same as <ref>" and the raw ref is
                            // used as the label's object for datasets.
                            String label = (translationService.translateNoContext(lang,
                                    "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.SAME_AS", "Same as " + ri.ref, "object", ri.ref));
                            logger.warn(label);
                            ret.inputPartitionings.add(new PartitioningOption("copy:dataset:" + dataset.getFullName(), label));
                        }
                    }
                    if(fc.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
                        ManagedFolder folder = ((FlowManagedFolder)fc).getManagedFolder();
                        if(folder.getPartitioningSchema().isPartitioned()) {
                            // Folders in the current project are labelled by name, others by full
                            // name; e.g. with projectKey "P", a folder "raw" of project P is shown
                            // as "raw" while one of project Q shows its full name.
                            String smartLabel = StringUtils.equals(projectKey, folder.projectKey) ? folder.name : folder.getFullName();
                            String label = translationService.translateNoContext(lang,
                                    "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.SAME_AS", "Same as " + smartLabel, "object", smartLabel);
                            ret.inputPartitionings.add(new PartitioningOption("copy:folder:" +folder.getFullName() , label));
                        }
                    }
                }
            }
        }
        // Offer the partitioning schemes already used by datasets and folders of the project
        Multimap<PartitioningScheme, Object> map = HashMultimap.create();
        for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
            if (sds.partitioning != null) {
                PartitioningScheme scheme = sds.partitioning;
                if (scheme.isPartitioned()) {
                    map.put(scheme, sds);
                }
            }
        }

        for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
            if (mf.partitioning != null) {
                PartitioningScheme scheme = mf.partitioning;
                if (scheme.isPartitioned()) {
                    map.put(scheme, mf);
                }
            }
        }

        // Each distinct scheme yields exactly one project option, pointing at a representative
        // object and labelled with how many objects share that scheme.
        for(PartitioningScheme scheme : map.keySet()) {
            List<Object> coll = Lists.newArrayList(map.get(scheme).iterator());
            // Puts datasets before folders so the representative is a dataset whenever one shares
            // the scheme; e.g. [folder F, dataset D] becomes [D, F] and the option id is
            // "copy:dataset:...". Collections.sort is stable, so order within each kind is kept.
            Collections.sort(coll, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    int va = a instanceof SerializedDataset ? 0 : 1;
                    int vb = b instanceof SerializedDataset ? 0 : 1;
                    return va - vb;
                }
            });
            // coll cannot be empty because a key only exists in the multimap once a value was put
            // under it.
            Object first = coll.get(0);
            int datasetCount = 0;
            int folderCount = 0;
            for (Object o : coll) {
                datasetCount += o instanceof SerializedDataset ? 1 : 0;
                folderCount += o instanceof ManagedFolder ? 1 : 0;
            }
            List<String> objectCounts = Lists.newArrayList();
            // Builds the count phrases with singular and plural keys; e.g. 3 datasets and 1 folder
            // give "3 datasets" and "1 folder" with the English fallbacks.
            if(datasetCount == 1) objectCounts.add(translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.ONE_DATASET", "1 dataset"));
            else if (datasetCount > 1) {
                String label = translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.DATASETS", datasetCount + " datasets", "count", String.valueOf(datasetCount));
                objectCounts.add(label);
            }
            if(folderCount == 1) objectCounts.add(translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.ONE_FOLDER", "1 folder"));
            else if (folderCount > 1) {
                String label = translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.FOLDERS", folderCount + " folders", "count", String.valueOf(folderCount));
                objectCounts.add(label);
            }
            // Joins the phrases with the translated separator, e.g. "3 datasets and 1 folder";
            // with a single kind present there is no separator.
            String counts = Joiner.on(translationService.translateNoContext(lang, "GLOBAL.AND_SEPARATOR", " and ")).join(objectCounts);
            if (first instanceof SerializedDataset) {
                SerializedDataset sds = (SerializedDataset) first;
                // Datasets are referenced as projectKey.name, while folders below use
                // projectKey.id; getPartitionableFromPartitioningOptionId resolves either form
                // against the project.
                String fullName = sds.projectKey + "." + sds.name;
                // Example label with English fallback: "<scheme description> (same as 2 datasets
                // and 1 folder)".
                String label = translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.SAME_AS_SMALL",scheme.describe() + " (same as " + counts + ")", BackendTranslationService.toMap("column", scheme.describe(), "counts", counts));
                ret.projectPartitionings.add(new PartitioningOption("copy:dataset:" + fullName, label));
            } else if (first instanceof ManagedFolder) {
                ManagedFolder mf = (ManagedFolder) first;
                String fullName = mf.projectKey + "." + mf.id;
                String label = translationService.translateNoContext(lang, "MANAGED_DATASETS_CREATION_SERVICE.PARTITIONING.SAME_AS_SMALL", scheme.describe() + " (same as " + counts + ")", BackendTranslationService.toMap("column", scheme.describe(), "counts", counts));
                ret.projectPartitionings.add(new PartitioningOption("copy:folder:" + fullName, label));
            }
        }
    }

    /**
     * Used when the output role must be SQL: keeps connections that allow managed datasets, are
     * proper SQL, are freely usable by the caller and are not of the one excluded SQL connection
     * class. Unlike addAllConnections it sets no formats and no catalog or schema override flags.
     */
    private void addAllSQLConnections(AuthCtx authCtx, CreationOptions ret) throws IOException {
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            if (!c.allowManagedDatasets || !c.isProperSQL() || !c.isFreelyUsableBy(authCtx) || c instanceof AthenaConnection) {
                continue;
            }
            ConnectionOption co = new ConnectionOption();
            co.id = c.name;
            co.connectionName = c.name;
            co.connectionDisplayName = c.name;
            co.connectionDescription = c.description;
            co.connectionType = c.getType();
            ret.connections.add(co);
        }
    }

    /**
     * Adds one ConnectionOption per stored connection that passes every filter: data storing,
     * streaming kind matching forStreamingEndpoints, writable, allowing managed folders or
     * datasets depending on forFolders, freely usable, and within onlyIfTypes when that set is not
     * null. rm only influences which formats getFormats offers.
     */
    private void addAllConnections(AuthCtx authCtx, String projectKey, CreationOptions ret, Set<String> onlyIfTypes, RecipeMeta rm, boolean forFolders, boolean forStreamingEndpoints) throws IOException {
        // Shared across the whole loop so addHdfsableFormats logs the reason for missing Parquet
        // and ORC at most once per call, however many connections fail the same way.
        final AtomicBoolean alreadyWarnedReasonForNoParquetAndORC = new AtomicBoolean(false);
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {

            // Check filtering of connections according to context
            if (!c.isADataStoringConnection()) {
                logger.trace(() -> "Connection is not a data storage connection, reject: " + c);
                continue;
            }
            // Streaming connections pass only when streaming endpoints are requested, and
            // non-streaming ones only when they are not, so the two modes never mix.
            if (c instanceof StreamingConnection) {
                if (forStreamingEndpoints) {
                    // Good, this is a streaming endpoint
                } else {
                    logger.trace(() -> "Connection not usable for datasets or folders, reject: " + c);
                    continue;
                }
            } else {
                if (forStreamingEndpoints) {
                    // We need a streaming endpoint, and this is not, so reject
                    logger.trace(() -> "Connection not usable for streaming endpoints, reject: " + c);
                    continue;
                } else {
                    // Normal case (managed dataset or folder)
                }
            }
            if (!c.allowWrite) {
                logger.trace(() -> "no write options: reject: " + c);
                continue;
            }

            // Folders and datasets are governed by separate permission flags on the connection.
            boolean allowed = forFolders ? c.allowManagedFolders : c.allowManagedDatasets;

            if (!allowed || !c.isFreelyUsableBy(authCtx)) {
                logger.trace(() -> "no managed options: reject: " + c);
                continue;
            }

            // Non-writable connection kinds are rejected for datasets but can still host managed
            // folders.
            if (!forFolders && c instanceof NonWritableConnection) {
                logger.trace(() -> "get options: reject: " + c);
                continue;
            }

            // One connection class never hosts managed outputs here, and the next class is skipped
            // for folders when it reports no FS provider types.
            if (c instanceof AthenaConnection) {
                // No managed datasets on Athena connections
                continue;
            } else if (c instanceof DatabricksConnection && forFolders && ((DatabricksConnection) c).getProviderTypes().isEmpty()) {
                // No folder creation on a Databricks connection without provider types
                continue;
            }

            // This volume connection kind only ever appears as a folder target.
            if ((c instanceof DatabricksVolumeConnection) && !forFolders) {
                // Only for managed folders
                logger.trace(() -> "only for managed folders: reject: " + c);
                continue;
            }

            ConnectionOption co = new ConnectionOption();
            co.id = c.name;
            co.connectionName = c.name;
            co.connectionDisplayName = c.name;
            co.connectionDescription = c.description;
            co.connectionType = c.getType();

            // Type filter: in streaming mode the connection type is lowercased before lookup,
            // otherwise it must match exactly; e.g. onlyIfTypes {"abc"} accepts a type "Abc" only
            // in streaming mode. The option built above is simply dropped when rejected.
            if (forStreamingEndpoints ? (onlyIfTypes != null && !onlyIfTypes.contains(c.getType().toLowerCase())) : (onlyIfTypes != null && !onlyIfTypes.contains(c.getType()))) {
                continue;
            }

            // Exposes whether the user may override the SQL catalog and schema, together with the
            // values used when they don't.
            if (c instanceof AbstractSQLConnection) {
                AbstractSQLConnection.AbstractSQLParams params = ((AbstractSQLConnection) c).getParams();
                co.canOverrideSQLCatalog = params.namingRule.canOverrideCatalogInManagedDatasetCreation;
                co.unoverridenSQLCatalog = params.namingRule.catalog;
                co.canOverrideSQLSchema = params.namingRule.canOverrideSchemaInManagedDatasetCreation;
                co.unoverridenSQLSchema = params.namingRule.schemaName;

                Params p = ((AbstractSQLConnection) c).getDkuPropertiesAsParams();
                // Both the catalog and the schema fetch flags are read from the same connection
                // property, defaulting to true when it is absent.
                co.canFetchCatalogs = p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true);
                co.canFetchSchemas = p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true);
            }
            if (c instanceof IcebergConnection) {
                IcebergConnection.Params params = ((IcebergConnection) c).getParams();
                co.canOverrideIcebergNamespace = params.canOverrideDefaultNamespaceInManagedDatasetCreation;
                co.unoverridenIcebergNamespace = params.defaultNamespaceInManagedDatasetCreation;
            }
            // The defaults are re-read for every connection; the comma-separated preferredFormats
            // list then reorders this connection's formats.
            co.formats.addAll(getFormats(c, rm, alreadyWarnedReasonForNoParquetAndORC));
            String preferredFormats = getDefaultCreationSettings(projectKey).preferedStorageFormats;
            if (StringUtils.isNotBlank(preferredFormats)) {
                List<String> pref = Lists.newArrayList(preferredFormats.split(","));
                List<String> cpref = new ArrayList<>();
                for(String p : pref) {
                    cpref.add(p.trim());
                }
                // Listed format ids come first in the configured order and unlisted ones follow in
                // their original order, since the comparator returns 0 between them and the sort
                // is stable. E.g. " PARQUET_HIVE, CSV_UNIX_GZIP" with [CSV_UNIX_GZIP, AVRO,
                // PARQUET_HIVE] gives [PARQUET_HIVE, CSV_UNIX_GZIP, AVRO]; names matching no id
                // are ignored.
                Collections.sort(co.formats, new Comparator<FormatOption>() {
                    @Override
                    public int compare(FormatOption o1, FormatOption o2) {
                        int pi1 = cpref.indexOf(o1.id.toString());
                        int pi2 = cpref.indexOf(o2.id.toString());
                        if(pi1 == -1 && pi2 == -1) return 0;
                        if(pi1 == -1 && pi2 >= 0) return 1;
                        if(pi1 >= 0 && pi2 == -1) return -1;
                        return Integer.compare(pi1, pi2);
                    }
                });
            }
            // Lets the dialog offer the provider-backed dataset types of this connection.
            if (c instanceof FSProviderizableConnection) {
                co.fsProviderTypes = ((FSProviderizableConnection) c).getProviderTypes();
            }
            ret.connections.add(co);
        }
    }

    /**
     * Returns format choices in presentation order for a connection; the first matching branch
     * wins, so the order of the instanceof checks decides which list a connection gets. A
     * connection matching none of the branches and not FS-like gets an empty list. rm is null
     * outside a recipe, which selects the general HDFS list.
     */
    public Collection<? extends FormatOption> getFormats(DSSConnection c, RecipeMeta rm, AtomicBoolean alreadyWarnedReasonForNoParquetAndORC) {
        List<FormatOption> formats = new ArrayList<>();
        if (c instanceof HDFSConnection) {
            // Recipe metas are compared by identity against their singleton META instances.
            if (PigRecipeMeta.META == rm) {
                formats.add(new FormatOption(FormatOptionId.CSV_NOQUOTING_NOGZIP_FORPIG, "CSV (Pig compatible)"));
            } else if (ImpalaRecipeMeta.META == rm) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Hive compatible)"));
                formats.add(new FormatOption(FormatOptionId.PARQUET_HIVE, "Parquet"));
                formats.add(new FormatOption(FormatOptionId.CSV_NOQUOTING_NOGZIP_FORPIG, "CSV (Pig compatible)"));
            } else {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Hive compatible)"));
                formats.add(new FormatOption(FormatOptionId.PARQUET_HIVE, "Parquet"));
                formats.add(new FormatOption(FormatOptionId.ORC, "ORC"));
                formats.add(new FormatOption(FormatOptionId.AVRO, "Avro"));
                formats.add(new FormatOption(FormatOptionId.CSV_NOQUOTING_NOGZIP_FORPIG, "CSV (Pig compatible)"));
            }
        } else if (c instanceof EC2Connection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP, "CSV (Redshift-sync compatible)"));
            // The metastore-compatible CSV is only offered when metastore synchronization is
            // enabled on the connection; the same rule applies to the next two connection kinds.
            if (((EC2Connection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            // The HDFS scheme decides in addHdfsableFormats whether Parquet and ORC are offered.
            String scheme = ((EC2Connection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme, alreadyWarnedReasonForNoParquetAndORC);
        } else if (c instanceof GCSConnection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP_BIGQUERY, "CSV (BigQuery-sync compatible)"));
            if (((GCSConnection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            String scheme = ((GCSConnection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme, alreadyWarnedReasonForNoParquetAndORC);
        } else if (c instanceof AzureConnection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP, "CSV (Snowflake-sync compatible)"));
            if (((AzureConnection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            String scheme = ((AzureConnection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme, alreadyWarnedReasonForNoParquetAndORC);
        } else if (c instanceof DatabricksVolumeConnection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP, "CSV (Databricks-sync compatible)"));
            formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            // A null scheme means this kind only ever gets CSV and Avro from addHdfsableFormats.
            addHdfsableFormats(formats, null, alreadyWarnedReasonForNoParquetAndORC);
        } else if (c instanceof KafkaConnection) {
            formats.add(new FormatOption(FormatOptionId.JSON, "JSON"));
            formats.add(new FormatOption(FormatOptionId.AVRO, "Kafka Avro"));
            formats.add(new FormatOption(FormatOptionId.STRING, "Text"));
        } else if (c instanceof SQSConnection) {
            formats.add(new FormatOption(FormatOptionId.JSON, "JSON"));
            formats.add(new FormatOption(FormatOptionId.STRING, "Text"));
        } else if (c.isFSLike()) {
            formats.add(new FormatOption(FormatOptionId.CSV_UNIX_GZIP, "CSV"));
        }
        return formats;
    }

    /**
     * Always appends CSV and Avro, then appends Parquet and ORC only when Hadoop can resolve a
     * FileSystem implementation for the scheme. Any failure during that lookup is swallowed after
     * logging, so the connection is still offered without those two formats.
     */
    private void addHdfsableFormats(List<FormatOption> formats, String scheme, AtomicBoolean alreadyWarnedReasonForNoParquetAndORC) {
        formats.add(new FormatOption(FormatOptionId.CSV_UNIX_GZIP, "CSV"));
        formats.add(new FormatOption(FormatOptionId.AVRO, "Avro"));
        try {
            if (StringUtils.isNotBlank(scheme)) {
                // FileSystem.getFileSystemClass throws when no implementation is registered for
                // the scheme; catching Throwable also absorbs linkage errors from missing classes,
                // which drop the two formats just the same.
                Class<? extends FileSystem> fsClass = FileSystem.getFileSystemClass(scheme, new Configuration());
                if (fsClass != null) {
                    formats.add(new FormatOption(FormatOptionId.PARQUET_HIVE, "Parquet"));
                    formats.add(new FormatOption(FormatOptionId.ORC, "ORC"));
                }
            }
        } catch (Throwable e) {
            // Once a failure has been logged during the current addAllConnections call, later
            // failures in that call log nothing.
            if (alreadyWarnedReasonForNoParquetAndORC != null && alreadyWarnedReasonForNoParquetAndORC.get()) {
                return;
            }

            // Process-wide: the first failure logs the full stack trace, later ones only the
            // chained messages, keeping debug logs short on repeated option listings.
            if (alreadyPrintedFullReasonForNoParquetAndORC) {
                logger.debug("Can't use Parquet or ORC: " + ExceptionUtils.getMessageWithCauses(e));
            } else {
                logger.debug("Can't use Parquet or ORC", e);
                alreadyPrintedFullReasonForNoParquetAndORC = true;
            }
            if (alreadyWarnedReasonForNoParquetAndORC != null) {
                alreadyWarnedReasonForNoParquetAndORC.set(true);
            }
        }
    }

    /**
     * Static, so it is shared by all callers and threads; it is set on the first logged failure
     * and never reset.
     */
    private static volatile boolean alreadyPrintedFullReasonForNoParquetAndORC = false;

    /**
     * Moves the first option whose connectionName equals name to index 0 and reports whether one
     * was found. The loop breaks right after list.add because adding through the list invalidates
     * the iterator. E.g. [a, b, c] with "c" gives [c, a, b]; an unknown name leaves the list
     * unchanged and returns false.
     */
    private boolean putConnectionFirst(List<ConnectionOption> list, String name) {
        boolean didIt = false;
        ListIterator<ConnectionOption> it = list.listIterator();
        while (it.hasNext()) {
            ConnectionOption co = it.next();
            if (co.connectionName.equals(name)) {
                it.remove();
                list.add(0, co);
                didIt = true;
                break;
            }
        }
        return didIt;
    }

    /**
     * Same move-to-front as putConnectionFirst, for upload connections matched by their name
     * field.
     */
    private boolean putManagedDatasetConnectionFirst(List<ManagedDatasetConnection> list, String name) {
        boolean didIt = false;
        ListIterator<ManagedDatasetConnection> it = list.listIterator();
        while (it.hasNext()) {
            ManagedDatasetConnection co = it.next();
            if (co.name.equals(name)) {
                it.remove();
                list.add(0, co);
                didIt = true;
                break;
            }
        }
        return didIt;
    }

    /**
     * Uses the connection's type field as the type to move forward.
     */
    private boolean putConnectionTypeFirst(List<ConnectionOption> list, DSSConnection connection) {
        return putConnectionTypeFirst(list, connection.type);
    }

    /**
     * Moves every option of the given type to the front while keeping their relative order;
     * matches are collected first and inserted once with addAll after the iteration. E.g. [a(T1),
     * b(T2), c(T1)] with T1 gives [a, c, b].
     */
    private boolean putConnectionTypeFirst(List<ConnectionOption> list, String connectionType) {
        boolean didIt = false;
        ListIterator<ConnectionOption> it = list.listIterator();
        List<ConnectionOption> toAdd = new ArrayList<>();
        while (it.hasNext()) {
            ConnectionOption co = it.next();
            if (co.connectionType.equals(connectionType)) {
                toAdd.add(co);
                it.remove();
                didIt = true;
            }
        }
        list.addAll(0, toAdd);
        return didIt;
    }

    /**
     * Adds one virtual option per registered custom FS provider whose owning plugin grants the
     * caller the components viewer privilege; each option offers only the CSV_UNIX_GZIP format.
     */
    private void addAllCustomFSProviders(AuthCtx authCtx, CreationOptions ret) throws DKUSecurityException {
        for (String fsProviderType : CustomFSProviderBuildersRegistry.getTypes()) {
            CustomFSProviderBuilder<?> builder = CustomFSProviderBuildersRegistry.get(fsProviderType);
            LoadedFSProvider<?> fsProviderDesc = builder.getLoaded();

            if (!permissionsService.hasPluginPrivilege(authCtx, fsProviderDesc.ownerPluginId, Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER)) {
                continue;
            }

            ConnectionOption co = new ConnectionOption();
            co.id = fsProviderType;
            co.connectionType = "Plugin " + fsProviderDesc.getOwnerPluginId();
            // The virtual name embeds the provider type twice, e.g. type "foo" gives
            // "@virtual(foo):foo".
            co.connectionName = "@virtual(" + fsProviderType + "):" + fsProviderType;
            // Uses the descriptor label when the meta exists and the label is not blank, otherwise
            // the descriptor id.
            co.connectionDisplayName = StringUtils.defaultIfBlank((fsProviderDesc.desc.meta == null) ? null : fsProviderDesc.desc.meta.label, fsProviderDesc.desc.id);
            co.connectionDescription = (fsProviderDesc.desc.meta == null) ? null : fsProviderDesc.desc.meta.description;
            co.fsProviderTypes = Lists.newArrayList(fsProviderType);
            co.formats.add(new FormatOption(FormatOptionId.CSV_UNIX_GZIP, "CSV"));
            ret.connections.add(co);
        }
    }

    /**
     * Picks the first format per connection kind, in the same instanceof order as getFormats;
     * connections that are not FS-like get null.
     */
    public FormatOptionId getDefaultFormatOption(DSSConnection targetConnection) {
        if (targetConnection instanceof HDFSConnection) {
            return FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE;
        } else if (targetConnection instanceof EC2Connection) {
            return FormatOptionId.CSV_EXCEL_GZIP;
        } else if (targetConnection instanceof GCSConnection) {
            return FormatOptionId.CSV_EXCEL_GZIP_BIGQUERY;
        } else if (targetConnection.isFSLike()) {
            return FormatOptionId.CSV_UNIX_GZIP;
        } else {
            return null;
        }
    }

    /**
     * Project settings win unless the project sets useGlobal, in which case the global creation
     * settings are returned; read failures surface as DSSInternalErrorException.
     */
    public GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings getDefaultCreationSettings(String projectKey) throws DSSInternalErrorException {
        try {

            GeneralSettingsDAO.ProjectDefaultDatasetCreationSettings pd = projectsDAO.getMandatoryUnsafe(projectKey).settings.datasetsCreationSettings;
            if (!pd.useGlobal)
                return pd;
            else
                return generalSettingsService.getUnsafeAutoTXN().defaultDatasetCreationSettings;
        } catch (IOException e) {
            throw new DSSInternalErrorException("Failed to read config", e);
        }
    }

    /**
     * Always read from the global settings, never from the project.
     */
    public boolean allowUploadsWithoutConnection() throws DSSInternalErrorException {
        try {
            return generalSettingsService.getUnsafeAutoTXN().defaultDatasetCreationSettings.allowUploadsWithoutConnection;
        } catch (IOException e) {
            throw new DSSInternalErrorException("Failed to read config", e);
        }
    }

    /**
     * Options for creating a managed output of a recipe
     */
    public CreationOptions getOptionsForRecipe(@NonNull SerializedRecipe protoRecipe, String forOutputRole, AuthCtx authCtx, boolean forDatasets, boolean forFolders, boolean forStreamingEndpoints, boolean forModelEvaluationStores, String lang) throws IOException {
        // Resolves the recipe's output role by name, selects candidate connections from that
        // role's constraints, sorts them, and then moves connections to the front in priority
        // steps: the first input's connection, its type, the preferred connection, a fixed type
        // string, and finally the forced preferred connection. Partitioning choices are added
        // last.
        Preconditions.checkNotNull(protoRecipe, "Recipe must not be null");

        logger.infoV("Get managed options recipeType=%s outputRole=%s forDatasets=%s forFolders=%s forStreamingEndpoints=%s", protoRecipe.type, forOutputRole, forDatasets, forFolders, forStreamingEndpoints);
        CreationOptions ret = new CreationOptions();
        // A role name absent from the recipe descriptor's output roles makes the method throw
        // instead of returning options.
        RecipeMeta meta = RecipeRegistry.getMeta(protoRecipe);
        RecipeDesc recipeDesc = meta.getRecipeDesc();
        String favType = null;
        RecipeDesc.IORoleDef role = null;
        for (RecipeDesc.IORoleDef r : recipeDesc.outputRoles) {
            if (r.name.equals(forOutputRole)) {
                role = r;
                break;
            }
        }
        if (role == null) {
            throw ErrorContext.iaef("Role not found: %s", forOutputRole);
        }
        // A SQL-only role gets SQL connections only when datasets are requested, otherwise an
        // empty list; a strict type or accepted types restrict the type filter; the Impala recipe
        // also sets HDFS as the favoured type.
        if (role.mustBeSQL) {
            // SQL connections are only offered for datasets
            if (forDatasets) {
                addAllSQLConnections(authCtx, ret);
            }
        } else if (StringUtils.isNotBlank(role.mustBeStrictlyType)) {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, Sets.newHashSet(role.mustBeStrictlyType), meta, forFolders, forStreamingEndpoints) ;

        } else if (role.acceptedTypes != null) {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, Sets.newHashSet(role.acceptedTypes), meta, forFolders, forStreamingEndpoints);
        } else if (meta == ImpalaRecipeMeta.META) {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, null, meta, forFolders, forStreamingEndpoints);
            favType = "HDFS";
        } else {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, null, meta, forFolders, forStreamingEndpoints);
        }

        // The comparator is an anonymous class, so it needs an effectively final copy of favType.
        final String favType2 = favType;
        // Favoured type first, then case-insensitive order of type plus name; e.g. with favType
        // "HDFS", ("HDFS","z") comes before ("Filesystem","b"). With a null favType every score is
        // 0 and only the alphabetical part applies.
        Collections.sort(ret.connections, new Comparator<ConnectionOption>() {
            @Override
            public int compare(ConnectionOption arg0, ConnectionOption arg1) {
                int score0 = arg0.connectionType.equals(favType2) ? 1 : 0;
                int score1 = arg1.connectionType.equals(favType2) ? 1 : 0;
                if (score1 != score0) return score1 - score0;
                String a = (arg0.connectionType + arg0.connectionName).toLowerCase();
                String b = (arg1.connectionType + arg1.connectionName).toLowerCase();
                return a.compareTo(b);
            }
        });

        // First pass: looks only at the first item of each input role, in the map's key order, and
        // stops at the first dataset input with a non-blank connection, whether or not that
        // connection is in the list.
        Map<String, SerializedRecipe.InputRole> inputs = protoRecipe.getInputsUnsafe();
        boolean pushedToBeginning = false;
        if (inputs != null) {
            for (String r : inputs.keySet()) {
                if (protoRecipe.getInputsForRole(r).size() > 0) {
                    String ref = protoRecipe.getInputsForRole(r).get(0).ref;
                    if (!cfrService.existsAsDatasetUnsafe(protoRecipe.projectKey, ref)) {
                        logger.trace(() -> "Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                        continue;
                    }
                    try {
                        SerializedDataset sd = cfrService.getAsDatasetUnsafe(protoRecipe.projectKey, ref);
                        String connectionName = sd.getParams().getConnection();
                        if (StringUtils.isNotBlank(connectionName)) {
                            pushedToBeginning |= putConnectionFirst(ret.connections, connectionName);
                            break; // Only care for the first input
                        }
                    } catch (Exception ex) {
                        // Can happen if the dataset for this ref cannot be loaded
                        logger.trace(() -> "Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                    }
                }
            }
        }
        // Second pass, only when no connection was moved: moves every connection of the input's
        // connection type forward; a virtual connection moves HDFS connections instead, and a
        // connection-less files-in-folder input moves the FS type without stopping the loop.
        if (!pushedToBeginning) {
            logger.trace("Trying to push type to beginning");
            if (inputs != null) {
                for (String r : inputs.keySet()) {
                    if (protoRecipe.getInputsForRole(r).size() > 0) {
                        String ref = protoRecipe.getInputsForRole(r).get(0).ref;
                        if (!cfrService.existsAsDatasetUnsafe(protoRecipe.projectKey, ref)) {
                            logger.trace(() -> "Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                            continue;
                        }
                        try {
                            SerializedDataset sd = cfrService.getAsDatasetUnsafe(protoRecipe.projectKey, ref);
                            String connectionName = sd.getParams().getConnection();
                            if (StringUtils.isNotBlank(connectionName)) {
                                if (ConnectionsDAO.parseVirtualConnection(connectionName) == null) {
                                    DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
                                    pushedToBeginning |= putConnectionTypeFirst(ret.connections, conn);
                                    break;
                                } else {
                                    // Virtual connection -> push HDFS connections first
                                    ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
                                    pushedToBeginning |= putConnectionTypeFirst(ret.connections, "HDFS");
                                    break;
                                }
                            } else {
                                // No connection, default managed folder type if exists
                                if(BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(sd.type)) {
                                    pushedToBeginning |= putConnectionTypeFirst(ret.connections, BuiltinFSDatasets.FS_META.getType());
                                }
                            }
                        } catch (Exception ex) {
                            logger.trace(() -> "Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.", ex);
                            continue;
                        }
                    }
                }
            }
        }
        // Read once here and reused for both the preferred and the forced preferred connection.
        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings datasetCreationSettings = getDefaultCreationSettings(protoRecipe.projectKey);
        if (!pushedToBeginning && !StringUtils.isBlank(datasetCreationSettings.preferedConnection)) {
            pushedToBeginning = putConnectionFirst(ret.connections, datasetCreationSettings.preferedConnection);
        }

        // findFirst follows the current sorted order, so the earliest connection of that fixed
        // type string moves to the front.
        if (!pushedToBeginning) {
            // We could not push other connections at the beginning:
            // push the first Snowflake connection at the beginning
            ret.connections
                    .stream()
                    .filter(co -> "Snowflake".equals(co.connectionType))
                    .findFirst()
                    .ifPresent(co -> putConnectionFirst(ret.connections, co.connectionName));
        }

        // Applied last and without checking pushedToBeginning, so the forced connection ends up
        // ahead of anything moved earlier.
        if (StringUtils.isNotBlank(datasetCreationSettings.forcedPreferedConnection)) {
            putConnectionFirst(ret.connections, datasetCreationSettings.forcedPreferedConnection);
        }

        // Partitioning options do not depend on the chosen connections, so they are computed after
        // the connection list is final.
        handlePartitioning(protoRecipe.projectKey, protoRecipe, ret, lang);

        return ret;
    }

    /**
     * Options for creating a managed dataset or folder without a recipe
     */
    public CreationOptions getOptionsNoContext(AuthCtx authCtx, String projectKey, boolean forDatasets, boolean forFolders, boolean forStreamingEndpoints, boolean forModelEvaluationStores, String lang) throws IOException, DKUSecurityException {
        // No type filter and a null recipe meta are used, so HDFS connections get the general
        // format list; the connection list is not sorted here and keeps the DAO's iteration order.
        // Custom FS providers are added only for folders, and with no recipe only project
        // partitionings are offered.
        CreationOptions ret = new CreationOptions();

        addAllConnections(authCtx, projectKey, ret, null, null, forFolders, forStreamingEndpoints);

        if (forFolders) {
            addAllCustomFSProviders(authCtx, ret);
        }

        handlePartitioning(projectKey, null, ret, lang);
        return ret;
    }

    /**
     * Response of listManagedUploadableConnections.
     */
    public static class ManagedUploadableConnectionsResponse {
        public List<ManagedDatasetConnection> connections = new ArrayList<>();
    }

    /**
     * Returns null when the connection fails canUploadDatasetsOnConnection or none of its provider
     * types resolves to a filesystem dataset meta. The cast relies on
     * canUploadDatasetsOnConnection having required FSProviderizableConnection.
     */
    private ManagedDatasetConnection makeManagedDatasetConnectionForUploadable(AuthCtx authCtx, DSSConnection c) {
        if (canUploadDatasetsOnConnection(c, authCtx)) {
            ManagedDatasetConnection mdc = new ManagedDatasetConnection();
            mdc.name = c.name;
            mdc.description = c.description;
            mdc.type = c.getType();
            mdc.sql = false;
            mdc.fsProviderTypes = Lists.newArrayList();
            for (String fsProviderType : ((FSProviderizableConnection)c).getProviderTypes()) {
                try {
                    DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(fsProviderType);
                    // Only keep provider types backed by a filesystem dataset meta
                    if (meta instanceof BuiltinFSDatasets.FSDatasetMeta) {
                       mdc.fsProviderTypes.add(fsProviderType);
                    }
                } catch (Exception e) {
                    logger.error("Failed to get meta of dataset type " + fsProviderType, e);
                }
            }

            if (mdc.fsProviderTypes.size() == 0) {
                return null;
            } else {
                return mdc;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the upload connection list sorted by name, with blank names compared as empty
     * strings. The optional default entry is then inserted at index 0, and the preferred upload
     * connection is moved to the front last, so it can end up ahead of the default entry.
     */
    public ManagedUploadableConnectionsResponse listManagedUploadableConnections(AuthCtx authCtx, String projectKey) throws IOException {
        ManagedUploadableConnectionsResponse ret = new ManagedUploadableConnectionsResponse();
        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings datasetCreationSettings = getDefaultCreationSettings(projectKey);

        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            ManagedDatasetConnection mdc = makeManagedDatasetConnectionForUploadable(authCtx, c);
            if (mdc != null) {
                ret.connections.add(mdc);
            }
        }

        Collections.sort(ret.connections, new Comparator<ManagedDatasetConnection>() {
            @Override
            public int compare(ManagedDatasetConnection a, ManagedDatasetConnection b) {
                return StringUtils.defaultIfBlank(a.name, "").compareTo(StringUtils.defaultIfBlank(b.name, ""));
            }
        });

        if (allowUploadsWithoutConnection()) {
            ManagedDatasetConnection mdc = new ManagedDatasetConnection();
            // The default entry carries a single null provider type and a display name built from
            // the product short name; it has no type or description.
            mdc.fsProviderTypes = Lists.newArrayList((String)null);
            mdc.name = "Default (in " + ApplicationConfigurator.productShortName() + " data dir.)";
            ret.connections.add(0, mdc);
        }

        if (StringUtils.isNotBlank(datasetCreationSettings.preferedUploadConnection)) {
            putManagedDatasetConnectionFirst(ret.connections, datasetCreationSettings.preferedUploadConnection);
        }

        return ret;

    }

    /**
     * Returns the union of dataset type strings that the given connections allow creating,
     * skipping streaming connections and any connection the caller cannot freely use.
     */
    private Set<String> listDatasetTypeCreatableFromConnections(Collection<DSSConnection> connections, AuthCtx authCtx) {
        Set<String> result = new HashSet<>();
        for (DSSConnection c : connections) {
            if ((c instanceof StreamingConnection) || !c.isFreelyUsableBy(authCtx)) continue;

            // The contains check avoids repeating the per-type meta lookups once any connection
            // has qualified for uploads.
            if (!result.contains("UploadedFiles") && makeManagedDatasetConnectionForUploadable(authCtx, c) != null) {
                result.add("UploadedFiles");
            }

            if (c.allowManagedDatasets) {
                result.add("managed");
            }

            // For building Knowledge Banks in recipes
            if (c.allowKnowledgeBanks) {
                result.add(c.getMainManagedDatasetType());
            }

            // The main managed type is added whenever a params class is registered for it, even
            // when managed datasets are disabled on the connection.
            if (DatasetHandlerFactory.hasParamsClass(c.getMainManagedDatasetType())) {
                result.add(c.getMainManagedDatasetType());
            }

            if (c instanceof SharePointOnlineConnection) {
                result.add(SharePointOnlineListDatasetHandler.META.getType());
            }

            if (c instanceof FSProviderizableConnection) {
                FSProviderizableConnection fspConnection = (FSProviderizableConnection) c;
                List<String> providersTypes = fspConnection.getProviderTypes();
                // A null provider list skips the rest of this connection's checks, including the
                // managed_folder types below.
                if (providersTypes == null) {
                    continue;
                }

                result.addAll(providersTypes);

                // Managed folder types come only from FS-provider connections that allow managed
                // folders.
                if (c.allowManagedFolders) {
                    result.add("managed_folder");

                    // Filesystem and HDFS connections can also hold cached HTTP datasets
                    if (c.getType().equals("Filesystem") || c.getType().equals("HDFS")) {
                        result.add("CachedHTTP");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Inner class carrying the three type sets returned by listCreatableDatasetTypes; its fields
     * are package-private and set only by the constructor.
     */
    public class CreatableDatasetTypes {
        Set<String> fromAllConnections;
        Set<String> fromPersonalConnections;
        Set<String> outsideOfConnections;

        public CreatableDatasetTypes(Set<String> fromAllConnections, Set<String> fromPersonalConnections, Set<String> outsideOfConnections) {
            this.fromAllConnections = fromAllConnections;
            this.fromPersonalConnections = fromPersonalConnections;
            this.outsideOfConnections = outsideOfConnections;
        }


    }

    /**
     * Computes types creatable from all connections, from connections owned by the caller and
     * without any connection. With a null authCtx the personal set is built from no connections
     * and is empty.
     */
    public CreatableDatasetTypes listCreatableDatasetTypes(AuthCtx authCtx, String projectKey) throws IOException {

        Collection<DSSConnection> connections = connectionsDAO.listUnsafe().values();
        Collection<DSSConnection> personalConnections = connections.stream()
            .filter(c -> (authCtx != null && authCtx.getIdentifier().equals(c.owner)))
            .collect(Collectors.toList());

        Set<String> fromAllConnections = listDatasetTypeCreatableFromConnections(connections, authCtx);
        Set<String> fromPersonalConnections = listDatasetTypeCreatableFromConnections(personalConnections, authCtx);

        // This extra type is added only when "Filesystem" is already creatable, and only for
        // connections of one specific class that the caller can freely use; it joins the personal
        // set when the caller owns that connection.
        if (fromAllConnections.contains("Filesystem")) {
            for (DSSConnection c : connections) {
                if (c instanceof StreamingConnection) {
                    continue;
                } else if (!c.isFreelyUsableBy(authCtx)) {
                    continue;
                } else {
                    if (c instanceof TwitterConnection) {
                        fromAllConnections.add("Twitter");
                        if (authCtx != null && authCtx.getIdentifier().equals(c.owner)) {
                            fromPersonalConnections.add("Twitter");
                        }
                    }
                }
            }
        }

        // Those are creatable without a connection dropdown
        Set<String> outsideOfConnections = new HashSet<>();

        // Custom FS providers
        if (!CustomFSProviderBuildersRegistry.getTypes().isEmpty()) {
            outsideOfConnections.add("managed_folder");
            outsideOfConnections.add("FilesInFolder");
        }
        // Uploaded files may be allowed outside of any connection
        if (allowUploadsWithoutConnection()) {
            outsideOfConnections.add("UploadedFiles");
        }

        // SQL specifics
        if (HiveConfigurator.isHiveInstalled()) {
            outsideOfConnections.add(BuiltinSQLDatasets.HIVE_META.getType());
        }

        // Specifics and no-data like
        outsideOfConnections.add("HTTP");
        outsideOfConnections.add("JobsDB");
        outsideOfConnections.add("StatsDB");
        outsideOfConnections.add(InlineDatasetHandler.META.getType());
        outsideOfConnections.add("model_evaluation_store");
        outsideOfConnections.add("FilesInFolder");

        outsideOfConnections.add("ExperimentsDB");
        outsideOfConnections.add("Sample");
        outsideOfConnections.add("ForeignDataset");
        outsideOfConnections.add("search_and_import");
        outsideOfConnections.add("connection_explorer");
        outsideOfConnections.add("import_from_catalog");
        outsideOfConnections.add("import_from_datacatalog");
        outsideOfConnections.add("import_from_data_collection");
        outsideOfConnections.add("import_dss_item");
        outsideOfConnections.add("import_from_feature_store");
        outsideOfConnections.add("import_from_alation");

        return new CreatableDatasetTypes(fromAllConnections, fromPersonalConnections, outsideOfConnections);
    }

    /**
     * Applies a format choice to the dataset. CSV cases start from a ManagedDatasetsHelper preset
     * and then adjust its CSV params, while Avro, ORC and Parquet replace the format type and
     * params. A null formatOptionId makes the enum switch throw NullPointerException.
     */
    public static void setFormat(Dataset dataset, FormatOptionId formatOptionId) {
        switch (formatOptionId) {
            case AVRO: {
                dataset.setFormatType("avro");
                AvroFormatConfig afc = new AvroFormatConfig();
                afc.avroCompressionMethod = AvroFormatConfig.AvroCompressionMethod.SNAPPY;

                dataset.setFormatParams(afc);
                break;
            }
            case CSV_ESCAPING_NOGZIP_FORHIVE:
                ManagedDatasetsHelper.setStandardCSVEscapeOnly(dataset);
                // getFormatParamsAs relies on the preset just set having installed CSV format
                // params.
                dataset.getFormatParamsAs(CSVFormatConfig.class).arrayMapFormat = CSVFormatConfig.CSVComplexTypeSerialization.hive;
                dataset.getFormatParamsAs(CSVFormatConfig.class).dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.HIVE;
                break;
            case CSV_UNIX_GZIP:
                ManagedDatasetsHelper.setStandardCSVUNIX(dataset);
                dataset.getFormatParamsAs(CSVFormatConfig.class).compress = "gz";
                break;
            case CSV_EXCEL_GZIP:
                ManagedDatasetsHelper.setStandardCSVExcel(dataset);
                dataset.getFormatParamsAs(CSVFormatConfig.class).compress = "gz";
                break;
            case CSV_EXCEL_GZIP_BIGQUERY:
                ManagedDatasetsHelper.setStandardCSVExcel(dataset);
                dataset.getFormatParamsAs(CSVFormatConfig.class).compress = "gz";
                dataset.getFormatParamsAs(CSVFormatConfig.class).dateSerializationFormat = CSVFormatConfig.DateSerializationFormat.ISO_FORCED_UTC;
                break;
            case ORC:
                dataset.setFormatType("orcfile");
                dataset.setFormatParams(new ORCFileFormatConfig());
                break;
            case PARQUET_HIVE: {
                dataset.setFormatType("parquet");
                ParquetFormatConfig pfc = new ParquetFormatConfig();
                pfc.parquetFlavor = ParquetFormatConfig.Flavor.HIVE;
                dataset.setFormatParams(pfc);
                break;
            }
            case CSV_NOQUOTING_NOGZIP_FORPIG:
                ManagedDatasetsHelper.setStandardCSVNoEscape(dataset);
                break;
            default:
                break;
        }
    }

    /**
     * Builds an unsaved Dataset: validates the name, resolves the connection unless inline,
     * chooses the dataset type, fills connection-specific params, and sets an empty schema, order
     * preservation and virtualizability from defaults. Partitioning is copied last so it is
     * applied on top of the filled params.
     */
    public Dataset prepare(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        DatasetUtils.checkName(name);
        DSSConnection c = null;
        String outputDatasetType;
        if (!settings.inlineDataset) {
            c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
            outputDatasetType = c.getMainManagedDatasetType();
        } else {
            outputDatasetType = "Inline";
        }
        // For inline datasets c is null, so the instanceof test fails and typeOptionId is ignored.
        if (c instanceof FSProviderizableConnection && settings.typeOptionId != null) {
            outputDatasetType = settings.typeOptionId;
        }

        // Resolved before the dataset is built, so a bad partitioning reference fails before any
        // other work.
        Partitionable copyPartitioningFrom = getPartitionableFromPartitioningOptionId(projectKey, settings.partitioningOptionId);

        DatasetHandler.DatasetMeta<?, ?> outputDatasetMeta = DatasetHandlerFactory.getMeta(outputDatasetType);

        Dataset outputDataset = new Dataset();
        outputDataset.setFullName(projectKey + "." + name);
        outputDataset.getModel().name = name;
        outputDataset.getModel().projectKey = projectKey;

        // Receives a null connection for inline datasets.
        outputDatasetMeta.fillManagedDatasetParams(outputDataset, c, settings.specificSettings);
        outputDataset.setSchema(new Schema());

        outputDataset.getModel().readWriteOptions.preserveOrder = settings.preserveOrder;

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings defaultCreationSettings = getDefaultCreationSettings(projectKey);
        logger.info("Using creation settings: " + JSON.log(defaultCreationSettings));
        outputDataset.getModel().flowOptions.virtualizable = defaultCreationSettings.virtualizable;

        // An unpartitioned source leaves the new dataset with the partitioning from its filled
        // params.
        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(datasetsDAO, copyPartitioningFrom, outputDataset);
        }
        return outputDataset;
    }

    /**
     * Same construction as prepare but always resolves settings.connectionId, and on the model it
     * sets only the full name; create uses this variant.
     */
    public Dataset prepareCopyPartitioning(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        DatasetUtils.checkName(name);
        DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
        String outputDatasetType = c.getMainManagedDatasetType();

        if (c instanceof FSProviderizableConnection && settings.typeOptionId != null) {
            outputDatasetType = settings.typeOptionId;
        }

        Partitionable copyPartitioningFrom = getPartitionableFromPartitioningOptionId(projectKey, settings.partitioningOptionId);

        DatasetHandler.DatasetMeta<?, ?> outputDatasetMeta = DatasetHandlerFactory.getMeta(outputDatasetType);

        Dataset outputDataset = new Dataset();
        outputDataset.setFullName(projectKey + "." + name);

        outputDatasetMeta.fillManagedDatasetParams(outputDataset, c, settings.specificSettings);
        outputDataset.setSchema(new Schema());

        outputDataset.getModel().readWriteOptions.preserveOrder = settings.preserveOrder;

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings defaultCreationSettings = getDefaultCreationSettings(projectKey);
        logger.info("Using creation settings: " + JSON.log(defaultCreationSettings));
        outputDataset.getModel().flowOptions.virtualizable = defaultCreationSettings.virtualizable;

        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(datasetsDAO, copyPartitioningFrom, outputDataset);
        }
        return outputDataset;
    }

    /**
     * Maps a partitioning option id to the object whose partitioning is copied. The specific
     * "copy:dataset:" and "copy:folder:" prefixes are tested before the bare "copy:" one, which
     * would otherwise match them too; e.g. "copy:folder:P.abc" resolves "P.abc" against projectKey
     * as a folder, and "copy:X" is treated as a dataset. Null or other ids return null.
     */
    private Partitionable getPartitionableFromPartitioningOptionId(String projectKey, String partitioningOptionId) throws IOException {
        Partitionable copyPartitioningFrom = null;
        if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:dataset:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:dataset:", ""));
            copyPartitioningFrom = datasetAccessService.getMandatory(loc);
        } else if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:folder:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:folder:", ""));
            copyPartitioningFrom = managedFolderDAO.getMandatoryUnsafe(loc);
        } else if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:", ""));
            copyPartitioningFrom = datasetAccessService.getMandatory(loc);
        }
        return copyPartitioningFrom;
    }

    /**
     * Prepares the dataset, serializes and saves it with the default creation context, optionally
     * marks it as built, then attaches it to the requested flow zone; the zone and cache steps use
     * the saved serialized form.
     */
    public SerializedDataset create(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        Dataset outputDataset = prepareCopyPartitioning(authCtx, projectKey, name, settings);
        SerializedDataset sds = outputDataset.serialize();
        logger.info("Creating dataset " + JSON.prettyLog(sds));
        DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
        datasetSaveService.create(projectKey, sds, dsCtx, authCtx);

        if (settings.markCreatedAsBuilt) {
            neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(sds));
        }

        flowZonesService.attachObjectToZone(settings.zone, projectKey, sds, true);
        return sds;
    }

    /**
     * Upload targets must be writable, allow managed datasets or folders, be freely usable by the
     * caller and be FSProviderizableConnection instances.
     */
    private boolean canUploadDatasetsOnConnection(DSSConnection c, AuthCtx liu) {
        if (!c.allowWrite) return false;
        if (!c.allowManagedDatasets && !c.allowManagedFolders) return false;
        if (!c.isFreelyUsableBy(liu)) return false;

        // We can only upload datasets on connections that support the FSProvider system
        if (!(c instanceof FSProviderizableConnection)) return false;

        return true;
    }


    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ComputableFromRefService cfrService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    /**
     * Holds the global general settings, read for creation defaults and for the upload permission.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsService;

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    @Autowired private TranslationService translationService;
    @Autowired private IPermissionsService permissionsService;

    /**
     * Static logger under the "dku.formats" name, shared by every instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.formats");
}
