/*
 * Builds the Docker build context for an API service deployment and then drives the image build
 * from it. prepareDockerImageContext creates a per-build encryption key first, because both
 * preparation steps that follow encrypt with it. The first step unpacks every mapped package
 * generation, validates the connections it needs, and collects one Dockerfile fragment per
 * distinct code environment. The second writes the server configuration with re-encrypted
 * connection secrets. buildAndPushDockerImage later hands the returned directory and the names
 * from ImageNameTags to an ImageBuilder.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSettingsProvider;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.images.APIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.BaseDockerFilePreparer;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.FileSymmetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.EndpointWithConnections;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.ServiceState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance fields are the injected collaborators; each build's state
 * is passed through arguments and directories, not stored on the service.
 */
@Service
public class APIDeployerImageBuilderService {

    /**
     * Name of the file in the context directory that receives the concatenated code-environment
     * Dockerfile fragments written at the end of commonPrepareDockerImageContext.
     */
    public static final String CODE_ENVS_BUILD = "Docker.code_envs_build";
    /**
     * Install directory inside the image; the preparer's virtualenv script, Python package dir and
     * R script dir all sit under it, so changing it moves all three.
     */
    public static final String POD_DKUINSTALLDIR = "/opt/daltetra/installdir";

    @Autowired
    PublishedAPIServicesService publishedAPIServicesService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    @Autowired
    GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    AutomationNodeCodeEnvsService automationNodeCodeEnvsService;

    @Autowired
    CodeEnvSettingsProvider codeEnvSettingsProvider;

    /**
     * Lowercases with an English locale so the result does not depend on the JVM's default locale,
     * and turns underscores into hyphens, e.g. "My_Dep" becomes "my-dep"; null or empty input
     * comes back unchanged.
     */
    public static String sanitizeDeploymentId(String deploymentId) {
        if (StringUtils.isEmpty(deploymentId))
            return deploymentId;

        return deploymentId.toLowerCase(Locale.ENGLISH).replace('_', '-');
    }

    /**
     * Names computed once per build and then read by buildAndPushDockerImage; deploymentVersion is
     * always the same string as imageVersion.
     */
    public static class ImageNameTags {
        public final String imageName;
        public final String imageVersion;
        public final String deploymentVersion;
        public final String fullyQualifiedBaseImageName;
        public final String codeEnvImageName;

        public ImageNameTags(AbstractAPIDockerDeploymentInfra<?> infra, AbstractAPIServiceDockerDeployment deployment, VariablesContext vc) {
            // generateImageVersion is called only once here, and deploymentVersion reuses that
            // value instead of calling it a second time.
            AbstractAPIServiceDockerDeploymentConfigManager configManager = AbstractAPIServiceDockerDeploymentConfigManager.getConfigManager(infra, deployment, vc);
            this.imageName = configManager.getImageName();
            this.imageVersion = configManager.generateImageVersion();
            this.deploymentVersion = this.imageVersion;
            this.fullyQualifiedBaseImageName = resolveFullyQualifiedBaseImageName(infra);
            this.codeEnvImageName = configManager.getCodeEnvImageName();
        }

        /**
         * Cloud mode with any builder other than the in-cluster one uses the cloud rule; otherwise
         * the configured base image or a default tag is used, with a registry prefix only for the
         * in-cluster builder.
         */
        private static String resolveFullyQualifiedBaseImageName(AbstractAPIDockerDeploymentInfra<?> infra) {
            if (DKUApp.isCloudBehaviorEnabled()
                    && infra.imageBuildConfig.imageBuilderType != ImageBuilderUtils.ImageBuilderType.DKU_IN_CLUSTER) {
                return resolveFullyQualifiedBaseImageNameOnCloud(infra);
            } else {
                // A blank or whitespace-only baseImage falls back to the default tag built from
                // the sanitized version string.
                String imageTag = StringUtils.defaultIfBlank(
                        infra.imageBuildConfig.baseImage,
                        "dku-apideployer-apinode-base:dss-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages()
                );
                if(infra.imageBuildConfig.imageBuilderType == ImageBuilderUtils.ImageBuilderType.DKU_IN_CLUSTER) {
                    // Only the last field is null-guarded; dkuInClusterBuilderConfig and
                    // baseImageRegistryConfig must be non-null in this mode, and a blank URL falls
                    // back to the infra's registry host.
                    String repositoryURL = Optional
                        .ofNullable(infra.imageBuildConfig.dkuInClusterBuilderConfig.baseImageRegistryConfig.repositoryURL)
                        .filter(StringUtils::isNotBlank)
                        .orElseGet(infra::getRegistryHost);
                    return PathUtils.slashes(repositoryURL, false, true, true, "") + imageTag;
                } else {
                    return imageTag;
                }
            }
        }

