/*
 * Builds the lists of target connections, storage formats and partitioning choices offered when
 * creating a managed dataset, managed folder or streaming endpoint, then turns the chosen settings
 * into a Dataset and saves it. getOptionsForRecipe and getOptionsNoContext filter the connections
 * from ConnectionsDAO, attach formats from getFormats, rank the entries using recipe inputs and
 * the project or global creation settings, and add partitioning choices from handlePartitioning. A
 * chosen partitioning id such as "copy:dataset:P.d" comes back inside
 * ManagedDatasetCreationSettings to prepare or prepareCopyPartitioning, which resolve it to the
 * object whose partitioning is copied. create then serializes and saves the dataset and places it
 * in a flow zone. Other public methods list uploadable connections and creatable dataset types;
 * apart from one static logging flag, calls share no mutable state.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AthenaConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.connections.NonWritableConnection;
import com.daltetra.dip.connections.SQSConnection;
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
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.formats.avro.AvroFormatConfig;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.BigQueryRecipeValidator;
import com.daltetra.dip.server.recipes.RecipesCRUDController;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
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
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; the injected DAOs and services below are its only instance state, so one
 * instance serves all callers.
 */
@Service
public class ManagedDatasetsCreationService {
    /**
     * Source of every connection considered here, both for listing options and for resolving
     * settings.connectionId.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Resolves recipe input refs to flow objects, both when ranking connections and when offering
     * "same as input" partitioning.
     */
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
     * Holds the global default creation settings; getDefaultCreationSettings uses them only when
     * the project settings say useGlobal.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsService;

    @Autowired
    private FlowZonesService flowZonesService;

    /**
     * Used only by create, and only when settings.markCreatedAsBuilt is set.
     */
    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    /**
     * Passed unchanged to the dataset meta's fillManagedDatasetParams, which decides how each
     * field is applied for its own dataset type.
     */
    public static class ManagedDatasetCreationSpecificSettings {
        public FormatOptionId formatOptionId; // for FS built-ins
        /**
         * Handed to fillManagedDatasetParams together with overrideSQLSchema;
         * ConnectionOption.canOverrideSQLCatalog tells the caller whether the connection permits
         * setting it.
         */
        public String overrideSQLCatalog;
        public String overrideSQLSchema; // for schema-capable DB only, null if leave default
    }

    /**
     * Input to prepare, prepareCopyPartitioning and create, carrying the choices made from a
     * CreationOptions listing.
     */
    public static class ManagedDatasetCreationSettings {
        /**
         * Looked up with getMandatoryConnection, so an unknown or unusable name fails; prepare
         * ignores it when inlineDataset is set, while prepareCopyPartitioning (and so create)
         * always needs it.
         */
        public String connectionId;
        /**
         * Expected in the "copy:dataset:", "copy:folder:" or bare "copy:" form read by
         * getPartitionableFromPartitioningOptionId; null or any other value means the new dataset
         * gets no copied partitioning.
         */
        public String partitioningOptionId; // specifies which partitioning should the dataset get
        /**
         * Replaces the connection's main managed dataset type only when the connection is
         * FSProviderizable; for other connections it is ignored.
         */
        public String typeOptionId; // specifies a sub-type, in case the connection can create multiple dataset types
        public boolean inlineDataset; // force inline dataset
        public boolean preserveOrder;
        /**
         * Handed to flowZonesService.attachObjectToZone in create, after the dataset has been
         * saved.
         */
        public String zone;
        public boolean markCreatedAsBuilt; // remove the created dataset from the NeverBuiltComputablesCache

        /**
         * Initialised here so the dataset meta always receives a non-null object even when the
         * caller sets nothing.
         */
        public ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetCreationSpecificSettings();
    }

    /**
     * setFormat configures every constant except JSON and STRING, which reach its default branch
     * and change nothing; those two are only offered for Kafka and SQS connections.
     */
    public enum FormatOptionId {
        CSV_ESCAPING_NOGZIP_FORHIVE,
        CSV_UNIX_GZIP,
        CSV_EXCEL_GZIP,
        CSV_EXCEL_GZIP_BIGQUERY,
        CSV_NOQUOTING_NOGZIP_FORPIG,
        PARQUET_HIVE,
        AVRO,
        ORC,
        JSON,
        STRING;
    }

    /**
     * One selectable target; for real connections id, connectionName and connectionDisplayName all
     * hold the connection name, while custom FS providers use a pseudo name (see
     * addAllCustomFSProviders).
     */
    public static class ConnectionOption {
        public String id;
        public String connectionName;
        public String connectionDisplayName;
        public String connectionType;
        /**
         * Stays null unless the connection is FSProviderizable or the entry comes from a custom FS
         * provider.
         */
        public List<String> fsProviderTypes;
        /**
         * Filled by getFormats in addAllConnections and left empty by addAllSQLConnections.
         */
        public List<FormatOption> formats = new ArrayList<FormatOption>();
        /**
         * The four SQL naming fields are set only for AbstractSQLConnection targets; otherwise
         * they keep their defaults of false and null.
         */
        public boolean canOverrideSQLCatalog;
        public String unoverridenSQLCatalog;
        public boolean canOverrideSQLSchema;
        public String unoverridenSQLSchema;
    }

    public static class FormatOption {
        FormatOptionId id;
        String label;
        FormatOption() {}
        FormatOption(FormatOptionId id, String label) {
            this.id = id;
            this.label = label;
        }
    }
    
    /**
     * Its id is the value that later comes back as
     * ManagedDatasetCreationSettings.partitioningOptionId, and label is the text shown to the
     * user.
     */
    static class PartitioningOption {
        String id;
        String label;
        PartitioningOption() {}
        PartitioningOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Result of getOptionsForRecipe and getOptionsNoContext; connections is ordered so that the
     * entry meant as default comes first.
     */
    public static class CreationOptions {
        public List<ManagedDatasetsCreationService.ConnectionOption> connections = new ArrayList<ManagedDatasetsCreationService.ConnectionOption>(); 


