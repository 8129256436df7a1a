/*
 * Stores one global settings object in the file general-settings.json through the transactional
 * file layer, and defines that settings tree as nested classes with public fields. The read,
 * timestamp and save methods work through the transaction that TransactionContext holds for the
 * current context, so the caller must already have one open. getUnsafeAutoTXN opens or reuses a
 * read transaction itself and then calls getUnsafe inside it. The nested holders get their
 * defaults from field initializers, and a missing file gives an object built only from those
 * defaults. DeployerClientSettings, GovernIntegrationSettings and DaltetraStorySettings work out a
 * target node by checking the nodes directory service first and then their own stored fields.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.datamodel.config.InfraStage;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.cluster.ImpalaSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.RecipeEnginesPreferenceConfig;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.security.impersonation.ImpersonationConfig;
import com.daltetra.dip.server.SpringUtils;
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
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesUpdateConfig;
import com.daltetra.dip.webapps.VirtualWebAppBackendSettings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service whose only instance state is the injected transaction service, which
 * getUnsafeAutoTXN may also fill in itself when injection has not run yet.
 */
@Service
public class GeneralSettingsDAO {
    @Autowired
    private TransactionService transactionService;

    /**
     * A single global-scope relative path shared by every read, timestamp and save call below, so
     * all of them address the same file.
     */
    private static RelFile f = RelFile.global("general-settings.json");