        /**
         * Non-Kubernetes infras take the full name from a mandatory application parameter;
         * Kubernetes infras need both registry host and base tag, e.g. host H and tag T give
         * "H/T", and either one blank raises an error naming the infra.
         */
        public static String resolveFullyQualifiedBaseImageNameOnCloud(AbstractAPIDockerDeploymentInfra<?> infra) {
            if (AbstractDeploymentInfra.InfraType.K8S != infra.getInfraType()) {
                return ApplicationConfigurator.getParams().getNonEmptyMandParam("dku.cloud.fullyQualifiedBaseApiNodeImageName");
            }
            String registryHost = infra.getRegistryHost();
            String baseImageTag = infra.imageBuildConfig.baseImage;
            if (StringUtils.isBlank(registryHost))
                throw ErrorContext.isef("Registry host is not specified for infra '%s'", infra.id);
            if (StringUtils.isBlank(baseImageTag))
                throw ErrorContext.isef("Base image tag is not specified for infra '%s'", infra.id);
            return String.format("%s/%s", registryHost, baseImageTag);
        }
    }

    /**
     * Supplies in-image paths and the init-script rule to BaseDockerFilePreparer, which builds one
     * code environment's Dockerfile fragment.
     */
    public static class APIDeployerDockerFilePreparer extends BaseDockerFilePreparer {
        public APIDeployerDockerFilePreparer(
                CodeEnvModel.AbstractEnvDesc envDesc,
                GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
                CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData,
                String envName,
                String envVersion,
                String envDir) {
            super(envDesc, envSettings, specData, envName, envVersion, envDir);
        }

        @Override
        protected VirtualEnvParams getVirtualEnvParams() {
            // Both the virtualenv creation script and the base Python binary are paths inside the
            // built image, not on the host running this code.
            return new VirtualEnvParams(
                    APIDeployerImageBuilderService.POD_DKUINSTALLDIR + "/scripts/_create-virtualenv.sh",
                    "/home/daltetra/data/bin/python"
            );
        }

        @Override
        protected String getPythonBasePackageDir() {
            return APIDeployerImageBuilderService.POD_DKUINSTALLDIR + "/python";
        }

        /**
         * The init script runs at image build only when updateResourcesApiNode is false; with it
         * true this returns false.
         */
        @Override
        protected boolean shouldRunInitScriptWhenBuildingImage(CodeEnvModel.PythonEnvDesc envDesc) {
            return !envDesc.updateResourcesApiNode;
        }

        @Override
        protected String getRScriptRootDir() {
            return APIDeployerImageBuilderService.POD_DKUINSTALLDIR + "/resources/code-envs/r";
        }
    }

    /**
     * Fetches one published package generation and unzips it into gensDir/<generation>; the caller
     * reads config.json from that folder afterwards, so extraction must come first.
     */
    private void syncGeneration(AbstractAPIServiceDeployment deployment, File contextDir, File gensDir, String generation)
        throws IOException {

        logger.info("Prepare sync of package version " + generation);
        File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, generation);

        // With no permissions, anyMatch is false, so an empty list counts as no deployer-query
        // permission.
        boolean hasAPermissionToQueryThroughDeployer = deployment.auth.permissions.stream()
                .anyMatch(permission -> permission.queryThroughDeployer);