        // partitioning that's possible from the recipe itself (for recipes)
        public List<PartitioningOption> inputPartitionings = new ArrayList<>();

        // partitioning that's possible from other objects in the project (for datasets and folders, and recipes as well)
        public List<PartitioningOption> projectPartitionings = new ArrayList<>();
    }

    /**
     * Adds "Same as <input>" options for each partitioned recipe input, then one option per
     * distinct partitioning scheme found among the project's datasets and managed folders. Ids
     * take the form "copy:dataset:<project>.<name>" or "copy:folder:<project>.<id or full name>",
     * which getPartitionableFromPartitioningOptionId resolves back to the object. With a null
     * recipe only the project-wide list is filled.
     */
    private void handlePartitioning(String projectKey, SerializedRecipe recipe, CreationOptions ret) throws IOException {
        // only add "recipe" partitioning for recipes
        if (recipe != null) {
            for (SerializedRecipe.InputRole ir : recipe.getInputsUnsafe().values()) {
                for (SerializedRecipe.RecipeInput ri : ir.items) {
                    // Each input item is resolved separately, so a dataset that appears in two
                    // roles yields two identical options.
                    FlowComputable fc = cfrService.get(recipe.projectKey, ri.ref);
                    if (fc.getType() == FlowComputable.FCType.DATASET) {
                        Dataset dataset = ((FlowDataset)fc).getMandatoryUnsafe(datasetsDAO);
                        if (dataset.getPartitioningSchema().isPartitioned()) {
                            ret.inputPartitionings.add(new PartitioningOption("copy:dataset:" + dataset.getFullName(), "Same as " + ri.ref));
                        }
                    }
                    if (fc.getType() == FlowComputable.FCType.MANAGED_FOLDER) {
                        ManagedFolder folder = ((FlowManagedFolder)fc).getManagedFolder();
                        if (folder.getPartitioningSchema().isPartitioned()) {
                            // A folder from the same project is labelled by its plain name, a
                            // folder from another project by its full name.
                            String smartLabel = StringUtils.equals(projectKey, folder.projectKey) ? folder.name : folder.getFullName();
                            ret.inputPartitionings.add(new PartitioningOption("copy:folder:" + folder.getFullName(), "Same as " + smartLabel));
                        }
                    }
                }
            }
        }

        // Grouping depends on PartitioningScheme equality: two objects with equal schemes fall
        // under one key and produce a single option.
        Multimap<PartitioningScheme, Object /* SerializedDataset or ManagedFolder */> map = HashMultimap.create();
        for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
            if (sds.partitioning != null) {
                PartitioningScheme scheme = sds.partitioning;
                if (scheme.isPartitioned()) map.put(scheme, sds);
            }
        }
        for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
            if (mf.partitioning != null) {
                PartitioningScheme scheme = mf.partitioning;
                if (scheme.isPartitioned()) map.put(scheme, mf);
            }
        }