    /**
     * Reads with readObjectDefault on the read transaction bound to the current context. Unlike
     * getUnsafe it does not test for the file first, so what a missing file gives here depends on
     * that transaction method.
     */
    public GeneralSettings read() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefault(f, GeneralSettings.class);
    }

    /**
     * Unsafe read of the settings file; returns a freshly initialized GeneralSettings object if the file does not exist
     */
    public GeneralSettings getUnsafe() throws IOException {

        // Needs a read transaction already registered with TransactionContext, as read() does.
        // getUnsafeAutoTXN provides one for callers that have none.
        TransactionRef t = TransactionContext.retrieveRead();
        // The existence check picks the branch, so an absent file is not an error on this path.
        if (t.isFile(f)) {
            return t.readObjectUnsafe(f, GeneralSettings.class);
        } else {
            // The object is built purely from field initializers and is not written back; the file
            // only comes into being once save is called.
            return new GeneralSettings();

        }
    }

    /**
     * Unsafe read that does not need a current transaction: it opens (or reuses) one through the transaction service
     */
    public GeneralSettings getUnsafeAutoTXN() throws IOException {
        // If field injection has not happened, the service is looked up as a bean by hand. The
        // result is stored in the field, so later calls skip this branch.
        if (transactionService == null) {
            logger.warn("dep injection mess : transactionService isn't ready");
            transactionService = SpringUtils.getBean(TransactionService.class);
        }
        // try-with-resources closes the transaction handle on exit, including when getUnsafe
        // throws. getUnsafe finds this transaction through TransactionContext rather than as an
        // argument, so it must run inside this block.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getUnsafe();
        }
    }

    /**
     * Returns the file's modification time as reported by the current read transaction, with the
     * same precondition as read().
     */
    public long getLastModified() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.getLastModified(f);
    }

    /**
     * Needs a write transaction from TransactionContext and writes the whole object to the single
     * file. A caller changing one field should read, modify and save the complete object, because
     * whatever the passed object holds replaces every stored setting.
     */
    public void save(GeneralSettings gs) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(f, gs);

    }

    /**
     * Both fields start at -1, so an untouched instance can be told apart from one explicitly set
     * to 0.
     */
    public static class SoftHardLimit {
        public long soft = -1;
        public long hard = -1;
    }
    
    /**
     * Base shared by the global and the project dataset-creation defaults; each subclass inherits
     * every field declared here.
     */
    public static class AbstractDefaultDatasetCreationSettings {
        public String preferedConnection;
        public String forcedPreferedConnection;
        /**
         * Held as a single comma-separated string of three format identifiers rather than as a
         * list, so an identifier added here cannot itself contain a comma.
         */
        public String preferedStorageFormats = "CSV_ESCAPING_NOGZIP_FORHIVE,CSV_EXCEL_GZIP,PARQUET_HIVE";
        public boolean virtualizable = false;

        // Overridable upload preferences
        public String preferedUploadConnection;
        /**
         * Starts true, while preferedUploadConnection and both connection fields above start null.
         */
        public boolean allowUploadsWithoutConnection = true;

    }
    
    public static class  GlobalDefaultRecipeCreationSettings {
        public enum PrepareRecipeColumnTypeMode {
            ALWAYS_INFER, ALWAYS_USE_INPUT_TYPES, KEEP_STRONGLY_TYPED_INPUTS
        }
        public PrepareRecipeColumnTypeMode prepareRecipeColumnTypeMode = PrepareRecipeColumnTypeMode.KEEP_STRONGLY_TYPED_INPUTS;   
    }
    /**
     * Adds nothing to its base. It gives the global variant a type distinct from
     * ProjectDefaultDatasetCreationSettings, which adds useGlobal.
     */
    public static class GlobalDefaultDatasetCreationSettings extends AbstractDefaultDatasetCreationSettings {
        
    }
    
    public static class ProjectDefaultDatasetCreationSettings extends AbstractDefaultDatasetCreationSettings {
        public boolean useGlobal = true; 
    }

    /**
     * Eleven constants, and LocalProcessesCgroupsSettings has eleven ProcessTypeCGroupSettings
     * fields, one per constant by name (ML_KERNEL with mlKernels, METRIC_CHECK with
     * metricsChecks). Adding a process type on one side without the other breaks that one-to-one
     * match.
     */
    public enum CGrouppableProcessType {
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
        EDA
    }

    /**
     * Pairs a path template with limits held as key/value pairs. The list starts empty rather than
     * null, so callers can add to it directly.
     */
    public static class CGroupSettings {
        public String cgroupPathTemplate;
        public List<SimpleKeyValue> limits = new ArrayList<>();    
    }

    public static class ProcessTypeCGroupTarget {
        public String cgroupPathTemplate;
    }
    
    public static class ProcessTypeCGroupSettings {
        public List<ProcessTypeCGroupTarget> targets = new ArrayList<>();
    }
    /**
     * enabled starts false, but every per-type holder and the cgroups list are still created
     * eagerly, so reading them never needs a null check.
     */
    public static class LocalProcessesCgroupsSettings {
        public boolean enabled;
        
        /**
         * Default is the usual Linux mount location of the cgroup filesystem.
         */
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
        public ProcessTypeCGroupSettings metricsChecks = new ProcessTypeCGroupSettings();

        public List<CGroupSettings> cgroups = new ArrayList<>();
    }

    public static class GlobalTag {
        public String name;
        public String color;
    }

    public static class GlobalTagCategory {
        public String name;
        public List<GlobalTag> globalTags = new ArrayList<>();
        /**
         * Unlike globalTags, this list has no initializer and is null on a fresh instance.
         */
        public List<ITaggingService.TaggableType> appliesTo;
    }

    public static class KubernetesPolicyItem {
        public String yaml;
    }

    public static class KubernetesPolicy {
        /**
         * Negative lookahead: matches any namespace name that does not start with "kube-". For
         * example "team-a" matches and "kube-system" does not.
         */
        public String namespacePattern = "^(?!kube-).*";
        /**
         * With these initial values the default-cluster flag is off, while dynamicClustersPattern
         * ".*" accepts every name, including an empty one.
         */
        public boolean applyToDefaultCluster = false;
        public String dynamicClustersPattern = ".*";
        public List<KubernetesPolicyItem> items = new ArrayList<>();
    }

    public static class KubernetesPoliciesSettings {
        public List<KubernetesPolicy> policies = new ArrayList<>();
    }

    /**
     * Root of the stored tree. Nearly every nested holder is created by its initializer, so a
     * fresh instance can be navigated without null checks, but variablesUpdateConfig,
     * whiteLabeling and every String field start null.
     */
    public static class GeneralSettings {

        public UsageDataReporting.UsageDataReportingMode udrMode = UsageDataReporting.UsageDataReportingMode.DEFAULT;
        public boolean npsSurveyEnabled = true;        
        public boolean errorsReportingEnabled = true;
        public boolean opalsEnabled = true;
        public boolean dropDataWithDatasetDeleteEnabled = false;

        public ProxySettings proxySettings = new ProxySettings();
        public MailSettings mailSettings = new MailSettings();
        public String jobMailsAlwaysCC;

        // see VariablesUpdateConfig for details 
        public VariablesUpdateConfig variablesUpdateConfig;

        public String h2o_url;
        /**
         * Two caps, both starting at 5, plus per-key entries held as key/value pairs in a list
         * that starts empty.
         */
        public int maxRunningActivitiesPerJob = 5;
        public int maxRunningActivities = 5;
        public List<SimpleKeyValue> maxRunningActivitiesPerKey = new ArrayList<>();

        // general auth settings
        public LdapSettings ldapSettings = new LdapSettings();
        public PAMSettings pamSettings = new PAMSettings();
        public SSOSettings ssoSettings = new SSOSettings();

        public ComputablesAvailabilityMode computablesAvailabilityMode = ComputablesAvailabilityMode.EXPOSED_ONLY; 
        
        public GlobalCrossProjectBuildBehaviour globalCrossProjectBuildBehaviour = GlobalCrossProjectBuildBehaviour.STOP_AT_BOUNDARIES;
        public boolean noLoginMode;
        public String noLoginImpersonate;

        public SparkSettings sparkSettings = new SparkSettings();
        public ContainerSettings containerSettings = new ContainerSettings();
        public KubernetesPoliciesSettings k8sPoliciesSettings = new KubernetesPoliciesSettings();

        public boolean isAWSMarketplace;
        public boolean generateInitialPassword;
        
        public boolean pluginDevExplicitCommit = false;
        
        public List<PluginComponentRef> customFieldsPluginComponentOrder = new ArrayList<>();
        public List<PluginComponentRef> customPolicyHooksPluginComponentOrder = new ArrayList<>();
        
        public String lambdaDevBundledConnection;
        public String defaultClusterId;
        public String defaultK8sClusterId;

        public MetastoreCatalogsSettings metastoreCatalogsSettings = new MetastoreCatalogsSettings();
        // storage settings
        public HadoopSettings hadoopSettings = new HadoopSettings();
        public HiveSettings hiveSettings = new HiveSettings();
        public ImpalaSettings impalaSettings = new ImpalaSettings();
        // security settings
        public SecuritySettings security = new SecuritySettings();

        public String studioExternalUrl;
        public String studioInternalUrl;
        public String studioMailAddress;
        public String studioForgotPasswordUrl;
        public String studioAdminContact;

        // Web App settings
        public WebAppSecuritySettings webAppSecuritySettings = new WebAppSecuritySettings();

        /**
         * 5 * 60 * 1000 evaluates to 300000; it is written as a product so its factors can be read
         * off.
         */
        public int debounceDelayForWikiArticleSave = 5 * 60 * 1000;

        // Deployer
        public DeployerClientSettings deployerClientSettings = new DeployerClientSettings();
        public APIDeployerServerSettings apiDeployerServerSettings = new APIDeployerServerSettings();
        public ProjectDeployerServerSettings projectDeployerServerSettings = new ProjectDeployerServerSettings();
        public boolean deployerServerEnabledDespiteRemote;

        public GovernIntegrationSettings governIntegrationSettings = new GovernIntegrationSettings();

        public String graphiteServerUrl;
        public String graphiteMetricPrefix;
        public int graphiteReportingDelay;

        public boolean disableAutomaticTriggers = false;
        public int triggerCountdownDuration = 60;

        public boolean achievementsDisabled = false;

        // client settings
        public String themeId;

        // Node Name
        public String nodeName;

        // Statuses
        public List<ProjectStatus> projectStatusList = new ArrayList<>();

        // Home messages
        public List<HomeMessage> homeMessages = new ArrayList<>();

        // Git
        public GitSettings git = new GitSettings();

        // Global tags categories
        public List<GlobalTagCategory> globalTagsCategories = new ArrayList<>();
        
        public boolean quickSharingElementsEnabled = true;
        public boolean pluginInstallRequestsEnabled = true;


        /**
         * Two separate instances, each starting with both modes at DISABLED_BY_DEFAULT. These
         * modes are InheritableEnabledSetting values, whose resolveLocalSetting combines them with
         * a per-object choice.
         */
        public GlobalVisibilitySettings projectVisibility = new GlobalVisibilitySettings();
        public GlobalVisibilitySettings appVisibility = new GlobalVisibilitySettings();
        // applies to recipes, models, etc...
        public InheritableEnabledSetting objectSharingRequestsMode = InheritableEnabledSetting.DISABLED_BY_DEFAULT;
        

        public NotificationsSettings notifications = new NotificationsSettings();

        public ImpersonationConfig impersonation = new ImpersonationConfig();

        // limits & admin code env settings 
        public SerializedProject.LimitsSettings limits = new SerializedProject.LimitsSettings();

        public LocalProcessesCgroupsSettings cgroupSettings = new LocalProcessesCgroupsSettings();
        
        // default dataset and recipe creation and different other default settings
        public GlobalDefaultDatasetCreationSettings defaultDatasetCreationSettings = new GlobalDefaultDatasetCreationSettings();
        public GlobalDefaultRecipeCreationSettings defaultRecipeCreationSettings = new GlobalDefaultRecipeCreationSettings();
        
        public RecipeEnginesPreferenceConfig recipeEnginesPreferences = new RecipeEnginesPreferenceConfig(); 
        
        public CorsSettings corsSettings = new CorsSettings();
        public WebappsSettings webappsSettings = new WebappsSettings();

        public AlationCatalogSettings alationSettings = new AlationCatalogSettings();
        public boolean graphicsExportsEnabled = false;
        
        public GlobalCodeEnvsExtraSettings codeEnvs = new GlobalCodeEnvsExtraSettings();
        public PersonalHomePagesSettings personalHomePages = new PersonalHomePagesSettings();
        
        public InternalDBConnectionSettings internalDatabase = new InternalDBConnectionSettings();

        public LicensingSettings licensingSettings = new LicensingSettings();
        
        /**
         * Built through a one-argument constructor given true; what that flag controls is decided
         * inside VirtualWebAppBackendSettings.
         */
        public VirtualWebAppBackendSettings virtualWebAppBackendSettings = new VirtualWebAppBackendSettings(true);

        /**
         * Has no initializer, unlike the holders around it, so it stays null until it is assigned
         * or read from a file that contains it.
         */
        public WhiteLabelingSettings whiteLabeling;

        public UICustomizationSettings uiCustomizationSettings = new UICustomizationSettings();
        
        public EventServerSettings eventServerSettings = new EventServerSettings();

        public boolean helpIntegrationEnabled = true;

        public AuditTrailSettings auditTrailSettings = new AuditTrailSettings();        
        public ComputeResourceUsageReportingSettings computeResourceUsageReportingSettings = new ComputeResourceUsageReportingSettings();

        public boolean streamingEnabled = false;

        public PortRangeParams dssPortRange = new PortRangeParams();
        public boolean autoAcceptSchemaChangeAtEndOfFlow = true;

        /**
         * A HashSet, so duplicate strings collapse into one and iteration order is not fixed.
         */
        public Set<String> sanityCheckExclusionList = new HashSet<>();

        public DaltetraStorySettings daltetraStorySettings = new DaltetraStorySettings();
        
        public boolean codeEnvInstallRequestsEnabled = true;
    }
    
    public static class ComputeResourceUsageReportingSettings {
        public boolean periodicKubernetesUsageReporting = false;
        public boolean includeBuiltinCluster = false;
        /**
         * Same lookahead pattern as KubernetesPolicy.namespacePattern: it accepts every namespace
         * whose name does not begin with "kube-".
         */
        public String namespacePattern = "^(?!kube-).*";
    }
    
    public static class GitSettings {
        public List<GitEnforcedConfigurationRule> enforcedConfigurationRules = new ArrayList<>();
    }

    public static class GitEnforcedConfigurationRule {
        public String groupName;
        public boolean allowGit = true;
        //A list of remote urls that git is allowed to clone or push to
        public Set<String> remoteWhitelist = new HashSet<>();
        //An alternate home folder for the git config files
        public String alternateHomeDir = null;

        public List<SimpleKeyValue> gitConfigurationOptions = new ArrayList<>();

        public boolean dssControlsSSHCommand = true;

        /**
         * Stores the given set reference rather than a copy, so later changes to the caller's set
         * show up here, and null leaves the field null. Returning this lets calls chain with
         * withGroup.
         */
        public GitEnforcedConfigurationRule withRemoteWhitelist(Set<String> whitelist) {
            this.remoteWhitelist = whitelist;
            return this;
        }
        public GitEnforcedConfigurationRule withGroup(String group) {
            this.groupName = group;
            return this;
        }
    }

    /**
     * connection starts null, while the two pooling profiles (external and built-in) each have
     * their own idle time, validation interval and pool size with non-zero defaults.
     */
    public static class InternalDBConnectionSettings {
        public DSSConnection connection;
        public String tableNamePrefix;
        public String schema;

        public long externalConnectionsMaxIdleTimeMS = 600000; // 10 minutes
        public long externalConnectionsValidationIntervalMS = 180000; // 3 minutes
        public int maxPooledExternalConnections = 50;

        public long builtinConnectionsMaxIdleTimeMS = 1800000; // 30 minutes
        public long builtinConnectionsValidationIntervalMS = 600000; // 10 minutes
        public int maxPooledBuiltinConnectionsPerDatabase = 50;
    }

    public static class MetastoreCatalogsSettings {
        public static enum MetastoreCatalogFlavor { HIVESERVER2, DSS_INTERNAL, AWS_GLUE }
        public static enum GlueCredentialsMode { DEFAULT, FROM_CONNECTION }
        public static class MetastoreCatalogDesc {
            /**
             * Package-private factory that sets flavor to HIVESERVER2 explicitly. The field
             * already defaults to that value, so the result stays HIVESERVER2 even if the field
             * default changes.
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
         * Non-null on a fresh instance, so synchronizeTo.flavor can be read without a null check.
         */
        public MetastoreCatalogDesc synchronizeTo = MetastoreCatalogDesc.hs2();
    }

    public static class PersonalHomePagesSettings {
        /**
         * A HashSet, so duplicate entries collapse according to AnyLoc's equals and hashCode.
         */
        public Set<AnyLoc> articles = new HashSet<AnyLoc>();
    }

    /**
     * Adds default environment names for three languages to the option lists inherited from
     * AbstractCodeEnvExtraSettings; all three names start null.
     */
    public static class GlobalCodeEnvsExtraSettings extends AbstractCodeEnvExtraSettings {
        // the following environment names are used as default target environments
        public String defaultJuliaEnv;
        public String defaultPythonEnv;
        public String defaultREnv;
    }

    /**
     * DeployerClientSettings starts in LOCAL, and getRef can produce any of these three modes.
     */
    public static enum DeployerMode { DISABLED, LOCAL, REMOTE }

    /**
     * Immutable result of resolving where the deployer is. All fields are final and are set once
     * by the six-argument constructor.
     */
    public static class DeployerRef {
        public final DeployerMode mode;
        public final String nodeUrl;
        public final String nodeExternalUrl;
        public final String apiKey;
        public final boolean trustAllSSLCertificates;
        public final boolean warningOnUsedPluginsOnly;

        /**
         * Passes null as the external URL, so the fallback below always makes nodeExternalUrl
         * equal nodeUrl.
         */
        public DeployerRef(DeployerMode mode, String nodeUrl, String apiKey, 
                           boolean trustAllSSLCertificates, boolean warningOnUsedPluginsOnly) {
            this(mode, nodeUrl, null, apiKey, trustAllSSLCertificates, warningOnUsedPluginsOnly);
        }
        public DeployerRef(DeployerMode mode, String nodeUrl, String externalUrl, String apiKey,
                           boolean trustAllSSLCertificates, boolean warningOnUsedPluginsOnly) {
            this.mode = mode;
            this.nodeUrl = nodeUrl;
            // A blank or null external URL falls back to nodeUrl. For example, externalUrl "" with
            // nodeUrl "U" gives nodeExternalUrl "U", while externalUrl "E" keeps "E".
            this.nodeExternalUrl = StringUtils.isNotBlank(externalUrl) ? externalUrl: nodeUrl;
            this.apiKey = apiKey;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
            this.warningOnUsedPluginsOnly = warningOnUsedPluginsOnly;
        }
    }

    /**
     * The stored fields are private, so outside this class they are reached only through getRef
     * and check.
     */
    public static class DeployerClientSettings {
        private DeployerMode mode = DeployerMode.LOCAL;

        private String nodeUrl;
        private String apiKey;
        private boolean trustAllSSLCertificates;
        private boolean warningOnUsedPluginsOnly;

        /**
         * The nodes directory takes priority whenever it is enabled and names a deployer node;
         * only otherwise are the stored fields used. Each call fetches the directory through the
         * service's auto-transaction method.
         */
        public DeployerRef getRef() {
            NodesDirectoryService nds = SpringUtils.getBean(NodesDirectoryService.class);
            NodesDirectory nd = nds.getNodesDirectoryUnsafe_AutoTXN();
            if (nd.enabled && StringUtils.isNotBlank(nd.remoteDeployerNodeId)) {
                // When the running node is the named deployer node, the result is LOCAL with null
                // URL and key and both flags false, whatever the stored fields hold.
                if (Objects.equals(DKUApp.getNodeId(), nd.remoteDeployerNodeId)) {
                    return new DeployerRef(DeployerMode.LOCAL, null, null, false, false);
                }
                // An id that matches no node in the directory fails with IllegalArgumentException
                // instead of falling back to the stored fields.
                NodesDirectory.NodeRef nr = nd.getById(nd.remoteDeployerNodeId).orElseThrow(() -> new IllegalArgumentException("Invalid deployer node " + nd.remoteDeployerNodeId));
                // URL, external URL and key come from the directory entry, but
                // trustAllSSLCertificates comes from this object; warningOnUsedPluginsOnly is
                // forced to false on this path.
                return new DeployerRef(DeployerMode.REMOTE, nr.url, nr.externalUrl, nr.adminAPIKey, trustAllSSLCertificates, false);
            }
            // Reached when the directory is disabled or names no deployer. The stored mode and
            // fields are used as they are, and the five-argument constructor makes nodeExternalUrl
            // equal nodeUrl.
            return new DeployerRef(mode, nodeUrl, apiKey, trustAllSSLCertificates, warningOnUsedPluginsOnly);
        }

        /**
         * Validates only the stored fields and never consults the nodes directory, so its outcome
         * is independent of what getRef would resolve there.
         */
        public void check() {
            if (mode == DeployerMode.DISABLED) {
                throw ErrorContext.iae("Deployer is disabled");
            }
            // For example, REMOTE with a nodeUrl set and apiKey "" fails, while LOCAL with both
            // blank passes.
            if (mode == DeployerMode.REMOTE && (StringUtils.isBlank(nodeUrl) || StringUtils.isBlank(apiKey))) {
                throw ErrorContext.iae("Deployer is not properly configured in the settings (URL + API key)");
            }
        }
    }

    /**
     * Stage list used by both deployer server variants; a fresh instance starts with three stages.
     */
    public static class DeployerServerSettings {
        public List<InfraStage> stages = Lists.newArrayList(
            new InfraStage("Development", "For applications development"),
            new InfraStage("Test", "Acceptance testing"),
            new InfraStage("Production", "Running live for users")
        );
        /**
         * Linear scan comparing the argument with each stage's id using equals, so matching is
         * exact and case-sensitive. A null argument gives false when the ids are set, and an empty
         * list gives false for any argument.
         */
        public boolean stageExists(String stage) { return stages.stream().anyMatch(is -> is.id.equals(stage)); }
    }

    /**
     * Two empty subclasses give the API and project deployer servers separate types, each instance
     * with its own stage list.
     */
    public static class APIDeployerServerSettings extends DeployerServerSettings {}
    public static class ProjectDeployerServerSettings extends DeployerServerSettings {}

    /**
     * Immutable resolved endpoint. Every disabled result built in this file takes the form enabled
     * false with null URL and key and trust off.
     */
    public static class NodeRef {
        public final boolean enabled;
        public final String nodeUrl;
        public final String nodeExternalUrl;
        public final String apiKey;
        public final boolean trustAllSSLCertificates;

        public NodeRef(boolean enabled, String nodeUrl, String apiKey,
                boolean trustAllSSLCertificates) {
            // Passes nodeUrl as the external URL as well, so nodeExternalUrl equals nodeUrl, and
            // both are null in the disabled form.
            this(enabled, nodeUrl, nodeUrl, apiKey, trustAllSSLCertificates);
        }
        public NodeRef(boolean enabled, String nodeUrl, String nodeExternalUrl, String apiKey,
                boolean trustAllSSLCertificates) {
            this.enabled = enabled;
            this.nodeUrl = nodeUrl;
            // Same blank-to-nodeUrl fallback as DeployerRef, so a five-argument call with a blank
            // external URL behaves like the four-argument one.
            this.nodeExternalUrl = StringUtils.isNotBlank(nodeExternalUrl) ? nodeExternalUrl : nodeUrl;
            this.apiKey = apiKey;
            this.trustAllSSLCertificates = trustAllSSLCertificates;
        }
    }

    /**
     * The stored fields are consulted by doGetRef only when the nodes directory does not name a
     * node through governNodeId.
     */
    public static class GovernIntegrationSettings {
        private boolean enabled;
        private String nodeUrl;
        private String apiKey;
        private boolean trustAllSSLCertificates;

        /** Same as #getRef but returns a disabled config upon error (and log the error) */
        public NodeRef getSafeRef() {
            return doGetRef(true);
        }

        /**
         * Throwing variant: if the directory names a node id that matches nothing, the result is
         * IllegalArgumentException rather than a disabled NodeRef.
         */
        public NodeRef getRef() {
            return doGetRef(false);
        }

        /**
         * The order is: an enabled directory with governNodeId set decides alone; otherwise the
         * stored enabled flag, then the running node's id, then the stored fields. noException
         * changes only the missing-node case, since every other failure already returns a disabled
         * NodeRef in both variants.
         */
        private NodeRef doGetRef(boolean noException) {
            NodesDirectoryService nds = SpringUtils.getBean(NodesDirectoryService.class);
            NodesDirectory nd = nds.getNodesDirectoryUnsafe_AutoTXN();
            if (nd.enabled && StringUtils.isNotBlank(nd.governNodeId)) {
                // A blank id for the running node disables the integration on this directory path,
                // just as it does on the stored-fields path below.
                if (StringUtils.isBlank(DKUApp.getNodeId())) {
                    logger.error("Govern integration is disabled because Govern node identifier is not set");
                    return new NodeRef(false, null, null, false);
                } else {
                    Optional<NodesDirectory.NodeRef> nr = nd.getById(nd.governNodeId);
                    if (!nr.isPresent()) {
                        if (noException) {
                            logger.error("Govern integration is disabled because Govern node identifier '" + nd.governNodeId +"' has no matching instance");
                            return new NodeRef(false, null, null, false);
                        } else {
                            throw new IllegalArgumentException("Invalid Daltetra Govern node " + nd.governNodeId);
                        }
                    } else {
                        // URL, external URL and key come from the directory entry, and
                        // trustAllSSLCertificates comes from this object.
                        return new NodeRef(true, nr.get().url, nr.get().externalUrl, nr.get().adminAPIKey, trustAllSSLCertificates);
                    }
                }
            }
            // Reached when the directory does not decide. The stored flag is checked first, so a
            // disabled integration returns without the node-id check or any log line.
            if (!enabled) {
                return new NodeRef(false, null, null, false);
            }
            if (StringUtils.isBlank(DKUApp.getNodeId())) {
                logger.error("Govern integration is disabled because nodeid is not set");
                return new NodeRef(false, null, null, false);
            }
            // The four-argument NodeRef constructor makes nodeExternalUrl equal nodeUrl, and
            // enabled is true here because the false case has already returned.
            return new NodeRef(enabled, nodeUrl, apiKey, trustAllSSLCertificates);
        }

        /**
         * Like DeployerClientSettings.check, it validates only the stored fields, independently of
         * the nodes directory.
         */
        public void check() {
            if (!enabled) {
                throw ErrorContext.iae("Daltetra Govern Integration is disabled");
            }
            if (StringUtils.isBlank(nodeUrl) || StringUtils.isBlank(apiKey)) {
                throw ErrorContext.iae("Daltetra Govern Integration is not properly configured in the settings (URL + API key)");
            }
        }
    }

    /**
     * Shared base for code-environment options. Every option list starts empty rather than null,
     * so entries can be appended directly.
     */
    public static abstract class AbstractCodeEnvExtraSettings {
        // conda specific
        public List<String> condaInstallExtraOptions = new ArrayList<>();
        public List<String> condaCreateExtraOptions = new ArrayList<>();
        
        // pip specific
        public List<String> pipInstallExtraOptions = new ArrayList<>();

        // python specific
        public List<String> virtualenvCreateExtraOptions = new ArrayList<>();

        // R specific
        public String cranMirrorURL = "https://cloud.r-project.org";
        
        /**
         * Uses the Boolean wrapper instead of a primitive, so unlike the other flags it can hold
         * null as well as true or false.
         */
        public Boolean useConda = false;
    }

    public static class CorsSettings {
        public Set<String> accessControlAllowOriginRegExps = new HashSet<>();
        public Set<String> accessControlExposeHeaders = new HashSet<>();
        /**
         * An Integer, so null stays distinct from an explicit 0; the four string sets start empty
         * and the credentials flag starts false.
         */
        public Integer accessControlMaxAge;
        public Set<String> accessControlAllowMethods = new HashSet<>();
        public Set<String> accessControlAllowHeaders = new HashSet<>();
        public boolean accessControlAllowCredentials;
    }

    public static class WebappsSettings {
        public Integer readinessProbeTimeoutSeconds;
    }

    public static class AlationCatalogSettings {
        public boolean enabled;
        public String alationURL;
    }

    /**
     * The ints start at 0 and the booleans at false, except secureSecretKeys, caseSensitiveLogins
     * and enableCodeEnvResources, which start true.
     */
    public static class SecuritySettings {
        public boolean hideVersionStringsWhenNotLogged;
        public boolean hideErrorStacks;
        public boolean secureCookies;
        public boolean secureSecretKeys = true;
        public int sessionsMaxTotalTimeMinutes;
        public int sessionsMaxIdleTimeMinutes;
        public boolean forceSingleSessionPerUser;
        public boolean restrictUsersAndGroupsVisibility;
        public boolean caseSensitiveLogins = true;
        public WebappsIsolationMode webappsIsolationMode = WebappsIsolationMode.NONE;
        public String webappsIsolationOrigin;
        public boolean restrictEasterEggsEvenForAdmin = false;

        public PostLogoutBehavior postLogoutBehavior = PostLogoutBehavior.LOGGED_OUT_PAGE;
        public String postLogoutCustomURL;
        public boolean enableCodeEnvResources = true;
    }

    public static enum PostLogoutBehavior {
        LOGGED_OUT_PAGE, CUSTOM_URL
    }

    public static enum WebappsIsolationMode {
        NONE,
        SANDBOX,
        ALTERNATIVE_ORIGIN
    }

    /**
     * The two ALL_ modes override any per-object choice, while the two _BY_DEFAULT modes only
     * supply the answer when that choice is INHERIT.
     */
    public static enum InheritableEnabledSetting {
        ENABLED_BY_DEFAULT,
        DISABLED_BY_DEFAULT,
        ALL_ENABLED,
        ALL_DISABLED;
        /**
         * Per-object choice passed to resolveLocalSetting; each of the three predicates tests for
         * one constant by identity.
         */
        public enum LocalValue {
            ENABLED,
            DISABLED,
            INHERIT;
            public boolean isEnabled() {return this == ENABLED;}
            public boolean isDisabled() {return this == DISABLED;}
            public boolean isInherited() {return this == INHERIT;}
        }

        /**
         * Examples: ALL_DISABLED with ENABLED gives false, DISABLED_BY_DEFAULT with INHERIT gives
         * false, ENABLED_BY_DEFAULT with DISABLED gives false, and DISABLED_BY_DEFAULT with
         * ENABLED gives true. A null localValue reaches the last branch and gives false under
         * either _BY_DEFAULT mode.
         */
        public boolean resolveLocalSetting(LocalValue localValue) {
            // The ALL_ modes are tested before localValue is looked at, so they win over any local
            // value, including null.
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
        ENABLED_IF_PRESENT_IN_LICENSE
    }

    public static enum NoneUsersCallToActionBehavior {
        DISPLAY_MESSAGE,
        ALLOW_START_TRIAL,
        ALLOW_REQUEST_ACCESS
    }

    public static enum TrialExpirationBehavior {
        SWITCH_TO_NORMAL_LICENSE,
        SWITCH_TO_OTHER_PROFILE, //to be used in conjunction with trialExpirationTargetProfile (configurable profile)
        SWITCH_TO_NONE // don't allow login anymore
    }

    /**
     * Profile names are plain strings here, so nothing in this class checks them against a known
     * set of profiles.
     */
    public static class LicensingSettings {
        public TrialBehavior trialBehavior = TrialBehavior.ENABLED_IF_PRESENT_IN_LICENSE;
        public NoneUsersCallToActionBehavior noneUsersCallToActionBehavior = NoneUsersCallToActionBehavior.ALLOW_REQUEST_ACCESS;
        public String userProfileForTrialsStartedByNoneUsers = "DESIGNER";
        public String noneUsersCallToActionMessage;
        public TrialExpirationBehavior trialExpirationBehavior = TrialExpirationBehavior.SWITCH_TO_NONE;
        public String trialExpirationTargetProfile = "READER";
        public boolean allowRequestAccessWithStartedTrial = true;
    }

    public static class GlobalVisibilitySettings {
        public InheritableEnabledSetting visibilityMode = InheritableEnabledSetting.DISABLED_BY_DEFAULT;
        public InheritableEnabledSetting accessRequestsMode = InheritableEnabledSetting.DISABLED_BY_DEFAULT;
    }

    /**
     * Both dispatch policies have non-null defaults, while emailChannelId starts null.
     */
    public static class NotificationsSettings {
        public static enum GlobalDispatchPolicy {
            NOBODY, ALL 
        }
        
        public static enum ProjectDispatchPolicy {
            NOBODY,
            ALL_WITH_ACCESS_TO_PROJECT,
            ALL_BROWSING_PROJECT,
            INITIATOR 
        }
        
        public GlobalDispatchPolicy notifyOnUserConnection = GlobalDispatchPolicy.ALL;
        public ProjectDispatchPolicy notifyOnTaskStartAndStop = ProjectDispatchPolicy.ALL_WITH_ACCESS_TO_PROJECT;
        public String emailChannelId;
    }

    public static class MailSettings {
        public String method; // LOCAL, CUSTOM_SMTP, AWS_SES, GOOGLE_GMAIL
        public String smtpHost;
        public String awsAccessKey;
        public String awsSecretKey;
    }
    /**
     * Behavior of recipe wrt computables associated with datasets that are accessible but not exposed
     */
    public static enum ComputablesAvailabilityMode {
        ALL_ACCESSIBLE_AVAILABLE, // accessible but not exposed computables are shown in suggestions lists and can be updated
        EXPOSED_ONLY // only exposed computables are available
    }
    
    /**
     * Default behavior for building in projects with cross-projects references
     */
    public static enum GlobalCrossProjectBuildBehaviour {
        STOP_AT_BOUNDARIES, // Cross-projects recipes can be built only if all their inputs and outputs belong to their project
        TRAVERSE_BOUNDARIES // Cross-projects recipes can be built if all permissions are met (overall effective permission, exposed outputs, build variables visibility)
    }

    public static class LdapSettings {
        public boolean enabled;
        public String url;
        public boolean useTls;
        public String bindDN;
        public String bindPassword;
        /**
         * Both default filters contain the literal token {USERNAME}, one matched against uid and
         * the group filter against memberUid.
         */
        public String userFilter = "(&(objectClass=posixAccount)(uid={USERNAME}))";
        public String displayNameAttribute = "cn";
        public String emailAttribute = "mail";
        public boolean enableGroups = true;
        public String groupFilter = "(&(objectClass=posixGroup)(memberUid={USERNAME}))";
        public String groupNameAttribute = "cn";
        public String authorizedGroups;
        public boolean autoImportUsers = true;
        public String defaultUserProfile = "READER";
        public List<LdapUtils.GroupProfile> groupProfiles = new ArrayList<>();
        
        /**
         * Overwrites bindPassword in place with the service's result. No other field is touched,
         * so a new secret field here would need its own line in both this method and
         * decryptFields.
         */
        public void encryptFields(PasswordEncryptionService cryptoService) {
            bindPassword = cryptoService.encryptIfNotEncrypted(bindPassword);
        }

        /**
         * Counterpart of encryptFields, again changing only bindPassword on this object.
         */
        public void decryptFields(PasswordEncryptionService cryptoService) {
            bindPassword = cryptoService.decryptIfEncrypted(bindPassword);
        }

    }
    
    /**
     * Starts disabled, with auto-provisioning on, a null default group and "READER" as the default
     * profile string.
     */
    public static class PAMSettings {
        public boolean enabled;
        public String serviceName;

        public boolean autoProvisionUsers = true;
        public String defaultGroup;
        public String defaultUserProfile = "READER";
    }

    public static class ProjectStatus {
        public String name;
        public String color;

        /**
         * The explicit no-argument constructor is kept because declaring the two-argument one
         * removes Java's implicit default constructor.
         */
        public ProjectStatus() {}

        public ProjectStatus(String name, String color) {
            this.name = name;
            this.color = color;
        }
    }

    public static class HomeMessage {
        public String name;
        public String content;

        public HomeMessage() {}

        public HomeMessage (String name, String content) {
            this.name = name;
            this.content = content;
        }
    }

    /**
     * Five constants, each holding one ProjectStatus built once when the enum class initializes.
     * That instance has public mutable fields and is shared by every user of the constant.
     */
    public static enum DEFAULT_PROJECT_STATUS {
        SANDBOX("Sandbox", "#4285F4"),
        DRAFT("Draft", "#77bec2"),
        INUSE("In use", "#94BF51"),
        INNPROD("In production", "#ee874a"),
        ARCHIVED("Archived", "#CCCCCC")
        ;

        public final ProjectStatus projectStatus;

        private DEFAULT_PROJECT_STATUS(String name, String color) {
            this.projectStatus = new ProjectStatus(name, color);
        }
    }

    /**
     * hideDatasetTypes starts as an empty array rather than null, highlightedDatasets as a mutable
     * two-entry list, and custom504Error as null.
     */
    public static class UICustomizationSettings {
        public boolean showTraditionalHadoop = true;
        public boolean showR = true;
        public boolean showScala = true;
        public String[] hideDatasetTypes = new String[] {};
        public boolean showDatasetTypesForWhichThereIsNoConnection = false;
        public List<String> highlightedDatasets = Lists.newArrayList("UploadedFiles", "search_and_import");
        public Map<String, String> custom504Error;
    }

    /**
     * GeneralSettings leaves its whiteLabeling field null, so these defaults apply only once an
     * instance is assigned; every boolean here starts true.
     */
    public static class WhiteLabelingSettings {
        public String productShortName = "DSS";
        public String productLongName = "Daltetra DSS";
        public String navbarIconUrl;
        /**
         * A list of integer lists that starts empty; each inner list is one entry.
         */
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

        public boolean defaultHelpMenuItemsEnabled = true;
        public List<HelpMenuItem> additionalHelpMenuItems = new ArrayList<>();

        public String aboutModalTitle;
        public String aboutModalLogoUrl;
        public String aboutModalText;

        public String getHelpModalTitle;
        public String getHelpModalText;

        /**
         * Package-private nested class with public fields, so it is visible only inside this
         * package.
         */
        static class HelpMenuItem {
            public String label;
            public String url;
        }
    }

    public static class WebAppSecuritySettings {
        public static enum RequiredAuthenticationMode {
            ALL_BUT_ADMIN_WHITELIST, LET_USER_DECIDE
        }

        public RequiredAuthenticationMode requiredAuthenticationMode = RequiredAuthenticationMode.ALL_BUT_ADMIN_WHITELIST;
        public List<String> requiredAuthenticationWhitelist = new ArrayList<>();

        public static enum TrustedCodePolicy {
            NOBODY,
            ADMIN,
            EVERYONE
        }
        public TrustedCodePolicy trustedCodePolicy = TrustedCodePolicy.NOBODY;

        public List<SimpleKeyValue> vanityURLs = new ArrayList<SimpleKeyValue>();

        public boolean disableAccessToken;
        public List<String> accessTokenWhitelist = new ArrayList<>();

        public String webAppAuthCustomRedirectUrl;
        public static enum RedirectMode {
            DEFAULT, RELATIVE_URL, USE_STUDIO_URL
        }
        public RedirectMode redirectMode = RedirectMode.DEFAULT;
    }

    /**
     * Works like GovernIntegrationSettings, but adds a feature-flag gate and its own external URL
     * field. When the directory node is missing it falls through to the stored fields instead of
     * throwing.
     */
    public static class DaltetraStorySettings {
        public boolean enabled;
        public String url;
        public String externalUrl;
        public String apiKey;
        public boolean trustAllSSLCertificates;

        public NodeRef getRef() {
            // This gate is checked before anything else: with the "story" flag off, the result is
            // disabled without consulting the directory or the stored fields.
            if (!FeatureFlags.isEnabled("story"))
                return new NodeRef(false, null, null, false);

            NodesDirectoryService nds = SpringUtils.getBean(NodesDirectoryService.class);
            NodesDirectory nd = nds.getNodesDirectoryUnsafe_AutoTXN();
            // Only requires the directory to be enabled; unlike the other resolvers, it does not
            // test for a non-blank node id before the lookup.
            if (nd.enabled) {
                if (StringUtils.isBlank(DKUApp.getNodeId())) {
                    logger.error("Story integration is disabled because nodeid is not set");
                    return new NodeRef(false, null, null, false);
                } else {
                    // A null lookup result is not an error here, and control falls through to the
                    // stored-fields checks below.
                    NodesDirectory.NodeRef nr = getPowerslideNode(nd);
                    if (nr != null) {
                        return new NodeRef(true, nr.url, nr.externalUrl, nr.adminAPIKey, trustAllSSLCertificates);
                    }
                }
            }

            if (!enabled) {
                return new NodeRef(false, null, null, false);
            }

            // enabled is passed as the literal true because the false case has returned above, and
            // a blank externalUrl falls back to url inside NodeRef.
            return new NodeRef(true, url, externalUrl, apiKey, trustAllSSLCertificates);

        }

        /**
         * Static, so callers that already hold a directory can test it without a settings
         * instance.
         */
        public static boolean hasPowerslideNode(NodesDirectory nd) {
            return getPowerslideNode(nd) != null;
        }

        private static NodesDirectory.NodeRef getPowerslideNode(NodesDirectory nodesDirectory) {
            // Looks up powerslideNodeId exactly as stored and unwraps the Optional to null, which
            // is what hasPowerslideNode and getRef check for.
            return nodesDirectory.getById(nodesDirectory.powerslideNodeId).orElse(null);
        }
    }

    /**
     * Shared by the DAO methods and the nested resolvers. Declaring it last is harmless because it
     * is read only inside method bodies, after class initialization.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.generalSettings.dao");
}
