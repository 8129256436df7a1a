/*
 * Models code environments as plain classes with public mutable fields, plus a few methods that
 * derive values from them. EnvLang ties each language to a folder name, a package file name and
 * the description class that holds its settings. The description classes stack by inheritance:
 * container build options, then owner and permissions, then the per-language fields. Design and
 * automation view classes wrap those descriptions with spec-file contents and kernel data.
 * CodeEnvListItem adds outdated flags through two chained calls that read general settings and the
 * spec file under SPEC_FOLDER_NAME, and static helpers map a Python interpreter to a core packages
 * set.
 */
package com.daltetra.dip.code;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.preprocessing.SentenceEmbeddingModelMeta;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class CodeEnvModel {
    /**
     * Kinds of objects that can reference a code env; CodeEnvUsage records one of them with the
     * project key and object id of the referencing object.
     */
    public enum EnvUsage {
        PROJECT, RECIPE, NOTEBOOK, PLUGIN, SCENARIO, SCENARIO_STEP, SCENARIO_TRIGGER, DATASET_METRIC, DATASET_CHECK, DATASET, WEBAPP, REPORT, API_SERVICE_ENDPOINT, SAVED_MODEL, MODEL, CODE_STUDIO_TEMPLATE, RETRIEVABLE_KNOWLEDGE, AGENT_TOOL
    }

    /**
     * Each constant carries three values that other code reads through the getters, so adding a
     * language means supplying a folder name, a package file name and a subclass of
     * AbstractEnvDesc.
     */
    public enum EnvLang {
        PYTHON("python", "requirements.txt", PythonEnvDesc.class),
        R("R", "rPackages.txt", REnvDesc.class),
        JULIA("julia", "Project.toml", JuliaEnvDesc.class);

        EnvLang(String languageInfo, String packageFileName, Class<? extends AbstractEnvDesc> descClazz) {
            this.languageInfo = languageInfo;
            this.packageFileName = packageFileName;
            this.descClazz = descClazz;
        }

        private final String languageInfo;
        private final String packageFileName;
        private final Class<? extends AbstractEnvDesc> descClazz;

        public String getLanguageInfo() {
            return languageInfo;
        }

        /**
         * Returns the same string as getLanguageInfo, so the env folder for a language is named
         * exactly like it, for example "python" for PYTHON and "R" for R.
         */
        public String getFolderName() {
            return languageInfo;
        }

        public String getPackageFileName() {
            return packageFileName;
        }

        /**
         * Gives the concrete description class for the language, e.g. PythonEnvDesc for PYTHON;
         * JULIA maps to JuliaEnvDesc, which adds no fields to AbstractEnvDesc.
         */
        public Class<? extends AbstractEnvDesc> getDescClazz() {
            return descClazz;
        }
    }

    /**
     * Immutable pair of language and env name, usable as a set element or map key because equals
     * and hashCode both depend only on these two fields.
     */
    public static class UsedCodeEnvRef {
        /**
         * Copies both fields of the other reference; the result is equal to it and has the same
         * hash code.
         */
        public UsedCodeEnvRef(UsedCodeEnvRef other) {
            this.envLang = other.envLang;
            this.envName = other.envName;
        }

        public UsedCodeEnvRef(EnvLang envLang, String envName) {
            this.envLang = envLang;
            this.envName = envName;
        }

        public final EnvLang envLang;
        public final String envName;

        public String toString() {
            return "<UsedCodeEnv lang=" + envLang + " name=" + envName + ">";
        }

        /**
         * Folds both fields into a prime-31 hash; a null field adds 0, so two references with the
         * same language and a null name hash alike, matching equals.
         */
        @Override
        public int hashCode() {
        	final int prime = 31;
        	int result = 1;
        	result = prime * result + ((envLang == null) ? 0 : envLang.hashCode());
        	result = prime * result + ((envName == null) ? 0 : envName.hashCode());
        	return result;
        }

        @Override
        public boolean equals(Object obj) {
        	if (this == obj)
        		return true;
        	if (obj == null)
        		return false;
        	// Exact class comparison, so an instance of a subclass is never equal to a plain
        	// UsedCodeEnvRef even with the same fields.
        	if (getClass() != obj.getClass())
        		return false;
        	UsedCodeEnvRef other = (UsedCodeEnvRef) obj;
        	// Enum constants are singletons, so identity comparison is enough for the language;
        	// the name is compared with equals and treats two nulls as equal.
        	if (envLang != other.envLang)
        		return false;
        	if (envName == null) {
        		if (other.envName != null)
        			return false;
        	} else if (!envName.equals(other.envName))
        		return false;
        	return true;
        }
    }

    /**
     * One reference from an object to a code env. accessible starts true and notAccessible only
     * ever sets it to false; nothing in this class sets it back.
     */
    public static class CodeEnvUsage {
        public CodeEnvUsage(EnvLang envLang, String envName, EnvUsage envUsage, String projectKey, String objectId) {
            this.envLang = envLang;
            this.envName = envName;
            this.envUsage = envUsage;
            this.projectKey = projectKey;
            this.objectId = objectId;
        }
        public EnvUsage envUsage;
        public String projectKey;
        public String objectId;

        public EnvLang envLang;
        public String envName;

        public Boolean accessible = true;
        public void notAccessible() {
        	this.accessible = false;
        }
    }

    /**
     * Group-level rights on a code env: update, use and manageUsers are independent flags.
     */
    public static class PermissionItem {
        public PermissionItem() {}

        public PermissionItem(PermissionItem key) {
            this.group = key.group;
            this.update = key.update;
            this.use = key.use;
            this.manageUsers = key.manageUsers;
        }

        public String group;
        public boolean update;
        public boolean use;
        public boolean manageUsers;

        /**
         * The copy gets its own field values; group is an immutable String and the rest are
         * primitives, so changing the copy never alters the original.
         */
        public PermissionItem deepCopy() {
            return new PermissionItem(this);
         }
    }

    /**
     * Container image settings shared by env descriptions and list items. When allContainerConfs
     * is true the containerConfs list is not consulted by withOutdatedContainerImagesWarning,
     * which then checks every user-code config instead.
     */
    public static class ContainerConfBearingDesc {
        public boolean allContainerConfs = false;
        public List<String> containerConfs = new ArrayList<>();

        public boolean allSparkKubernetesConfs = false;
        public List<String> sparkKubernetesConfs = new ArrayList<>();

        public static enum RebuildDependentCodeStudioTemplates {
        	ASK,
        	ALL,
        	NONE;
        }
        
        /**
         * Dockerfile fragments stored as text; their names state where in the build each one is
         * placed relative to the package installs.
         */
        public String dockerfileAtStart;
        public String dockerfileBeforePackages;
        public String dockerfileAfterCondaPackages;
        public String dockerfileAfterPackages;
        public String dockerfileAtEnd;
        /**
         * Defaults to AFTER_START_DOCKERFILE; the constants of ContainerCacheBustingLocation are
         * named after the same build positions as the fragment fields above.
         */
        public ContainerCacheBustingLocation containerCacheBustingLocation = ContainerCacheBustingLocation.AFTER_START_DOCKERFILE;
        
        /**
         * Starts at ASK; ALL and NONE are the other choices.
         */
        public ContainerConfBearingDesc.RebuildDependentCodeStudioTemplates rebuildDependentCodeStudioTemplates = ContainerConfBearingDesc.RebuildDependentCodeStudioTemplates.ASK;
    }

    /**
     * Adds ownership and group permissions on top of the container settings; permissions starts as
     * an empty list rather than null.
     */
    public static class PermissionAndContainerConfBearingDesc extends ContainerConfBearingDesc {
        public String owner;
        public boolean usableByAll;
        public List<PermissionItem> permissions = new ArrayList<>();
    }

    /**
     * The result holders below each start with an empty, non-null message list, so callers can
     * append messages without a null check.
     */
    public static class EnvUpdateResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    public static class EnvImageRebuildResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        public String logFileName;
        public List<String> imagesBuilt;
    }

    public static class EnvCreationResult {
        public EnvCreationResult(String envName) {
            this.envName = envName;
        }
        public String envName;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * Extends the creation result with the automation version that was created.
     */
    public static class EnvVersionCreationResult extends EnvCreationResult {
        public EnvVersionCreationResult(String envName) { super(envName); }
        public AbstractAutomationUIEnvVersion<?> version;
    }

    public static class EnvDeletionResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * One entry of pythonInterpreterChangeHistory: the interpreter and package list in use before
     * a change, and a modifiedOn timestamp held as a long.
     */
    public static class PythonInterpreterChange {
        public PythonInterpreterChange(StandardPythonInterpreter previousPythonVersion, String previousPackageList, long modifiedOn) {
            this.previousPythonVersion = previousPythonVersion;
            this.previousPackageList = previousPackageList;
            this.modifiedOn = modifiedOn;
        }
        public StandardPythonInterpreter previousPythonVersion;
        public String previousPackageList;
        public long modifiedOn;
    }

    /**
     * Env-level settings for automation envs; overrideImportedEnvSettings defaults to false.
     */
    public static class AutomationEnvLevelEnvSettings extends GeneralSettingsDAO.AbstractCodeEnvExtraSettings {
        public boolean overrideImportedEnvSettings = false;
    }

    /**
     * Root description of an automation env, holding deployment mode and settings next to the
     * inherited permissions and container options.
     */
    public static class AutomationEnvRootDef extends PermissionAndContainerConfBearingDesc {
        public CodeEnvDeploymentMode deploymentMode;
        public AutomationEnvLevelEnvSettings envSettings = new AutomationEnvLevelEnvSettings();
    }

    /**
     * Common base of the per-language descriptions named by EnvLang.getDescClazz. Both version
     * tags and envSettings start as fresh objects, so they are non-null on a newly built
     * description.
     */
    public abstract static class AbstractEnvDesc extends PermissionAndContainerConfBearingDesc {
        public boolean conda;
        public VersionTag creationTag = new VersionTag();
        public VersionTag versionTag = new VersionTag();
        public CodeEnvDeploymentMode deploymentMode;
        public String externalCondaEnvName;
        public CodeEnvSettings envSettings = new CodeEnvSettings();
    }

    /**
     * inheritGlobalSettings defaults to true.
     */
    public static class CodeEnvSettings extends GeneralSettingsDAO.AbstractCodeEnvExtraSettings {
        public boolean inheritGlobalSettings = true;
    }

    /**
     * Points in the image build that the cache-busting step can be tied to; NONE is also a choice.
     */
    public enum ContainerCacheBustingLocation {
    	BEGINNING,
    	AFTER_START_DOCKERFILE,
    	AFTER_PACKAGES,
    	AFTER_AFTER_PACKAGES_DOCKERFILE,
    	END,
    	NONE
    }

    /**
     * Names of built-in container hooks that can be listed in a Python env description.
     */
    public enum PredefinedContainerHookType {
    	SYSTEM_LEVEL_CUDA_112_CUDNN_811,
    	SYSTEM_LEVEL_CUDA_122_CUDNN_897,
        CUDA_SUPPORT_FOR_TORCH2_WITH_PYPI_NVIDIA_PACKAGES,
        HUGGING_FACE_LOCAL_GPU,
        BASIC_GPU_ENABLING,
        HUGGING_FACE_LOCAL_CPU,
        PYTHON36_SUPPORT,
        PYTHON37_SUPPORT,
        PYTHON38_SUPPORT,
        AGENT_TOOL_MCP_SERVERS_SUPPORT,
        TESSERACT_OCR_SUPPORT
    }
    /**
     * Equality and hash depend only on type, so two hooks with the same type count as duplicates,
     * e.g. for contains on predefinedContainerHooks.
     */
    public static class PredefinedContainerHook {
    	public PredefinedContainerHookType type;
    	@Override
    	public boolean equals(Object o) {
    		if (this == o) return true;
    		if (o == null || getClass() != o.getClass()) return false;
    		PredefinedContainerHook that = (PredefinedContainerHook) o;
    		return type == that.type;
    	}
    	@Override
    	public int hashCode() {
    		// Objects.hash wraps the single field in an array, so a null type still yields a hash
    		// code instead of an exception.
    		return Objects.hash(type);
    	}
    	
    }
    public static class PythonEnvDesc extends AbstractEnvDesc {
        /** Nullable; null is treated as false */
        public @Nullable Boolean useReferenceSpec;
        /**
         * Collapses the three-state flag to a plain boolean: null and FALSE both give false, only
         * TRUE gives true.
         */
        public boolean useReferenceSpec() { return this.useReferenceSpec != null && this.useReferenceSpec; }

        // python interpreter
        public String yarnPythonBin;
        /**
         * New Python descriptions default to PYTHON39; with no corePackagesSet,
         * DesignNewPythonEnvSpec resolves this to PANDAS23 through getDefaultCorePackagesSet.
         */
        public StandardPythonInterpreter pythonInterpreter = StandardPythonInterpreter.PYTHON39;
        public String customInterpreter;

        public boolean installCorePackages;
        /**
         * Named sets of core packages. AUTO and DEFAULT are never returned by
         * getAutoCorePackagesSet or getDefaultCorePackagesSet, which always return a concrete set.
         */
        public static enum CorePythonPackagesSet {
            LEGACY_PANDAS023,
            PANDAS10,
            PANDAS11,
            PANDAS12,
            PANDAS13,
            PANDAS14, // conda only
            PANDAS15,
            PANDAS20,
            PANDAS21,
            PANDAS22,
            PANDAS23,
            PANDAS30,
            AUTO,
            DEFAULT;
        }
        public CorePythonPackagesSet corePackagesSet;
        public boolean installJupyterSupport;

        public enum DockerImageResourcesOptions {
            INIT,
            COPY_THEN_INIT,
            COPY,
            NONE;
        }
        /**
         * Defaults to INIT. The two methods below read this value: INIT runs the init script only,
         * COPY copies only, COPY_THEN_INIT does both, NONE does neither.
         */
        public DockerImageResourcesOptions dockerImageResources = DockerImageResourcesOptions.INIT;

        /**
         * True for COPY and COPY_THEN_INIT.
         */
        public boolean shouldCopyResources() {return this.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.COPY || this.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.COPY_THEN_INIT;}

        /**
         * True for INIT and COPY_THEN_INIT, so COPY_THEN_INIT makes both this and
         * shouldCopyResources true.
         */
        public boolean shouldRunResourcesInitScript() { return this.dockerImageResources == DockerImageResourcesOptions.INIT || this.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.COPY_THEN_INIT;}
        public boolean updateResourcesApiNode;

        /**
         * Starts empty; each entry is a PythonInterpreterChange holding the interpreter and
         * package list from before that change.
         */
        public List<PythonInterpreterChange> pythonInterpreterChangeHistory = new ArrayList<>();

        /**
         * Starts empty; entries compare by hook type only.
         */
        public List<PredefinedContainerHook> predefinedContainerHooks = new ArrayList<>();
        
        public DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset upstreamPreset;

    }

    public static class JuliaEnvDesc extends AbstractEnvDesc {
    }

    /**
     * R description; it has its own core package and Jupyter flags but no interpreter enum, only
     * the binary path field.
     */
    public static class REnvDesc extends AbstractEnvDesc {
        // r interpreter
        public String yarnRBin;

        public boolean installCorePackages;
        public boolean installJupyterSupport;
    }

    /**
     * How an env is deployed and managed; carried by descriptions, list items and the new-env
     * specs.
     */
    public static enum CodeEnvDeploymentMode {
        DSS_INTERNAL,
        DESIGN_MANAGED,
        DESIGN_NON_MANAGED,
        PLUGIN_MANAGED,
        PLUGIN_NON_MANAGED,
        BUSINESS_APP_MANAGED,
        BUSINESS_APP_NON_MANAGED,
        AUTOMATION_VERSIONED,
        AUTOMATION_SINGLE,
        AUTOMATION_NON_MANAGED_PATH,
        EXTERNAL_CONDA_NAMED;
    }

    //region api clean types
    @UIModel
    public static class CodeEnvListItem extends ContainerConfBearingDesc {
        /**
         * Summary row for a code env. outdatedItems is filled by the two with... methods below,
         * which each return this so they can be chained after the row is built.
         */
        public String envName;
        public EnvLang envLang;
        public CodeEnvDeploymentMode deploymentMode;

        public String owner;
        public boolean canUpdateCodeEnv;
        public boolean canManageUsersCodeEnv;

        public String kernelSpecName;
        public List<String> kernelSpecNames;
        public boolean unknownKernelSpecStatus;

        public StandardPythonInterpreter pythonInterpreter;
        public boolean conda;
        public boolean isUptodate;
        public DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset upstreamPreset;
        /**
         * Package-private, unlike the other fields of this class.
         */
        Set<String> builtForContainerConfs;

        /**
         * False when no interpreter is set, otherwise the interpreter's own deprecation flag.
         */
        public boolean isPythonInterpreterDeprecated() {
            return pythonInterpreter != null && pythonInterpreter.isDeprecated();
        }
        /**
         * The two reasons a row can be marked outdated.
         */
        public enum OutdatedItem {
        	REQUIREMENTS,
        	CONTAINER_IMAGES
        }
        /**
         * Not deduplicated: each call that finds a difference appends another entry.
         */
        public List<OutdatedItem> outdatedItems = new ArrayList<>();

        /**
         * Flags REQUIREMENTS when a Python env that follows the reference spec has a package list
         * differing from the one shipped with the internal env. Non-Python envs and envs not using
         * the reference spec return unchanged. An IOException from reading the reference file
         * propagates to the caller.
         */
        public CodeEnvListItem withOutdatedRequirementsWarning(DSSInternalCodeEnvsService.DSSInternalCodeEnv internalCodeEnv, EnvSpecData<CodeEnvModel.AbstractEnvDesc> currentEnvSpec) throws IOException {
        	// Only applicable to Python envs using the reference spec
        	if(!(currentEnvSpec.desc instanceof CodeEnvModel.PythonEnvDesc)) {
        		return this;
        	}
        	CodeEnvModel.PythonEnvDesc desc = (CodeEnvModel.PythonEnvDesc) currentEnvSpec.desc;
        	if(!desc.useReferenceSpec()) {
        		return this;
        	}
        	// Builds the path of the reference file from the internal env's resource spec folder,
        	// the "spec" folder and "requirements.txt", the package file name of PYTHON.
        	File latestRequirementsFile = DKUFileUtils.getWithin(internalCodeEnv.getResourceSpecFolder(), SPEC_FOLDER_NAME, CodeEnvModel.EnvLang.PYTHON.getPackageFileName());
        	String latestPackageList = FileUtils.readFileToString(latestRequirementsFile, StandardCharsets.UTF_8);
        	// Exact string comparison, so any whitespace or ordering difference counts; a null
        	// packageList against a readable file also flags the env.
        	if(!Objects.equals(currentEnvSpec.packageList, latestPackageList)) {
        		outdatedItems.add(OutdatedItem.REQUIREMENTS);
        	}
        	return this;
        }
        
        /**
         * Flags CONTAINER_IMAGES when any relevant container config has no image built for this
         * env. With allContainerConfs the relevant configs are all user-code configs from general
         * settings; otherwise each named config is looked up. Each call adds at most one entry,
         * since every branch that flags returns at once.
         */
        public CodeEnvListItem withOutdatedContainerImagesWarning() {
            GeneralSettingsDAO.GeneralSettings settings = ApplicationConfigurator.getGeneralSettings();
            
            final List<ContainerExecRuntimeConfig> configsToCheck;
            

            // If allContainerConfs is false and containerConfs is empty, nothing is checked and no
            // flag is added.
            if (allContainerConfs) {
            	configsToCheck = settings.containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
            } else {
            	configsToCheck = new ArrayList<>();
            	for(String containerConfName : containerConfs) {
            		ContainerExecRuntimeConfig containerConfig = settings.containerSettings.getExecRuntimeConfigByNameOrNull(containerConfName); 
            		// A name that no longer resolves counts as outdated without checking the
            		// remaining configs, and a warning is logged.
            		if(containerConfig == null) {
            			logger.warn(String.format("Container config '%s' does not exist, maybe was renamed or deleted?", containerConfName));
            			outdatedItems.add(OutdatedItem.CONTAINER_IMAGES);
            			return this;
            		}
            		configsToCheck.add(containerConfig);
            	}
            }
            
            for(ContainerExecRuntimeConfig containerConfig : configsToCheck) {
	  	    	// The first config without a built image stops the loop; later configs are not
	  	    	// checked.
	  	    	if(!ContainerExecImagesHelper.builtForContainerConf(containerConfig, this.envName, this.envLang, null)) {
	  	    		outdatedItems.add(OutdatedItem.CONTAINER_IMAGES);
	  			    return this;
	  	    	}
            }
            
            return this;
        }
    }

    public static class PythonEnvInfo {
        public String pythonVersion;
    }

    /**
     * Actual state of an installed env, with separate spec text for the conda and non-conda cases.
     */
    public abstract static class AbstractEnvActualData {
        public boolean conda;
        public String nocondaEnvSpec;
        public String condaEnvSpec;
    }

    public static class PythonEnvActualData extends AbstractEnvActualData {
        public String pythonVersion;
    }

    public static class REnvActualData extends AbstractEnvActualData {
    }

    /**
     * A description paired with the spec texts read for it; resourcesInitScript starts as an empty
     * string rather than null.
     */
    public static class EnvSpecData<D extends AbstractEnvDesc> {
        public D desc;
        public String packageList; // actually requirements.txt for python and rPackages.txt for R
        public String condaEnvSpec;
        public String resourcesInitScript = "";
    }

    /**
     * Spec texts shown together: mandatory parts start as empty strings, the spec and actual parts
     * have no default and may be null.
     */
    public static class EnvSpecFilesBase extends ContainerConfBearingDesc {
        public String mandatoryPackageList = "";
        public String mandatoryCondaEnvironment = "";
        public String specPackageList;
        public String specCondaEnvironment;
        public String actualPackageList;
        public String actualCondaEnvironment;
        public DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset upstreamPreset;
    }

    /**
     * Design-node view of one env; T fixes the description type, e.g. PythonEnvDesc for
     * DesignUIPythonEnv.
     */
    public static abstract class AbstractDesignUIEnv<T extends AbstractEnvDesc> extends EnvSpecFilesBase {
        public CodeEnvDeploymentMode deploymentMode;

        public String owner;
        public boolean usableByAll;

        public EnvLang envLang;
        public String envName;
        public String externalCondaEnvName;

        public String path;

        public String kernelSpecName;
        public boolean unknownKernelSpecStatus;

        public SerializedError kernelSpecsListingError;

        public boolean canUpdateCodeEnv;
        public boolean canManageUsersCodeEnv;
        public List<PermissionItem> permissions;

        public T desc;
    }

    /**
     * Adds interpreter info, the resources init script and the hook list, neither of which starts
     * null.
     */
    public static class DesignUIPythonEnv extends AbstractDesignUIEnv<PythonEnvDesc> {
        public PythonEnvInfo info;
        public String resourcesInitScript = "";
        public List<PredefinedContainerHook> predefinedContainerHooks = new ArrayList<>();
    }

    public static class DesignUIREnv extends AbstractDesignUIEnv<REnvDesc> {
    }

    /**
     * One automation version of an env. versionId may be null; kernelSpecNames and links start as
     * empty collections.
     */
    public static class AbstractAutomationUIEnvVersion<T extends AbstractEnvDesc> extends EnvSpecFilesBase {
        public @Nullable String versionId;

        public String path;

        public String kernelSpecName;
        public Map<String, String> kernelSpecNames = Maps.newHashMap();
        public List<String> links = Lists.newArrayList();
        public boolean ready;

        public T desc;
    }

    public static class AutomationUIPythonEnvVersion extends AbstractAutomationUIEnvVersion<PythonEnvDesc> {
        public PythonEnvInfo info;
        public String resourcesInitScript = "";
        public List<PredefinedContainerHook> predefinedContainerHooks = new ArrayList<>();
    }

    public static class AutomationUIREnvVersion extends AbstractAutomationUIEnvVersion<REnvDesc> {
    }

    /**
     * Automation view of an env, with the current version, all versions and a separate noVersion
     * entry, all typed by V.
     */
    public static class AutomationUIEnv<V extends AbstractAutomationUIEnvVersion<?>> extends PermissionAndContainerConfBearingDesc {
        public CodeEnvDeploymentMode deploymentMode;
        public EnvLang envLang;
        public String envName;
        public String externalCondaEnvName;

        public boolean unknownKernelSpecStatus;

        public SerializedError kernelSpecsListingError;

        public boolean canUpdateCodeEnv;
        public boolean canManageUsersCodeEnv;
        public AutomationEnvLevelEnvSettings envSettings;

        public V currentVersion;
        public List<V> versions = new ArrayList<>();
        public V noVersion;
    }

    public static class AutomationUIPythonEnv extends AutomationUIEnv<AutomationUIPythonEnvVersion> {
    }

    public static class AutomationUIREnv extends AutomationUIEnv<AutomationUIREnvVersion> {
    }

    /**
     * Options for an update run; updateResources starts true and the other flags false, with no
     * version selected.
     */
    public static class CodeEnvUpdateSettings {
        public boolean upgradeAllPackages;
        public boolean forceRebuildEnv;
        public String versionToUpdate;

        public boolean updateResources = true;

        /**
         * Preset for internal envs: upgrades all packages and forces a rebuild, with resources
         * updated and versionToUpdate left null.
         */
        public static CodeEnvUpdateSettings forInternalEnv() {
            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            updateSettings.upgradeAllPackages = true;
            updateSettings.forceRebuildEnv = true;

            updateSettings.updateResources = true;

            return updateSettings;
        }
    }

    // Centralizes references to known package names (mainly Python).
    public static class PackageNames {
        public static final String ACCELERATE = "accelerate";
        public static final String AZURE_SEARCH_DOCUMENTS = "azure-search-documents";
        public static final String AZURE_CORE = "azure-core";
        public static final String AZURE_IDENTITY = "azure-identity";
        public static final String BITSANDBYTES = "bitsandbytes";
        public static final String CHROMADB = "chromadb";
        public static final String CLOUDPICKLE = "cloudpickle";
        public static final String DATASETS = "datasets";
        public static final String ECONML = "econml";
        public static final String EINOPS = "einops";
        public static final String FASTDIGEST = "fastdigest";
        public static final String FLASK = "flask";
        public static final String FAISS_CPU = "faiss-cpu";
        public static final String GLUONTS = "gluonts";
        public static final String GRPCIO = "grpcio";
        public static final String H5PY = "h5py";
        public static final String HF_TRANSFER = "hf-transfer";
        public static final String ITSDANGEROUS = "itsdangerous";
        public static final String JINJA2 = "Jinja2";
        public static final String KERAS = "keras";
        public static final String LANGCHAIN = "langchain";
        public static final String LANGCHAIN_COMMUNITY = "langchain-community";
        public static final String LANGCHAIN_CORE = "langchain-core";
        public static final String LANGCHAIN_ELASTICSEARCH = "langchain-elasticsearch";
        public static final String LIGHTGBM = "lightgbm";
        public static final String LIGHTNING = "lightning";
        public static final String PYTORCH_LIGHTNING = "pytorch-lightning";
        public static final String MARKUPSAFE = "MarkupSafe";
        public static final String MXNET = "mxnet";
        public static final String NEURALFORECAST = "neuralforecast";
        public static final String OPENSEARCH_PY = "opensearch-py";
        public static final String PEFT = "peft";
        public static final String PILLOW = "pillow";
        public static final String PMDARIMA = "pmdarima";
        public static final String PROPHET = "prophet";
        public static final String PROTOBUF = "protobuf";
        public static final String PYAML = "pyaml";
        public static final String PYDANTIC = "pydantic";
        public static final String PYKAFKA = "pykafka";
        public static final String SAFETENSORS = "safetensors";
        public static final String SCIKIT_OPTIMIZE = "scikit-optimize";
        public static final String SCIPY = "scipy";
        public static final String SENTENCE_PIECE = "sentencepiece";
        public final static String SENTENCE_TRANSFORMERS = "sentence-transformers";
        public static final String SSECLIENT = "sseclient";
        public static final String SKLEARN = "scikit-learn";
        public static final String SKORCH = "skorch";
        public static final String STATSMODELS = "statsmodels";
        public static final String STATSFORECAST = "statsforecast";
        public static final String TDIGEST = "tdigest";
        public static final String TENSORFLOW = "tensorflow";
        public static final String TENSORBOARD = "tensorboard";
        /**
         * The bracket is the pip extras syntax, so this names tensorflow with its and-cuda extra
         * rather than a separate package.
         */
        public static final String TENSORFLOW_AND_CUDA = "tensorflow[and-cuda]";
        public final static String TIMM = "timm";
        public final static String TENSORFLOW_METAL = "tensorflow-metal";
        public final static String TABICL = "tabicl";
        public final static String TIKTOKEN = "tiktoken";
        public static final String TOKENIZERS = "tokenizers";
        public static final String TORCH = "torch";
        /**
         * Unlike its constant name, this value includes the torch extra, so it installs
         * transformers together with that extra.
         */
        public static final String TRANSFORMERS = "transformers[torch]";
        public final static String TRL = "trl";
        public static final String VLLM = "vllm";
        public static final String WERKZEUG = "Werkzeug";
        public static final String XGBOOST = "xgboost";
        public static final String CATBOOST = "catboost";
        public static final String PYSQLITE3_BINARY = "pysqlite3-binary";
        /**
         * Spelled with an underscore and capitals kept as written in JINJA2, MARKUPSAFE and
         * WERKZEUG; these strings are used as given, not normalised.
         */
        public static final String QDRANT_CLIENT = "qdrant_client";

        // Metrics for LLM evaluation
        public static final String RAGAS = "ragas";
        /**
         * The Python package names for the BLEU and ROUGE metrics differ from the constant names,
         * e.g. BLEU maps to sacrebleu.
         */
        public static final String BERT_SCORE = "bert-score";
        public static final String BLEU = "sacrebleu";
        public static final String ROUGE = "rouge-score";
        
    }

    /**
     * Two ways the base packages can be installed.
     */
    public enum BasePackagesInstallMethod {
        PRE_BUILT, PIP
    }

    /**
     * Whether an import uses the specified spec or the actual installed state.
     */
    public enum EnvImportSpecificationMode {
        SPECIFIED, ACTUAL
    }

    /**
     * Request body for a new R env: the R description plus the env name.
     */
    public static class DesignNewREnvSpec extends REnvDesc {
        public String envName;
    }

    public static class DesignNewPythonEnvSpec extends PythonEnvDesc {
        /**
         * Fills corePackagesSet from the interpreter only when it is still null, leaving a
         * caller's choice intact. With the default PYTHON39 it becomes PANDAS23, since
         * getDefaultCorePackagesSet sends every interpreter past PYTHON38 to its last branch.
         */
        public void initializeCorePackageSetBasedOnInterpreter() {
            if(this.corePackagesSet == null) {
            	this.corePackagesSet = getDefaultCorePackagesSet(this.pythonInterpreter);
            }
        }
        public String envName;
    }

    /**
     * Request body for a new automation env; it carries the same kind of choices as a description
     * but as a flat object.
     */
    public static class AutomationNewEnvSpec {
        public CodeEnvDeploymentMode deploymentMode;
        public EnvLang envLang;
        public String envName;

        public StandardPythonInterpreter pythonInterpreter;
        public String customInterpreter;

        public boolean conda;
        public String externalCondaEnvName;

        public boolean installCorePackages;
        public boolean installJupyterSupport;

        public String owner;
    }

    public static class EnvVersionRef {
        public String envName;
        public String envVersion;
    }

    /**
     * Full reference to an env version; a null version is replaced by LATEST_VERSION, so version
     * is never null after construction.
     */
    public static class EnvFullRef {
        public EnvFullRef(EnvLang codeEnvLang, String codeEnvName, @Nullable String codeEnvVersion) {
            this.lang = codeEnvLang;
            this.name = codeEnvName;
            this.version = codeEnvVersion != null ? codeEnvVersion : LATEST_VERSION;
        }

        public final EnvLang lang;
        public final String name;
        public final String version;
    }

    //endregion api clean types

    //region plugin env models

    public static abstract class AbstractPluginEnvDesc {
        /**
         * Environment options declared by a plugin.
         */
        public boolean forceConda;
        public boolean installCorePackages;
        public boolean installJupyterSupport;
    }

    public static class PythonPluginEnvDesc extends AbstractPluginEnvDesc {
        public List<StandardPythonInterpreter> acceptedPythonInterpreters = Lists.newArrayList();
        public PythonEnvDesc.CorePythonPackagesSet corePackagesSet;

        /**
         * Defaults accept nine interpreters from PYTHON36 to PYTHON314 and pick the AUTO core
         * packages set.
         */
        public static PythonPluginEnvDesc createNewWithDefaults() {
            PythonPluginEnvDesc pythonPluginEnvDesc = new PythonPluginEnvDesc();

            pythonPluginEnvDesc.acceptedPythonInterpreters = Lists.newArrayList(
                StandardPythonInterpreter.PYTHON36, StandardPythonInterpreter.PYTHON37, StandardPythonInterpreter.PYTHON38,
                StandardPythonInterpreter.PYTHON39, StandardPythonInterpreter.PYTHON310, StandardPythonInterpreter.PYTHON311, StandardPythonInterpreter.PYTHON312, StandardPythonInterpreter.PYTHON313, StandardPythonInterpreter.PYTHON314);
            pythonPluginEnvDesc.corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.AUTO;

            return pythonPluginEnvDesc;
        }
    }

    public static class RPluginEnvDesc extends AbstractPluginEnvDesc {
    }

    //endregion plugin env models

    //region business-app env models

    public static abstract class AbstractBusinessAppEnvDesc {
        /**
         * Same three flags as the plugin base, declared separately for business apps.
         */
        public boolean forceConda;
        public boolean installCorePackages;
        public boolean installJupyterSupport;
    }

    public static class PythonBusinessAppEnvDesc extends AbstractBusinessAppEnvDesc {
        public List<StandardPythonInterpreter> acceptedPythonInterpreters = Lists.newArrayList();
        public PythonEnvDesc.CorePythonPackagesSet corePackagesSet;

        /**
         * Same defaults as the plugin version except that the accepted list stops at PYTHON313,
         * giving eight interpreters.
         */
        public static PythonBusinessAppEnvDesc createNewWithDefaults() {
            PythonBusinessAppEnvDesc pythonBusinessAppEnvDesc = new PythonBusinessAppEnvDesc();

            pythonBusinessAppEnvDesc.acceptedPythonInterpreters = Lists.newArrayList(
                StandardPythonInterpreter.PYTHON36, StandardPythonInterpreter.PYTHON37, StandardPythonInterpreter.PYTHON38,
                StandardPythonInterpreter.PYTHON39, StandardPythonInterpreter.PYTHON310, StandardPythonInterpreter.PYTHON311, StandardPythonInterpreter.PYTHON312, StandardPythonInterpreter.PYTHON313);
            pythonBusinessAppEnvDesc.corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.AUTO;

            return pythonBusinessAppEnvDesc;
        }
    }

    public static class RBusinessAppEnvDesc extends AbstractBusinessAppEnvDesc {
    }

    //endregion business-app env models
    
    
    //region code-env-resources model
    
    public static enum EnvVariableType {
        /**
         * RAW_STRING values are passed through as they are; RELATIVE_PATH values are joined to a
         * root by the two resolve methods below.
         */
        RAW_STRING,
        RELATIVE_PATH
    }

    /**
     * Examples:
     * { "type":"RAW_STRING", "value":"foo" }
     * { "type":"RELATIVE_PATH", "value":"bar/baz" }
     */
    public static class ResourcesEnvVariable {
        /**
         * Private, yet read directly by CodeEnvResourcesEnvVariables, which Java allows because
         * both are nested in the same top-level class.
         */
        private String value;
        private EnvVariableType type;
    }

    /**
     * Example of contents of a 'resources_env.json' file:
     * {
     *   "variables": {
     *     "ONEVAR": { "value":"foo/bar", "type": "RELATIVE_PATH" },
     *     "OTHERVAR": { "value":"BAZ", "type": "RAW_STRING" }
     *   }
     * }
     */
    public static class CodeEnvResourcesEnvVariables {
        /**
         * Keyed by environment variable name, as in the JSON example above.
         */
        public Map<String, ResourcesEnvVariable> variables = new HashMap<>();

        /**
         * Returns a new map of name to final value. RAW_STRING values are copied unchanged;
         * RELATIVE_PATH values go through DKUFileUtils.getWithin against root and are stored as an
         * absolute path. A variable with a null type makes the switch throw NullPointerException.
         */
        public Map<String, String> resolve(final File root) {
            Map<String, String> resolvedEnvVariables = new HashMap<String, String>();
            variables.forEach((name, resourcesEnvVariable) -> {
                switch (resourcesEnvVariable.type) {
                case RAW_STRING:
                    resolvedEnvVariables.put(name,resourcesEnvVariable.value);
                    break;
                case RELATIVE_PATH:
                	resolvedEnvVariables.put(name,DKUFileUtils.getWithin(root, resourcesEnvVariable.value).getAbsolutePath());
                    break;
                }
            });
            return resolvedEnvVariables;
        }
        
        /**
         * String-based variant that joins relative values with PathUtils.concatLNT. The
         * absolute-path check runs only when a RELATIVE_PATH variable is met, so a relative path
         * passes if all variables are RAW_STRING. When it throws, the partly filled map is
         * discarded.
         */
        public Map<String, String> resolveUnsafe(final String path) {
            Map<String, String> resolvedEnvVariables = new HashMap<String, String>();
            variables.forEach((name, resourcesEnvVariable) -> {
                switch (resourcesEnvVariable.type) {
                case RAW_STRING:
                    resolvedEnvVariables.put(name,resourcesEnvVariable.value);
                    break;
                case RELATIVE_PATH:
                	// Relative paths are only resolved against an absolute root path
                	if (!path.startsWith("/")) {
                		throw new IllegalArgumentException("Path should be absolute, i.e. start with '/'.");
                	}
                	resolvedEnvVariables.put(name, PathUtils.concatLNT(path, resourcesEnvVariable.value));
                    break;
                }
            });
            return resolvedEnvVariables;
        }
        
    }
    
    /**
     * Contents of a 'models_meta.json' file, keyed by model name.
     */
    public static class CodeEnvResourcesModelsMeta {
        /**
         * The field name keeps the snake_case key of the JSON file so it binds directly; models
         * are keyed by name.
         */
        public Map<String, SentenceEmbeddingModelMeta> sentence_transformers = new HashMap<>();

        /**
         * Reports model counts under a camelCase key, e.g. two sentence-transformer models give
         * {"sentenceTransformers": 2}.
         */
        public Map<String, Integer> getResourcesModelsMetaSizes() {
            Map<String, Integer> resourcesModelsMetaSizes = new HashMap<>();
            resourcesModelsMetaSizes.put("sentenceTransformers", this.sentence_transformers.size());

            return resourcesModelsMetaSizes;
        }
    }
    
    //endregion code-env-resources model
    
    private static DKULogger logger = DKULogger.getLogger("dku.codeenvs");

    /**
     * Picks the core packages set for AUTO, with conda only mattering for PYTHON310. The conda
     * check must come first: PYTHON310 with conda gives PANDAS14, without conda PANDAS13.
     * Interpreters not listed, including PYTHON36 to PYTHON38 and null, fall through to PANDAS11.
     * The choice is logged.
     */
    public static PythonEnvDesc.CorePythonPackagesSet getAutoCorePackagesSet(StandardPythonInterpreter pythonInterpreter, boolean conda) {
	final PythonEnvDesc.CorePythonPackagesSet autoCorePackageSet;
	if (conda && pythonInterpreter == StandardPythonInterpreter.PYTHON310) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS14;
	} else if ((pythonInterpreter == StandardPythonInterpreter.PYTHON27) || (pythonInterpreter == StandardPythonInterpreter.PYTHON35)) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
	} else if ((pythonInterpreter == StandardPythonInterpreter.PYTHON39) || (pythonInterpreter == StandardPythonInterpreter.PYTHON310)) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS13;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON311) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS15;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON312) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS21;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON313) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS22;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON314) {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS23;
	} else {
	    autoCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS11;
	}
	logger.infoV("getAutoCorePackageSet, interpreter=%s conda=%s -> %s", pythonInterpreter, conda, autoCorePackageSet);
	return autoCorePackageSet;
    }

    /**
     * Picks the set for DEFAULT from the interpreter alone. Every interpreter after PYTHON38, plus
     * null, falls through to PANDAS23; so PYTHON312 gets PANDAS23 here but PANDAS21 from
     * getAutoCorePackagesSet.
     */
    public static PythonEnvDesc.CorePythonPackagesSet getDefaultCorePackagesSet(StandardPythonInterpreter pythonInterpreter) {
	final PythonEnvDesc.CorePythonPackagesSet defaultCorePackageSet;
	if ((pythonInterpreter == StandardPythonInterpreter.PYTHON27) || (pythonInterpreter == StandardPythonInterpreter.PYTHON35)) {
	    defaultCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON36) {
	    defaultCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS11;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON37) {
	    defaultCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS13;
	} else if (pythonInterpreter == StandardPythonInterpreter.PYTHON38) {
	    defaultCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS20;
	}
	else {
	    defaultCorePackageSet = PythonEnvDesc.CorePythonPackagesSet.PANDAS23;
	}
	logger.infoV("getDefaultCorePackageSet, interpreter=%s -> %s", pythonInterpreter, defaultCorePackageSet);
	return defaultCorePackageSet;
    }


    /**
     * Root folder names for design-node and automation envs.
     */
    public final static String DESIGN_CODE_ENVS = "code-envs";
    public final static String AUTOMATION_CODE_ENVS = "acode-envs";
    public final static String DESC_FOLDER_NAME = "desc";
    /**
     * Also read by withOutdatedRequirementsWarning to find the reference requirements file inside
     * the internal env's resource spec folder.
     */
    public final static String SPEC_FOLDER_NAME = "spec";
    public final static String LINKS_FOLDER_NAME = "links";
    public final static String ACTUAL_FOLDER_NAME = "actual";
    public final static String ENV_FOLDER_NAME = "env";
    public final static String RESOURCES_FOLDER_NAME = "resources";
    /**
     * Holds the environment variables of the resources, see CodeEnvResourcesEnvVariables.
     */
    public final static String RESOURCES_ENV_JSON_FILE_NAME = "resources_env.json";
    
    /**
     * File parsed into CodeEnvResourcesModelsMeta.
     */
    public final static String RESOURCES_MODELS_META_JSON_FILE_NAME = "models_meta.json";
    
    /**
     * Init script that shouldRunResourcesInitScript refers to.
     */
    public final static String RESOURCES_INIT_SCRIPT_FILE_NAME = "resources_init.py";
    public final static String DESC_JSON_FILE_NAME = "desc.json";
    public final static String ENV_JSON_FILE_NAME = "env.json";
    /**
     * File name for the conda environment spec.
     */
    public final static String CONDA_SPEC_FILE_NAME = "environment.spec";
    public static final String VERSIONS_FOLDER_NAME = "versions";
    public static final String ENV_DRAFT_CONFIG_FILE_NAME = "draft_config.json";
    /**
     * Version name that EnvFullRef uses when none is given.
     */
    public static final String LATEST_VERSION = "Latest";
}
