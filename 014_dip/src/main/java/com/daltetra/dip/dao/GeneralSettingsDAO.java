/*
 * Holds the instance-wide general settings as a single JSON file at the global root, and defines
 * the object tree that file maps to. The DAO methods read and write that file through the thread's
 * current transaction. read, getUnsafe and getLastModified need an open read transaction, save
 * needs an open write transaction, and getUnsafeAutoTXN opens a read transaction itself when none
 * is open. The nested static classes are mostly public-field holders whose initializers give a
 * freshly built object its defaults. A few carry logic: resolving deployer and govern node
 * references from the nodes directory or local fields, encrypting API keys, resolving inherited
 * enable flags, validating LLM cost quotas, and copying rate-limit configs.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.DKUInClusterBuilderConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.InfraStage;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.auth.AbstractJWTAuthSettings;
import com.daltetra.dip.security.auth.AuthSyncSettings;
import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.impersonation.ImpersonationConfig;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.pam.PAMSettings;
import com.daltetra.dip.security.scenario.ScenarioSecuritySettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.HomepageContentService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesUpdateConfig;
import com.daltetra.dip.webapps.VirtualWebAppBackendSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this as a singleton bean. Its only instance state is the injected
 * transactionService, used by getUnsafeAutoTXN; every other method works off the transaction bound
 * to the current thread.
 */
@Service
public class GeneralSettingsDAO {

