package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvSettings;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvInfo;
import com.daltetra.dip.code.CodeEnvModel.PythonInterpreterChange;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.codestudio.template.ICodeStudioTemplatesService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.CodeEnvChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsService {
    @Autowired
    private FutureService futureService;
    @Autowired
    private DesignNodeCodeEnvsAccessService accessService;
    @Autowired
    private IPubSubService pubSubService;
    @Autowired
    private ICodeStudioTemplatesService codeStudioTemplatesService;

    /************************
     *
     * UI generation
     *
     *************************/

    public DesignUIREnv getREnvForUI(String envName, boolean withKernelSpec) throws IOException {
        // Builds the UI view of an R env from its desc.json and, for managed modes, from its
        // actual and spec files.
        DesignUIREnv upe = new DesignUIREnv();
        upe.envName = envName;
        upe.envLang = EnvLang.R;
        try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            String folderName = EnvLang.R.getFolderName();
            upe.desc = (REnvDesc) t.readObjectUnsafe(new RelFile(folderName, envName, "desc.json"), REnvDesc.class);
            upe.deploymentMode = ((REnvDesc)upe.desc).deploymentMode;
            upe.owner = ((REnvDesc)upe.desc).owner;
            upe.usableByAll = ((REnvDesc)upe.desc).usableByAll;
            upe.permissions = ((REnvDesc)upe.desc).permissions;
            setContainerConfigurationForEnv(upe, upe.desc);
            // An externally named conda env gets no local folder, so path stays null.
            if(((REnvDesc)upe.desc).deploymentMode != CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                upe.path = actualEnvFolder(EnvLang.R, envName).getAbsolutePath();
            }

            // Only the managed modes have actual and spec files. For other modes the package lists
            // stay unset.
            if(((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                    || ((REnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
                upe.actualCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "actual", "environment.spec"));
                upe.actualPackageList = readIfExists(t, new RelFile(folderName, envName, "actual", EnvLang.R.getPackageFileName()));
                upe.specCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "spec", "environment.spec"));
                upe.specPackageList = readIfExists(t, new RelFile(folderName, envName, "spec", EnvLang.R.getPackageFileName()));

                // For a conda env both the conda and the plain R mandatory lists are filled.
                // getMandatoryPackagesList returns only one of them.
                if(((REnvDesc)upe.desc).installCorePackages) {
                    if(((REnvDesc)upe.desc).conda) {
                        upe.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(upe.desc);
                    }
                    upe.mandatoryPackageList = CodeEnvPackageSystems.R.getMandatoryPackageList(upe.desc);
                }
            }
        }

        // The kernel spec is looked up after the read transaction has closed.
        if(withKernelSpec) {
            addKernelSpecNameIfExists(envName, upe);
        }
        return upe;
    }


    /**
     * Builds the UI view of a Python env from its desc.json and, for managed modes, from its
     * actual and spec files.
     */
    public DesignUIPythonEnv getPythonEnvForUI(String envName, boolean withKernelSpec) throws IOException {
        DesignUIPythonEnv upe = new DesignUIPythonEnv();
        upe.envName = envName;
        upe.envLang = EnvLang.PYTHON;
        try(Transaction t = accessService.getTransactionProvider().retrieveOrBeginRead()) {
            String folderName = EnvLang.PYTHON.getFolderName();
            upe.desc = (PythonEnvDesc) t.readObject(new RelFile(folderName, envName, "desc.json"), PythonEnvDesc.class);
            // The legacy default is set only on the returned object. This read transaction never
            // writes it back to desc.json.
            if(((PythonEnvDesc)upe.desc).corePackagesSet == null) {
                // Bad luck for you, you get the legacy of 0.23
                ((PythonEnvDesc)upe.desc).corePackagesSet = PythonEnvDesc.CorePythonPackagesSet.LEGACY_PANDAS023;
            }
            upe.deploymentMode = ((PythonEnvDesc)upe.desc).deploymentMode;
            upe.owner = ((PythonEnvDesc)upe.desc).owner;
            upe.usableByAll = ((PythonEnvDesc)upe.desc).usableByAll;
            upe.permissions = ((PythonEnvDesc)upe.desc).permissions;
            upe.rebuildDependentCodeStudioTemplates = ((PythonEnvDesc)upe.desc).rebuildDependentCodeStudioTemplates;
            upe.upstreamPreset = ((PythonEnvDesc)upe.desc).upstreamPreset;
            setContainerConfigurationForEnv(upe, upe.desc);
            upe.predefinedContainerHooks = ((PythonEnvDesc)upe.desc).predefinedContainerHooks;
            // An externally named conda env gets no local folder, so path stays null.
            if(((PythonEnvDesc)upe.desc).deploymentMode != CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
                upe.path = actualEnvFolder(EnvLang.PYTHON, envName).getAbsolutePath();
            }

            // Only the managed modes have actual and spec files. For other modes info, the package
            // lists and the init script stay unset.
            if(((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                    || ((PythonEnvDesc)upe.desc).deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
                upe.info = (PythonEnvInfo) t.readObjectUnsafe(new RelFile(folderName, envName, "actual", "info.json"), PythonEnvInfo.class);
                upe.actualCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "actual", "environment.spec"));
                upe.actualPackageList = readIfExists(t, new RelFile(folderName, envName, "actual", EnvLang.PYTHON.getPackageFileName()));
                upe.specCondaEnvironment = readIfExists(t, new RelFile(folderName, envName, "spec", "environment.spec"));
                upe.specPackageList = readIfExists(t, new RelFile(folderName, envName, "spec", EnvLang.PYTHON.getPackageFileName()));
                upe.resourcesInitScript = readIfExists(t, new RelFile(folderName, envName, "spec", "resources_init.py"));

                // For a conda env both lists are filled: the conda one and the pip one.
                // getMandatoryPackagesList returns only one of the two.
                if(((PythonEnvDesc)upe.desc).installCorePackages) {
                    if(((PythonEnvDesc)upe.desc).conda) {
                        upe.mandatoryCondaEnvironment = CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(upe.desc);
                    }
                    upe.mandatoryPackageList = CodeEnvPackageSystems.PIP.getMandatoryPackageList(upe.desc);
                }
            }
        }

        // The kernel spec is looked up after the read transaction has closed.
        if(withKernelSpec) {
            addKernelSpecNameIfExists(envName, upe);
        }
        return upe;
    }

    /**
     * Returns the conda list for conda envs and the plain list otherwise. It returns "" when
     * installCorePackages is false or the desc is neither Python nor R.
     */
    public String getMandatoryPackagesList(AbstractEnvDesc desc) throws IOException {
        String mandatoryPackagesList = "";
        if (desc instanceof PythonEnvDesc && ((PythonEnvDesc) desc).installCorePackages) {
            if (desc.conda) {
                mandatoryPackagesList = CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(desc);
            } else {
                mandatoryPackagesList = CodeEnvPackageSystems.PIP.getMandatoryPackageList(desc);
            }
        } else if (desc instanceof REnvDesc && ((REnvDesc) desc).installCorePackages) {
            if (desc.conda) {
                mandatoryPackagesList = CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(desc);
            } else {
                mandatoryPackagesList = CodeEnvPackageSystems.R.getMandatoryPackageList(desc);
            }
        }

        return mandatoryPackagesList;
    }


    /**
     * Copies the editable fields of the UI object onto the stored desc and writes the spec files.
     * Owner and permissions change only when mayUpdatePermissions is true.
     */
    public void saveEnvForUI(AuthCtx authCtx, EnvLang envLang, String envName, AbstractDesignUIEnv<?> due, boolean mayUpdatePermissions) throws IOException {
        // Security settings are read before the write transaction opens, so they are not part of
        // it.
        GeneralSettingsDAO.SecuritySettings securitySettings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().security;

        RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");


        /* Open global transaction */
        try(RWTransaction t = accessService.getTransactionProvider().beginWrite(authCtx)) {

            // 1. We need to update the desc with specific properties of the UI Env or Python Env
            //    Same for pip and conda packages, if present

            switch(envLang) {
                case PYTHON:
                    DesignUIPythonEnv upe = (DesignUIPythonEnv) due;
                    PythonEnvDesc desc = (PythonEnvDesc) t.readObjectUnsafe(descFile, PythonEnvDesc.class);

                    if(mayUpdatePermissions) {
                        // Owner and permissions are only updated when allowed
                        desc.owner = ((PythonEnvDesc)upe.desc).owner;
                        desc.usableByAll = upe.usableByAll;
                        desc.permissions = upe.permissions;
                    }

                    desc.externalCondaEnvName = due.externalCondaEnvName;

                    desc.useReferenceSpec = ((PythonEnvDesc)upe.desc).useReferenceSpec;
                    // Every other field is assigned directly; only envSettings goes through
                    // JSON.deepCopy.
                    desc.envSettings = (CodeEnvSettings) JSON.deepCopy(((PythonEnvDesc)upe.desc).envSettings);
                    desc.yarnPythonBin = ((PythonEnvDesc)upe.desc).yarnPythonBin;
                    desc.installCorePackages = ((PythonEnvDesc)upe.desc).installCorePackages;
                    desc.corePackagesSet = ((PythonEnvDesc)upe.desc).corePackagesSet;
                    desc.installJupyterSupport = ((PythonEnvDesc)upe.desc).installJupyterSupport;
                    desc.rebuildDependentCodeStudioTemplates = upe.rebuildDependentCodeStudioTemplates;
                    desc.dockerImageResources = ((PythonEnvDesc)upe.desc).dockerImageResources;

                    // A history entry is added only when the interpreter differs; it keeps the old
                    // interpreter and the spec package list as stored before this save. This read
                    // must stay above the spec write further down, or the entry would record the
                    // new list.
                    if (desc.pythonInterpreter != ((PythonEnvDesc)upe.desc).pythonInterpreter) {
                        desc.pythonInterpreterChangeHistory.add(new PythonInterpreterChange(desc.pythonInterpreter, t.readStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName())), System.currentTimeMillis()));
                    }
                    desc.pythonInterpreter = ((PythonEnvDesc)upe.desc).pythonInterpreter;
                    desc.customInterpreter = ((PythonEnvDesc)upe.desc).customInterpreter;

                    desc.predefinedContainerHooks = ((PythonEnvDesc)upe.desc).predefinedContainerHooks;
                    // This copies the ten container and Dockerfile fields from upe.desc. The next
                    // four lines then overwrite four of them with the top-level UI values, so for
                    // those four the UI object wins over its desc.
                    setContainerConfigurationForEnv(desc, upe.desc);
                    desc.allContainerConfs = upe.allContainerConfs;
                    desc.containerConfs = upe.containerConfs;
                    desc.allSparkKubernetesConfs = upe.allSparkKubernetesConfs;
                    desc.sparkKubernetesConfs = upe.sparkKubernetesConfs;
                    desc.upstreamPreset = upe.upstreamPreset;

                    // The API node resource update flag follows the UI only when code env
                    // resources are enabled in the security settings.
                    if (securitySettings.enableCodeEnvResources) {
                        desc.updateResourcesApiNode = ((PythonEnvDesc)upe.desc).updateResourcesApiNode;
                    } else {
                        // ensure that the runtime flag is set to false
                        desc.updateResourcesApiNode = false;
                    }

                    t.writeObject(descFile, desc);

                    if(upe.specCondaEnvironment != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), upe.specCondaEnvironment);
                    }
                    if(upe.specPackageList != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), upe.specPackageList);
                    }
                    // Unlike the two spec files above, resources_init.py is written even when the
                    // UI value is null.
                    t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "resources_init.py"), upe.resourcesInitScript);

                    break;

                case R:
                    DesignUIREnv upe2 = (DesignUIREnv) due;
                    REnvDesc desc2 = (REnvDesc) t.readObjectUnsafe(descFile, REnvDesc.class);

                    if(mayUpdatePermissions) {
                        // Owner and permissions are only updated when allowed
                        desc2.owner = ((REnvDesc)upe2.desc).owner;
                        desc2.usableByAll = upe2.usableByAll;
                        desc2.permissions = upe2.permissions;
                    }

                    desc2.externalCondaEnvName = due.externalCondaEnvName;

                    desc2.envSettings = (CodeEnvSettings) JSON.deepCopy(((REnvDesc)upe2.desc).envSettings);
                    desc2.yarnRBin = ((REnvDesc)upe2.desc).yarnRBin;
                    desc2.installCorePackages = ((REnvDesc)upe2.desc).installCorePackages;
                    desc2.installJupyterSupport = ((REnvDesc)upe2.desc).installJupyterSupport;
                    // As in the Python branch, the next four lines overwrite what this call copied
                    // from the desc.
                    setContainerConfigurationForEnv(desc2, upe2.desc);
                    desc2.allContainerConfs = upe2.allContainerConfs;
                    desc2.containerConfs = upe2.containerConfs;
                    desc2.allSparkKubernetesConfs = upe2.allSparkKubernetesConfs;
                    desc2.sparkKubernetesConfs = upe2.sparkKubernetesConfs;

                    // The R branch has no interpreter, hooks or resources script, so it writes
                    // fewer fields and no resources_init.py.
                    t.writeObject(descFile, desc2);

                    if(upe2.specCondaEnvironment != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", "environment.spec"), upe2.specCondaEnvironment);
                    }
                    if(upe2.specPackageList != null) {
                        t.writeStringUTF8(new RelFile(envLang.getFolderName(), envName, "spec", envLang.getPackageFileName()), upe2.specPackageList);
                    }
                    break;
            }

            // 2. Commit the stuff

            t.commit("Updated settings of code env " + envName);
        }
    }

    /**
     * Used both ways: from a stored desc into a UI object and from a UI object into a stored desc.
     * All ten fields are plain assignments.
     */
    private <TTargetDesc extends ContainerConfBearingDesc,TSourceDesc extends ContainerConfBearingDesc> void setContainerConfigurationForEnv(TTargetDesc targetEnvDesc, TSourceDesc sourceEnvDesc) {
        targetEnvDesc.allContainerConfs = sourceEnvDesc.allContainerConfs;
        targetEnvDesc.containerConfs = sourceEnvDesc.containerConfs;
        targetEnvDesc.allSparkKubernetesConfs = sourceEnvDesc.allSparkKubernetesConfs;
        targetEnvDesc.sparkKubernetesConfs = sourceEnvDesc.sparkKubernetesConfs;
        targetEnvDesc.dockerfileAtStart = sourceEnvDesc.dockerfileAtStart;
        targetEnvDesc.dockerfileBeforePackages = sourceEnvDesc.dockerfileBeforePackages;
        targetEnvDesc.dockerfileAfterCondaPackages = sourceEnvDesc.dockerfileAfterCondaPackages;
        targetEnvDesc.dockerfileAfterPackages = sourceEnvDesc.dockerfileAfterPackages;
        targetEnvDesc.dockerfileAtEnd = sourceEnvDesc.dockerfileAtEnd;
        targetEnvDesc.containerCacheBustingLocation = sourceEnvDesc.containerCacheBustingLocation;
    }

    /* Update of the envs themselves according to their spec */

    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName, final CodeEnvUpdateSettings updateSettings) throws Exception {
        // No plugin id, and no code studio template rebuild.
        return startUpdateEnvAccordingToSpec(authCtx, language, envName, updateSettings, null, false);
    }

    public FutureResponse<EnvUpdateResult> startUpdateEnvAccordingToSpec(final AuthCtx authCtx, final EnvLang language, final String envName, final CodeEnvUpdateSettings updateSettings,
                                                                         final String pluginId, boolean rebuildCodeStudioTemplate) throws Exception {
        // The existence check runs in the caller's thread, so a missing env fails here before any
        // future is started.
        accessService.checkEnvExists(language, envName);

        // The builder is shared between compute and getLog, so the log can be read while the
        // update runs.
        final DKUtils.SmartLogTailBuilder tailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<EnvUpdateResult>(authCtx) {
            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult envUpdateResult = updateEnvAccordingToSpec(authCtx, language, envName, updateSettings, pluginId, tailBuilder, false, false);
                // The event and the template rebuild happen only when the update returns without
                // throwing.
                pubSubService.publish(new CodeEnvChangedEvent(envName, CodeEnvChangedEvent.ActionType.UPDATED, authCtx.getIdentifier()));
                if (rebuildCodeStudioTemplate) {
                    // The env is read again after the update, so the rebuild sees the desc as it
                    // is once the update is done.
                    ContainerConfBearingDesc env = getDesignUIEnv(authCtx, language, envName);
                    codeStudioTemplatesService.rebuildLinkedCodeStudioTemplate(authCtx, envUpdateResult, env, language, envName);
                }
                return envUpdateResult;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("update_python_env", "Update " + language + " environment: " + envName);
            }

            @Override
            public SmartLogTail getLog() {
                return tailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<EnvUpdateResult>>(){});
    }
}