        // HashMultimap defines no key order, so the order of projectPartitionings is not stable
        // across calls.
        for (PartitioningScheme scheme : map.keySet()) {
            List<Object> coll = Lists.newArrayList(map.get(scheme).iterator());
            // Puts datasets before folders; Collections.sort is stable, so the first element is a
            // dataset whenever the group holds one, and that object becomes the copy source.
            Collections.sort(coll, new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    int va = (a instanceof SerializedDataset) ? 0 : 1;
                    int vb = (b instanceof SerializedDataset) ? 0 : 1;
                    return va - vb;
                }
            });
            Object first = coll.get(0);
            int datasetCount = 0;
            int folderCount = 0;
            for (Object o : coll) {
                datasetCount += (o instanceof SerializedDataset) ? 1 : 0;
                folderCount += (o instanceof ManagedFolder) ? 1 : 0;
            }
            // Builds the count text; for example 2 datasets and 1 folder give "2 datasets and 1
            // folder", and 1 folder alone gives "1 folder".
            List<String> objectCounts = Lists.newArrayList();
            if (datasetCount == 1) objectCounts.add("1 dataset");
            else if (datasetCount > 1) objectCounts.add("" + datasetCount + " datasets");
            if (folderCount == 1) objectCounts.add("1 folder");
            else if (folderCount > 1) objectCounts.add("" + folderCount + " folders");
            String counts = Joiner.on(" and ").join(objectCounts);
            if (first instanceof SerializedDataset) {
                SerializedDataset sds = (SerializedDataset) first;
                String fullName = sds.projectKey + "." + sds.name;
                ret.projectPartitionings.add(new PartitioningOption("copy:dataset:" + fullName, scheme.describe() + " (same as " + counts + ")"));
            } else if (first instanceof ManagedFolder) { // should always be
                ManagedFolder mf = (ManagedFolder) first;
                String fullName = mf.projectKey + "." + mf.id;
                ret.projectPartitionings.add(new PartitioningOption("copy:folder:" + fullName, scheme.describe() + " (same as " + counts + ")"));
            }
        }
    }

    /**
     * Lists targets for output roles that must be SQL. A connection has to allow managed datasets,
     * be a proper SQL connection and be freely usable by the caller; BigQuery connections must
     * also pass the recipe validator and Athena connections are always dropped. No formats or SQL
     * naming details are filled for these entries.
     */
    private void addAllSQLConnections(AuthCtx authCtx, CreationOptions ret, RecipeMeta meta, SerializedRecipe protoRecipe) throws IOException  {
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            if(!c.allowManagedDatasets || !c.isProperSQL() || !c.isFreelyUsableBy(authCtx) ) continue;
            if (c instanceof BigQueryConnection && ! isBigQueryConnectionAllowed((BigQueryConnection) c, meta, protoRecipe)) continue;
            if( c instanceof AthenaConnection) continue;
            ConnectionOption co = new ConnectionOption();
            co.id = c.name;
            co.connectionName = c.name;
            co.connectionDisplayName = c.name;
            co.connectionType = c.getType();
            ret.connections.add(co);
        }
    }

    /**
     * Lists writable targets for datasets, folders or streaming endpoints, applying in order:
     * streaming vs non-streaming match, allowWrite, the managed-datasets or managed-folders flag,
     * free usability, NonWritable exclusion for datasets, the BigQuery check, Athena exclusion and
     * the optional type filter. A null onlyIfTypes disables the type filter. forDatasets is not
     * consulted: forFolders alone picks which managed flag counts.
     */
    private void addAllConnections(AuthCtx authCtx, String projectKey, CreationOptions ret, Set<String> onlyIfTypes, RecipeMeta rm, SerializedRecipe protoRecipe, boolean forDatasets, boolean forFolders, boolean forStreamingEndpoints
            ) throws IOException {
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            // Streaming and non-streaming connections are mutually exclusive: only streaming
            // connections when forStreamingEndpoints is set, never otherwise.
            if((c instanceof StreamingConnection) && !forStreamingEndpoints) {
                logger.trace("Connection not usable for datasets or folders, reject: " + c);
                continue;
            }
            if(forStreamingEndpoints && !(c instanceof StreamingConnection)) {
                logger.trace("Connection not usable for streaming endpoints, reject: " + c);
                continue;
            }
            if(!c.allowWrite) {
                logger.trace("no write options: reject: " + c);
                continue;
            }

            // When forFolders is true only allowManagedFolders counts; otherwise
            // allowManagedDatasets does.
            boolean allowed = forFolders ? c.allowManagedFolders : c.allowManagedDatasets;
            if (!allowed || !c.isFreelyUsableBy(authCtx)) {
                logger.trace("no managed options: reject: " + c);
                continue;
            }
            if (!forFolders && c instanceof NonWritableConnection) { // NonWritable is relevant for datasets but not folders
                logger.trace("get options: reject: " + c);
                continue;
            }

            if (c instanceof BigQueryConnection && !isBigQueryConnectionAllowed((BigQueryConnection) c, rm, protoRecipe)) continue;
            if( c instanceof AthenaConnection) continue;
            ConnectionOption co = new ConnectionOption();
            co.id = c.name;
            co.connectionName = c.name;
            co.connectionDisplayName = c.name;
            co.connectionType = c.getType();

            // streaming connection types are matched in lower case
            if (forStreamingEndpoints ? onlyIfTypes != null && !onlyIfTypes.contains(c.getType().toLowerCase()) : onlyIfTypes != null && !onlyIfTypes.contains(c.getType())) {
                continue;
            }

            if (c instanceof AbstractSQLConnection) {
                AbstractSQLConnection.AbstractSQLParams params = ((AbstractSQLConnection) c).getParams();
                co.canOverrideSQLCatalog = params.namingRule.canOverrideCatalogInManagedDatasetCreation;
                co.unoverridenSQLCatalog = params.namingRule.catalog;
                co.canOverrideSQLSchema = params.namingRule.canOverrideSchemaInManagedDatasetCreation;
                co.unoverridenSQLSchema = params.namingRule.schemaName;
            }

            // getFormats may return nothing, for example for SQL connections, in which case the
            // entry has no formats.
            co.formats.addAll(getFormats(c, rm));

            // Sort formats according to preferences
            String preferredFormats = getDefaultCreationSettings(projectKey).preferedStorageFormats;
            if (StringUtils.isNotBlank(preferredFormats)) {

                List<String> pref = Lists.newArrayList(preferredFormats.split(","));
                // trim
                List<String> cpref = new ArrayList<>();
                for (String p : pref) cpref.add(p.trim());
                // Listed formats come first in list order, unlisted ones after them keep their
                // getFormats order because the sort is stable. Example: preference "ORC,
                // CSV_UNIX_GZIP" turns [CSV_UNIX_GZIP, AVRO, ORC] into [ORC, CSV_UNIX_GZIP, AVRO].
                // A name that matches no constant simply matches nothing.
                Collections.sort(co.formats, new Comparator<FormatOption>() {
                    @Override
                    public int compare(FormatOption o1, FormatOption o2) {
                        int pi1 = cpref.indexOf(o1.id.toString());
                        int pi2 = cpref.indexOf(o2.id.toString());
                        if (pi1 == -1 && pi2 == -1) return 0;
                        if (pi1 == -1 && pi2 >= 0) return 1;
                        if (pi1 >= 0 && pi2 == -1) return -1;
                        return Integer.compare(pi1, pi2);
                    }
                });
            }

            if(c instanceof FSProviderizableConnection) {
                co.fsProviderTypes = ((FSProviderizableConnection)c).getProviderTypes();
            }
            ret.connections.add(co);
        }
    }

    /**
     * Builds a new validator per call and defers the whole decision to it.
     */
    private boolean isBigQueryConnectionAllowed(BigQueryConnection conn, RecipeMeta meta, SerializedRecipe protoRecipe){
        return new BigQueryRecipeValidator(cfrService).isBigQueryOutputConnectionAllowed(conn, meta, protoRecipe);
    }

    /**
     * Returns the storage formats offered for a connection, in display order. The first matching
     * branch wins. HDFS depends on the recipe: Pig gets only the Pig CSV, Impala gets Hive CSV,
     * Parquet and Pig CSV, any other recipe or none gets five formats. The EC2, GCS and Azure
     * branches put their sync-oriented CSV first, add the metastore CSV unless sync mode is
     * NO_SYNC, then the Hadoop-based formats. Streaming connections get JSON and text (plus Avro
     * for Kafka), other FS-like connections plain CSV, and the rest nothing.
     */
    public Collection<? extends FormatOption> getFormats(DSSConnection c, RecipeMeta rm) {
        List<FormatOption> formats = new ArrayList<>();
        if (c instanceof HDFSConnection) {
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
            if (((EC2Connection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            String scheme = ((EC2Connection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme);
        } else if (c instanceof GCSConnection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP_BIGQUERY, "CSV (BigQuery-sync compatible)"));
            if (((GCSConnection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            String scheme = ((GCSConnection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme);
        }  else if (c instanceof AzureConnection) {
            formats.add(new FormatOption(FormatOptionId.CSV_EXCEL_GZIP, "CSV (Snowflake-sync compatible)"));
            if (((AzureConnection) c).params.metastoreSynchronizationMode != HDFSConnection.HiveSynchronizationMode.NO_SYNC) {
                formats.add(new FormatOption(FormatOptionId.CSV_ESCAPING_NOGZIP_FORHIVE, "CSV (Metastore compatible)"));
            }
            String scheme = ((AzureConnection) c).getHDFSScheme();
            addHdfsableFormats(formats, scheme);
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
     * CSV and Avro are always added; Parquet and ORC only when Hadoop can resolve a FileSystem
     * class for the connection's scheme. A blank scheme skips that check and adds neither.
     */
    private void addHdfsableFormats(List<FormatOption> formats, String scheme) {
        formats.add(new FormatOption(FormatOptionId.CSV_UNIX_GZIP, "CSV"));
        formats.add(new FormatOption(FormatOptionId.AVRO, "Avro"));
        try{
            if(StringUtils.isNotBlank(scheme)) {
                // Hadoop throws when no FileSystem is registered for the scheme; catching
                // Throwable also covers linkage errors from missing Hadoop classes, so a failure
                // here only removes Parquet and ORC and never fails the listing.
                Class<? extends FileSystem> fsClass = FileSystem.getFileSystemClass(scheme, new Configuration());
                if(fsClass != null) {
                    formats.add(new FormatOption(FormatOptionId.PARQUET_HIVE, "Parquet"));
                    formats.add(new FormatOption(FormatOptionId.ORC, "ORC"));
                }
            }
        } catch(final Throwable e) {
            // The stack trace is logged once per JVM; later failures log only the chained
            // messages, keeping debug logs short when every listing hits the same failure.
            if (alreadyPrintedFullReasonForNoParquetAndORC) {
                logger.debug("Can't use Parquet or ORC: " + ExceptionUtils.getMessageWithCauses(e));
            } else {
                logger.debug("Can't use Parquet or ORC", e);
                alreadyPrintedFullReasonForNoParquetAndORC = true;
            }
        }
    }

    /**
     * Static so that the log-once behaviour spans all instances and all calls.
     */
    private volatile static boolean alreadyPrintedFullReasonForNoParquetAndORC = false;

    /**
     * Moves the first entry whose connectionName equals name to index 0 and reports whether one
     * was found; without a match the list is untouched. The loop breaks at once after the insert,
     * so the iterator is never used on the modified list.
     */
    private boolean putConnectionFirst(List<ConnectionOption> list, String name) {
        boolean didIt = false;
        ListIterator<ConnectionOption> it = list.listIterator();
        while(it.hasNext()) {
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
     * Same move-to-front as putConnectionFirst, matching on ManagedDatasetConnection.name.
     */
    private boolean putManagedDatasetConnectionFirst(List<RecipesCRUDController.ManagedDatasetConnection> list, String name) {
        boolean didIt = false;
        ListIterator<RecipesCRUDController.ManagedDatasetConnection> it = list.listIterator();
        while(it.hasNext()) {
            RecipesCRUDController.ManagedDatasetConnection co = it.next();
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
     * Matches on the connection's type field, while the entries store getType() values.
     */
    private boolean putConnectionTypeFirst(List<ConnectionOption> list, DSSConnection connection) {
        return putConnectionTypeFirst(list, connection.type);
    }

    /**
     * Moves every entry of the given type to the front, keeping their relative order. Example:
     * [A:S3, B:HDFS, C:S3, D:HDFS] with "HDFS" becomes [B, D, A, C]. Removal goes through the
     * iterator and the insert happens after the loop, so no concurrent modification occurs.
     */
    private boolean putConnectionTypeFirst(List<ConnectionOption> list, String connectionType) {
        boolean didIt = false;
        ListIterator<ConnectionOption> it = list.listIterator();
        List<ConnectionOption> toAdd = new ArrayList<>();
        while(it.hasNext()) {
            ConnectionOption co = it.next();
            if(co.connectionType.equals(connectionType)) {
                toAdd.add(co);
                it.remove();
                didIt = true;
            }
        }
        list.addAll(0, toAdd);
        return didIt;
    }

    /**
     * Adds one pseudo connection per registered custom FS provider type, so folders can target a
     * provider that has no connection object. Each entry offers only plain CSV.
     */
    private void addAllCustomFSProviders(CreationOptions ret) {
        for(String fsProviderType : CustomFSProviderBuildersRegistry.getTypes()) {
            CustomFSProviderBuilder<?> builder = CustomFSProviderBuildersRegistry.get(fsProviderType);
            LoadedFSProvider<?> fsProviderDesc = builder.getLoaded();
            ConnectionOption co = new ConnectionOption();
            co.id = fsProviderType;
            co.connectionType = "Plugin " + fsProviderDesc.getOwnerPluginId();
            // Encode the provider's type in a pseudo connection name. This information must be handled appropriatly by code reading the connection name.
            co.connectionName = "@virtual(" + fsProviderType + "):" + fsProviderType;
            // Falls back to the descriptor id when the provider has no meta or a blank label.
            co.connectionDisplayName = StringUtils.defaultIfBlank(fsProviderDesc.desc.meta == null ? null : fsProviderDesc.desc.meta.label, fsProviderDesc.desc.id);
            co.fsProviderTypes = Lists.newArrayList(fsProviderType);
            co.formats.add(new FormatOption(FormatOptionId.CSV_UNIX_GZIP, "CSV"));
            ret.connections.add(co);
        }
    }

    /**
     * Default format for a new dataset on a connection, checked in this order: HDFS, EC2, GCS,
     * then any other FS-like connection (which includes Azure if it is FS-like). Returns null for
     * connections that are not file-based, which callers must handle.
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
     * Returns the project's own creation settings unless they ask for the global ones. Both are
     * read on each call; an IOException becomes an unchecked internal error, so callers never see
     * a checked failure from this.
     */
    private GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings getDefaultCreationSettings(String projectKey) {
        try {
            GeneralSettingsDAO.GlobalDefaultDatasetCreationSettings gd = generalSettingsService.getUnsafeAutoTXN().defaultDatasetCreationSettings;
            GeneralSettingsDAO.ProjectDefaultDatasetCreationSettings pd = projectsDAO.getMandatoryUnsafe(projectKey).settings.datasetsCreationSettings;
            if (!pd.useGlobal) {
                return pd;
            }
            return gd;
        } catch(IOException e) {
            throw new DSSInternalErrorException("Failed to read config", e);
        }
    }

    /**
     * Builds the creation options for one output role of a recipe. Steps: find the role, collect
     * connections allowed by its constraints, sort them, then move a default to the top by input
     * connection, else by input connection type, else by the preferred connection, with the forced
     * preferred connection applied last. Partitioning options are added at the end.
     */
    public CreationOptions getOptionsForRecipe(@Nonnull SerializedRecipe protoRecipe, String forOutputRole, AuthCtx authCtx, boolean forDatasets, boolean forFolders, boolean forStreamingEndpoints, boolean forModelEvaluationStores
            ) throws IOException {
        Preconditions.checkNotNull(protoRecipe, "Recipe must not be null");
        logger.infoV("Get managed options recipeType=%s outputRole=%s forDatasets=%s forFolders=%s forStreamingEndpoints=%s", protoRecipe.type, forOutputRole, forDatasets, forFolders, forStreamingEndpoints);
        CreationOptions ret = new CreationOptions();
        RecipeMeta meta = RecipeRegistry.getMeta(protoRecipe);
        RecipeDesc recipeDesc = meta.getRecipeDesc();
        
        String favType = null;
        RecipeDesc.IORoleDef role = null;
        // Role names are matched exactly; a name missing from the recipe's output roles raises an
        // IllegalArgumentException-style error.
        for (RecipeDesc.IORoleDef r : recipeDesc.outputRoles) {
            if (r.name.equals(forOutputRole)) {
                role = r;
                break;
            }
        }
        if (role == null) {
            throw ErrorContext.iaef("Role not found: %s", forOutputRole);
        }
        // An SQL-only role fills connections only for datasets, so a folder request for such a
        // role gets an empty connection list.
        if (role.mustBeSQL) {
            if (forDatasets) { // ignore for folders
                addAllSQLConnections(authCtx, ret, meta, protoRecipe);
            }
        } else if (StringUtils.isNotBlank(role.mustBeStrictlyType)) {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, Sets.newHashSet(role.mustBeStrictlyType), meta, protoRecipe, forDatasets, forFolders, forStreamingEndpoints);
        } else if (role.acceptedTypes != null) {
            addAllConnections(authCtx, protoRecipe.projectKey, ret, Sets.newHashSet(role.acceptedTypes), meta, protoRecipe, forDatasets, forFolders, forStreamingEndpoints);
        } else if (meta == ImpalaRecipeMeta.META) {
            // Allow all connections for Impala
            addAllConnections(authCtx, protoRecipe.projectKey, ret, null, meta, protoRecipe, forDatasets, forFolders, forStreamingEndpoints);
            // Try to push HDFS connections to the top of destinations
            favType = "HDFS";
        } else {
            // by default
            addAllConnections(authCtx, protoRecipe.projectKey, ret, null, meta, protoRecipe, forDatasets, forFolders, forStreamingEndpoints);
        }

        final String favType2 = favType;
        // Entries of favType (only set for Impala, to "HDFS") sort first; ties are ordered by
        // lower-cased type followed by name. With favType null no type is equal to it, so the
        // order is purely alphabetical.
        Collections.sort(ret.connections, new Comparator<ConnectionOption>() {
            @Override
            public int compare(ConnectionOption c1, ConnectionOption c2) {
                int score0 = (c1.connectionType.equals(favType2) ? 1 : 0);
                int score1 = (c2.connectionType.equals(favType2) ? 1 : 0);
                if (score1 != score0) return score1-score0;
                String a = (c1.connectionType + c1.connectionName).toLowerCase();
                String b = (c2.connectionType + c2.connectionName).toLowerCase();
                return a.compareTo(b);
            }
        });
        //  Push the connection of an input dataset to the beginning of the list
        Map<String, SerializedRecipe.InputRole> inputs = protoRecipe.getInputsUnsafe();
        boolean pushedToBeginning = false;
        if (inputs != null) {
            for (String r : inputs.keySet()) {
                if (protoRecipe.getInputsForRole(r).size() > 0) {
                    String ref = protoRecipe.getInputsForRole(r).get(0).ref;
                    if(!cfrService.existsAsDatasetUnsafe(protoRecipe.projectKey, ref)) {
                        logger.trace("Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                        continue;
                    }
                    try {
                        SerializedDataset sd = cfrService.getAsDatasetUnsafe(protoRecipe.projectKey, ref);
                        String connectionName = sd.getParams().getConnection();
                        if (StringUtils.isNotBlank(connectionName)) {
                            pushedToBeginning |= putConnectionFirst(ret.connections, connectionName);
                            // handle one connection
                            break;
                        }
                    } catch (Exception ex) {
                        logger.trace("Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                    }
                }
            }
        }

        // Second pass, run only when the first moved nothing: moves all entries of the input
        // connection's type to the top. Virtual connections push the "HDFS" type, and a
        // FilesInFolder dataset without a connection pushes the FS type without stopping the loop.
        // Lookup failures are logged at trace and the next role is tried.
        if(!pushedToBeginning) {
            logger.trace("Trying to push type to beginning");
            if (inputs != null) {
                for (String r : inputs.keySet()) {
                    if (protoRecipe.getInputsForRole(r).size() > 0) {
                        String ref = protoRecipe.getInputsForRole(r).get(0).ref;
                        if(!cfrService.existsAsDatasetUnsafe(protoRecipe.projectKey, ref)) {
                            logger.trace("Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.");
                            continue;
                        }
                        try {
                            SerializedDataset sd = cfrService.getAsDatasetUnsafe(protoRecipe.projectKey, ref);
                            String connectionName = sd.getParams().getConnection();
                            if (StringUtils.isNotBlank(connectionName)) {
                                if (ConnectionsDAO.parseVirtualConnection(connectionName) == null) {
                                    DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
                                    pushedToBeginning |= putConnectionTypeFirst(ret.connections, conn);
                                    //handle one connection
                                    break;
                                } else {
                                    // Push HDFS connection type for virtual connections
                                    ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
                                    pushedToBeginning |= putConnectionTypeFirst(ret.connections, "HDFS");
                                    //handle one connection
                                    break;
                                }
                            } else if(BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(sd.type)) {
                                pushedToBeginning |= putConnectionTypeFirst(ret.connections, BuiltinFSDatasets.FS_META.getType());
                            }
                        } catch (Exception ex) {
                            logger.trace("Recipe input " + ref + " is not a dataset, cannot bring its connection at the beginning.", ex);
                        }
                    }
                }
            }
        }

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings datasetCreationSettings = getDefaultCreationSettings(protoRecipe.projectKey);
        // The preferred connection only applies when no input-based ordering happened.
        if (!pushedToBeginning && !StringUtils.isBlank(datasetCreationSettings.preferedConnection)) {
            putConnectionFirst(ret.connections, datasetCreationSettings.preferedConnection);
        }
        // Runs last and unconditionally, so the forced preferred connection ends at index 0
        // whenever it is in the list.
        if (StringUtils.isNotBlank(datasetCreationSettings.forcedPreferedConnection)) {
            putConnectionFirst(ret.connections, datasetCreationSettings.forcedPreferedConnection);
        }

        handlePartitioning(protoRecipe.projectKey, protoRecipe, ret);

        return ret;
    }

    /**
     * Options for creating an object outside any recipe: no role constraint, no recipe for the
     * BigQuery check and no input-based ranking or sorting, so connections keep the ConnectionsDAO
     * order. Custom FS providers are appended for folders, and only project-wide partitionings are
     * offered.
     */
    public CreationOptions getOptionsNoContext(AuthCtx authCtx, String projectKey, boolean forDatasets, boolean forFolders, boolean forStreamingEndpoints, boolean forModelEvaluationStores) throws IOException {
        CreationOptions ret = new CreationOptions();
        addAllConnections(authCtx, projectKey, ret, null, null, null, forDatasets, forFolders, forStreamingEndpoints);
        if (forFolders) {
            addAllCustomFSProviders(ret);
        }

        handlePartitioning(projectKey, null, ret);

        return ret;
    }

    public static class ManagedUploadableConnectionsResponse {
        public List<RecipesCRUDController.ManagedDatasetConnection> connections = new ArrayList<>();
    }

    /**
     * Returns an upload target for connections that pass canUploadDatasetsOnConnection and have at
     * least one provider type whose meta is a built-in FS dataset meta; null otherwise. The cast
     * to FSProviderizableConnection relies on that check having passed.
     */
    private RecipesCRUDController.ManagedDatasetConnection makeManagedDatasetConnectionForUploadable(AuthCtx authCtx, DSSConnection c) {
        if (!canUploadDatasetsOnConnection(c, authCtx)) {
            return null;
        }
        RecipesCRUDController.ManagedDatasetConnection mdc = new RecipesCRUDController.ManagedDatasetConnection();
        mdc.name = c.name;
        mdc.type = c.getType();
        mdc.sql = false;
        mdc.fsProviderTypes = Lists.newArrayList();
        for(String fsProviderType : ((FSProviderizableConnection)c).getProviderTypes()) {
            try {
                // A type whose meta cannot be loaded is logged and skipped; it does not reject the
                // whole connection.
                DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(fsProviderType);
                if(meta instanceof BuiltinFSDatasets.FSDatasetMeta) { // only keep filesystem-based dataset types
                    mdc.fsProviderTypes.add(fsProviderType);
                }
            } catch(Exception e) {
                logger.error("Failed to get meta of dataset type " + fsProviderType, e);
            }
        }
        if(mdc.fsProviderTypes.size() == 0) {
            return null;
        }
        return mdc;
    }

    /**
     * Lists connections that files can be uploaded to, sorted by name with blank names treated as
     * empty. A default entry with no connection name, which is always added first when the
     * settings allow connectionless uploads, comes before them. The preferred upload connection,
     * if it matches a name, is then moved above everything, including the default.
     */
    public ManagedUploadableConnectionsResponse listManagedUploadableConnections(AuthCtx authCtx, String projectKey) throws IOException {
        ManagedUploadableConnectionsResponse ret = new ManagedUploadableConnectionsResponse();

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings datasetCreationSettings = getDefaultCreationSettings(projectKey);

        // Add all connections if permissions allow
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            RecipesCRUDController.ManagedDatasetConnection mdc = makeManagedDatasetConnectionForUploadable(authCtx, c);
            if (mdc != null) {
                ret.connections.add(mdc);
            }
        }
        Collections.sort(ret.connections, new Comparator<RecipesCRUDController.ManagedDatasetConnection>() {
            @Override
            public int compare(RecipesCRUDController.ManagedDatasetConnection a,RecipesCRUDController.ManagedDatasetConnection b) {
                return StringUtils.defaultIfBlank(a.name, "").compareTo(StringUtils.defaultIfBlank(b.name, ""));
            }
        });

        // Push "default" unless disabled through config
        if (datasetCreationSettings.allowUploadsWithoutConnection) {
            RecipesCRUDController.ManagedDatasetConnection mdc = new RecipesCRUDController.ManagedDatasetConnection();
            // A single null provider type marks the default entry, which has no real connection.
            mdc.fsProviderTypes = Lists.newArrayList((String)null);
            mdc.name = "Default (in " + ApplicationConfigurator.productShortName() + " data dir.)";
            ret.connections.add(0, mdc);
        }

        // Push preferred connection to top
        if (StringUtils.isNotBlank(datasetCreationSettings.preferedUploadConnection)) {
            putManagedDatasetConnectionFirst(ret.connections, datasetCreationSettings.preferedUploadConnection);
        }

        return ret;
    }

    /**
     * Collects the dataset type identifiers that the given connections make creatable. Streaming
     * and not freely usable connections are skipped. Identifiers come from upload ability
     * ("UploadedFiles"), managed datasets ("managed"), the connection's main managed type when it
     * has a params class, FS provider types, and for folder-capable FS connections
     * "managed_folder", plus "CachedHTTP" for Filesystem and HDFS types.
     */
    private Set<String> listDatasetTypeCreatableFromConnections(Collection<DSSConnection> connections, AuthCtx authCtx) {
        Set<String> result = new HashSet<>();
        for (DSSConnection c : connections) {
            // don't consider stream endpoints
            if((c instanceof StreamingConnection) || !c.isFreelyUsableBy(authCtx)) {
                continue;
            }
            // upload datasets
            if(!result.contains("UploadedFiles") && makeManagedDatasetConnectionForUploadable(authCtx, c) != null) {
                result.add("UploadedFiles");
            }
            // managed datasets
            if(c.allowManagedDatasets) {
                result.add("managed");
            }
            // connector's dataset
            String h = c.getMainManagedDatasetType();
            if (DatasetHandlerFactory.hasParamsClass(h)) {
                result.add(h);
            }
            // providertypes + managed folders + cached HTTP
            if (c instanceof FSProviderizableConnection) {
                FSProviderizableConnection fspConnection = (FSProviderizableConnection)c;
                List<String> providersTypes = fspConnection.getProviderTypes();

                // A null provider list ends the work for this connection, so the managed folder
                // entries are not added for it either.
                if (providersTypes == null) continue;

                result.addAll(providersTypes);
                if(c.allowManagedFolders) {
                    result.add("managed_folder");
                    if (c.getType().equals("Filesystem") || c.getType().equals("HDFS")) {
                        result.add("CachedHTTP");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Non-static inner class holding three sets of type identifiers; its package-private fields
     * are set once by the constructor.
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
     * Computes type sets for all connections and for the caller's own connections (owner equal to
     * the caller's identifier; none when authCtx is null), then a fixed set of types that need no
     * connection. The sets are newly built per call, so adding Twitter to them below affects
     * nothing else.
     */
    public CreatableDatasetTypes listCreatableDatasetTypes(AuthCtx authCtx, String projectKey) throws IOException {
        Collection<DSSConnection> connections = connectionsDAO.listUnsafe().values();
        Collection<DSSConnection> personalConnections = connections.stream().filter( (DSSConnection c) ->
                                                    authCtx != null && authCtx.getIdentifier().equals(c.owner)).collect(Collectors.toList());

        Set<String> fromAllConnections = listDatasetTypeCreatableFromConnections(connections, authCtx);
        Set<String> fromPersonalConnections = listDatasetTypeCreatableFromConnections(personalConnections, authCtx);

        // If we have a filesystem connection, then we may create a Twitter dataset.
        if (fromAllConnections.contains("Filesystem")) {
            for(DSSConnection c : connections) {
                if(!(c instanceof StreamingConnection) && c.isFreelyUsableBy(authCtx)) {
                    if(c instanceof TwitterConnection) {
                        fromAllConnections.add("Twitter");
                        if(authCtx != null && authCtx.getIdentifier().equals(c.owner)) {
                            fromPersonalConnections.add("Twitter");
                        }
                    }
                }
            }
        }

        // Other types
        Set<String> outsideOfConnections = new HashSet<>();
        // With at least one custom FS provider registered, folders and FilesInFolder are offered
        // without any connection.
        if (!CustomFSProviderBuildersRegistry.getTypes().isEmpty()) {
            outsideOfConnections.add("managed_folder");
            outsideOfConnections.add("FilesInFolder");
        }

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings datasetCreationSettings = getDefaultCreationSettings(projectKey);
        if (datasetCreationSettings.allowUploadsWithoutConnection) {
            outsideOfConnections.add("UploadedFiles");
        }
        if (HiveConfigurator.isHiveInstalled()) {
            outsideOfConnections.add(BuiltinSQLDatasets.HIVE_META.getType());
        }
        outsideOfConnections.add("HTTP");
        outsideOfConnections.add("JobsDB");
        outsideOfConnections.add("StatsDB");
        outsideOfConnections.add(InlineDatasetHandler.META.getType());
        outsideOfConnections.add("model_evaluation_store");
        outsideOfConnections.add("FilesInFolder");
        outsideOfConnections.add("ExperimentsDB");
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
     * Applies the format type and parameters for a FormatOptionId to the dataset. The CSV options
     * start from a helper preset and then adjust compression, complex-type or date serialization;
     * Avro gets Snappy compression and Parquet the Hive flavour. JSON and STRING change nothing.
     * formatOptionId must not be null, since switching on a null enum throws a
     * NullPointerException.
     */
    public static void setFormat(Dataset dataset, FormatOptionId formatOptionId) {
        switch(formatOptionId) {
        case AVRO:
            dataset.setFormatType("avro");
            AvroFormatConfig afc = new AvroFormatConfig();
            afc.avroCompressionMethod = AvroFormatConfig.AvroCompressionMethod.SNAPPY;
            dataset.setFormatParams(afc);
            break;
        case CSV_ESCAPING_NOGZIP_FORHIVE:
            ManagedDatasetsHelper.setStandardCSVEscapeOnly(dataset);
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
        case PARQUET_HIVE:
            dataset.setFormatType("parquet");
            ParquetFormatConfig pfc = new ParquetFormatConfig();
            pfc.parquetFlavor = ParquetFormatConfig.Flavor.HIVE;
            dataset.setFormatParams(pfc);
            break;
        case CSV_NOQUOTING_NOGZIP_FORPIG:
            ManagedDatasetsHelper.setStandardCSVNoEscape(dataset);
            break;
        default:
            break;

        }
    }

    /**
     * Builds an unsaved Dataset from the settings: checks the name, picks the dataset type from
     * the connection (or "Inline"), fills type-specific parameters, starts with an empty schema,
     * applies preserveOrder and the default virtualizable flag, and copies partitioning from the
     * selected source if that source is partitioned.
     */
    public Dataset prepare(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        DatasetUtils.checkName(name);
        DSSConnection c = null;
        String outputDatasetType;
        // For inline datasets c stays null; it reaches fillManagedDatasetParams as null, and
        // typeOptionId is ignored since null is not an instance of any type.
        if (!settings.inlineDataset) {
            c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
            outputDatasetType = c.getMainManagedDatasetType();
        } else {
            outputDatasetType = "Inline";
        }
        if (c instanceof FSProviderizableConnection && settings.typeOptionId != null) {
            outputDatasetType = settings.typeOptionId;
        }

        // Resolved before the dataset is built, so a partitioning id naming a missing object fails
        // the call before any work is done.
        Partitionable copyPartitioningFrom = getPartitionableFromPartitioningOptionId(projectKey, settings.partitioningOptionId);

        DatasetHandler.DatasetMeta<?, ?> outputDatasetMeta = DatasetHandlerFactory.getMeta(outputDatasetType);
        Dataset outputDataset = new Dataset();
        outputDataset.setFullName(projectKey + "." + name);
        outputDatasetMeta.fillManagedDatasetParams(outputDataset, c, settings.specificSettings);
        outputDataset.setSchema(new Schema());
        outputDataset.getModel().readWriteOptions.preserveOrder = settings.preserveOrder;

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings defaultCreationSettings = getDefaultCreationSettings(projectKey);
        logger.info("Using creation settings: " + JSON.json(defaultCreationSettings));
        outputDataset.getModel().flowOptions.virtualizable = defaultCreationSettings.virtualizable;

        // A source that is not partitioned is ignored and the dataset stays unpartitioned.
        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(datasetsDAO, copyPartitioningFrom, outputDataset);
        }

        return outputDataset;
    }

    /**
     * Same steps as prepare without the inline case: connectionId is always resolved, so it must
     * name a connection usable by the caller. create builds its dataset through this method.
     */
    public Dataset prepareCopyPartitioning(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        DatasetUtils.checkName(name);
        DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, settings.connectionId);
        String outputDatasetType = c.getMainManagedDatasetType();
        if (c instanceof FSProviderizableConnection && settings.typeOptionId != null) {
            outputDatasetType = settings.typeOptionId;
        }

        Partitionable copyPartitioningFrom =  getPartitionableFromPartitioningOptionId(projectKey, settings.partitioningOptionId);

        DatasetHandler.DatasetMeta<?, ?> outputDatasetMeta = DatasetHandlerFactory.getMeta(outputDatasetType);
        Dataset outputDataset = new Dataset();
        outputDataset.setFullName(projectKey + "." + name);
        outputDatasetMeta.fillManagedDatasetParams(outputDataset, c, settings.specificSettings);
        outputDataset.setSchema(new Schema());
        outputDataset.getModel().readWriteOptions.preserveOrder = settings.preserveOrder;

        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings defaultCreationSettings = getDefaultCreationSettings(projectKey);
        logger.info("Using creation settings: " + JSON.json(defaultCreationSettings));
        outputDataset.getModel().flowOptions.virtualizable = defaultCreationSettings.virtualizable;

        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema().isPartitioned()) {
            ManagedDatasetsHelper.copyPartitioning(datasetsDAO, copyPartitioningFrom, outputDataset);
        }

        return outputDataset;
    }

    /**
     * Resolves a partitioning option id to its source object. Examples: "copy:dataset:P.d" looks
     * up dataset P.d, "copy:folder:P.f" looks up folder P.f, and "copy:d" resolves "d" as a
     * dataset relative to projectKey. The specific prefixes are tested first because they also
     * start with "copy:". null or any other prefix returns null, meaning nothing to copy; a
     * missing object throws from the mandatory getters.
     */
    private Partitionable getPartitionableFromPartitioningOptionId(String projectKey, String partitioningOptionId) throws IOException{
        Partitionable copyPartitioningFrom = null;

        if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:dataset:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:dataset:", ""));
            copyPartitioningFrom = datasetAccessService.getMandatory(loc);
        } else if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:folder:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:folder:", ""));
            copyPartitioningFrom = managedFolderDAO.getMandatoryUnsafe(loc);
        } else if (partitioningOptionId != null && partitioningOptionId.startsWith("copy:")) {// no object kind given, resolved as a dataset
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, partitioningOptionId.replace("copy:", ""));
            copyPartitioningFrom = datasetAccessService.getMandatory(loc);
        }

        return copyPartitioningFrom;
    }

    /**
     * Prepares the dataset, saves it with the default creation context, optionally removes it from
     * the never-built cache and attaches it to settings.zone. The zone step runs only after a
     * successful save; an exception from any step stops the ones after it, so an error in the zone
     * step leaves the saved dataset in place.
     */
    public SerializedDataset create(AuthCtx authCtx, String projectKey, String name, ManagedDatasetCreationSettings settings) throws Exception {
        Dataset outputDataset = prepareCopyPartitioning(authCtx, projectKey, name, settings);
        SerializedDataset sds = outputDataset.serialize();
        logger.info("Creating dataset " + JSON.pretty(sds));
        DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
        datasetSaveService.create(projectKey, sds, dsCtx, authCtx);
        if(settings.markCreatedAsBuilt){
            neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(sds));
        }
        flowZonesService.attachObjectToZone(settings.zone, projectKey, sds, true);
        return sds;
    }

    /**
     * A connection accepts uploads when it allows writes, allows managed datasets or managed
     * folders, is freely usable by the caller and can host FS providers; all four must hold.
     */
    private boolean canUploadDatasetsOnConnection(DSSConnection c, AuthCtx liu) {
        if(!c.allowWrite) {
            return false;
        }
        if(!c.allowManagedDatasets && !c.allowManagedFolders) {
            return false;
        }
        if(!c.isFreelyUsableBy(liu)) {
            return false;
        }
        if(!(c instanceof FSProviderizableConnection)) {
            return false;
        }
        return true;
    }

    /**
     * Static logger shared by every method here, including the Parquet and ORC availability
     * messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.formats");
}