        File authReadyPackageFile;
        // The raw package is used only for INHERIT_DEV auth with no deployer-query permission; any
        // other mode or any such permission builds an auth-ready copy under
        // contextDir/tmp-authready.
        if (deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV && !hasAPermissionToQueryThroughDeployer) {
            authReadyPackageFile = sourcePackageFile;
        } else {
            authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, new File(contextDir, "tmp-authready"), deployment, generation);
        }

        logger.info("  Will sync package " + authReadyPackageFile);

        File genDir = new File(gensDir, generation);
        ZipUnzipDir.extractFolder(authReadyPackageFile, genDir);
    }

    /**
     * Generates a key at server-config/configkey.json inside the context, so the image carries its
     * own key; the key is written before the provider is built from that file, and a new key is
     * generated on each call.
     */
    private RegularPasswordEncryptionService initializeAndGetDockerImagePasswordEncryptionService(File contextDir) throws Exception {
        File serverConfig = new File(contextDir, "server-config");
        File keyFile = new File(serverConfig.getAbsolutePath() + "/configkey.json");
        FileSymmetricKeyBasedPasswordEncryptionProvider.generateKey(keyFile);
        FileSymmetricKeyBasedPasswordEncryptionProvider apiNodeProvider = new FileSymmetricKeyBasedPasswordEncryptionProvider(keyFile);
        return RegularPasswordEncryptionService.withExplicitProvider(apiNodeProvider);
    }

    /**
     * Collects the connections with encrypted fields from the remapped map plus the bundled
     * connection, then moves each from the platform key to the image key.
     */
    private void encryptConnectionsWithNewApiNodeKey(AuthCtx authCtx,
                                                     RegularPasswordEncryptionService dockerImagePasswordEncryptionService,
                                                     LambdaServerConfig lsc) throws Exception {
        Collection<ConnectionWithEncryptedFields> connectionsWithEncryptedValues = lsc
                .remappedConnections
                .values()
                .stream()
                .filter(ConnectionWithEncryptedFields.class::isInstance)
                .map(c -> (ConnectionWithEncryptedFields) c)
                .collect(Collectors.toSet());
        // The bundled connection is handled apart from the map, so it is re-encrypted even though
        // it is not among remappedConnections' values.
        if(lsc.bundledConnection instanceof ConnectionWithEncryptedFields) {
            connectionsWithEncryptedValues.add((ConnectionWithEncryptedFields) lsc.bundledConnection);
        }
        for(ConnectionWithEncryptedFields connection: connectionsWithEncryptedValues) {
            // Decryption with the platform's service must precede re-encryption, since
            // encryptFields works on the plaintext values.
            connection.decryptFields(authCtx, passwordEncryptionService);
            // The write transaction opened by beginWriteAsDSS is closed by try-with-resources even
            // if encryptFields throws; the current security settings are read through getUnsafe.
            try(Transaction ignored = this.transactionService.beginWriteAsDSS()) {
                connection.encryptFields(authCtx, dockerImagePasswordEncryptionService, generalSettingsDAO.getUnsafe().security);
            }
        }
    }

    /**
     * A service with no auth realm is skipped; keys already encrypted are left as they are.
     */
    private void encryptAuthKeysWithNewApiNodeKey(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServiceConfig serviceConfig) {
        if (serviceConfig.authRealm != null) {
            serviceConfig.authRealm.encryptKeysIfNotEncrypted(dockerImagePasswordEncryptionService);
        }
    }

    /**
     * Returns tmpDir/dockerbuildcontext after running, in order, key creation, package and
     * code-env preparation, server config, then the deployment's own resources and install ini;
     * all of it runs under the "Preparing packages" progress state, which the try block closes.
     */
    public File prepareDockerImageContext(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra<?> infra, AbstractAPIServiceDockerDeployment deployment, String targetServiceId, File tmpDir) throws Exception {
        File contextDir = new File(tmpDir, "dockerbuildcontext");
        DKUFileUtils.mkdirs(contextDir);

        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Preparing packages")) {
            RegularPasswordEncryptionService dockerImagePasswordEncryptionService = initializeAndGetDockerImagePasswordEncryptionService(contextDir);
            commonPrepareDockerImageContext(infra, deployment, targetServiceId, contextDir, dockerImagePasswordEncryptionService);
            commonPrepareServerConfigDirectory(authCtx, infra, deployment, targetServiceId, contextDir, dockerImagePasswordEncryptionService);
            deployment.prepareServerResources(infra, contextDir);
            deployment.prepareInstallIni(infra, contextDir);
        }
        return contextDir;
    }

    private void commonPrepareServerConfigDirectory(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra<?> infra,
                                                    AbstractAPIServiceDockerDeployment deployment, String targetServiceId,
                                                    File contextDir,
                                                    RegularPasswordEncryptionService dockerImagePasswordEncryptionService)
            throws Exception {
        File serverConfig = new File(contextDir, "server-config");

        // Fields are filled from JSON.deepCopy results, and these lsc values are the ones
        // re-encrypted and enriched below before server.json is written.
        LambdaServerConfig lsc = new LambdaServerConfig();
        lsc.codeEnvsSettings = JSON.deepCopy(infra.codeEnvsSettings);
        // Every value must be a DSSConnection or the cast throws; the merge function cannot fire
        // because entrySet keys are unique, and the HashMap supplier fixes the map type.
        lsc.remappedConnections = infra.remappedConnections
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> (DSSConnection) JSON.deepCopy((DSSConnection) e.getValue()),
                        (prev, next) -> next,
                        HashMap::new
                ));
        lsc.bundledConnection = JSON.deepCopy(infra.bundledConnection);
        // Both flags are logged and then copied so the build log records the choices baked into
        // server.json.
        logger.infoV("%s hiding of stacks and log tails in API error replies",
                infra.hideStackTracesAndLogTails ? "Enabling" : "Disabling");
        lsc.hideStackTracesAndLogTails = infra.hideStackTracesAndLogTails;
        logger.infoV("%s dku_http_request_metadata variable in python code",
                infra.enableDkuHttpRequestVariable ? "Enabling" : "Disabling");
        lsc.isRequestMetadataEnabled = infra.enableDkuHttpRequestVariable;

        // re-encrypt connection secrets with the image's own key before enriching the server config
        encryptConnectionsWithNewApiNodeKey(authCtx, dockerImagePasswordEncryptionService, lsc);

        // The manager is chosen for this infra and deployment with the deployer's connect and
        // socket timeouts; it enriches lsc using the image key, so it must run after re-encryption
        // and before server.json is written.
        AbstractAPIServiceDockerDeploymentManager manager = (AbstractAPIServiceDockerDeploymentManager) AbstractAPIServiceDockerDeploymentManager
                .getManagerForInfraAndDeployment(
                authCtx,
                infra,
                deployment,
                DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout()
        );
        manager.enrichLambdaServerConfig(dockerImagePasswordEncryptionService, lsc);
        JSON.prettyToFile(lsc, new File(serverConfig, "server.json"));

        // Endpoint overrides go to services/<targetServiceId>/<endpointId>.json; two overrides
        // with the same endpointId leave only the later file.
        File serviceDir = new File(serverConfig, "services/" + targetServiceId);
        DKUFileUtils.mkdirs(serviceDir);

        for (AbstractAPIServiceDeployment.OverrideEndpointServerSideConfig oessc : deployment.endpointsServerSideConfigs) {
            JSON.prettyToFile(oessc.config, new File(serviceDir, oessc.endpointId + ".json"));
        }

        // The license file from the data directory is copied next to server.json.
        FileUtils.copyFileToDirectory(DKUApp.getFile("config/license.json"), serverConfig);
    }

    // prepare context generic to all ways to deploy
    private void commonPrepareDockerImageContext(final AbstractAPIDockerDeploymentInfra<?> infra,
                                                 final AbstractAPIServiceDockerDeployment deployment,
                                                 String targetServiceId,
                                                 File contextDir,
                                                 RegularPasswordEncryptionService dockerImagePasswordEncryptionService) throws IOException, CodedException {

        // Layout built here is prebuilt-services/<targetServiceId>/ holding state.json and
        // gens/<generation> for each mapped generation.
        File prebuiltDir = new File(contextDir, "prebuilt-services");

        File serviceDir = new File(prebuiltDir, targetServiceId);
        DKUFileUtils.mkdirs(serviceDir);
        ServiceState ss = deployment.getDefaultServiceState();
        JSON.prettyToFile(ss, new File(serviceDir, "state.json"));

        File gensDir = new File(serviceDir, "gens");
        DKUFileUtils.mkdirs(gensDir);

        // A null mapping aborts with an illegal-argument error; an empty mapping passes and yields
        // no generation folders.
        if (deployment.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }
        // For each generation, unpack, parse its config.json, validate connections, encrypt auth
        // keys with the image key, and write the file back in place; the first failing check
        // aborts the whole preparation.
        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
            syncGeneration(deployment, contextDir, gensDir, mappingEntry.generation);

            File genDir = new File(gensDir, mappingEntry.generation);
            File genConfigFile = new File(genDir, "config.json");
            LambdaServiceConfig config = JSON.parseFile(genConfigFile, LambdaServiceConfig.class);

            checkIfMandatoryConnectionsAreSet(config, infra);
            encryptAuthKeysWithNewApiNodeKey(dockerImagePasswordEncryptionService, config);
            JSON.prettyToFile(config, genConfigFile);
        }

        // Deduplicated env copies end up in contextDir/tmp/codeenvs/<language info>/<md5>.
        File codeenvsDir = new File(contextDir, "tmp/");
        codeenvsDir = new File(codeenvsDir, "codeenvs");
        DKUFileUtils.mkdirs(codeenvsDir);

        // One buffer gathers fragments for both languages, Python first and then R, in the List.of
        // order.
        StringBuilder buildCodeEnv = new StringBuilder();
        for (CodeEnvModel.EnvLang envLang : List.of(CodeEnvModel.EnvLang.PYTHON, CodeEnvModel.EnvLang.R)) {
            // Scans all extracted generations under prebuiltDir for directories named "<language
            // info>-env-desc".
            List<File> endpointCodeEnvDirs = DKUFileUtils.recursiveListFiles(prebuiltDir, file -> {
                    return file.isDirectory() && StringUtils.equals(envLang.getLanguageInfo() + "-env-desc", file.getName());
            });
            File languageCodeenvsDir = new File(codeenvsDir, envLang.getLanguageInfo());
            DKUFileUtils.mkdirs(languageCodeenvsDir);

            // Both sets restart for each language, so deduplication by hash and hook tracking
            // apply only within one language.
            Set<String> addedCodeEnvHashes = new HashSet<>();

            Set<CodeEnvModel.PredefinedContainerHookType> addedHooks = new HashSet<>();
            // Read once per language; absent means false, which disables the hook injection below.
            boolean deprecatedPythonSupport = DKUApp
                .getProperty("dku.apinode.pythoncodeenvs.supportdeprecatedpython", false);

            for (File curEndpointCodeEnvDir : endpointCodeEnvDirs) {
                // The directory's MD5 identifies identical environments across endpoints and
                // generations; it also serves as the env name and the global-code-envs/<md5> path.
                String md5 = DKUFileUtils.digestDirectoryMD5(curEndpointCodeEnvDir);

                if (!addedCodeEnvHashes.contains(md5)) {
                    addedCodeEnvHashes.add(md5);
                    logger.infoV(
                            "Adding to Dockerfile the commands to build the %s code environment in path %s, with hash %s.",
                            envLang.getLanguageInfo(),
                            curEndpointCodeEnvDir.getCanonicalPath(),
                            md5);

                    // The copy is taken before desc.json is parsed, so later edits to the
                    // in-memory desc never reach the copied file.
                    DKUFileUtils.copyDirectory(curEndpointCodeEnvDir, new File(languageCodeenvsDir, md5));

                    try {
                        CodeEnvModel.AbstractEnvDesc envDesc;
                        switch(envLang){
                        case PYTHON:
                            CodeEnvModel.PythonEnvDesc pythonEnvDesc = JSON.parseFile(
                                DKUFileUtils.getWithin(curEndpointCodeEnvDir,
                                    "desc.json"), CodeEnvModel.PythonEnvDesc.class);

                            // clear the cache-busting location from the desc
                            pythonEnvDesc.containerCacheBustingLocation = null;


                            // A hook named "<interpreter>_SUPPORT" is added when the flag is on,
                            // the interpreter is in the PYTHON36 to PYTHON39 range as judged by
                            // isInRange, the desc lacks it, and no earlier env of this language
                            // got it; e.g. PYTHON36 gives PYTHON36_SUPPORT, and only the first
                            // such env receives it.
                            if (deprecatedPythonSupport
                                    && pythonEnvDesc.pythonInterpreter
                                        .isInRange(StandardPythonInterpreter.PYTHON36,
                                                StandardPythonInterpreter.PYTHON39)
                                    &&
                                pythonEnvDesc
                                        .predefinedContainerHooks
                                        .stream()
                                        .noneMatch(hook -> hook.type.name()
                                                .equals(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT"))
                                    && !addedHooks.contains(CodeEnvModel.PredefinedContainerHookType
                                            .valueOf(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT"))
                            ) {
                                CodeEnvModel.PredefinedContainerHook hook = new CodeEnvModel.PredefinedContainerHook();
                                // valueOf throws IllegalArgumentException if no constant has that
                                // name; the catch below turns it into an IOException.
                                hook.type = CodeEnvModel.PredefinedContainerHookType
                                        .valueOf(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT");
                                pythonEnvDesc.predefinedContainerHooks.add(hook);
                                addedHooks.add(hook.type);
                            }
                            envDesc = pythonEnvDesc; break;
                        case R:
                            envDesc = JSON.parseFile(
                                    DKUFileUtils.getWithin(curEndpointCodeEnvDir, "desc.json"), CodeEnvModel.REnvDesc.class);
                            break;
                        default: throw new NotImplementedException(String.format("%s not supported", envLang));
                        }

                        // Spec data is read from the original env directory, not from the md5
                        // copy.
                        CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> envSpecData = automationNodeCodeEnvsService.getEnvSpecData(
                                curEndpointCodeEnvDir, envDesc, envLang);

                        // Relative path under which this env is built in the image, keyed by the
                        // same hash as its copy.
                        String envDir = "global-code-envs/" + md5;

                        // With preventOverrideFromImportedEnvs set, the infra's settings apply to
                        // every env; otherwise settings are looked up per env desc.
                        GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = infra.codeEnvsSettings.preventOverrideFromImportedEnvs
                                ? infra.codeEnvsSettings
                                : codeEnvSettingsProvider.getCodeEnvSettings(envDesc);

                        // The hash is passed as env name and the version as null, so two identical
                        // envs yield one fragment.
                        APIDeployerDockerFilePreparer preparer = new APIDeployerDockerFilePreparer(
                                envDesc,
                                envSettings,
                                envSpecData,
                                md5,
                                null,
                                envDir
                        );

                        // Fragments are separated by a blank line in the CODE_ENVS_BUILD file.
                        buildCodeEnv.append(preparer.prepareDockerFileFragment(contextDir));
                        buildCodeEnv.append("\n\n");

                    } catch (Exception e) {
                        // Any failure while parsing or preparing one env is logged and rethrown as
                        // an IOException naming the env path, ending the whole preparation; the
                        // copy already made stays on disk.
                        logger.error("Could not parse code environment desc. Required commands may have not been added to Dockerfile.", e);
                        throw new IOException("Could not prepare the " + envLang.getLanguageInfo() + " code environment in path " + curEndpointCodeEnvDir.getAbsolutePath(), e);
                    }
                } else {
                    logger.debugV(
                            "Skipping the %s code environment in path %s, with hash %s, as the commands to build it have already been added to Dockerfile.",
                            envLang.getLanguageInfo(),
                            curEndpointCodeEnvDir.getAbsolutePath(),
                            md5);
                }
            }
        }
        // Written even when no env was found, in which case the file is empty.
        File dockedCodeEnvBuildHook = new File(contextDir, CODE_ENVS_BUILD);
        DKUFileUtils.writeFileUTF8(dockedCodeEnvBuildHook, buildCodeEnv.toString());

        // copy the data dir's JDBC drivers, or create an empty lib-jdbc dir if there are none
        File datadirlibjdbc = DKUApp.getFile("lib", "jdbc");
        // Copies the data dir's lib/jdbc when it is a directory; otherwise an empty lib-jdbc is
        // created so the folder always exists in the context.
        File target = new File(contextDir, "lib-jdbc");
        if (datadirlibjdbc.isDirectory())
            DKUFileUtils.copyDirectory(datadirlibjdbc, target);
        else
            FileUtils.forceMkdir(target);

        // Deployment-type hooks run last, init before finalize, after all shared content is in
        // place.
        deployment.additionalInitForDeploymentType(contextDir);
        deployment.additionalFinalizeForDeploymentType(contextDir, infra);
    }

    /**
     * Fails with an invalid-config CodedException on the first missing connection: each connection
     * named by an EndpointWithConnections endpoint must be remapped, BUNDLED_TOCONNECTION needs a
     * bundled connection, REFERENCED needs its dataset's connection remapped, and other packaging
     * types pass.
     */
    private void checkIfMandatoryConnectionsAreSet(LambdaServiceConfig config, AbstractAPIDockerDeploymentInfra<?> infra) throws CodedException {
        for (LambdaEndpointConfig endpoint : config.endpoints) {
            if (endpoint instanceof EndpointWithConnections) {
                for (String connection : ((EndpointWithConnections)endpoint).getConnections()) {
                    if (!infra.remappedConnections.containsKey(connection)) {
                        throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                               "Connection '" + connection + "' is missing from the infrastructure settings but required by endpoint " + endpoint.id);
                    }
                }
            }
        }
        for (DatasetResource datasetResource : config.datasetResources) {
            switch(datasetResource.packagingType) {
            case BUNDLED_INTERNAL:
                throw new Error("Not implemented yet");
            case BUNDLED_TOCONNECTION:
                if (infra.bundledConnection == null) {
                    throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                            "The bundled connection is not referenced in the infrastructure settings");
                }
                break;
            case REFERENCED:
                String conn = datasetResource.dssDataset.getParams().getConnection();
                if (!infra.remappedConnections.containsKey(conn)) {
                    throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                            "The connection '" + conn + "' is not referenced in the infrastructure settings");
                }
                break;
            default:
            }
        }
    }

    /**
     * Builds the code-env and service images from a context made by prepareDockerImageContext,
     * then logs the Dockerfile; additionalEnv is written to, so the caller must pass a mutable
     * map.
     */
    public void buildAndPushDockerImage(AbstractAPIDockerDeploymentInfra<?> infra,
                                        ImageNameTags imageNameTags,
                                        DKUtils.SmartLogTailBuilder logTailBuilder,
                                        boolean rebuildCodeEnv, File contextDir,
                                        Map<String,String> additionalEnv,
                                        ProxySettings proxySettings,
                                        ImageBuilderUtils.BuilderSecrets builderSecrets)
            throws IOException, InterruptedException {

        // Kubernetes infras are exempt; any other type with a null or blank registry host fails
        // before any build work starts.
        if(infra.getInfraType() != AbstractDeploymentInfra.InfraType.K8S && StringUtils.isBlank(infra.getRegistryHost())) {
            throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
        }

        File buidlDir = DKUApp.getResourceFile("api-deployer", "kubernetes", "image");

        // The same effective config both creates the builder and decides below whether code envs
        // are rebuilt.
        APIDeployerImageBuildConfig effectiveBuildConfig = infra.getEffectiveBuildConfig();
        ImageBuilder builder = ImageBuilderUtils.createFrom(
                effectiveBuildConfig,
                buidlDir,
                logTailBuilder,
                null
        );

        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress
                .pushAutoCloseableState("Building docker images for code environments and API service")) {
            // Overwrites any DKU_UID the caller supplied with the container UID/GID from the app.
            additionalEnv.put("DKU_UID", DKUApp.getContainerUIDGID());
            // Code envs are rebuilt when asked or when no intermediate code-env image is used;
            // e.g. rebuildCodeEnv false with buildIntermediateImageWithCodeEnvs true gives false,
            // and any other pair gives true.
            builder.buildApiDeployerImage(
                    imageNameTags.codeEnvImageName,
                    imageNameTags.imageName,
                    imageNameTags.imageVersion,
                    imageNameTags.fullyQualifiedBaseImageName,
                    rebuildCodeEnv || !effectiveBuildConfig.buildIntermediateImageWithCodeEnvs,
                    contextDir,
                    additionalEnv,
                    proxySettings,
                    builderSecrets
            );
        }

        // Runs after the build; its content is sanitized before logging, and any read error only
        // logs a warning, so logging can never fail a finished build.
        File dockerfile = DKUFileUtils.getWithin(contextDir, "Dockerfile");
        try {
            if (dockerfile.exists()) {
                logger.infoV("Dockerfile used to build image:\n--- Beginning of Dockerfile ---\n%s\n--- End of Dockerfile ---\n",
                        DKUtils.sanitizeLogLine(DKUFileUtils.readFileToStringUTF8(dockerfile)));
            } else {
                logger.infoV("No Dockerfile found in context dir %s", contextDir.getAbsolutePath());
            }

        } catch (Exception e) {
            logger.warnV("Error when accessing %s", dockerfile.getAbsolutePath());
        }

    }

    /**
     * Static, so it is set when the class loads and is ready for every method above, including the
     * static ones.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.imagebuilder");
}