    /**
     * Filled in by Spring field injection. It can still be null when getUnsafeAutoTXN runs on a
     * partly wired bean, which is why that method falls back to a lookup and stores the result
     * here.
     */
    @Autowired private TransactionService transactionService;
    /**
     * This one static path is shared by every read, write and timestamp call, so the whole
     * settings tree is always read and replaced as a unit, never field by field.
     */
    private static RelFile generalSettingsFile = RelFile.global("general-settings.json");

    
    /**
     * Needs a read transaction already bound to the calling thread, as retrieveRead fetches it
     * from TransactionContext rather than opening one. The read goes through readObjectDefault,
     * while getUnsafe first tests for the file and then uses readObjectUnsafe.
     */
    public GeneralSettings read() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefault(generalSettingsFile, GeneralSettings.class);
    }
    
    /**
     * When the file has not been written yet, a new GeneralSettings holding only field-initializer
     * defaults is returned. That object is not stored; nothing reaches disk until a caller passes
     * it to save inside a write transaction.
     */
    public GeneralSettings getUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        if (t.isFile(generalSettingsFile)) {
            return t.readObjectUnsafe(generalSettingsFile, GeneralSettings.class);
        } else {
            return new GeneralSettings();
        }
    }

    /**
     * Reads the settings within the current read transaction, or within a new YOLO read transaction if none is open.
     */
    public GeneralSettings getUnsafeAutoTXN() throws IOException {
        // If injection has not yet filled the field, the bean is fetched from the Spring context
        // and kept in the field, so the warning is logged at most once per instance.
        if (transactionService == null) {
            logger.warn("dep injection mess : transactionService isn't ready");
            this.transactionService = SpringUtils.getBean(TransactionService.class);
        }

        // retrieveOrBeginRead reuses the thread's read transaction or starts one with YOLO
        // isolation. getUnsafe then finds it through TransactionContext, so the call has to stay
        // inside this block. Try-with-resources closes the handle on both return and exception.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getUnsafe();
        }
    }
    
    /**
     * Gives the settings file's modification time from the current read transaction, so a caller
     * can tell whether the settings changed without parsing the JSON.
     */
    public long getLastModified() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.getLastModified(generalSettingsFile);
    }
    
    /**
     * Replaces the whole file with gs inside the thread's write transaction. Every field of gs is
     * written, so a caller changing one value normally passes an object it read earlier, to keep
     * the other stored values.
     */
    public void save(GeneralSettings gs) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(generalSettingsFile, gs);
    }


    /**
     * Pair of limits, both starting at -1 when the object is constructed.
     */
    public static class SoftHardLimit {
        public long soft = -1;
        public long hard = -1;
    }


    public static class AbstractDefaultDatasetCreationSettings {
        public String preferedConnection;
        public String forcedPreferedConnection;
        /**
         * A single comma-separated string of storage format identifiers, kept in the order given
         * here rather than as a list.
         */
        public String preferedStorageFormats = "CSV_ESCAPING_NOGZIP_FORHIVE,CSV_EXCEL_GZIP,PARQUET_HIVE";
        public boolean virtualizable;
        public String preferedUploadConnection;
    }

    public static class GlobalDefaultRecipeCreationSettings {
        /**
         * KEEP_STRONGLY_TYPED_INPUTS is the starting mode; the enum below lists the three choices
         * a stored value can take.
         */
        public PrepareRecipeColumnTypeMode prepareRecipeColumnTypeMode = PrepareRecipeColumnTypeMode.KEEP_STRONGLY_TYPED_INPUTS;

        public enum PrepareRecipeColumnTypeMode {
            ALWAYS_INFER,
            ALWAYS_USE_INPUT_TYPES,
            KEEP_STRONGLY_TYPED_INPUTS
        }
    }

    /**
     * The instance-level variant adds only the upload flag, which is on by default.
     */
    public static class GlobalDefaultDatasetCreationSettings extends AbstractDefaultDatasetCreationSettings {
        public boolean allowUploadsWithoutConnection = true;
    }

    /**
     * The project-level variant adds useGlobal, true by default, alongside the inherited
     * connection and format fields.
     */
    public static class ProjectDefaultDatasetCreationSettings extends AbstractDefaultDatasetCreationSettings {
        public boolean useGlobal = true;
    }

    public static enum YesNoInherit {
        YES, NO, INHERIT
    }

    /**
     * Groups three recipe categories. Each pairs a fallback flag with a size threshold in MB, 20
     * for all three. Fallback is on by default for scalar and simple shuffling recipes and off for
     * expanding shuffling ones.
     */
    public static class GlobalVisualRecipesEnginesSettings {
        public boolean sparkFallbackToDSSEngineForSmallDatasetsOnScalarRecipes = true;
        public long maxSizeMBForDatasetToBeConsideredSmallOnScalarRecipes = 20;
        public boolean sparkFallbackToDSSEngineForSmallDatasetsOnSimpleShufflingRecipes = true;
        public long maxSizeMBForDatasetToBeConsideredSmallOnSimpleShufflingRecipes = 20;
        public boolean sparkFallbackToDSSEngineForSmallDatasetsOnExpandingShufflingRecipes = false;
        public long maxSizeMBForDatasetToBeConsideredSmallOnExpandingShufflingRecipes = 20;
    }

    /**
     * Each constant here has a like-named ProcessTypeCGroupSettings field in
     * LocalProcessesCgroupsSettings, eighteen of each. A new process kind would normally get both
     * a constant and a field.
     */
    public static enum CGrouppableProcessType {
        ML_KERNEL,
        ML_RECIPE,
        PYTHON_R_RECIPE,
        PYTHON_R_SPARK_RECIPE,
        PYTHON_SCENARIO,
        JUPYTER_KERNEL,
        WEBAPP_DEV_BACKEND,
        RMARKDOWN_BUILDER,
        PYTHON_MACRO,
        METRIC_CHECK,
        EDA,
        EDA_RECIPE,
        DEPLOYMENT_HOOK,
        LAMBDA_DEV_SERVER,

        CUSTOM_PYTHON_DATA_ACCESS_COMPONENT,

        JOB_EXECUTION_KERNEL,

        PROJECT_STANDARDS,
        STORIES_JOBS
        ;
    }

    /**
     * A named cgroup definition: the path template identifies it, and limits holds the raw
     * key/value settings to apply in it.
     */
    public static class CGroupSettings {
        public String cgroupPathTemplate;
        public List<SimpleKeyValue> limits = new ArrayList<>(); // key is cgroup setting name (e.g. memory.max)... content is specific to the cgroups version (v1 or v2).
    }

    public static class ProcessTypeCGroupTarget {
        public String cgroupPathTemplate; // Refers to the cgroupPathTemplate in LocalProcessesCgroupsSettings.cgroups
    }

    public static class ProcessTypeCGroupSettings {
        /**
         * One process type can be sent to several cgroups, one target per entry. The list starts
         * empty, so a type with no targets names no cgroup.
         */
        public List<ProcessTypeCGroupTarget> targets = new ArrayList<>();
    }

    public static class LocalProcessesCgroupsSettings {

        public static enum CGroupsVersion {
            CGROUPS_V1,
            CGROUPS_V2
        }

        public boolean enabled; // enabled => try to apply cgroups
        /**
         * cgroups v2 is the starting version, and cgroupsV2Controllers only has meaning alongside
         * it.
         */
        public CGroupsVersion cgroupsVersion = CGroupsVersion.CGROUPS_V2;
        public String cgroupsV2Controllers = "cpu,memory"; // ignored for cgroups v1
        public String hierarchiesMountPoint = "/sys/fs/cgroup";

        public ProcessTypeCGroupSettings mlKernels = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings pythonRRecipes = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings pythonRSparkRecipes = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings pythonScenarios = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings jupyterKernels = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings mlRecipes = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings pythonMacros = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings rmarkdownBuilders = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings webappDevBackends = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings eda = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings edaRecipes = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings metricsChecks =  new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings deploymentHooks = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings devLambdaServer = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings customPythonDataAccessComponents = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings jobExecutionKernels = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings projectStandards = new ProcessTypeCGroupSettings();
        public ProcessTypeCGroupSettings storiesJobs = new ProcessTypeCGroupSettings();

        /**
         * The cgroup definitions that the per-type targets point at through their
         * cgroupPathTemplate strings; the list starts empty.
         */
        public List<CGroupSettings> cgroups = new ArrayList<>();
    }

    /* Global tags API */
    public static class GlobalTag {
        public String name;
        public String color;
    }

    /**
     * globalTags starts as an empty list, but appliesTo starts as null, so readers of a freshly
     * built category have to handle a missing appliesTo.
     */
    public static class GlobalTagCategory {
        public String name;
        public List<GlobalTag> globalTags = new ArrayList<>();

        public List<ITaggingService.TaggableType> appliesTo;
    }

    public static class KubernetesPolicyItem {
        public String yaml;
    }

    public static class KubernetesPolicy {
        /**
         * The negative lookahead matches any namespace not starting with "kube-". For example,
         * "kube-system" is left out and "team-a" is matched. The same default appears in
         * ComputeResourceUsageReportingSettings.
         */
        public String namespacePattern = "^(?!kube-).*";
        public boolean applyToDefaultCluster;
        /**
         * ".*" matches every dynamic cluster name, so by default a policy covers all of them.
         */
        public String dynamicClustersPattern = ".*";
        /**
         * Each item carries one YAML document as a raw string; nothing in this class parses it.
         */
        public List<KubernetesPolicyItem> items = new ArrayList<>();
    }

    public static class KubernetesPoliciesSettings {
        public List<KubernetesPolicy> policies = new ArrayList<>();
    }

    public static class JEKSettings {
        /**
         * numberOfReadyJEKs starts at 1. The existing comment on maxRunningJobs gives the meaning
         * of 0.
         */
        public int numberOfReadyJEKs = 1;
        public int maxRunningJobs = 0;          // 0 => unlimited
    }

    /* *****************************************
     *  CUSTOM AUTHENTICATION SETTINGS
     * ******************************************/
    public static enum SubjectMatch {
        LOGIN, // Matches subject with DSS login exactly (case-insensitive)
        EMAIL, // Matches subject with the built-in claim "email" of JWT (case-insensitive)
    }

    /**
     * Off by default, and subjects are matched against the login unless subjectMatch is set to
     * EMAIL. alternativeSubjectClaimKey starts as null.
     */
    public static class JWTAuthSettings extends AbstractJWTAuthSettings {

        public boolean enabled;
        public SubjectMatch subjectMatch = SubjectMatch.LOGIN;

        public String alternativeSubjectClaimKey;
    }

    /**
     * Every maintenance task starts enabled on the AUTO schedule, with customCronExpression null
     * until set.
     */
    public static class ScheduledMaintenanceTaskSettings {
        public boolean enabled = true;

        public ScheduleMode schedule = ScheduleMode.AUTO;

        public String customCronExpression;

        public static enum ScheduleMode {
            AUTO,

            CUSTOM
        }
    }

    /**
     * Each task gets its own ScheduledMaintenanceTaskSettings instance, so disabling or
     * rescheduling one task leaves the others unchanged.
     */
    public static class ScheduledMaintenanceTasksSettings {

        public ScheduledMaintenanceTaskSettings killTimedoutTasks = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings sendUserOfflineQueues = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings reportOnKubernetesClustersUsage = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings runSanityChecks = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings gitGC = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings gitCommitsAnalysis = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings computeMostUsedDatasets = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings clearUploadBox = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings pnotificationsGC = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings userOfflineQueuesGC = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings accessLogRotate = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings purgeEDASamples = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings dailyDigest = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings cleanOldContainerExecImages = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings cleanDocextractionTmpDir = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings cleanPerformanceProfiles = new ScheduledMaintenanceTaskSettings();
        public ScheduledMaintenanceTaskSettings buildUsageSummaryReports = new ScheduledMaintenanceTaskSettings();

        public ScheduledMaintenanceTaskSettings cleanTrustDB = new ScheduledMaintenanceTaskSettings();

        public ScheduledMaintenanceTaskSettings sendWelcomeEmails = new ScheduledMaintenanceTaskSettings();

        public ScheduledMaintenanceTaskSettings modelOffload = new ScheduledMaintenanceTaskSettings();
    }
    
    /**
     * Root object of the settings file. Its field initializers supply the values a new instance
     * carries, for example when getUnsafe finds no file.
     */
    public static class GeneralSettings {
        public UsageDataReporting.UsageDataReportingMode udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;

        public boolean npsSurveyEnabled = true;

        public boolean errorsReportingEnabled = true;

        public boolean opalsEnabled = true;

        public boolean dropDataWithDatasetDeleteEnabled = true;

        public ProxySettings proxySettings = new ProxySettings();

        public MailSettings mailSettings = new MailSettings();

        public String jobMailsAlwaysCC;

        public VariablesUpdateConfig variablesUpdateConfig;

        public String h2o_url;

        /**
         * By default at most 5 activities run per job and 5 overall; maxRunningActivitiesPerKey
         * starts empty.
         */
        public int maxRunningActivitiesPerJob = 5;

        public int maxRunningActivities = 5;
        public List<SimpleKeyValue> maxRunningActivitiesPerKey = new ArrayList<>();

        public LdapSettings ldapSettings = new LdapSettings();

        public AuthSyncSettings authSyncSettings = new AuthSyncSettings();

        public PAMSettings pamSettings = new PAMSettings();

        public SSOSettings ssoSettings = new SSOSettings();

        public JWTAuthSettings jwtAuthSettings = new JWTAuthSettings();

        public AzureADSettings azureADSettings = new AzureADSettings();

        /**
         * Custom authentication modules
         */
        public CustomAuthSettings customAuthSettings = new CustomAuthSettings();

        public ScenarioSecuritySettings scenarioSecuritySettings = new ScenarioSecuritySettings();

        /**
         * EXPOSED_ONLY is the starting mode; the enum's own javadoc explains both values.
         */
        public ComputablesAvailabilityMode computablesAvailabilityMode = ComputablesAvailabilityMode.EXPOSED_ONLY;

        public GlobalCrossProjectBuildBehaviour globalCrossProjectBuildBehaviour = GlobalCrossProjectBuildBehaviour.STOP_AT_BOUNDARIES;

        /**
         * noLoginMode starts false and noLoginImpersonate starts null.
         */
        public boolean noLoginMode;
        public String noLoginImpersonate;

        public SparkSettings sparkSettings = new SparkSettings();

        public ContainerSettings containerSettings = new ContainerSettings();

        public KubernetesPoliciesSettings k8sPoliciesSettings = new KubernetesPoliciesSettings();

        public boolean isAWSMarketplace;
        public boolean generateInitialPassword;

        /**
         * Forces plugin edition to be explicitly committed, it will not be visible to the rest of the instance until
         * commit occurs.
         */
        public boolean pluginDevExplicitCommit = false;

        /**
         * Both plugin component order lists start empty.
         */
        public List<PluginComponentRef> customFieldsPluginComponentOrder = new ArrayList<>();
        public List<PluginComponentRef> customPolicyHooksPluginComponentOrder = new ArrayList<>();

        public String lambdaDevBundledConnection;

        public String defaultClusterId;

        public String defaultK8sClusterId;

        /**
         * Off by default, while the cluster id fields above start null.
         */
        public boolean useImplicitK8sCluster = false;

        public MetastoreCatalogsSettings metastoreCatalogsSettings = new MetastoreCatalogsSettings();

        public HadoopSettings hadoopSettings = new HadoopSettings();
        public HiveSettings hiveSettings = new HiveSettings();
        public ImpalaSettings impalaSettings = new ImpalaSettings();

        public SecuritySettings security = new SecuritySettings();

        public String studioExternalUrl;
        public String studioInternalUrl;
        public String studioMailAddress;
        public String studioForgotPasswordUrl;
        public String studioAdminContactLabel;
        public String studioAdminContact;

        public WebAppSecuritySettings webAppSecuritySettings = new WebAppSecuritySettings();
        
        public OffloadSettings offloadSettings = new OffloadSettings();
        /** wait this long (ms) before an article becomes flushed in the indexing queue */
        public int debounceDelayForWikiArticleSave = 5*60*1000; 
        
        public DeployerClientSettings deployerClientSettings = new DeployerClientSettings();
        public APIDeployerServerSettings apiDeployerServerSettings = new APIDeployerServerSettings();
        public ProjectDeployerServerSettings projectDeployerServerSettings = new ProjectDeployerServerSettings();

        /**
         * Stored credentials for remote design nodes; RemoteDesignNodeCreds encrypts and decrypts
         * their API keys on request.
         */
        public List<RemoteDesignNodeCreds> remoteDesignNodeCreds = new ArrayList<>();
        public boolean deployerServerEnabledDespiteRemote;

        public GovernIntegrationSettings governIntegrationSettings = new GovernIntegrationSettings();

        public String graphiteServerUrl;
        public String graphiteMetricPrefix;
        public int graphiteReportingDelay;

        /**
         * triggerPeakCapacityThreshold starts at 20, and automatic triggers stay enabled unless
         * disableAutomaticTriggers is set.
         */
        public int triggerPeakCapacityThreshold = 20;
        public boolean disableAutomaticTriggers = false;

        /* The cooldown timer in minutes allow to wait before running a new scenario initiated by a trigger */
        public int triggerCountdownDuration = 60;
        public boolean achievementsDisabled = false;

        public String themeId; // null means no theme

        public String nodeName;

        public DefaultFolderSettings defaultFolderSettings = new DefaultFolderSettings();

        /**
         * Starts empty. The DEFAULT_PROJECT_STATUS enum further down holds a set of ready-made
         * statuses.
         */
        public List<ProjectStatus> projectStatusList = new ArrayList<>();

        public List<BrandColor> brandColors = new ArrayList<>();

        public GitSettings git = new GitSettings();

        public List<GlobalTagCategory> globalTagsCategories = new ArrayList<>();

        public boolean quickSharingElementsEnabled = true;

        public boolean pluginInstallRequestsEnabled = true;

        /**
         * Projects and apps each get their own GlobalVisibilitySettings, so changing one leaves
         * the other as it was.
         */
        public GlobalVisibilitySettings projectVisibility = new GlobalVisibilitySettings();

        public GlobalVisibilitySettings appVisibility = new GlobalVisibilitySettings();

        /**
         * An instance-level InheritableEnabledSetting; its resolveLocalSetting combines it with a
         * lower-level LocalValue.
         */
        public InheritableEnabledSetting objectSharingRequestsMode = InheritableEnabledSetting.ENABLED_BY_DEFAULT;

        public boolean permissionsByEmailEnabled = true;

        public NotificationsSettings notifications = new NotificationsSettings();

        public ImpersonationConfig impersonation = new ImpersonationConfig();

        public SerializedProject.LimitsSettings limits = new SerializedProject.LimitsSettings();

        public LocalProcessesCgroupsSettings cgroupSettings = new LocalProcessesCgroupsSettings();

        public GlobalDefaultDatasetCreationSettings defaultDatasetCreationSettings = new GlobalDefaultDatasetCreationSettings();
        public GlobalDefaultRecipeCreationSettings defaultRecipeCreationSettings = new GlobalDefaultRecipeCreationSettings();
        public RecipeEnginesPreferenceConfig recipeEnginesPreferences = new RecipeEnginesPreferenceConfig();
        public GlobalVisualRecipesEnginesSettings visualRecipesEnginesSettings = new GlobalVisualRecipesEnginesSettings();

        public CorsSettings corsSettings = new CorsSettings();

        public WebappsSettings webappsSettings = new WebappsSettings();

        public AlationCatalogSettings alationSettings = new AlationCatalogSettings();

        public boolean graphicsExportsEnabled = false;

        public GlobalCodeEnvsExtraSettings codeEnvs = new GlobalCodeEnvsExtraSettings();

        public PersonalHomePagesSettings personalHomePages = new PersonalHomePagesSettings();

        public List<HelpCenterLabeledLink> helpCenterSupportLinks = new ArrayList<>();

        public InternalDBConnectionSettings internalDatabase = new InternalDBConnectionSettings();

        public LicensingSettings licensingSettings = new LicensingSettings();
        /**
         * The backend settings are built through a constructor taking true, unlike the no-argument
         * constructors used by most neighbouring fields.
         */
        public VirtualWebAppBackendSettings virtualWebAppBackendSettings = new VirtualWebAppBackendSettings(true);
        /**
         * Unlike most neighbouring fields, this one starts null, so code reading it from a default
         * object must handle null.
         */
        public WhiteLabelingSettings whiteLabeling;

        public UICustomizationSettings uiCustomizationSettings = new UICustomizationSettings();

        public EventServerSettings eventServerSettings = new EventServerSettings();

        public boolean helpIntegrationEnabled = true;

        public boolean openTicketsFromOpalsEnabled = true;
        
        public boolean onboardingExperience = true;
        
        public AuditTrailSettings auditTrailSettings = new AuditTrailSettings();
        public ComputeResourceUsageReportingSettings computeResourceUsageReportingSettings = new ComputeResourceUsageReportingSettings();

        public boolean streamingEnabled = false;
        public boolean showProjectsGraphView = false;

        public PortRangeParams dssPortRange = new PortRangeParams();
        public boolean autoAcceptSchemaChangeAtEndOfFlow = true;
        
        /**
         * A HashSet, so an entry listed twice is kept once and no order is kept.
         */
        public Set<String> sanityCheckExclusionList = new HashSet<>();

        public GenerativeAISettings generativeAISettings = new GenerativeAISettings();
        public AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = new AIDrivenAnalyticsSettings();

        public boolean storiesVocalEnabled = false;
        public CodeAssistantSettings codeAssistantSettings = new CodeAssistantSettings();
        public DaltetraStoriesSettings daltetraStoriesSettings = new DaltetraStoriesSettings();

        public AskDaltetraSettings askDaltetraSettings = new AskDaltetraSettings();
        
        public boolean codeEnvInstallRequestsEnabled = true;

        public PopularDatasetsSettings popularDatasetsSettings = new PopularDatasetsSettings();

        public String recoBannerHomeMessage;
        public List<HelpCenterLabeledLink> recoBannerMustReads = new ArrayList<>();

        public JEKSettings jekSettings = new JEKSettings();
        
        public WelcomeEmailSettings welcomeEmailSettings = new WelcomeEmailSettings();

        public LocalAIServerSettings localAIServerSettings = new LocalAIServerSettings();

        public ScheduledMaintenanceTasksSettings scheduledMaintenanceTasks = new ScheduledMaintenanceTasksSettings();
        
        public boolean autogeneratedDocumentationEnabled = true;

        /**
         * DKUApp.isCloudBehaviorEnabled() is checked each time a GeneralSettings is built. The
         * field is only filled when it returns true and is otherwise null, hence the Nullable
         * annotation.
         */
        public @Nullable DaltetraCloudK8SApiDeploymentSettings daltetraCloudK8SApiDeploymentSettings = 
            DKUApp.isCloudBehaviorEnabled() ? new DaltetraCloudK8SApiDeploymentSettings() : null;
        /**
         * Both of these start null, unlike the object-valued fields above them.
         */
        public DaltetraCloudUISettings daltetraCloudUISettings;
        public NamingRulesSettings namingRulesSettings;

        /**
         * Default value of the visualization theme id.
         */
        public String selectedDSSVisualizationThemeId = "__dku_dss_default_theme__";

    }

    public static class NamingRulesSettings {
       public String defaultPrefixForTables;
       public String defaultPrefixForPath;
       
    }
    
    public static class DaltetraCloudK8SApiDeploymentSettings {
        /**
         * k8sVersion starts as an empty string, while the other string fields of this class start
         * null.
         */
        public String k8sVersion = "";
        
        public String k8sNamespace;
        public String k8sRegistryHost;
        public String k8sPullRegistryHost;
        public String imagesNamePrefix;

        public String baseImageTag;
        
        /**
         * All five builder settings are nullable and start null.
         */
        public @Nullable CloudBuilderSettings k8sBuilderSettings;
        public @Nullable CloudBuilderSettings sageMakerBuilderSettings;
        public @Nullable CloudBuilderSettings azureMLBuilderSettings;
        public @Nullable CloudBuilderSettings snowparkBuilderSettings;
        public @Nullable CloudBuilderSettings vertexAIBuilderSettings;

        public ClusterSelection.ClusterMode clusterMode = ClusterSelection.ClusterMode.INHERIT;

        /**
         * List.of gives an unmodifiable list. Adding to it in place throws
         * UnsupportedOperationException, so new properties have to be set by assigning a new list.
         */
        public List<SimpleKeyValue> k8sProperties = List.of(new SimpleKeyValue("nginx-ingress.controller", "true"));

        /**
         * Scaling, sizing and container limits start from the forCloud factories of their own
         * types.
         */
        public K8SAPIDeploymentInfra.K8SDeploymentScaling deploymentScaling = K8SAPIDeploymentInfra.K8SDeploymentScaling.forCloud();
        public K8SAPIDeploymentInfra.K8SAPINodeServerSizing serverSizing = K8SAPIDeploymentInfra.K8SAPINodeServerSizing.forCloud();
        public ContainerExecUtils.K8SContainerLimits containerLimits = ContainerExecUtils.K8SContainerLimits.forCloud();
        public CloudExpositionSettings expositionSettings = new CloudExpositionSettings();
        public AuditLoggingContainerSettings auditLoggingContainerSettings = new AuditLoggingContainerSettings();
        public CloudActivityMonitoringSettings activityMonitoringSettings = new CloudActivityMonitoringSettings();

        public static class CloudBuilderSettings {
            /**
             * Images are built with the DOCKER builder type unless another is set.
             */
            public ImageBuilderUtils.ImageBuilderType imageBuilderType = ImageBuilderUtils.ImageBuilderType.DOCKER;
            public DKUInClusterBuilderConfig dkuInClusterBuilderConfig = new DKUInClusterBuilderConfig();
        }

        /**
         * Defaults: public exposure on port 80 with the https scheme, root rewriting, ClusterIP
         * service, no extra hosts and no ingress annotations.
         */
        public static class CloudExpositionSettings {
            public Exposition exposition;
            public boolean isPublic = true;
            public int port = 80;
            public String httpScheme = "https";
            public boolean rewriteToRoot = true;
            public List<String> additionalHosts = new ArrayList<>();
            public String publicUrl;
            public boolean useClusterIPService = true;
            public List<ExpositionParams.Annotation> ingressAnnotations = new ArrayList<>();
        }

        public static class AuditLoggingContainerSettings {
            public String dockerImageName = "";
            public ContainerExecUtils.K8SContainerLimits containerLimits = new ContainerExecUtils.K8SContainerLimits();

            /**
             * Replaces the limits of a freshly built K8SContainerLimits. Limits are 1.5 CPU and
             * 2048 MB; requests are 0.1 CPU and 300 MB.
             */
            public AuditLoggingContainerSettings() {
                this.containerLimits.cpuLimit = 1.5;
                this.containerLimits.memLimitMB = 2048;
                this.containerLimits.cpuRequest = 0.1;
                this.containerLimits.memRequestMB = 300;
            }
        }

        public static class CloudActivityMonitoringSettings {
            public String endpoint;
            public String apiKey;
            public boolean trustAllCertificates = true;

            // encrypts only the apiKey of these settings, with the config key
            public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
                this.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(this.apiKey);
            }
        }

    }

    public static class DaltetraCloudUISettings {
        public String spaceRoleARN;
        /**
         * Starts as an empty list, while spaceRoleARN starts null.
         */
        public List<String> usedSourceIPs = new ArrayList<>();
    }

    public static class ComputeResourceUsageReportingSettings {
        public boolean periodicKubernetesUsageReporting = false; // report cpu+mem request/limit metrics (graphite feature)
        public boolean includeBuiltinCluster = false; // install remote reporters (RUR) for the builtin cluster
        public String namespacePattern = "^(?!kube-).*";
    }
    
    public static class GitSettings {
        public List<GitEnforcedConfigurationRule> enforcedConfigurationRules = new ArrayList<>();
        /**
         * Set explicitly to null, the same value the field would have without an initializer.
         */
        public String defaultBaseBranch = null;
        public boolean setCommitterFromDSSUser = true;
        public boolean exportGitRepositoryInBundles = false;
    }
    
    public static class GitEnforcedConfigurationRule {
        public String groupName;
        public boolean allowGit = true;
        public Set<String> remoteWhitelist = new HashSet<>(); // list is ignored and can be empty when allowGit is "false"

        public String alternateHomeDir; // ie. override HOME=""
        public List<SimpleKeyValue> gitConfigurationOptions = new ArrayList<>(); // git config section.key = value

        public boolean dssControlsSSHCommand = true; // override GIT_SSH_COMMAND (ie. ~/.gitconfig might be not used - also ensure that GIT_TERMINAL_PROMPT="0")
        public boolean allowPerUserSSHKey = true; // "false" => use DSS's or system default key.
        
        /**
         * Stores the given set itself, not a copy, so later changes to the caller's set show
         * through. Returns this so that calls can be chained with withGroup.
         */
        public GitEnforcedConfigurationRule withRemoteWhitelist(Set<String> whitelist) {
            this.remoteWhitelist = whitelist;
            return this;
        }
        
        /**
         * Sets the group and returns this for chaining, in the same way as withRemoteWhitelist.
         */
        public GitEnforcedConfigurationRule withGroup(String group) {
            this.groupName = group;
            return this;
        }

        /**
         * True as soon as either flag is false, and false only when both are true. For example,
         * dssControlsSSHCommand=false with allowPerUserSSHKey=true gives true.
         */
        public boolean isPerUserSSHKeysDisabled() { return (!dssControlsSSHCommand || !allowPerUserSSHKey); }
    }
    
    /**
     * The connection, table name prefix and schema start null. The pool timings are in
     * milliseconds.
     */
    public static class InternalDBConnectionSettings{
        public DSSConnection connection;
        
        
        public String tableNamePrefix;
        
        
        public String schema;
        
        /**
         * External connection pools: 600000 ms is 10 minutes of allowed idle time, 180000 ms is a
         * 3-minute validation interval, with up to 50 pooled connections.
         */
        public long externalConnectionsMaxIdleTimeMS = 600000L;
        public long externalConnectionsValidationIntervalMS = 180000L;
        public int maxPooledExternalConnections = 50;
        
        /**
         * Built-in connection pools: 1800000 ms is 30 minutes of idle time, 600000 ms is 10
         * minutes between validations, with up to 50 connections per database.
         */
        public long builtinConnectionsMaxIdleTimeMS = 1800000L;
        public long builtinConnectionsValidationIntervalMS = 600000L;
        public int maxPooledBuiltinConnectionsPerDatabase = 50;
        
        public boolean useLifoPool = true;
    }

    public static class MetastoreCatalogsSettings {
        public static enum MetastoreCatalogFlavor {
            HIVESERVER2, // Synchronize to the Hive metastore
            DSS_INTERNAL, // Synchronize to an internal, private DSS catalog, not visible from Hive or compute engines
            AWS_GLUE, // Synchronize to AWS Glue 
        }

        public static enum GlueCredentialsMode {
            DEFAULT, // Find the Glue credentials automatically from AWS environment, using boto3 default configuration
            FROM_CONNECTION, // Extract the Glue credentials from a connection
        }

        public static class MetastoreCatalogDesc {                
            /**
             * Package-private factory giving a descriptor with the HIVESERVER2 flavor, the same
             * value the field initializer already sets, and the DEFAULT Glue credentials mode.
             */
            static MetastoreCatalogDesc hs2() {
                MetastoreCatalogDesc ret = new MetastoreCatalogDesc();
                ret.flavor = MetastoreCatalogFlavor.HIVESERVER2;
                return ret;
            }

            public MetastoreCatalogFlavor flavor = MetastoreCatalogFlavor.HIVESERVER2;
            public GlueCredentialsMode glueCredentialsMode = GlueCredentialsMode.DEFAULT;
            public String glueCredentialsBearingConnection;
        }

        /**
         * A new settings object synchronizes to a hs2() descriptor.
         */
        public MetastoreCatalogsSettings.MetastoreCatalogDesc synchronizeTo = MetastoreCatalogDesc.hs2();
    }

    public static class AlertBanner{
        public String id;
        public String message;
        public String authorId;
    }
    
    /**
     * alertBanner starts null, while articles and promotedContent start as empty collections.
     * articles is a Set, so repeated locations are kept once.
     */
    public static class PersonalHomePagesSettings {
        public AlertBanner alertBanner;
        public Set<AnyLoc> articles = new HashSet<>();
        public List<HomepagePromotedContent> promotedContent = new ArrayList<>();
    }

    @UIModel
    public static class HelpCenterLabeledLink {
        public String label;
        public String url;
    }

    public static enum LayoutMode {
        DEFAULT,
        CUSTOM_IMAGE,
        TEXT, 
    }

    public static enum PromotedContentOpeningDestination {
        OPEN_IN_PROMOTED_CONTENT_VIEWER, OPEN_IN_PROJECT, OPEN_OUTSIDE_DSS
    }

    @UIModel
    public static class HomepagePromotedContent {
        public HomepageContentService.HomePromotableType type;
        /**
         * Both default lists are immutable, a singleton holding the "$$ALL_USERS$$" token and an
         * empty list. They have to be replaced, not edited in place. The same token is used by the
         * default folder rule.
         */
        public List<String> displayToGroups = Collections.singletonList("$$ALL_USERS$$");
        public List<String> displayToUsers = Collections.emptyList();

        /**
         * All location, title and URL fields are nullable and start null. Links open in the same
         * tab by default and use the DEFAULT layout.
         */
        public @Nullable String projectKey;
        public @Nullable String id;

        public @Nullable String promotedContentId;

        public @Nullable String customTitle;
        public @Nullable String customDescription;
        public @Nullable PromotedContentOpeningDestination openingDestination;
        public boolean openInNewTab = false;
        public LayoutMode layoutMode = LayoutMode.DEFAULT;
        public @Nullable String customThumbnailImageId;

        public @Nullable String url;

    }

    /**
     * Adds per-language default environment names to the shared extra options; all three start
     * null.
     */
    public static class GlobalCodeEnvsExtraSettings extends AbstractCodeEnvExtraSettings {
        public String defaultJuliaEnv;
        public String defaultPythonEnv;
        public String defaultREnv;
    }

    public static enum DeployerMode {
        DISABLED, LOCAL, REMOTE;
    }

    /**
     * Immutable once built. nodeExternalUrl falls back to nodeUrl when the given external URL is
     * blank, so a REMOTE ref built with an empty external URL reports nodeUrl for both.
     */
    public static class DeployerRef {
        public final DeployerMode mode;
        public final String nodeUrl;
        public final String nodeExternalUrl;
        public final String apiKey;
        public final boolean trustAllSSLCertificates;
        public final boolean warningOnUsedPluginsOnly;

        public DeployerRef(DeployerMode mode, String nodeUrl, String externalUrl, String apiKey, boolean trustAllSSLCertificates, boolean warningOnUsedPluginsOnly) {
            this.mode = mode;
            this.nodeUrl = nodeUrl;
            this.nodeExternalUrl = StringUtils.isNotBlank(externalUrl) ? externalUrl : nodeUrl;
            this.apiKey = apiKey;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            this.warningOnUsedPluginsOnly = warningOnUsedPluginsOnly;
        }
    }

    public static class DeployerClientSettings {
        
        // Deployer mode to be used as a client pointing at a design/automation node
        private DeployerMode mode = DeployerMode.LOCAL;
        private String nodeUrl; // used by DeployerMode.REMOTE
        private String nodeExternalUrl;
        private String apiKey;
        private boolean trustAllSSLCertificates;
        private boolean warningOnUsedPluginsOnly;

        /**
         * The nodes directory takes priority when it is enabled and names a deployer node. If that
         * id is this node's own id, a LOCAL ref with null URL and key is returned. Otherwise the
         * node is looked up: an unknown id throws IllegalArgumentException, and a known one gives
         * a REMOTE ref with trustAll true. Without such a directory entry, the locally stored
         * mode, URLs and flags are returned as they are, even DISABLED.
         */
        public DeployerRef getRef() {
            // The services are looked up from Spring on each call, because this nested settings
            // class is a plain object and not an injected bean.
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            if (nd.enabled && StringUtils.isNotBlank(nd.remoteDeployerNodeId)) {
                if (Objects.equals(DKUApp.getNodeId(), nd.remoteDeployerNodeId)) {
                    return new DeployerRef(DeployerMode.LOCAL, null, null, null, false, false);
                }
                else {
                    NodesDirectory.NodeRef nr = nd.getById(nd.remoteDeployerNodeId)
                            .orElseThrow(() -> new IllegalArgumentException("Invalid deployer node " + nd.remoteDeployerNodeId));
                    // The directory node's admin key is decrypted with the config key. The warning
                    // flag is always false on this branch, and all certificates are trusted.
                    return new DeployerRef(DeployerMode.REMOTE, nr.url, nr.externalUrl,
                            passwordEncryptionService.ensureDecryptedWithConfigKey(nr.adminAPIKey), true, false);
                }
            } else
                return new DeployerRef(mode, nodeUrl, nodeExternalUrl,
                        passwordEncryptionService.decryptIfEncrypted(
                                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.deployerClientSettings.apiKey").build(),
                                apiKey),
                        trustAllSSLCertificates, warningOnUsedPluginsOnly);
        }

        /**
         * Checks only the locally stored fields, not the nodes directory that getRef looks at
         * first. DISABLED always throws; REMOTE throws when the URL or the key is blank; LOCAL
         * passes.
         */
        public void check() {
            if (mode == DeployerMode.DISABLED)
                throw ErrorContext.iae("Deployer is disabled");
            if (mode == DeployerMode.REMOTE) {
                if (StringUtils.isBlank(nodeUrl) || StringUtils.isBlank(apiKey)) {
                    throw ErrorContext.iae("Deployer is not properly configured in the settings (URL + API key)");
                }
            }
        }

        /**
         * Replaces apiKey with its encrypted form under the caller's AuthCtx. The method name
         * shows that empty and already encrypted values are meant to pass through.
         */
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption().authCtx(authCtx).category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.deployerClientSettings.apiKey").build(), apiKey);
        }
    }

    public static class DeployerServerSettings {
        
        /**
         * Lists.newArrayList returns a mutable list, so stages can be added or removed in place.
         * Three stages are preset: Development, Test and Production.
         */
        public List<InfraStage> stages = Lists.newArrayList(new InfraStage("Development", "For applications development"),
                new InfraStage("Test", "Acceptance testing"),
                new InfraStage("Production", "Running live for users"));

        /**
         * Case-sensitive id match over the current stages; with no stages it returns false.
         */
        public boolean stageExists(String stage) {
            return stages.stream().anyMatch(is -> is.id.equals(stage));
        }
    }
    
    /**
     * Adds nothing to the shared stage list; the subclass gives API deployment settings their own
     * type.
     */
    public static class APIDeployerServerSettings extends DeployerServerSettings { }

    public static class ProjectDeployerServerSettings extends DeployerServerSettings {
        /**
         * Off by default; it is the only setting the project variant adds.
         */
        public boolean allowMultiNodeInfrastructures;
    }

    public static class NodeRef {
        public final boolean enabled;
        public final String nodeUrl;
        public final String nodeExternalUrl;
        public final String apiKey;
        public final boolean trustAllSSLCertificates;

        /**
         * Short form that uses one URL as both the internal and the external URL.
         */
        public NodeRef(boolean enabled, String url, String apiKey, boolean trustAllSSLCertificates) {
            this(enabled, url, url, apiKey, trustAllSSLCertificates);
        }

        public NodeRef(boolean enabled, String nodeUrl, String nodeExternalUrl, String apiKey, boolean trustAllSSLCertificates) {
            this.enabled = enabled;
            this.nodeUrl = nodeUrl;
            // A blank external URL falls back to nodeUrl. For example, ("u", "") gives
            // nodeExternalUrl "u".
            this.nodeExternalUrl = StringUtils.isNotBlank(nodeExternalUrl) ? nodeExternalUrl : nodeUrl;
            this.apiKey = apiKey;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
        }
    }

    public static class GovernIntegrationSettings {
        private boolean enabled;
        private String nodeUrl;
        private String nodeExternalUrl;
        private String apiKey;
        private boolean trustAllSSLCertificates;

        /**
         * Starts from a disabled NodeRef with null URL and key, and that is what comes back when
         * no source applies. A govern node found in the enabled nodes directory wins. Failing
         * that, the locally stored fields are used when enabled is true. Unlike the deployer, a
         * missing node never throws; the method logs and returns the disabled ref.
         */
        public NodeRef getRef() {
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();

            NodeRef nodeRef = new NodeRef(false, null, null, false);
            boolean isNodesDirectoryEnabledAndHasGovernNode = nd.enabled && nd.hasGovernNode();
            // Warns when the directory names a govern node id but hasGovernNode does not confirm
            // it. Control then falls through to the locally stored settings.
            if (nd.enabled && StringUtils.isNotBlank(nd.governNodeId) && !isNodesDirectoryEnabledAndHasGovernNode)
                logger.warn("Nodes directory misconfigured: govern node not found in fleet, ignoring it: " + nd.governNodeId);

            if (isNodesDirectoryEnabledAndHasGovernNode) {
                Optional<NodesDirectory.NodeRef> governNodeOpt = nd.getById(nd.governNodeId);
                if (governNodeOpt.isPresent()) {
                    NodesDirectory.NodeRef governNode = governNodeOpt.get();
                    // Takes the URLs from the directory node and decrypts its admin key with the
                    // config key. Certificates are always trusted on this branch, whatever
                    // trustAllSSLCertificates says.
                    nodeRef = new NodeRef(true, governNode.url, governNode.externalUrl, passwordEncryptionService.ensureDecryptedWithConfigKey(governNode.adminAPIKey), true);
                } else {
                    // Reached only if hasGovernNode reported a node but getById finds none for
                    // governNodeId; the ref stays disabled.
                    logger.error("Should not happen: govern node of Schrödinger");
                }
            } else if (enabled) {
                // defaultIfBlank swaps a blank external URL for nodeUrl before the constructor
                // runs. The stored key is decrypted under a hidden internal admin context with the
                // govern field label.
                nodeRef = new NodeRef(true, nodeUrl, StringUtils.defaultIfBlank(nodeExternalUrl, nodeUrl),
                        passwordEncryptionService.decryptIfEncrypted(
                                DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.governIntegrationSettings.apiKey").build(),
                                apiKey),
                        trustAllSSLCertificates);
            }

            return nodeRef;
        }

        /**
         * Uses the same field label as the decryption in getRef, under the caller's AuthCtx.
         */
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption().authCtx(authCtx).category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.governIntegrationSettings.apiKey").build(), apiKey);
        }
    }

    /**
     * All four option lists start empty. useConda is a Boolean wrapper, so a stored null can occur
     * besides true and false.
     */
    public static abstract class AbstractCodeEnvExtraSettings {
        public List<String> condaInstallExtraOptions = new ArrayList<>();
        public List<String> condaCreateExtraOptions = new ArrayList<>();
        public List<String> pipInstallExtraOptions = new ArrayList<>();
        public List<String> virtualenvCreateExtraOptions = new ArrayList<>();
        public String cranMirrorURL = "https://cloud.r-project.org";
        public Boolean useConda = false;
    }

    /**
     * The four sets start empty and credentials start false. accessControlMaxAge is an Integer and
     * stays null until set.
     */
    public static class CorsSettings {
        public Set<String> accessControlAllowOriginRegExps = new HashSet<>();
        public Set<String> accessControlExposeHeaders = new HashSet<>();
        public Integer accessControlMaxAge;
        public Set<String> accessControlAllowMethods = new HashSet<>();
        public Set<String> accessControlAllowHeaders = new HashSet<>();
        public boolean accessControlAllowCredentials;
    }

    public static class WebappsSettings {
        /**
         * Nullable Integer, null until set.
         */
        public Integer readinessProbeTimeoutSeconds;
    }

    
    public static class AlationCatalogSettings {
        public boolean enabled;
        /**
         * enabled starts false and the URL starts null.
         */
        public String alationURL;
    }

    
    public static class SecuritySettings {
        public boolean hideVersionStringsWhenNotLogged;
        public boolean hideLogs;
        public boolean hideErrorStacks;
        public boolean hideLogTails;
        public boolean secureCookies;
        public boolean sameSiteNoneCookies;
        public boolean secureSecretKeys = true;
        public boolean disableDataTableLinks;

        /**
         * Sessions are persisted by default, and the total session time starts at 0.
         */
        public boolean persistSessionsOnDisk = true;

        public int sessionsMaxTotalTimeMinutes;
        
        /**
         * 43200 minutes is 30 days (43200 / 60 = 720 hours, / 24 = 30).
         */
        public int sessionsMaxIdleTimeMinutes = 43200;
        
        public boolean forceSingleSessionPerUser;

        public boolean restrictUsersAndGroupsVisibility;

        /**
         * Logins are case-sensitive unless this is turned off.
         */
        public boolean caseSensitiveLogins = true;

        public boolean ipBoundSessions;

        /**
         * Isolation starts at NONE. The enum's constant order is used when comparing modes.
         */
        public WebappsIsolationMode webappsIsolationMode = WebappsIsolationMode.NONE;
        public String webappsIsolationOrigin; // used only when ALTERNATIVE_ORIGIN

        public boolean restrictEasterEggsEvenForAdmin = false;

        public PostLogoutBehavior postLogoutBehavior = PostLogoutBehavior.LOGGED_OUT_PAGE;
        public String postLogoutCustomURL; // used only when CUSTOM_URL

        public boolean enableCodeEnvResources = true;

        public boolean requireProjectAdminPermissionToExportAndBundleProjects = false;

        public boolean enableEmailAndDisplayNameModification = false;

        /**
         * API keys are hashed by default, and apiKeysLifetimeDays starts at 0.
         */
        public boolean hashApiKeys = true;

        public int apiKeysLifetimeDays = 0;

        public List<String> allowedPrivateKeyPaths = new ArrayList<>();
    }

    public static enum PostLogoutBehavior {
        LOGGED_OUT_PAGE, // The current default behavior
        CUSTOM_URL,
        CUSTOM_URL_POST, // POST goes unauthenticated
    }

    /**
     * WARNING: the ORDER is used by autoresolve rules comparators
     *
     * We want comparators to prefer restrictive
     */
    public static enum WebappsIsolationMode {
        /**
         * Comparisons use ordinals: NONE is 0, SANDBOX 1, ALTERNATIVE_ORIGIN 2. Reordering these
         * constants, or inserting one between them, changes how the modes rank.
         */
        NONE,
        SANDBOX,
        ALTERNATIVE_ORIGIN
    }

    /**
     * Instance-level setting. The ALL_ values force the outcome whatever the lower level says,
     * while the BY_DEFAULT values apply only where the lower level inherits.
     */
    public static enum InheritableEnabledSetting {
        ENABLED_BY_DEFAULT,
        DISABLED_BY_DEFAULT,
        ALL_ENABLED,
        ALL_DISABLED;

        public static enum LocalValue {
            ENABLED,
            DISABLED,
            INHERIT;

            public boolean isEnabled() {
                return this == ENABLED;
            }

            public boolean isDisabled() {
                return this == DISABLED;
            }

            public boolean isInherited() {
                return this == INHERIT;
            }

            /**
             * Registers a Gson deserializer with the JSON helper, so it has to run before any
             * LocalValue is read. A legacy boolean maps true to ENABLED and false to INHERIT, not
             * DISABLED. A string goes through valueOf, so an unknown name throws
             * IllegalArgumentException.
             */
            public static void registerJsonAdapter() {
                JSON.registerAdapter(LocalValue.class, (JsonDeserializer<LocalValue>) (elt, type, ctx) -> {
                    // getAsJsonPrimitive throws when the stored element is an object or an array,
                    // so only scalar values are accepted.
                    JsonPrimitive localValue = elt.getAsJsonPrimitive();
                    if (localValue.isBoolean()) {
                        // BACKWARD COMPATIBILITY : can be stored as a boolean
                        return localValue.getAsBoolean() ? ENABLED : INHERIT;
                    } else {
                        return valueOf(localValue.getAsString());
                    }
                });
            }
        }

        /**
         * Resolve a local setting (at project/app/dataset... level) given this general setting
         */
        public boolean resolveLocalSetting(InheritableEnabledSetting.LocalValue localValue) {
            // Forced values are checked first, then inheritance, then the local choice. Examples:
            // ENABLED_BY_DEFAULT with INHERIT gives true; DISABLED_BY_DEFAULT with ENABLED gives
            // true; ALL_DISABLED with ENABLED gives false. A null localValue is neither INHERIT
            // nor ENABLED, so it gives false unless ALL_ENABLED applies.
            if (this == ALL_DISABLED) {
                return false;
            } else if (this == ALL_ENABLED) {
                return true;
            } else if (localValue == LocalValue.INHERIT) {
                return this == ENABLED_BY_DEFAULT;
            } else {
                return localValue == LocalValue.ENABLED;
            }
        }
    }

    public static enum TrialBehavior {
        DISABLED,
        ENABLED,
        ENABLED_IF_PRESENT_IN_LICENSE,
    }

    public static enum NoneUsersCallToActionBehavior {
        DISPLAY_MESSAGE,
        ALLOW_START_TRIAL,
        ALLOW_REQUEST_ACCESS,
    }

    public static enum TrialExpirationBehavior {
        SWITCH_TO_NORMAL_LICENSE,
        SWITCH_TO_OTHER_PROFILE,
        SWITCH_TO_NONE,
    }

    /**
     * Trials start ENABLED, and expired trials switch to NONE. The two profile fields hold plain
     * strings, "DESIGNER" and "AI_CONSUMER", not enum values.
     */
    public static class LicensingSettings {
        public TrialBehavior trialBehavior = TrialBehavior.ENABLED;

        public NoneUsersCallToActionBehavior noneUsersCallToActionBehavior = NoneUsersCallToActionBehavior.DISPLAY_MESSAGE;
        public String userProfileForTrialsStartedByNoneUsers = "DESIGNER";
        public String noneUsersCallToActionMessage;

        public TrialExpirationBehavior trialExpirationBehavior = TrialExpirationBehavior.SWITCH_TO_NONE;
        public String trialExpirationTargetProfile = "AI_CONSUMER";

        public boolean allowRequestAccessWithStartedTrial = true;

        public String signUpMessage;

        public boolean allowProfileUpgradeRequests = true;

        public String upgradeProfileCallToActionMessage;
    }

    public static class GlobalVisibilitySettings {
        /**
         * Both modes start at ENABLED_BY_DEFAULT and are read through
         * InheritableEnabledSetting.resolveLocalSetting.
         */
        public InheritableEnabledSetting visibilityMode = InheritableEnabledSetting.ENABLED_BY_DEFAULT;
        public InheritableEnabledSetting accessRequestsMode = InheritableEnabledSetting.ENABLED_BY_DEFAULT;
    }

    public static class NotificationsSettings {
        public static enum GlobalDispatchPolicy {
            NOBODY,
            ALL
        };

        public static enum ProjectDispatchPolicy {
            NOBODY,
            ALL_WITH_ACCESS_TO_PROJECT,
            ALL_BROWSING_PROJECT,
            INITIATOR
        }

        /**
         * User connections notify everyone, and task start and stop notify everyone with access to
         * the project, unless changed.
         */
        public GlobalDispatchPolicy notifyOnUserConnection = GlobalDispatchPolicy.ALL;
        public ProjectDispatchPolicy notifyOnTaskStartAndStop = ProjectDispatchPolicy.ALL_WITH_ACCESS_TO_PROJECT;

        public String emailChannelId; // null => disabled
    }

    /**
     * Enabled by default with the built-in template, sent as HTML. message starts as an empty
     * string, not null.
     */
    public static class WelcomeEmailSettings {
        public boolean enabled = true;
        public boolean useDefaultTemplate = true;
        public String subject = "Welcome to Daltetra!";
        public boolean sendAsHTML = true;
        public String message = "";
    }

    public static class MailSettings {
        /** disabled, aws, javaMail */
        public String method;
        /** for javaMail method */
        public String smtpHost;
        /** for aws method */
        public String awsAccessKey;
        public String awsSecretKey;
    }

    public static enum ComputablesAvailabilityMode {
        /**
         * Any computable can be used as input/output if the appropriate permissions are present.
         * The "Exposed" property is ignored
         */
        ALL_ACCESSIBLE_AVAILABLE,

        /**
         * Only exposed computables can be used as input/output and must have the appropriate permissions
         */
        EXPOSED_ONLY
    }

    public static enum GlobalCrossProjectBuildBehaviour {
        /**
         * Default. When building dataset(s) of a project, cross-project inputs and outputs are not built
         */
        STOP_AT_BOUNDARIES,

        /**
         * When building dataset(s) of a project, the graph is traversed recursively across cross-project inputs and outputs
         */
        TRAVERSE_BOUNDARIES
    }

    public static class ProjectStatus {
        public String name;
        public String color;

        /**
         * The empty constructor leaves both fields null. DEFAULT_PROJECT_STATUS uses the
         * two-argument constructor.
         */
        public ProjectStatus() {
        }

        public ProjectStatus(String name, String color) {
            this.name = name;
            this.color = color;
        }
    }

    public static class DefaultFolderRule {
        public String group;
        public String folderId;
        public boolean subFolderPerUser = false;

        /**
         * The empty constructor leaves group and folderId null and subFolderPerUser false.
         */
        public DefaultFolderRule() {
        }

        public DefaultFolderRule(String group, String folderId, boolean subFolderPerUser) {
            this.group = group;
            this.folderId = folderId;
            this.subFolderPerUser = subFolderPerUser;
        }
    }

    public static class DefaultFolderSettings {
        /**
         * One preset rule places every member of "$$ALL_USERS$$" in folder "SANDBOX" without
         * per-user subfolders. Lists.newArrayList keeps the list editable.
         */
        public List<DefaultFolderRule> rules = Lists.newArrayList(new DefaultFolderRule("$$ALL_USERS$$", "SANDBOX", false));
    }

    public static class BrandColor {
        public String color;
    }

    public static enum DEFAULT_PROJECT_STATUS {
        /**
         * Each constant pairs a display name with a hex colour, for example INUSE with "In use"
         * and "#94BF51".
         */
        SANDBOX("Sandbox", "#4285F4"), DRAFT("Draft", "#77bec2"), INUSE("In use", "#94BF51"), INNPROD("In production", "#ee874a"), ARCHIVED("Archived", "#CCCCCC");

        public final ProjectStatus projectStatus;

        private DEFAULT_PROJECT_STATUS(String name, String color) {
            // The ProjectStatus is built once, when the enum class loads, and shared. Its fields
            // are public and mutable, so a change made through one holder is seen by every user of
            // the constant.
            projectStatus = new ProjectStatus(name, color);
        }
    }

    public static class UICustomizationSettings {
        public boolean showTraditionalHadoop = true;
        public boolean showR = true;
        public boolean showScala = true;
        /**
         * Empty array by default, so no dataset types are hidden. custom504Error below starts
         * null.
         */
        public String[] hideDatasetTypes = new String[0];
        public boolean showDatasetTypesForWhichThereIsNoConnection = false;

        public Map<String,String> custom504Error;
    }

    public static class WhiteLabelingSettings {
        /**
         * The three name fields start from preset strings. The URL and modal text fields start
         * null, and every feature flag starts true.
         */
        public String productShortName = "DSS";
        public String productLongName = "Daltetra";
        public String productAppName = "Daltetra App";
        public String navbarIconUrl;
        public List<List<Integer>> defaultProjectColors = new ArrayList<>();
        public String referenceDocRootUrl;
        public String apiDocRootUrl;
        public String academyRootUrl;
        public String learnRootUrl;
        public boolean contextualHelpSearchEnabled = true;
        public boolean homepageGettingStartedEnabled = true;
        public boolean userEmailsEnabled = true;
        public boolean giveFeedbackModalEnabled = true;
        public boolean npsEnabled = true;
        public List<HelpMenuItem> additionalHelpMenuItems = new ArrayList<>();
        public String aboutModalTitle;
        public String aboutModalLogoUrl;
        public String aboutModalText;
        public String getHelpModalTitle;
        public String getHelpModalText;
        
        /**
         * Package-private, with a label and URL per extra help menu entry.
         */
        static class HelpMenuItem{
            public String label;
            public String url;
        }
    }

    /** Webapps-related security settings */
    public static class WebAppSecuritySettings {
        public static enum RequiredAuthenticationMode {
            ALL_BUT_ADMIN_WHITELIST, // authentication required by default except for whitelisted webapps
            LET_USER_DECIDE // let each user explicitly set the protection
        }
        /**
         * Starts in whitelist mode with an empty whitelist.
         */
        public RequiredAuthenticationMode requiredAuthenticationMode = RequiredAuthenticationMode.ALL_BUT_ADMIN_WHITELIST;
        public List<String> requiredAuthenticationWhitelist = new ArrayList<>(); // List<AnyLoc> ; only relevant for ALL_BUT_... mode

        public List<SimpleKeyValue> vanityURLs = new ArrayList<>(); // List<AnyLoc>, to ProjectKey

        public boolean disableAccessToken = false;

        /** Only has an effect if disableAccessToken is false */
        public List<String> accessTokenWhitelist = new ArrayList<>(); // List<AnyLoc> NB: empty list == all apps

        public String webAppAuthCustomRedirectUrl; 

        /**
         * Redirects use the DEFAULT mode and trusted code is granted to NOBODY unless changed.
         */
        public RedirectMode redirectMode = RedirectMode.DEFAULT; 
        public TrustedCodePolicy trustedCodePolicy = TrustedCodePolicy.NOBODY;

        public static enum TrustedCodePolicy {
            NOBODY,
            ADMIN,
            EVERYONE
        }

        public static enum RedirectMode {
            DEFAULT,
            RELATIVE_URL,
            USE_STUDIO_URL
        }
    }

    public static enum RemoteModelStorageMode {
        DISABLED,
        OFFLOAD,
        REVERT
    }

    public static class OffloadSettings {
        /**
         * DISABLED by default. 0 MB means size never blocks offloading, and models younger than 30
         * days are kept local.
         */
        public RemoteModelStorageMode mode = RemoteModelStorageMode.DISABLED;
        public String connectionName;
        /** Models that are smaller than this size will NOT be offloaded  */
        public int minModelSizeMB = 0;
        /** Models that are younger than this age will NOT be offloaded  */
        public int minCreationAgeDays = 30;
        public String remoteNamespace;
        /**
         * List.of() is immutable, so the allowlist has to be replaced, not appended to.
         */
        public List<String> projectKeysAllowlist = List.of();

        public boolean isOffloadEnabled() {
            return mode == RemoteModelStorageMode.OFFLOAD;
        }

        public boolean isRevertEnabled() {
            return mode == RemoteModelStorageMode.REVERT;
        }

        /**
         * True for OFFLOAD or REVERT and false only for DISABLED; each mode enables exactly one of
         * the two checks above.
         */
        public boolean isRemoteStorageEnabled() {
            return isOffloadEnabled() || isRevertEnabled();
        }
    }

    public static enum AiAssistant {
        DOCUMENTATION_ASSISTANT,
        COBUILD,
        SQL_ASSISTANT,
        STORIES_ASSISTANT,
        CHART_ASSISTANT,
        SEMANTIC_SEARCH_ASSISTANT,
    }

    public static class AIDrivenAnalyticsSettings {

        // Terms of use which will need to be validated with Daltetra AI Services
        public boolean daltetraAIServicesTermsOfUseAccepted = false;
        public String daltetraAIServicesTermsOfUseAcceptedOn;
        public String daltetraAIServicesTermsOfUseAcceptedBy;

        // Terms of use for flavor byo
        public boolean byoTermsOfUseAccepted = false;
        public String byoTermsOfUseAcceptedOn;
        public String byoTermsOfUseAcceptedBy;

        /**
         * enabled is the master switch that isAssistantEnabled checks for every assistant.
         */
        public boolean enabled;
        public boolean allowAIServicesRequests = true;
        public boolean sendSampleValues = true;

        // Means: "send every line of the job log".
        public boolean sendJobLogLines = true;
        public boolean telemetryEnabled = true;

        /**
         * Nullable, and starts null. The override list starts empty and is marked NonNull.
         */
        public @Nullable Double defaultMonthlyExtraCreditsLimit;
        public @NonNull List<ExtraCreditsLimitOverride> monthlyExtraCreditsLimitOverrides = new ArrayList<>();

        /**
         * These are Boolean wrappers checked with Boolean.TRUE.equals, so null and false both mean
         * the assistant is not disabled.
         */
        public @Nullable Boolean documentationAssistantDisabled;
        public @Nullable Boolean sqlAssistantDisabled;
        public @Nullable Boolean storiesAssistantDisabled;
        public @Nullable Boolean chartAssistantDisabled;
        public @Nullable Boolean semanticSearchAssistantDisabled;
        public CobuildSettings cobuildAdminSettings = new CobuildSettings();
        public CoaskSettings coaskAdminSettings = new CoaskSettings();
        public ComiraSettings comiraAdminSettings = new ComiraSettings();

        public static class ExtraCreditsLimitOverride {
            /**
             * Overrides target users by default, and target holds a login or group id as plain
             * text.
             */
            public TargetType targetType = TargetType.USER;
            public String target; // user login, group id, ...
            // Null means no limit
            public @Nullable Double monthlyExtraCreditsLimit;

            public static enum TargetType {
                USER,
                GROUP
            }
        }

        /**
         * A null assistant always yields false. Otherwise the master flag is combined with that
         * assistant's own disable flag; COBUILD has none. For example, with enabled=true and
         * sqlAssistantDisabled=null, SQL_ASSISTANT yields true. The switch has no default, so a
         * new AiAssistant constant needs its own case here.
         */
        public boolean isAssistantEnabled(@Nullable AiAssistant aiAgent) {
            if (aiAgent == null) {
                return false;
            }

            return switch (aiAgent) {
                case DOCUMENTATION_ASSISTANT -> enabled && !Boolean.TRUE.equals(documentationAssistantDisabled);
                case COBUILD -> enabled; // cobuild is always enabled if the feature switch is enabled
                case SQL_ASSISTANT -> enabled && !Boolean.TRUE.equals(sqlAssistantDisabled);
                case STORIES_ASSISTANT -> enabled && !Boolean.TRUE.equals(storiesAssistantDisabled);
                case CHART_ASSISTANT -> enabled && !Boolean.TRUE.equals(chartAssistantDisabled);
                case SEMANTIC_SEARCH_ASSISTANT -> enabled && !Boolean.TRUE.equals(semanticSearchAssistantDisabled);
            };
        }

        public static class CobuildAgentBuildingSettings {
            public String defaultEmbeddingLLMId;
            public String defaultLLMId;
            public String defaultImageGenerationLLMId;
        }

        public static class CobuildSettings {
            public @Nullable String customSystemPrompt;
            /**
             * Defaults: no intelligence cap, project system prompts allowed and overridable, 100
             * preview rows and 300 job log lines. The compaction threshold starts null.
             */
            public MaximumIntelligenceLevel maximumIntelligenceLevel = MaximumIntelligenceLevel.UNLIMITED;
            public boolean allowProjectSystemPrompt = true;
            public boolean preventProjectSystemPromptOverride = false;
            public int maxPreviewSampleRows = 100;
            public int maxJobLogLines = 300;
            public @Nullable Integer inputTokensCompactionThreshold;
            public CobuildAgentBuildingSettings agentBuildingSettings = new CobuildAgentBuildingSettings();
            public @Nullable List<CobuildPermissionItem> permissions = new ArrayList<>();
            /**
             * On a new object this refers to the shared static ALLOWED_FOR_ALL instance, so
             * changing its fields in place changes that constant for every holder.
             */
            public @Nullable CobuildPermissionItem defaultPermission = CobuildPermissionItem.ALLOWED_FOR_ALL;

            public static enum IntelligenceLevel {
                LIGHT,
                MEDIUM,
                HIGH,
                VERY_HIGH,
            }

            /**
             * UNLIMITED comes first, followed by the four real levels. toIntelligenceLevel maps
             * each real level to its same-named IntelligenceLevel and throws IllegalStateException
             * for UNLIMITED, so callers check for UNLIMITED before converting.
             */
            public static enum MaximumIntelligenceLevel {
                UNLIMITED,
                LIGHT,
                MEDIUM,
                HIGH,
                VERY_HIGH;

                public IntelligenceLevel toIntelligenceLevel() {
                    return switch (this) {
                        case LIGHT -> IntelligenceLevel.LIGHT;
                        case MEDIUM -> IntelligenceLevel.MEDIUM;
                        case HIGH -> IntelligenceLevel.HIGH;
                        case VERY_HIGH -> IntelligenceLevel.VERY_HIGH;
                        default -> throw new IllegalStateException("Cannot convert to IntelligenceLevel: " + this);
                    };
                }
            }

            public static class CobuildPermissionItem {
                /** The group that is allowed to use cobuild. Null for all users */

                public String group;
                /** Whether Use Cobuild */
                public boolean use;
                /** Whether Create AI/ML tasks with Cobuild */
                public boolean aiml;
                /** Whether Create Code tasks with Cobuild */
                public boolean code;
                /** Whether Create SQL tasks with Cobuild */
                public boolean sql;

                /**
                 * Built with a null group and all four flags true.
                 */
                public static CobuildPermissionItem ALLOWED_FOR_ALL = new CobuildPermissionItem(null, true, true, true, true);

                public CobuildPermissionItem() {
                }

                /**
                 * Forces use to true when any sub-permission is granted; for example, (g, false,
                 * false, true, false) gives use=true. The no-argument constructor does not apply
                 * this rule.
                 */
                public CobuildPermissionItem(String group, boolean use, boolean aiml, boolean code, boolean sql) {
                    this.group = group;
                    // if any of the 3 sub permissions are granted, then use is granted
                    this.use = use || aiml || code || sql;
                    this.aiml = aiml;
                    this.code = code;
                    this.sql = sql;
                }
            }
        }

        public static class CoaskSettings {
            public @Nullable String customSystemPrompt;
            public @Nullable String overrideSystemPrompt;
            /**
             * Coask allows 2000 preview rows. defaultPermission starts as the shared
             * ALLOWED_FOR_ALL instance, as in the cobuild settings.
             */
            public int maxPreviewSampleRows = 2000;
            public @Nullable List<CoaskSettings.CoaskPermissionItem> permissions = new ArrayList<>();
            public CoaskSettings.@Nullable CoaskPermissionItem defaultPermission = CoaskSettings.CoaskPermissionItem.ALLOWED_FOR_ALL;

            public static class CoaskPermissionItem {
                /**
                 * The group that is allowed to use coask. Null for all users
                 */

                public String group;
                /**
                 * Whether Use Coask
                 */
                public boolean use;

                /**
                 * Whether Share Coask
                 */
                public boolean share = true;

                /**
                 * Built with a null group and both use and share true.
                 */
                public static CoaskSettings.CoaskPermissionItem ALLOWED_FOR_ALL = new CoaskSettings.CoaskPermissionItem(null, true, true);

                /**
                 * Leaves use false but share true, because of share's field initializer.
                 */
                public CoaskPermissionItem() {
                }

                public CoaskPermissionItem(String group, boolean use, boolean share) {
                    this.group = group;
                    this.use = use;
                    this.share = share;
                }
            }
        }

        public static class ComiraSettings {
            public @Nullable String customSystemPrompt;
            public @Nullable List<ComiraSettings.ComiraPermissionItem> permissions = new ArrayList<>();
            public ComiraSettings.@Nullable ComiraPermissionItem defaultPermission = ComiraSettings.ComiraPermissionItem.ALLOWED_FOR_ALL;

            public static class ComiraPermissionItem {
                /**
                 * The group that is allowed to use comira. Null for all users
                 */

                public String group;
                /**
                 * Whether Use Comira
                 */
                public boolean use;

                /**
                 * Built with a null group and use true.
                 */
                public static ComiraSettings.ComiraPermissionItem ALLOWED_FOR_ALL = new ComiraSettings.ComiraPermissionItem(null, true);

                public ComiraPermissionItem() {
                }

                /**
                 * Unlike the cobuild item, use is taken exactly as passed.
                 */
                public ComiraPermissionItem(String group, boolean use) {
                    this.group = group;
                    this.use = use;
                }
            }
        }

    }

    public static class HuggingFaceLocalSettings {
        /**
         * Up to 20 kernels by default, with the idle TTL given in the existing comment.
         */
        public int maxConcurrentKernels = 20;
        public int kernelIdleTTLSeconds = 1200; // 20mn, set to 0 for unlimited

    }

    public static enum LocalMCPServersRestrictions {
        ALLOWED_FOR_ALL, // any user can play with local MCP server (e.g. coding MCP agent in python), and any user can be impersonated in it
        ALLOWED_FOR_ADMINS, // only admin can play with local MCP servers, and any user can be impersonated in it
        FORBIDDEN_FOR_ALL,
    }

    /**
     * Auditing of tool inputs, outputs and traces is off by default, and local MCP servers are
     * open to all users.
     */
    public static class AgentsToolsSettings {
        // Agent's tools related configuration
        public boolean auditToolsInputs = false;
        public boolean auditToolsOutputs = false;
        public boolean auditToolsTraces = false;
        public LocalMCPServersRestrictions localMCPServersRestrictions = LocalMCPServersRestrictions.ALLOWED_FOR_ALL;
    }

    public static class TraceExplorerDefaultWebApp {
        public String projectKey;
        public String webAppId;
    }

    public static class LLMTraceSettings {
        // LLM traces related configuration
        public TraceExplorerDefaultWebApp traceExplorerDefaultWebApp = new TraceExplorerDefaultWebApp();
    }

    public static class GlobalLLMAuditSettings {
        // Auditing settings for LLMs that have no connection
        public AbstractLLMConnection.LLMQueriesAuditingMode auditingModeForLLMsWithoutConnection = AbstractLLMConnection.LLMQueriesAuditingMode.METADATA_ONLY;
        public boolean auditCompletionTracesForLLMsWithoutConnection;
        public boolean auditImageGenerationTracesForLLMsWithoutConnection;
    }

    public static class GenerativeAISettings {
        public static enum MCPExposurePolicy {
            NEVER,
            OPT_IN_BY_PROJECT,
        }

        public static class DefaultVectorStoreSettings {
            /**
             * The vector store type starts as CHROMA, and the connection starts null.
             */
            public RetrievableKnowledge.VectorStoreType vectorStoreType = RetrievableKnowledge.VectorStoreType.CHROMA;
            public String connection;
        }
        
        public ConversationPersistenceSettings conversationPersistenceSettings = new ConversationPersistenceSettings();

        // Code-envs
        private String defaultRetrievableKnowledgeCodeEnv;
        /**
         * The code-env names are private and are read only through the getters below, which
         * replace blank values with built-in environment names.
         */
        public ContainerExecSelection defaultRetrievableKnowledgeContainerExecSelection = new ContainerExecSelection();

        private String presidioBasedPIIDetectionCodeEnv;
        public ContainerExecSelection presidioBasedPIIDetectionContainerExecSelection = new ContainerExecSelection();

        // Retrievable Knowledge default settings
        public HuggingFaceLocalSettings huggingFaceLocalSettings = new HuggingFaceLocalSettings();
        public String defaultEvalTextEmbeddingModelId;
        public String defaultEvalImageEmbeddingModelId;
        public DefaultVectorStoreSettings defaultRetrievableKnowledgeVectorStore = new DefaultVectorStoreSettings();

        // Generative LLM evaluation default settings
        public String defaultEvalLLMCompletionModelId;
        public String defaultLLMEvalCodeEnv;

        // LLM Mesh agent completion llm
        public String agentDefaultLlmId;

        // MCP/A2A settings
        public MCPExposurePolicy exposeAgentsMcpPolicy = MCPExposurePolicy.OPT_IN_BY_PROJECT; // LLM Mesh agents
        public MCPExposurePolicy exposeToolsMcpPolicy = MCPExposurePolicy.OPT_IN_BY_PROJECT; // LLM Mesh agent tools

        public boolean a2aEnabled = true; // Agents-2-agents protocol integration

        /**
         * Quotas are checked by validateQuotaScopes; rate limits are compared by map content.
         */
        public LLMCostLimitingSettings costLimitingSettings = new LLMCostLimitingSettings(); // Cost limiting options

        public RateLimitingSettings rateLimitingSettings = new RateLimitingSettings(); // Rate limiting options

        public DocExtractionRecipesSettings embedDocumentsRecipeSettings = new DocExtractionRecipesSettings();

        public GlobalLLMAuditSettings globalLLMAuditSettings = new GlobalLLMAuditSettings();
        public AgentsToolsSettings agentsToolsSettings = new AgentsToolsSettings();
        public LLMTraceSettings llmTraceSettings = new LLMTraceSettings();

        // Logging agents interactions for monitoring
        public boolean agentInteractionLoggingEnabled = true;
        public boolean agentOperationalMetricsEnabled = true;

        /**
         * Blank includes null, empty and whitespace-only values. Any of these returns the internal
         * RAG environment name from DSSInternalCodeEnvsService.
         */
        public String getDefaultRetrievableKnowledgeCodeEnv() {
            if (StringUtils.isBlank(defaultRetrievableKnowledgeCodeEnv)) {
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV);
            } else {
                return defaultRetrievableKnowledgeCodeEnv;
            }
        }

        /**
         * Same rule as the retrievable-knowledge getter, falling back to the internal PII
         * detection environment name.
         */
        public String getPresidioBasedPIIDetectionCodeEnv() {
            if(StringUtils.isBlank(presidioBasedPIIDetectionCodeEnv)){
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.PII_DETECTION_CODE_ENV);
            } else {
                return presidioBasedPIIDetectionCodeEnv;
            }
        }
    }

    public static class ConversationPersistenceSettings {
        public static enum BackendType {
            LOCAL_SQLITE,
            POSTGRESQL
        }

        /**
         * LOCAL_SQLITE is the starting backend, and sqlConnectionName starts null.
         */
        public BackendType backendType = BackendType.LOCAL_SQLITE;
        public String sqlConnectionName;
    }

    public static class LLMCostLimitingSettings {

        public List<CustomLLMCostLimitingQuota> quotas = new ArrayList<>();
        public FallbackLLMCostLimitingQuota fallbackQuota = new FallbackLLMCostLimitingQuota();

        /**
         * Custom quotas are validated first, in list order, and the first failure throws. A null
         * fallback is skipped. A fallback with any scope other than GLOBAL, null included, throws
         * the global-scope message before its own validateScope runs.
         */
        public void validateQuotaScopes() {
            quotas.forEach(LLMCostLimitingQuota::validateScope);
            if (fallbackQuota != null) {
                if (fallbackQuota.scopeType != LLMCostLimitingScopeType.GLOBAL) {
                    throw new IllegalArgumentException("The fallback LLM cost-limiting quota only supports global scope");
                }
                fallbackQuota.validateScope();
            }
        }
    }

    public static class DocExtractionRecipesSettings {
        /**
         * Both ids start null. The text extraction environment is private and read through its
         * getter.
         */
        public String defaultVLMId;    // For extract-text and extract-tables recipes
        public String defaultOutputFolderConnectionId;           // For document extraction recipes
        private String textExtractionCodeEnv;
        public ContainerExecSelection documentExtractionContainerExecSelection = new ContainerExecSelection();
        /**
         * Returns the internal document extraction environment name when the stored value is
         * blank.
         */
        public String getTextExtractionCodeEnv() {
            if(StringUtils.isBlank(textExtractionCodeEnv)){
                return DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DOCUMENT_EXTRACTION_CODE_ENV);
            } else {
                return textExtractionCodeEnv;
            }
        }
    }

    @UIModel
    public static class LLMCostLimitingPermission {
        /**
         * User and group are both nullable. readFullData starts false.
         */
        public @Nullable String user;
        public @Nullable String group;
        public boolean readFullData;
    }

    /**
     * Shared shape of custom and fallback quotas. Subclasses supply the id, the name and the
     * fallback flag, while scope, limit, period and reporting data live here.
     */
    public static abstract class LLMCostLimitingQuota {
        public boolean withFullAccess = true;
        public @NonNull LLMCostLimitingScopeType scopeType = LLMCostLimitingScopeType.GLOBAL;
        /**
         * Starts as an empty EnumSet with GLOBAL scope, which validateScope accepts.
         */
        public @NonNull EnumSet<LLMCostLimitingScopeDimension> scopeDimensions = EnumSet.noneOf(LLMCostLimitingScopeDimension.class);
        public double costLimit;
        public LLMCostLimitingPeriodicity periodicity = LLMCostLimitingPeriodicity.MONTH;
        // 1 means calendar periods, more than 1 means rolling periods
        public Integer rollingPeriods = 1;
        public boolean blockingLimit;
        public List<ReportingAction> reportingActions = new ArrayList<>();
        public List<ReportingTarget> reportingTargets = new ArrayList<>();
        public String emailChannelId;
        public List<LLMCostLimitingPermission> permissions = new ArrayList<>();

        public abstract String getId();
        public abstract String getName();
        public abstract boolean isFallback();

        /**
         * Formats the quota as "name (id)". For the fallback quota this gives "Fallback quota
         * (DKU-FALLBACK-QUOTA)".
         */
        public final String getLogIdentifier() {
            return getName() + " (" + getId() + ")";
        }

        /**
         * Returns a fresh copy of scopeDimensions only for PER_DIMENSION, so callers may edit the
         * result. GLOBAL yields an empty set even when dimensions are stored. validateScope is the
         * check that rejects a null set before this copy is attempted.
         */
        public final EnumSet<LLMCostLimitingScopeDimension> getEffectiveScopeDimensions() {
            return scopeType == LLMCostLimitingScopeType.PER_DIMENSION
                    ? EnumSet.copyOf(scopeDimensions)
                    : EnumSet.noneOf(LLMCostLimitingScopeDimension.class);
        }

        /**
         * Package-private, with its checks in order. A null type throws, null dimensions throw,
         * and PER_DIMENSION with no dimensions throws. GLOBAL with dimensions passes, and those
         * dimensions are then ignored.
         */
        final void validateScope() {
            if (scopeType == null) {
                throw new IllegalArgumentException("An LLM cost-limiting quota requires a scope type");
            }
            if (scopeDimensions == null) {
                throw new IllegalArgumentException("An LLM cost-limiting quota requires scope dimensions");
            }
            if (scopeType == LLMCostLimitingScopeType.PER_DIMENSION && scopeDimensions.isEmpty()) {
                throw new IllegalArgumentException("A per-dimension LLM cost-limiting quota requires at least one scope dimension");
            }
        }

        /**
         * Copies scope, periodicity, rolling count and the blocking flag, with the dimensions
         * copied into a new EnumSet. The cost limit, access flag, reporting lists, email channel
         * and permissions keep their own defaults.
         */
        protected void copyBasicFieldsFrom(LLMCostLimitingQuota fullQuota) {
            this.scopeType = fullQuota.scopeType;
            this.scopeDimensions = EnumSet.copyOf(fullQuota.scopeDimensions);
            this.rollingPeriods = fullQuota.rollingPeriods;
            this.periodicity = fullQuota.periodicity;
            this.blockingLimit = fullQuota.blockingLimit;
        }

    }

    public static class CustomLLMCostLimitingQuota extends LLMCostLimitingQuota {
        public String id;
        public String name;
        public FilterDesc filter = new FilterDesc();

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isFallback() {
            return false;
        }

        /**
         * Builds a reduced copy: id, name, the filter's enabled flag only, and the basic fields.
         * withFullAccess is forced false and the reporting lists and permissions are left empty.
         * With keepCostLimit false the limit stays 0.0; for example, a 500.0 quota copied with
         * false shows 0.0.
         */
        public static CustomLLMCostLimitingQuota asBasicAccessQuota(CustomLLMCostLimitingQuota fullQuota, boolean keepCostLimit) {
            var basicQuota = new CustomLLMCostLimitingQuota();
            basicQuota.id = fullQuota.id;
            basicQuota.name = fullQuota.name;
            if (keepCostLimit) {
                basicQuota.costLimit = fullQuota.costLimit;
            }
            basicQuota.filter.enabled = fullQuota.filter.enabled;
            basicQuota.copyBasicFieldsFrom(fullQuota);
            basicQuota.withFullAccess = false;
            return basicQuota;
        }

    }

    public static class FallbackLLMCostLimitingQuota extends LLMCostLimitingQuota {
        /**
         * The id is fixed, and getId returns this constant, not the instance field.
         */
        public static final String DKU_FALLBACK_QUOTA_ID = "DKU-FALLBACK-QUOTA";
        public final String id = DKU_FALLBACK_QUOTA_ID;

        @Override
        public String getId() {
            return DKU_FALLBACK_QUOTA_ID;
        }

        @Override
        public String getName() {
            return "Fallback quota";
        }

        @Override
        public boolean isFallback() {
            return true;
        }

        /**
         * Same reduction as the custom variant, minus the id, name and filter, which the fallback
         * does not carry.
         */
        public static FallbackLLMCostLimitingQuota asBasicAccessQuota(FallbackLLMCostLimitingQuota fullQuota, boolean keepCostLimit) {
            var basicQuota = new FallbackLLMCostLimitingQuota();
            basicQuota.copyBasicFieldsFrom(fullQuota);
            if (keepCostLimit) {
                basicQuota.costLimit = fullQuota.costLimit;
            }
            basicQuota.withFullAccess = false;
            return basicQuota;
        }
    }

    public static class RateLimitingSettings {
        /**
         * Keyed by provider string. equals and hashCode depend only on this map's content.
         */
        public Map<String, RateLimitingProviderSettings> perProviderSettings = new HashMap<>();

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RateLimitingSettings that = (RateLimitingSettings) o;
            return Objects.equals(perProviderSettings, that.perProviderSettings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(perProviderSettings);
        }
    }

    public static class RateLimitingProviderSettings {
        public RateLimitingConfig completionDefault;
        public RateLimitingConfig embeddingDefault;
        public RateLimitingConfig imageGenerationDefault;
        public RateLimitingConfig rerankingDefault;
        public Map<String, RateLimitingConfig> perModelConfigs = new HashMap<>();

        /**
         * putAll copies the map entries into this object's own HashMap. The config values
         * themselves are shared, not copied.
         */
        public RateLimitingProviderSettings(
                RateLimitingConfig completionDefault,
                RateLimitingConfig embeddingDefault,
                RateLimitingConfig imageGenDefault,
                RateLimitingConfig rerankingDefault,
                Map<String, RateLimitingConfig> perModelsConfigs) {
            this.completionDefault = completionDefault;
            this.embeddingDefault = embeddingDefault;
            this.imageGenerationDefault = imageGenDefault;
            this.rerankingDefault = rerankingDefault;
            perModelConfigs.putAll(perModelsConfigs);
        }

        /**
         * Copies each default and each per-model config into a new RateLimitingConfig, one level
         * deep. copyConfig keeps null defaults as null.
         */
        public RateLimitingProviderSettings(RateLimitingProviderSettings that) {
            this.completionDefault = copyConfig(that.completionDefault);
            this.embeddingDefault = copyConfig(that.embeddingDefault);
            this.imageGenerationDefault = copyConfig(that.imageGenerationDefault);
            this.rerankingDefault = copyConfig(that.rerankingDefault);
            for (var entry : that.perModelConfigs.entrySet()) {
                this.perModelConfigs.put(entry.getKey(), new RateLimitingConfig(entry.getValue()));
            }
        }

        private static RateLimitingConfig copyConfig(RateLimitingConfig config) {
            if (config != null) {
                return new RateLimitingConfig(config);
            }
            return null;
        }

        public static ProviderSettingsBuilder builder() {
            return new ProviderSettingsBuilder();
        }

        /**
         * Returns only the provider-wide default for that purpose, never a per-model entry, and
         * the result can be null. The switch has no default, so every purpose constant needs a
         * case here.
         */
        public RateLimitingConfig getConfigForPurpose(LLMRateLimitingRunnerService.RateLimitingPurpose purpose) {
            return switch(purpose) {
                case GENERIC_COMPLETION -> this.completionDefault;
                case EMBEDDING_EXTRACTION -> this.embeddingDefault;
                case IMAGE_GENERATION -> this.imageGenerationDefault;
                case RERANKING -> this.rerankingDefault;
            };
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RateLimitingProviderSettings that = (RateLimitingProviderSettings) o;
            return Objects.equals(completionDefault, that.completionDefault)
                    && Objects.equals(embeddingDefault, that.embeddingDefault)
                    && Objects.equals(imageGenerationDefault, that.imageGenerationDefault)
                    && Objects.equals(rerankingDefault, that.rerankingDefault)
                    && Objects.equals(perModelConfigs, that.perModelConfigs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(completionDefault, embeddingDefault, imageGenerationDefault, rerankingDefault, perModelConfigs);
        }

        /**
         * Collects the defaults and per-model configs, then hands them to the constructor, which
         * copies the map. Later builder calls therefore do not change an already built object's
         * map.
         */
        public static class ProviderSettingsBuilder {
            private RateLimitingConfig completionDefault;
            private RateLimitingConfig embeddingDefault;
            private RateLimitingConfig imageGenerationDefault;
            private RateLimitingConfig rerankingDefault;
            private Map<String, RateLimitingConfig> perModelConfigs = new HashMap<>();

            public ProviderSettingsBuilder withCompletionDefaultConfig(long requestsPerMinute, long tokensPerMinute) {
                this.completionDefault = new RateLimitingConfig(requestsPerMinute, tokensPerMinute);
                return this;
            }

            public ProviderSettingsBuilder withEmbeddingDefaultConfig(long requestsPerMinute, long tokensPerMinute) {
                this.embeddingDefault = new RateLimitingConfig(requestsPerMinute, tokensPerMinute);
                return this;
            }

            /**
             * Image generation and reranking take only a request rate, so their tokensPerMinute
             * stays null.
             */
            public ProviderSettingsBuilder withImageGenerationDefaultConfig(long requestsPerMinute) {
                this.imageGenerationDefault = new RateLimitingConfig(requestsPerMinute);
                return this;
            }

            public ProviderSettingsBuilder withRerankingDefaultConfig(long requestsPerMinute) {
                this.rerankingDefault = new RateLimitingConfig(requestsPerMinute);
                return this;
            }

            /**
             * The Long parameters may be null. A second call with the same modelId replaces the
             * earlier entry.
             */
            public ProviderSettingsBuilder withPerModelConfig(String modelId, Long requestsPerMinute, Long tokensPerMinute) {
                this.perModelConfigs.put(modelId, new RateLimitingConfig(requestsPerMinute, tokensPerMinute));
                return this;
            }

            /**
             * Passes a null token rate, so only requests per minute are limited for this model.
             */
            public ProviderSettingsBuilder withPerModelConfig(String modelId, Long requestsPerMinute) {
                return this.withPerModelConfig(modelId, requestsPerMinute, null);
            }

            public RateLimitingProviderSettings build() {
                return new RateLimitingProviderSettings(
                        this.completionDefault,
                        this.embeddingDefault,
                        this.imageGenerationDefault,
                        this.rerankingDefault,
                        this.perModelConfigs
                );
            }
        }
    }

    public static class RateLimitingConfig {
        public Long requestsPerMinute;
        public Long tokensPerMinute;
        public boolean managed = true;

        /**
         * Delegates to the (Long, boolean) constructor with managed true, leaving tokensPerMinute
         * null.
         */
        public RateLimitingConfig(Long requestsPerMinute) {
            this(requestsPerMinute, true);
        }

        public RateLimitingConfig(Long requestsPerMinute, Long tokensPerMinute) {
            this(requestsPerMinute, tokensPerMinute, true);
        }
        /**
         * The only constructor that leaves tokensPerMinute null while setting managed explicitly.
         */
        public RateLimitingConfig(Long requestsPerMinute, boolean managed) {
            this.requestsPerMinute = requestsPerMinute;
            this.managed = managed;
        }

        public RateLimitingConfig(Long requestsPerMinute, Long tokensPerMinute, boolean managed) {
            this.requestsPerMinute = requestsPerMinute;
            this.tokensPerMinute = tokensPerMinute;
            this.managed = managed;
        }

        /**
         * Copies all three fields; both rates are immutable Long values, so the copy is
         * independent.
         */
        public RateLimitingConfig(RateLimitingConfig that) {
            this.requestsPerMinute = that.requestsPerMinute;
            this.tokensPerMinute = that.tokensPerMinute;
            this.managed = that.managed;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            RateLimitingConfig that = (RateLimitingConfig) o;
            // All three fields take part, managed included, so two configs with equal rates but
            // different managed flags are not equal.
            return Objects.equals(requestsPerMinute, that.requestsPerMinute)
                    && Objects.equals(tokensPerMinute, that.tokensPerMinute)
                    && Objects.equals(managed, that.managed);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestsPerMinute, tokensPerMinute, managed);
        }

        @Override
        public String toString() {
            return "RateLimitingConfig{" +
                    "requestsPerMinute=" + requestsPerMinute +
                    ", tokensPerMinute=" + tokensPerMinute +
                    ", managed=" + managed +
                    '}';
        }

    }

    public static class ReportingAction {
        /**
         * Existing comment gives the range; the no-argument constructor leaves threshold at 0.0.
         */
        public double threshold; // Between 0 and 1

        public ReportingAction() {
        }

        public ReportingAction(double threshold) {
            this.threshold = threshold;
        }
    }

    public static class ReportingTarget {
        public String email;
    }

    public static enum LLMCostLimitingScopeDimension {
        USER,
        PROJECT,
        ON_BEHALF_OF,
        ON_BEHALF_OF_OR_USER
    }

    public static enum LLMCostLimitingScopeType {
        GLOBAL,
        PER_DIMENSION
    }

    public static enum LLMCostLimitingPeriodicity {
        /**
         * Each constant carries its counter aggregation type, whether it is shown by default, and
         * its label. MINUTE is the only one hidden by default.
         */
        YEAR(LLMCostLimitingCountersRepository.AggregationType.YEAR, true, "year"),
        QUARTER(LLMCostLimitingCountersRepository.AggregationType.QUARTER, true, "quarter"),
        MONTH(LLMCostLimitingCountersRepository.AggregationType.MONTH, true, "month"),
        DAY(LLMCostLimitingCountersRepository.AggregationType.DAY, true, "day"),
        MINUTE(LLMCostLimitingCountersRepository.AggregationType.MINUTE, false, "minute"),
        NONE(LLMCostLimitingCountersRepository.AggregationType.NONE, true, "None");

        public final LLMCostLimitingCountersRepository.AggregationType aggregationType;
        public final boolean defaultVisibility;
        private final String displayName;

        LLMCostLimitingPeriodicity(LLMCostLimitingCountersRepository.AggregationType aggregationType, boolean defaultVisibility, String displayName) {
            this.aggregationType = aggregationType;
            this.defaultVisibility = defaultVisibility;
            this.displayName = displayName;
        }
        /**
         * Keeps constants in declaration order. A constant is shown when the boolean parameter
         * "dku.llm.costLimiting.displayedPeriodicity." plus its name is true, the fallback being
         * its default visibility. With no parameters set this gives YEAR, QUARTER, MONTH, DAY and
         * NONE.
         */
        public static List<LLMCostLimitingPeriodicity> listDisplayedPeriodicities() {
            return Arrays.stream(LLMCostLimitingPeriodicity.values())
                    .filter(p -> DKUApp.getParams().getBoolParam("dku.llm.costLimiting.displayedPeriodicity." + p.name(), p.defaultVisibility))
                    .collect(Collectors.toList());
        }

        /**
         * 1 gives "Calendar month" and 3 gives "3 rolling months". 0 or a negative count gets
         * neither prefix nor plural, giving just "month". A null Integer field passed here fails
         * on unboxing.
         */
        public String toDisplayLabel(int rollingPeriods) {
            var name = new StringBuilder();
            if (rollingPeriods == 1) {
                name.append("Calendar ");
            } else if (rollingPeriods > 1) {
                name.append(rollingPeriods).append(" rolling ");
            }
            name.append(displayName);
            if (rollingPeriods > 1) {
                name.append("s");
            }
            return name.toString();
        }
    }

    public static class LocalAIServerSettings {
        /**
         * The local server is off by default, and every reference and model id starts null.
         */
        public boolean useLocalServer;
        public String webappReference;
        public String referenceProjectKey;
        public String mainLLMId;
        public String responseFormatAwareLLMId;
        public String fastLightLLMId;
    }

    public static class CodeAssistantSettings {
        /**
         * Off by default, with no default LLM id.
         */
        public boolean codeAssistantEnabled = false;
        public String codeAssistantDefaultLlmId;
    }

    public static class DaltetraStoriesSettings {
        /**
         * Disabled by default. The numeric defaults are 1000 rows per insert block, a 0.9 memory
         * ratio, 5% and 2.0 GB of free disk, and a 25 MB image upload cap.
         */
        public boolean enabled = false;
        public int clickhouseClientMaxInsertBlockSize = 1_000;
        public double clickhouseMaxServerMemoryUsageToRamRatio = 0.9;
        public double minimumFreeDiskSpaceRatio = 0.05;
        public double minimumFreeDiskSpaceInGB = 2.0;
        public double imageUploadMaxSizeMB = 25.0;
        public boolean sqlDataCacheEnabled = true;
        public String themeDefaultId = "basic";
    }

    public static class AskDaltetraSettings {
        /**
         * Both flags start true.
         */
        public boolean enabled = true;
        public boolean telemetryEnabled = true;
    }
    
    public static class RemoteDesignNodeCreds {

        @NonNull
        public String url;

        @NonNull
        public String apiKey;
        @NonNull public boolean trustAllSSLCertificates;

        /**
         * The only constructor, and it always sets trustAllSSLCertificates to true.
         */
        public RemoteDesignNodeCreds(String url, String apiKey) {
            this.url = url;
            this.apiKey = apiKey;
            this.trustAllSSLCertificates = true;
        }

        /**
         * Encrypts apiKey in place under the caller's AuthCtx, using the remoteDesignNodeCreds
         * field label.
         */
        public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption().authCtx(authCtx).category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.remoteDesignNodeCreds.apiKey").build(), apiKey);
        }

        /**
         * Replaces apiKey in place with its plaintext when it is encrypted. Afterwards the object
         * holds the decrypted key until encryptFields runs again.
         */
        public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.decryptIfEncrypted(
                    DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).internalAdminAuthCtx().category(DKUSecretAccessCtx.Category.DSS_CORE).field("generalSettings.remoteDesignNodeCreds.apiKey").build(), apiKey);
        }
    }

    public static class PopularDatasetsSettings {
        public boolean enablePopularDatasets = true;
        // when discovering popular datasets, do not display datasets that have not been rebuilt in the X last days. Not set => no filter. 
        public int maxDaysSinceLastRebuild = -1; 
        // when discovering popular datasets, do not display datasets that have not been used by a new recipe in the last X days. Default : 2 months
        public int maxDaysSinceUseByANewRecipe = 60; 
        /**
         * A dataset needs at least 3 shares by default. The two restricting flags start false.
         */
        public int minShares = 3;
        public boolean onlyFromDataCollections = false;

        public boolean onlyTrendingDatasets = false;
    }

    /**
     * Declared last but static, so it is ready before any instance method runs. getUnsafeAutoTXN
     * and the nested GovernIntegrationSettings.getRef both write to this one logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.generalSettings.dao");

}
