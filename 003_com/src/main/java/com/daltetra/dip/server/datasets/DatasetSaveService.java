/*
 * Creates, saves, deletes and names datasets within a project. A serialized dataset is validated,
 * given defaults and checked against permissions and the license, then stored through the datasets
 * DAO, with change events published after the transaction. create() runs its checks, writes
 * through saveInternal, may write again after the handler's post-create operations, then attaches
 * the dataset to a flow zone and invalidates the flow graph cache. The save variants share
 * prepareForSave, which returns a deep copy plus fixup messages, and then saveInternal, which
 * stores another deep copy. saveWithRecipesFixup also inspects neighbouring recipes in the flow
 * graph and either reports partition-dependency problems or rewrites and saves those recipes.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.ParamsWithEncryptedFields;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.SDep;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.datasets.sample.SampleDatasetHandler;
import com.daltetra.dip.datasets.sample.SampleDatasetMeta;
import com.daltetra.dip.datasets.sample.SampleDatasetParams;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.IFormatConfig;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.LineFormatExtractor;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.probes.BasicProbeType;
import com.daltetra.dip.metrics.probes.PartitioningProbeType;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeType;
import com.daltetra.dip.metrics.probes.RecordsProbeType;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.MaybeDone;
import com.daltetra.dip.utils.ObjectNameChecker;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.utils.WithMessages;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.CheckReturnValue;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetSaveService {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private PubSubService pubSub;
    @Autowired private LicenseStatusService licenseService;
    @Autowired private LicenseEnforcementService enforcementService;
    @Autowired private ITaggingService taggingService;
    /**
     * Compares the stored and the new dataset so that a save publishes a metadata diff event when
     * metadata changed, and the plain change event otherwise.
     */
    @Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    /**
     * Encrypts format-param fields that implement ParamsWithEncryptedFields before the dataset is
     * stored, both on create and in prepareForSave.
     */
    @Autowired private PasswordEncryptionService cryptoService;

    /**
     * Adds default metrics probes to a newly created dataset
     * (plus a partitioning probe if the dataset is partitioned)
     */
    private void addDefaultMetricsStuff(SerializedDataset sds) {
        // Builds a fresh ProbesSet, and the final setMetrics replaces any metrics the dataset
        // already had. The partitioning probe is added only when the scheme has at least one
        // dimension name, and it is computed over the whole dataset on build.
        ProbesSet metrics = new ProbesSet();

        if (sds.partitioning != null
        		&& !sds.partitioning.getDimensionNames().isEmpty()) {
    		Probe partitioningProbe = new Probe("partitioning");
    		PartitioningProbeType.PartitioningProbeConfiguration conf = new PartitioningProbeType.PartitioningProbeConfiguration();
            partitioningProbe
                    .withConfiguration(conf)
                    .withEnabled(true);
            partitioningProbe.meta = new PartitioningProbeType().getMeta();
            partitioningProbe.computeOnBuildMode = Probe.ComputeMode.WHOLE_DATASET;
            metrics.probes.add(partitioningProbe);
        }

        // The basic probe is always added and is computed per partition on build; its column count
        // is always among the displayed metrics.
        Probe probe = new Probe("basic");
    	BasicProbeType.BasicProbeConfiguration conf = new BasicProbeType.BasicProbeConfiguration();
        probe
                .withConfiguration(conf)
                .withEnabled(true);
        probe.meta = new BasicProbeType().getMeta();
        probe.computeOnBuildMode = Probe.ComputeMode.PARTITION;
        metrics.probes.add(probe);
        metrics.displayedState.metrics.add("basic:COUNT_COLUMNS");

        // we only add size & file count if the dataset is FS-like
        if (DatasetInspector.isFSLike(sds)) {
	        metrics.displayedState.metrics.add("basic:COUNT_FILES");
            metrics.displayedState.metrics.add("basic:SIZE");
        }

        // The records probe gets ComputeMode.NO, unlike the other two probes, while its record
        // count is still listed among the displayed metrics.
        Probe probe2 = new Probe("records");
        RecordsProbeType.RecordsProbeConfiguration conf1 = new RecordsProbeType.RecordsProbeConfiguration();
        probe2
                .withConfiguration(conf1)
                .withEnabled(true);
        probe2.meta = new RecordsProbeType().getMeta();
        probe2.computeOnBuildMode = Probe.ComputeMode.NO;
        metrics.probes.add(probe2);
        metrics.displayedState.metrics.add("records:COUNT_RECORDS");

        sds.setMetrics(metrics);
    }

    /**
     * Enables partitioning probe on newly partitioned dataset
     */
    private void addDefaultMetricsStuffForPartitioned(SerializedDataset sds) {
        // Reuses the existing ProbesSet so that probes the user already configured are kept, and
        // starts from an empty set only when metrics are null.
        ProbesSet metrics = sds.getMetrics() != null ? sds.getMetrics() : new ProbesSet();

        logger.info("Attempt to add partitioning probe on newly partitioned dataset");

        if (sds.partitioning != null && !sds.partitioning.getDimensionNames().isEmpty()) {
            Probe partitioningProbe = null;
            // Scans for a probe of type "partitioning"; if several exist, the last one in the list
            // is the one kept.
            if(sds.getMetrics() != null) {
                for(Probe p : sds.getMetrics().probes) {
                    if (p.getType().equals("partitioning"))
                        partitioningProbe = p;
                }
            }
            // With no partitioning probe yet, one is added with the same configuration and compute
            // mode that addDefaultMetricsStuff uses for new partitioned datasets.
            if(partitioningProbe == null) {
                logger.info("Create new probe");
                partitioningProbe = new Probe("partitioning");
                PartitioningProbeType.PartitioningProbeConfiguration conf = new PartitioningProbeType.PartitioningProbeConfiguration();
                partitioningProbe
                        .withConfiguration(conf)
                        .withEnabled(true);
                partitioningProbe.meta = new PartitioningProbeType().getMeta();
                partitioningProbe.computeOnBuildMode = Probe.ComputeMode.WHOLE_DATASET;
                metrics.probes.add(partitioningProbe);
            } else {
                // An existing probe is only re-enabled when disabled; an enabled one is left as it
                // is.
                if(!partitioningProbe.isEnabled()) {
                    logger.info("Activate existing probe");
                    partitioningProbe.withEnabled(true);
                }
            }
        }
        // Runs even when the dataset has no dimensions, so null metrics end up as an empty
        // ProbesSet.
        sds.setMetrics(metrics);
    }

    /** Set default format params (eg maximum line length) when the user has not configured them explicitly */
    private void setDefaultFormatParamsOnCreate(SerializedDataset sds) {
        // Only fills limits that are null, so values the user set are kept; defaults come from the
        // app parameters, with fallbacks of 100_000_000 chars per CSV row and 500_000_000 per
        // line. The two instanceof checks are independent.
        FormatParams params = sds.getFormatParams();
        if (params instanceof CSVFormatConfig && ((CSVFormatConfig) params).getMaxRowChars() == null) {
            ((CSVFormatConfig) params).setMaxRowChars(DKUApp.getParams().getIntParam("dku.input.formats.csv.maxRowChars", 100_000_000));
        }
        if (params instanceof LineFormatExtractor.Config && ((LineFormatExtractor.Config) params).getMaxLineChars() == null) {
            ((LineFormatExtractor.Config) params).setMaxLineChars(DKUApp.getParams().getIntParam("dku.input.formats.line.maxLineChars", 500_000_000));
        }
    }

    /**
     * Called only from create(): metrics first, then format limits. It runs after the params' own
     * setDefaultAttributesOnCreate, so any metrics set there are replaced.
     */
    private void setDefaultAttributesOnCreate(SerializedDataset sds) {
        addDefaultMetricsStuff(sds);
        setDefaultFormatParamsOnCreate(sds);
    }

    /**
     * Describes how a dataset is being created. It is passed to the pre-creation policy hook and
     * to guessZoneToUse; zoneId is its only mutable field and is set after construction.
     */
    public static class DatasetCreationContext {

        public enum DatasetCreationType {
            DEFAULT,
            FROM_RECIPE,
            COPY_FROM_ANOTHER_PROJECT
        }

        /**
         * The type decides which other fields are filled: recipe type and inputs for FROM_RECIPE,
         * origin project and dataset for COPY_FROM_ANOTHER_PROJECT; all of them stay null for
         * DEFAULT.
         */
        public final DatasetCreationType type;
        public final String recipeType;
        public final List<SerializedRecipe.RecipeInput> recipeInputs;
        public final String originProjectKey;
        public final String originDatasetName;
        private String zoneId;

        public DatasetCreationContext(DatasetCreationType type, String recipeType, List<SerializedRecipe.RecipeInput> recipeInputs,
                                      String originProjectKey, String originDatasetName) {
            this.type = type;
            this.recipeType = recipeType;
            this.recipeInputs = recipeInputs;
            this.originProjectKey = originProjectKey;
            this.originDatasetName = originDatasetName;
        }

        public String getZoneId() {
            return zoneId;
        }

        public void setZoneId(String zoneId) {
            this.zoneId = zoneId;
        }

        public static DatasetCreationContext buildDefault() {
            return new DatasetCreationContext(DatasetCreationType.DEFAULT, null, null, null, null);
        }

        public static DatasetCreationContext buildFromRecipe(String recipeType, List<SerializedRecipe.RecipeInput> recipeInputs) {
            return new DatasetCreationContext(DatasetCreationType.FROM_RECIPE, recipeType, recipeInputs, null, null);
        }

        /**
         * Takes the recipe's type and its flattened inputs, across all roles.
         */
        public static DatasetCreationContext buildFromRecipe(SerializedRecipe recipe) {
            return new DatasetCreationContext(DatasetCreationType.FROM_RECIPE, recipe.type, recipe.getFlatInputs(), null, null);
        }

        public static DatasetCreationContext buildCopyFromAnotherProject(String originProjectKey, String originDatasetName) {
            return new DatasetCreationContext(DatasetCreationType.COPY_FROM_ANOTHER_PROJECT,
                    null, null, originProjectKey, originDatasetName);
        }
    }

    /**
     * Returns the serialized dataset as stored, together with messages from the schema and
     * partitioning fixups, which CheckReturnValue keeps callers from dropping. Steps run in order:
     * license and name checks, uniqueness checks, type-specific fill-ins, schema and config
     * validation, defaults, permission checks, the save, post-create operations, then zone, cache
     * and events.
     */
    @CheckReturnValue
    public WithMessages<SerializedDataset> create(String projectKey, SerializedDataset sds, DatasetCreationContext creationContext, AuthCtx liu) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "ProjectKey is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(sds.name), "Dataset name is not specified");
        // License checks for the dataset type and the user quota run before any other validation,
        // so a licensing error wins over a bad name or type.
        enforcementService.checkCanCreateDataset(sds.type);
        enforcementService.checkUsersOverQuota("create dataset");
        if (StringUtils.isBlank(sds.name))
            throw new IllegalArgumentException("Can't create a dataset with no name");
        if (StringUtils.isBlank(sds.type))
            throw new IllegalArgumentException("Can't create a dataset with no type");
        // The write transaction is taken early; its user is later handed to the pre-creation
        // policy hook.
        RWTransactionRef transactionRef = TransactionContext.retrieveWrite();
        // Names must be unique both exactly and case-insensitively: creating "Orders" fails when
        // "orders" exists. A streaming endpoint with the same name in the project also blocks
        // creation.
        if (datasetsDAO.getOrNullUnsafe(projectKey, sds.name) != null)
            throw ErrorContext.iaef("Dataset %s.%s already exists", projectKey, sds.name);
        if (datasetsDAO.datasetExistsCaseInsensitive(projectKey, sds.name)) {
            throw ErrorContext.iaef("Dataset %s.%s must have a unique case-insensitive name", projectKey, sds.name);
        }
        if (streamingEndpointsDAO.exists(projectKey, sds.name)) {
            throw ErrorContext.iaef("Name %s.%s is already used by a streaming endpoint", projectKey, sds.name);
        }

        // Sample datasets without a version get the active one, written back with setParams before
        // the handler is built, so the handler sees it.
        if (sds.type.startsWith("Sample_")) {
            SampleDatasetParams sampleDatasetParams = sds.getParamsAs(SampleDatasetParams.class);
            if (sampleDatasetParams.version == null) {
                // no version given, fill in the active version
                sampleDatasetParams.version = ((SampleDatasetMeta) DatasetHandlerFactory.getMeta(sds.type)).getActiveVersion();
                sds.setParams(sampleDatasetParams);
            }
            // checkVersionExists throws for an unknown version. The schema is always taken from
            // the sample, while format params, format type and short description are filled from
            // the real dataset only when null.
            try (SampleDatasetHandler dh = (SampleDatasetHandler) DatasetHandlerFactory.build(liu, Dataset.fromSerialized(sds))) {
                // check that the version does exist
                ((SampleDatasetMeta) DatasetHandlerFactory.getMeta(sds.type)).checkVersionExists(sampleDatasetParams.version);

                // fill in the schema, format and short description
                sds.setSchema(dh.getSchemaForSampleDataset());
                Dataset realDataset = dh.getRealDataset();
                if (sds.getFormatParams() == null) {
                    sds.setFormatParams(realDataset.getFormatParams());
                }
                if (sds.formatType == null) {
                    sds.formatType = realDataset.getFormatType();
                }
                if (sds.shortDesc == null) {
                    sds.shortDesc = realDataset.getModel().shortDesc;
                }
            }
        }

        // if the dataset is an internal dataset (eg StatsDB), and if the dataset has no user-specified schema, we do an actual schema consistency test
        // in order to have a schema in the dataset
        boolean isInternalDatasetRequiringTestForSchema = Sets.newHashSet("StatsDB", "JobsDB", "ExperimentsDB").contains(sds.type);
        // Empty means a null schema, a null column list or an empty one. Only the StatsDB, JobsDB
        // and ExperimentsDB types with an empty schema get a schema-consistency test, whose
        // detected schema is stored; a schema given by the user is kept.
        boolean isSchemaEmpty = sds.getSchema() == null || sds.getSchema().columns == null || sds.getSchema().columns.isEmpty();
        if (isSchemaEmpty && isInternalDatasetRequiringTestForSchema) {
            try (DatasetTestHandler testHandler = DatasetHandlerFactory.buildTestHandlerAs(liu, Dataset.fromSerialized(sds), DatasetTestHandler.class)) {
                sds.setSchema(testHandler.testSchemaConsistency().result.detectedSchema);
            }
        }

        if (sds.getSchema() != null && sds.getSchema().columns != null) {
            List<SchemaColumn> columns = sds.getSchema().columns;

            // Pairwise check over all columns. For [a, "", b] it fails at index 1 for the empty
            // name; for [a, b, a] it fails naming a. The empty-name check runs before the inner
            // loop, so the left-hand name in each comparison is non-null.
            for (int i = 0; i < columns.size(); i++) {
                // check that there are no empty column names
                String nameI = columns.get(i).getName();
                if (nameI == null || nameI.isEmpty()) {
                    throw ErrorContext.iaef("Cannot create a dataset with an empty column name (Column index: %d)", i);
                }
                // check that there are no duplicate column names
                for (int j = i + 1; j < columns.size(); j++) {
                    if (columns.get(i).getName().equals(columns.get(j).getName())) {
                        throw ErrorContext.iaef("Cannot create a dataset with duplicate column names (%s)", columns.get(i).getName());
                    }
                }
            }

            // Any schema that has a column list, even an empty one, is marked user-modified on
            // creation.
            sds.getSchema().userModified = true;
        }
        // validate() may throw for an invalid format config, which stops creation before anything
        // is saved.
        if (sds.getFormatParams() instanceof IFormatConfig) {
            ((IFormatConfig) sds.getFormatParams()).validate();
        }
        // In table mode, a non-blank catalog requires catalog support, either from the handler's
        // SQL dialect or from the JDBC connection's catalog-browsing setting. Otherwise creation
        // fails naming the connection and type.
        if (sds.getParams() instanceof  AbstractSQLDatasetHandler.AbstractSQLConfig) {
            AbstractSQLDatasetHandler.AbstractSQLConfig config = sds.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
            if ("table".equals(config.mode) && StringUtils.isNotBlank(config.catalog)) {
                try (AbstractSQLTableDatasetHandler dh = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(liu, Dataset.fromSerialized(sds))) {
                    if (!isCatalogAware(dh)) {
                        throw new IllegalArgumentException("SQL connection " + config.connection + " of type " + sds.type + " cannot use catalogs");
                    }
                }
            }
            // Both flags are forced to true for every SQL dataset created here, overriding
            // whatever the caller sent.
            config.noDropOnSchemaMismatch = true;
            config.stringSizeChangeAsIncompatibility = true;
        }

        // When uploads without a connection are not allowed, an uploaded-files dataset needs a
        // non-blank upload connection that this user can get and that allows writes. Otherwise it
        // fails with a coded security error; when such uploads are allowed, no check is made.
        if (sds.getParams() instanceof BuiltinFSDatasets.UploadedFilesConfig) {
            String uploadConnection = sds.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class).uploadConnection;

            if (!managedDatasetsCreationService.allowUploadsWithoutConnection()) {
                if (StringUtils.isBlank(uploadConnection)) {
                    throw new CodedException(SecurityCodes.ERR_SECURITY_UPLOAD_WITHOUT_CONNECTION,
                            String.format("Cannot create dataset %s without a target connection", sds.getFullName()));
                } else {
                    DSSConnection connection = connectionsDAO.getConnection(liu, uploadConnection);

                    if (connection == null || !connection.allowWrite) {
                        throw new CodedException(SecurityCodes.ERR_SECURITY_UPLOAD_WITHOUT_CONNECTION,
                                String.format("Cannot create dataset %s on target connection '%s'", sds.getFullName(), uploadConnection));
                    }
                }
            }
        }

        logger.infoV("Creating dataset %s.%s", projectKey, sds.name);

        // Defaults are applied in three layers: the params' own, then this service's metrics and
        // format limits, then default custom fields.
        sds.getParams().setDefaultAttributesOnCreate(sds);
        setDefaultAttributesOnCreate(sds);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sds);

        WithMessages<SerializedDataset> ret = new WithMessages<>();
        // The Dataset is built under the full id "projectKey.name", and all later checks and the
        // save use this object.
        Dataset newDS = Dataset.fromSerialized(projectKey + "." + sds.name, sds);

        DatasetInspector.checkType(newDS.getType());
        // The schema fixup runs only for a non-empty schema. The partitioning fixup always runs,
        // with null as the previous version since the dataset is new; both add their messages to
        // the result.
        if (newDS.getSchema() != null && !newDS.getSchema().getColumns().isEmpty()) {
            ret.addMessages(newDS.fixupSchemaPerDatasetConstraint(liu, newDS.getSchema()));
        }
        ret.addMessages(newDS.fixupManagedDatasetPartitioning(null));
        // StatsDB datasets, and JobsDB datasets with INSTANCE scope, can be created only by
        // admins. A null auth context skips both checks.
        if ("StatsDB".equals(sds.type) && liu != null && !permissionsService.isAdmin(liu))
            throw new SecurityException("You may not create a StatsDB dataset");

        if ("JobsDB".equals(newDS.getType()) && liu != null && !permissionsService.isAdmin(liu)) {
            JobsdbDatasetParams params = newDS.getParamsAs(JobsdbDatasetParams.class);
            if (params.scope == JobsdbDatasetParams.RetrievalScope.INSTANCE) {
                throw new SecurityException("You may not save a metrics dataset with INSTANCE scope");
            }
        }
        // Checks that the user may use the dataset's connection, passing the action text for the
        // error message.
        DatasetInspector.checkDatasetConnectionPermission(sds, liu, "create a dataset on");

        // handleCreate runs on the model before serialization, so serializedDataset carries
        // whatever it sets there.
        taggableObjectsService.handleCreate(newDS.getModel());
        SerializedDataset serializedDataset = newDS.serialize();

        // Encryption runs before the pre-creation hook, so the hook and the stored record both see
        // encrypted values.
        if (serializedDataset.getFormatParams() instanceof ParamsWithEncryptedFields) {
            ((ParamsWithEncryptedFields) serializedDataset.getFormatParams()).encryptFields(liu, cryptoService);
        }
        customPolicyHooksRegistry.onPreDatasetCreation(transactionRef.getUser(), serializedDataset, creationContext);
        saveInternal(projectKey, newDS.getName(), serializedDataset);

        // The handler is closed by try-with-resources. When its post-create operations return
        // true, the same serialized object is written a second time.
        try (DatasetHandler dh = DatasetHandlerFactory.build(liu, newDS)) {
            if (dh.executeFastPostCreateOperations()) {
                // save again when the post-create operations asked for it
                saveInternal(projectKey, newDS.getName(), serializedDataset);
            }
        }
        // The zone comes from the creation context or, for FilesInFolder datasets, from the source
        // folder; the flow graph cache is invalidated so the new node appears.
        flowZonesService.attachObjectToZone(guessZoneToUse(creationContext, serializedDataset), projectKey, serializedDataset);
        flowGraphService.invalidateCache();
        // The DATASET_CREATE event is queued to go out only after the transaction, under the
        // original dataset name.
        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, projectKey,
                        sds.name, liu,
                        TaggableObjectChangedEvent.ActionType.DATASET_CREATE));
        // New datasets are tracked as never-built only when the cache accepts them.
        if (neverBuiltComputablesCacheService.canBeAdded(newDS)) {
            neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(serializedDataset));
        }
        return ret.withValue(serializedDataset);
    }

    /**
     * The dialect is checked first; failing that, a JDBC connection's supportsBrowsingCatalogs
     * decides. Any other connection type gives false.
     */
    private boolean isCatalogAware(AbstractSQLTableDatasetHandler dh) throws DKUSecurityException {
        if (dh.getDialect().isCatalogAware())
            return true;

        // Otherwise rely on the JDBC connection's catalog browsing setting
        AbstractSQLConnection connection = dh.getDSSConnection();
        if (connection instanceof JdbcConnection) {
            return ((JdbcConnection)connection).params.supportsBrowsingCatalogs;
        } else {
            return false;
        }
    }

    /**
     * An explicit zone id from the context always wins. With no zone id and subtype FilesInFolder,
     * the zone of the managed folder named by the folder smart id is used. Otherwise the blank or
     * null id is returned as it is.
     */
    private String guessZoneToUse(DatasetCreationContext creationContext, SerializedDataset serializedDataset) throws IOException {
        String zoneId = creationContext.getZoneId();

        if (StringUtils.isBlank(zoneId) && Objects.equals("FilesInFolder", serializedDataset.getSubtype())) {
            BuiltinFSDatasets.FilesInFolderConfig params = serializedDataset.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);
            return flowZonesService.retrieveZone(serializedDataset.projectKey,
                    SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, params.getFolderSmartId()));
        }
        return zoneId;
    }

    /**
     * The one write point used by create and every save variant. Under community licensing, a
     * partitioned scheme is rejected before anything is stored.
     */
    private void saveInternal(String projectKey, String name, SerializedDataset dataset)
            throws Exception {
        logger.info("Saving dataset " + projectKey + "." + name);
        if (licenseService.getLicensingStatus().community) {
            if (dataset.partitioning != null) {
                PartitioningScheme ps = dataset.partitioning;
                if (ps.isPartitioned()) {
                    throw new LicenseRestrictionException("Partitioning is not available in DSS free edition");
                }
            }
        }
        DatasetUtils.checkName(name);

        // Uninitialized attributes are defaulted on the caller's object before the deep copy. The
        // copy then gets projectKey and name from the arguments, so saving under another name
        // stores the record under that name.
        dataset.getParams().setDefaultForUninitializedAttributes(dataset);
        SerializedDataset ds = JSON.deepCopy(dataset);
        ds.projectKey = projectKey;
        ds.name = name;

        // The pre-save policy hook receives the stored version, looked up by the copy's id, and
        // the new copy before it is written.
        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(),
                datasetsDAO.getOrNull(ds.projectKey, ds.getId()),
                ds);

        // Tags come from the caller's object; the DAO stores the deep copy.
        taggingService.onObjectSaved(projectKey, dataset.tags);
        datasetsDAO.save(ds);
    }

    /**
     * Saves the dataset without publishing change events
     */
    public WithMessages<SerializedDataset> saveWithoutEvents(String projectKey, String name, SerializedDataset dataset, AuthCtx liu) throws Exception {
        // Runs the same preparation and write as save(), but skips the feature-group privilege
        // check, the code-env checks, flow cache invalidation and all events.
        SerializedDataset preExisting = datasetsDAO.getOrNullUnsafe(projectKey, name);
        WithMessages<SerializedDataset> copy = prepareForSave(projectKey, name, dataset, liu, preExisting);
        saveInternal(projectKey, name, copy.value);
        return copy;
    }

    /**
     * Unwraps the location into project key and name.
     */
    public WithMessages<SerializedDataset> save(DatasetLocUtils.DatasetLoc loc, SerializedDataset dataset, AuthCtx liu) throws Exception {
        return save(loc.getProjectKey(), loc.getName(), dataset, liu);
    }

    public WithMessages<SerializedDataset> save(String projectKey, String name, SerializedDataset dataset, AuthCtx liu) throws Exception {
        // Uses a DATASET_EDIT event; see saveWithCustomEvent for when it is actually published.
        return saveWithCustomEvent(projectKey, name, dataset, liu, new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, projectKey,
                name, liu,
                TaggableObjectChangedEvent.ActionType.DATASET_EDIT));
    }

    /**
     * The given event is published only when the diff finds no metadata change; otherwise the diff
     * event is published instead.
     */
    public WithMessages<SerializedDataset> saveWithCustomEvent(String projectKey, String name, SerializedDataset dataset, AuthCtx liu, TaggableObjectChangedEvent event)
            throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        SerializedDataset preExisting = datasetsDAO.getOrNullUnsafe(projectKey, name);
        // Changing the featureGroup flag on an existing dataset needs the feature-store privilege.
        // A new dataset skips this check.
        if (preExisting != null && preExisting.featureGroup != dataset.featureGroup) {
            // Changing the feature group flag requires the feature store privilege
            permissionsService.checkManageFeatureStorePrivilege(t.getUser());
        }

        // prepareForSave runs before the code-env checks, so its security and config errors come
        // first.
        WithMessages<SerializedDataset> copy = prepareForSave(projectKey, name, dataset, liu, preExisting);

        DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(dataset.type);

        // Code-env usability is checked for the dataset params (against the previous params when
        // any), for every metric probe configuration and for every data quality rule. These checks
        // read the caller's dataset, not the prepared copy.
        if (meta instanceof MetaWithSelectableCodeEnv) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, meta, dataset.getParams(), preExisting == null ? null : preExisting.getParams(), t.getUser());
        }

        for (Probe probe : dataset.getMetrics().probes) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, ProbeType.getProbeType(probe.getType()), probe.getConfiguration(), null, t.getUser());
        }

        for (DataQualityRule rule : dataset.getDataQualityRuleSet().getRules()) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, rule, rule, null, t.getUser());
        }
        // The diff is taken before saveInternal, against the version read at the start of the
        // method.
        TaggableObjectDiffService.TaggableObjectsDiff diff =
                colaborativeMetadataDiffService.diff(preExisting, copy.value, t.getUser().getIdentifier());

        saveInternal(projectKey, name, copy.value);
        // For an existing dataset whose params class generates soft links, a change in links
        // invalidates the flow graph cache.
        if (preExisting != null && DatasetHandler.SoftLinkGeneratingDatasetParams.class.isAssignableFrom(meta.paramsClass())
            && ((DatasetHandler.SoftLinkGeneratingDatasetParams) dataset.getParams()).linksChanged(preExisting))
        {
            flowGraphService.invalidateCache();
        }

        // Runs after the write and never throws.
        invalidateFlowCacheIfNeededForVELoop(dataset, preExisting);


        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            pubSub.publishAfterTransaction(event);
        }
        return copy;
    }

    /**
     * Saves the dataset, then handles recipes that read or write it. The dataset is already
     * written before messages are inspected; when messages exist and force is false, the result is
     * notDone and only the recipe rewrites and the change event are skipped. Example: one
     * downstream recipe needs a pdep fixup, so notDone comes back with one info message; calling
     * again with force true saves that recipe and publishes the event.
     */
    public MaybeDone<SerializedDataset> saveWithRecipesFixup(AuthCtx authCtx, String projectKey, String name, SerializedDataset dataset, boolean force, boolean shouldFixAllAvailablePartitioning)
        throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        SerializedDataset preExisting = datasetsDAO.getOrNullUnsafe(projectKey, name);
        if (preExisting != null && preExisting.featureGroup != dataset.featureGroup) {
            // Changing the feature group flag requires the feature store privilege
            permissionsService.checkManageFeatureStorePrivilege(t.getUser());
        }
        // Unlike save(), preparation uses the transaction's user as the auth context, while
        // authCtx is used only for saving recipes.
        WithMessages<SerializedDataset> copy = prepareForSave(projectKey, name, dataset, t.getUser(), preExisting);
        DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(dataset.type);
        if (meta instanceof MetaWithSelectableCodeEnv) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, meta, dataset.getParams(), preExisting == null ? null : preExisting.getParams(), t.getUser());
        }
        for (Probe probe : dataset.getMetrics().probes) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, ProbeType.getProbeType(probe.getType()), probe.getConfiguration(), null, t.getUser());
        }
        for (DataQualityRule rule : dataset.getDataQualityRuleSet().getRules()) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(projectKey, rule, rule, null, t.getUser());
        }
        saveInternal(projectKey, name, copy.value);
        if (preExisting != null && DatasetHandler.SoftLinkGeneratingDatasetParams.class.isAssignableFrom(meta.paramsClass())
            && ((DatasetHandler.SoftLinkGeneratingDatasetParams)dataset.getParams()).linksChanged(preExisting))
        {
            flowGraphService.invalidateCache();
        }

        invalidateFlowCacheIfNeededForVELoop(dataset, preExisting);


        InfoMessages fixupMessages = new InfoMessages();
        // A first dry pass, with doIt and shouldFix both false, only collects warnings and info
        // messages into fixupMessages.
        maybeFixupPdepsOnRelatedRecipes(authCtx, copy.value, fixupMessages, false, false);

        // Messages from the schema and partitioning fixups also count, so they alone can make the
        // result notDone.
        fixupMessages.mergeFrom(copy.messages);

        if (fixupMessages.anyMessage && !force) {
            logger.info("Not doing the save: " + JSON.prettyLog(fixupMessages));
            return MaybeDone.notDone(fixupMessages);
        } else {
            // The second pass, which actually saves recipes, runs only when there were messages;
            // shouldFixAllAvailablePartitioning takes effect only here.
            if (fixupMessages.anyMessage) {
                maybeFixupPdepsOnRelatedRecipes(authCtx, copy.value, fixupMessages, true, shouldFixAllAvailablePartitioning);
            }

            TaggableObjectDiffService.TaggableObjectsDiff diff =
                    colaborativeMetadataDiffService.diff(preExisting, copy.value, t.getUser().getIdentifier());

            if (diff.metadataChanged()) {
                colaborativeMetadataDiffService.publishAfterTransaction(diff);
            } else {
                pubSub.publishAfterTransaction(
                        new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET,  projectKey, name, t.getUser(),
                                TaggableObjectChangedEvent.ActionType.DATASET_EDIT));
            }
            return MaybeDone.done(copy.value);
        }
    }

    /**
     * For an existing FS or SQL dataset, the flow graph cache is invalidated when either the old
     * or the new params have the variables expansion loop enabled. New datasets change nothing.
     * Any exception is logged as a warning and swallowed, so this check never fails a save.
     */
    private void invalidateFlowCacheIfNeededForVELoop(SerializedDataset dataset, SerializedDataset preExisting) {
        try {
            logger.info("save hook");
            if (preExisting != null) {
                logger.info("have pre-existing");
                if (DatasetInspector.isFS(dataset)) {
                    AbstractFSConfig configBefore = dataset.getParamsAs(AbstractFSConfig.class);
                    AbstractFSConfig configAfter = preExisting.getParamsAs(AbstractFSConfig.class);
                    if (configAfter.variablesExpansionLoopConfig.isEnabled() || configBefore.variablesExpansionLoopConfig.isEnabled())
                        flowGraphService.invalidateCache();
                } else if (DatasetInspector.isSQL(dataset)) {
                    AbstractSQLConfig configBefore = dataset.getParamsAs(AbstractSQLConfig.class);
                    AbstractSQLConfig configAfter = preExisting.getParamsAs(AbstractSQLConfig.class);
                    logger.info("Save pre-existing SQL dataset:");
                    logger.info("cA="  + JSON.log(configAfter.variablesExpansionLoopConfig));
                    logger.info("cB="  + JSON.log(configBefore.variablesExpansionLoopConfig));
                    if (configAfter.variablesExpansionLoopConfig.isEnabled() || configBefore.variablesExpansionLoopConfig.isEnabled())
                        flowGraphService.invalidateCache();
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to decide whether to invalidate cache for dataset save", e);
        }
    }

    /**
     * Returns a deep copy ready to store, plus the messages from the schema and partitioning
     * fixups. When a schema is present, `dataset` is replaced by its re-serialized, fixed-up form,
     * so every later step and the copy see the fixups.
     */
    private WithMessages<SerializedDataset> prepareForSave(String projectKey, String name, SerializedDataset dataset, AuthCtx liu,
            SerializedDataset preExisting) throws Exception {
        WithMessages<SerializedDataset> ret = new WithMessages<>();

        if (dataset.getSchema() != null) {
            Dataset d = Dataset.fromSerialized(projectKey + "." + name, dataset);
            ret.addMessages(d.fixupSchemaPerDatasetConstraint(liu, d.getSchema()));
            ret.addMessages(d.fixupManagedDatasetPartitioning(preExisting));
            dataset = d.serialize();
        }

        // The same admin-only rules as create(): StatsDB, and JobsDB with INSTANCE scope. A null
        // auth context skips them.
        if (liu != null && !permissionsService.isAdmin(liu) && "StatsDB".equals(dataset.type)) {
            throw new SecurityException("You may not save a StatsDB dataset");
        }

        if (liu != null && !permissionsService.isAdmin(liu) && "JobsDB".equals(dataset.type)) {
            JobsdbDatasetParams params = dataset.getParamsAs(JobsdbDatasetParams.class);
            if (params.scope == JobsdbDatasetParams.RetrievalScope.INSTANCE) {
                throw new SecurityException("You may not save a metrics dataset with INSTANCE scope");
            }
        }

        DatasetInspector.checkDatasetConnectionPermission(dataset, liu, "modify a dataset on");

        // Every mutation from here on applies to the copy, never to the caller's object.
        SerializedDataset copy = JSON.deepCopy(dataset);

        taggableObjectsService.handleUpdate(copy, preExisting);

        // Only a non-empty column list marks the schema user-modified here. This call reads
        // columns without a null check.
        if (copy.getSchema() != null && !copy.getSchema().columns.isEmpty()) {
            // When editing a dataset with a real schema, assume that the schema is user positioned
            // (ie: don't allow automatic schema override on next build)
            copy.getSchema().userModified = true;
        }

        // Adds or re-enables the partitioning probe only when an existing dataset goes from no
        // dimensions to at least one. For example, stored with no partitioning and now saved with
        // dimension "day"; re-saving a dataset that was already partitioned does not trigger it.
        if (dataset.partitioning != null
            && dataset.partitioning.getDimensionNames() != null
            && !dataset.partitioning.getDimensionNames().isEmpty()
            && preExisting != null
            && ( preExisting.partitioning == null ||
                 preExisting.partitioning.getDimensionNames() == null ||
                 preExisting.partitioning.getDimensionNames().isEmpty()) ){

            addDefaultMetricsStuffForPartitioned(copy);
        }

        // A managed FS dataset whose normalized path is "/" is rejected unless the boolean
        // parameter dku.datasets.managed.<connection>.allowClearRoot is true. For connection "fs1"
        // that key is dku.datasets.managed.fs1.allowClearRoot; a blank connection uses
        // "no_connection" in the key.
        if (dataset.managed && dataset.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig) {
            AbstractFSDatasetHandler.AbstractFSConfig params = (AbstractFSDatasetHandler.AbstractFSConfig) dataset.getParams();
            String path = params.path;
            if ("/".equals(PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(path, "")))) {
                String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");
                boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed." + connectionName + ".allowClearRoot", false);
                if (!allowed) {
                    throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Placing a managed dataset at the root of a connection is not permitted");
                }
            }
        }

        if (copy.getFormatParams() instanceof ParamsWithEncryptedFields) {
            ((ParamsWithEncryptedFields)copy.getFormatParams()).encryptFields(liu, cryptoService);
        }

        // Every rule gets an id before its display name is updated.
        copy.getDataQualityRuleSet().getRules().forEach(DataQualityRule::ensureId);
        copy.getDataQualityRuleSet().getRules().forEach(DataQualityRule::updateDisplayName);

        return ret.withValue(copy);
    }

    /**
     * Looks the dataset up in the project flow graph; without a node, nothing happens. Recipes
     * that follow the dataset (successors) and recipes that precede it (predecessors) are handled
     * alike: a partition-dependency review for partitioned datasets, then a pdep fixup. Messages
     * are collected when doIt is false; recipes are saved when it is true.
     */
    void maybeFixupPdepsOnRelatedRecipes(AuthCtx authCtx, SerializedDataset sd,
            InfoMessages messages, boolean doIt, boolean shouldFixAllAvailablePartitioning) throws IOException, DKUSecurityException, CodedException {
        FlowGraph globalGraph = flowGraphService.getProjectGraphUnsafe(sd.projectKey);
        FlowDataset fds = globalGraph.getDataset(sd.projectKey, sd.name);
        if (fds != null) {
            for (GraphNode successor : fds.getSuccessors()) {
                if (successor instanceof FlowRecipe) {
                    logger.info("Maybe updating recipe: " + successor.getFullId());
                    // For a partitioned dataset, a recipe with no all_available dependency on its
                    // main inputs is skipped entirely by the continue, including its pdep fixup
                    // below.
                    if (sd.isPartitioned()) {
                        List<SDep> matchedDeps = getAllAvailableDeps(((FlowRecipe) successor).getModel());

                        // If no dependencies found, then early stop
                        if (matchedDeps.isEmpty()) {
                            continue;
                        }

                        // Each partitioned output of the recipe is compared with the all_available
                        // dependencies. It is actionable when any output dimension name equals a
                        // dependency's idim: output dims [day] against idims {day} is actionable,
                        // against {country} it is not.
                        for (GraphNode recipeSuccessorNode : successor.getSuccessors()) {
                            if (recipeSuccessorNode instanceof FlowDataset) {
                                FlowDataset outputDatasetNode = (FlowDataset) recipeSuccessorNode;
                                Dataset outputDataset = outputDatasetNode.getMandatoryUnsafe(datasetsDAO);

                                // If the output dataset is not partitioned, then early stop
                                if (!outputDataset.getPartitioningSchema().isPartitioned()) {
                                    continue;
                                }

                                List<String> datasetDimensionNames = outputDataset.serialize().partitioning.getDimensionNames();
                                boolean isActionable = !Collections.disjoint(datasetDimensionNames, matchedDeps.stream().map(dep -> dep.idim).collect(
                                        Collectors.toSet()));

                                // With shouldFix true, only actionable cases are rewritten and the
                                // rest are left silent; with shouldFix false, a warning is added
                                // either way, with a code that depends on actionability. The true
                                // flag passed here marks the dependency as upstream.
                                if (shouldFixAllAvailablePartitioning && isActionable) {
                                    fixAllAvailablePartitioning(authCtx, ((FlowRecipe) successor).getModel(), matchedDeps, datasetDimensionNames);
                                } else if (!shouldFixAllAvailablePartitioning) {
                                    warnAllAvailableDependency((FlowRecipe) successor, isActionable, true, messages);
                                }
                            }
                        }
                    }
                    // Runs after any all_available rewrite on the same model object, so the pdep
                    // fixup sees the funcs already set to equals.
                    maybeFixupAndSaveRecipe(authCtx, ((FlowRecipe) successor).getModel(), messages, doIt);
                }
            }
            for (GraphNode ancestor : fds.getPredecessors()) {
                if (ancestor instanceof FlowRecipe) {
                    logger.info("Maybe updating recipe: " + ancestor.getFullId());
                    if (sd.isPartitioned()) {
                        List<SDep> matchedDeps = getAllAvailableDeps(((FlowRecipe) ancestor).getModel());
                        // If no dependencies found, then early stop
                        if (matchedDeps.isEmpty()) {
                            continue;
                        }

                        // For recipes that precede this dataset, actionability is judged against
                        // this dataset's own dimension names, not the recipe's other outputs.
                        List<String> datasetDimensionNames = sd.partitioning.getDimensionNames();
                        boolean isActionable = !Collections.disjoint(datasetDimensionNames,
                            matchedDeps.stream().map(dep -> dep.idim)
                                .collect(Collectors.toSet()));

                        if (shouldFixAllAvailablePartitioning && isActionable) {
                            fixAllAvailablePartitioning(authCtx, ((FlowRecipe) ancestor).getModel(), matchedDeps, datasetDimensionNames);
                        } else if (!shouldFixAllAvailablePartitioning){
                            warnAllAvailableDependency((FlowRecipe) ancestor, isActionable, false, messages);
                        }
                    }
                    maybeFixupAndSaveRecipe(authCtx, ((FlowRecipe) ancestor).getModel(), messages, doIt);
                }
            }
        }
    }

    /**
     * Works on a deep copy, so the graph's recipe model is left unchanged. Nothing happens when
     * the fixup changes nothing; otherwise the recipe is saved with its current payload when doIt
     * is true, or only reported with an info message.
     */
    private void maybeFixupAndSaveRecipe(AuthCtx authCtx, SerializedRecipe recipe, InfoMessages messages, boolean doIt)
            throws IOException, DKUSecurityException, CodedException {
        SerializedRecipe copy = JSON.deepCopy(recipe);
        boolean wasModified = (new PDepsFixuper()).fixupInPlace(copy);
        if (! wasModified)
            return;
        if (doIt) {
            logger.info("Saving (pdep fixup) recipe: " + copy.projectKey +"." + copy.name);
            String payload = recipesDAO.getPayloadOrNull(copy.projectKey, copy.name);
            recipeSaveService.save(authCtx, copy.projectKey, copy, payload);
        } else {
            messages.withInfo(RecipeCodes.ERR_RECIPE_PDEP_UPDATE_REQUIRED, "Inconsistent or outdated partition dependencies were found in recipe "+ copy.projectKey + "." + copy.name +". They will be automatically fixed.");

        }
    }

    /**
     * Also removes the dataset from its flow zones.
     */
    public void delete(String projectKey, String name) throws Exception {
        delete(projectKey, name, true);
    }

    /**
     * Lookup, the pre-delete hook, zone cleanup and recording the dataset type all run in one try
     * block. A CodedException, for example from the policy hook, aborts the deletion. Any other
     * exception is ignored and deletion goes on, leaving details without datasetType. Then the DAO
     * delete, the never-built cache removal and the DATASET_DELETE event always follow.
     */
    public void delete(String projectKey, String name, boolean updateFlowZones) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        JsonObject details = new JsonObject();
        try {
            SerializedDataset sd = datasetsDAO.getOrNull(projectKey, name);
            customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sd);
            if (updateFlowZones) {
                flowZonesService.cleanupObjectFromZones(projectKey, sd);
            }
            details.addProperty("datasetType", sd.type);
        } catch (CodedException ce) {
            throw ce;
        } catch (Exception e) {
            ; // do nothing
        }
        datasetsDAO.delete(projectKey, name);
        neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, name));

        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, projectKey, name, t.getUser(),
                        TaggableObjectChangedEvent.ActionType.DATASET_DELETE).withDetails(details));
    }

    /**
     * Replaces unauthorized characters with '_' and validates the result. The transmogrifier,
     * seeded with every existing dataset name in the project, then returns a name that does not
     * clash with them.
     */
    public String transmogrifyName(String projectKey, String name) throws IOException {
        StringTransmogrifier st = new StringTransmogrifier();
        for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
            st.addAlreadyTransmogrified(sd.name);
        }
        String validName = ObjectNameChecker.replaceUnauthorizedCharacters(name, '_');
        DatasetUtils.checkName(validName);
        return st.transmogrify(validName);
    }

    /**
     * The message text is the same either way; only the code tells whether setting the dependency
     * to equals would match a dimension.
     */
    private void warnAllAvailableDependency(FlowRecipe recipe, boolean isActionable, boolean upstreamDependency, InfoMessages messages) {
        String recipeName = recipe.getName();
        String direction = upstreamDependency ? " upstream" : " downstream";
        String warningMessage = "One of the input partition dependency of the " + direction + " recipe " + recipeName + " is set to \"All available\". You can choose to automatically fix this, the dependency will be set to \"Equals\".";
        if (isActionable) {
            messages.withWarning(DatasetCodes.ERR_DATASET_DANGEROUS_PARTITIONING_ACTIONABLE, warningMessage);
        } else {
            messages.withWarning(DatasetCodes.ERR_DATASET_DANGEROUS_PARTITIONING, warningMessage);
        }

    }

    /**
     * Flattens the dependencies of every input in the "main" role and keeps those whose func is
     * "all_available"; an empty list means nothing to review.
     */
    private List<SDep> getAllAvailableDeps(SerializedRecipe recipe) {
        return recipe.getInputsForRole("main").stream().flatMap(input -> input.deps.stream())
            .filter(dep -> "all_available".equals(dep.func)).toList();
    }

    /**
     * Sets func to "equals", in place on the recipe model, for each all_available dependency whose
     * idim is one of the given dimension names, and saves the recipe only if at least one changed.
     * Example: idims day and country against dims [day] rewrites only day.
     */
    private void fixAllAvailablePartitioning(AuthCtx authCtx, SerializedRecipe recipe, List<SDep> allAvailablePartitioningDependencies, List<String> datasetDimensionNames)
        throws IOException, DKUSecurityException, CodedException {
        List<SDep> matchedDeps = getAllAvailableDeps(recipe);
        boolean toSave = false;
        if (!matchedDeps.isEmpty()) {
            for (SDep matchedDep : matchedDeps) {
                if (!datasetDimensionNames.contains(matchedDep.idim)) {
                    continue;
                }
                matchedDep.func = "equals";
                toSave = true;
            }
        }
        if (toSave) {
            logger.info("Fixing dangerous all_available partitioning in recipe " + recipe.getRef() +
                    " by setting it to equals");
            String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            recipeSaveService.save(authCtx, recipe.projectKey, recipe, payload);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.server.datasets");

}
