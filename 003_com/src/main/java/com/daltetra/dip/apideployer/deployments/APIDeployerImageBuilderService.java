/*
 * Builds the Docker image for an API service deployment. It assembles a build context directory
 * from the published service packages, a newly generated encryption key, the server configuration
 * and Dockerfile fragments for code environments, then runs a build script over that directory,
 * and finally tags the image and pushes it to a registry. prepareDockerImageContext must run
 * first: it returns the context directory that buildDockerImage consumes, and tagAndPushImage then
 * uses the same ImageNameTags to find the built image. Secrets in connections and auth realms are
 * decrypted with the injected passwordEncryptionService and re-encrypted with the key written into
 * the context. Registry login steps depend on infra.prePushMode and on whether DKUApp reports
 * cloud mode.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSettingsProvider;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.containers.exec.BaseDockerFilePreparer;
import com.daltetra.dip.containers.exec.ECRUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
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
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class APIDeployerImageBuilderService {

    /**
     * Name of the file, at the root of the build context, that holds the concatenated Dockerfile
     * commands for every code environment found in the packages. commonPrepareDockerImageContext
     * writes it, even when it is empty.
     */
    public static final String CODE_ENVS_BUILD = "Docker.code_envs_build";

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
     * Lowercases with the English locale, so the result does not depend on the JVM's default
     * locale, then turns underscores into hyphens. For example "My_Deploy_1" becomes
     * "my-deploy-1". Null or empty input is returned unchanged.
     */
    public static String sanitizeDeploymentId(String deploymentId) {
        if (StringUtils.isEmpty(deploymentId)) {
            return deploymentId;
        }
        return deploymentId.toLowerCase(Locale.ENGLISH).replace('_', '-');
    }

    /**
     * Names computed once per build and then read by buildDockerImage, tagAndPushImage and
     * executePrePushScript, so that every step refers to the same image and version.
     */
    public static class ImageNameTags {
        public final String imageName;
        public final String imageVersion;
        public final String deploymentVersion;
        // this is used as the --from of the docker build, and can be something like
        // dku-apideployer-apinode-base:dss-VVVV or gcr.io/daltetra/, depending on if we are in self
        // managed or dip cloud
        public final String fullyQualifiedBaseImageName;
        public final String codeEnvImageName; // this is an optional intermediate image having all
        // python/r code envs

        public ImageNameTags(AbstractAPIDockerDeploymentInfra infra, AbstractAPIServiceDockerDeployment deployment, VariablesContext vc) {
            // The config manager is picked from the infra, the deployment and the variables
            // context. generateImageVersion is called once in this constructor, so the stored
            // version stays fixed for the lifetime of this object.
            AbstractAPIServiceDockerDeploymentConfigManager configManager = AbstractAPIServiceDockerDeploymentConfigManager.getConfigManager(infra, deployment, vc);
            imageName = configManager.getImageName();
            imageVersion = configManager.generateImageVersion();
            // deploymentVersion is given the same value as imageVersion, so both name the single
            // generated version.
            deploymentVersion = imageVersion;

            // On Daltetra Cloud the base image comes from a mandatory parameter, and
            // infra.baseImageTag is ignored. Self-managed uses the infra tag, or the versioned
            // default when that tag is blank.
            if (DKUApp.isDaltetraCloud()) {
                fullyQualifiedBaseImageName = ApplicationConfigurator.getParams().getNonEmptyMandParam("dku.cloud.fullyQualifiedBaseApiNodeImageName");
            } else {
                String defaultBaseImageNameAndTag = "dku-apideployer-apinode-base:dss-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages();
                // isBlank treats null, an empty tag and a tag made only of whitespace alike. For
                // example, a baseImageTag of "  " falls back to
                // "dku-apideployer-apinode-base:dss-" followed by the sanitized version.
                fullyQualifiedBaseImageName = StringUtils.isBlank(infra.baseImageTag) ? defaultBaseImageNameAndTag : infra.baseImageTag;
            }

            // Passed to the build script as the name of the intermediate code-env image, and to
            // the cloud ECR pre-push script.
            codeEnvImageName = configManager.getCodeEnvImageName();
        }

    }

    /**
     * Dockerfile fragment preparer that pins the locations inside the API node image: the
     * virtualenv creation script, the Python binary, the Python base package directory and the R
     * script root. It is a non-static inner class, so it is created from a service instance, as
     * commonPrepareDockerImageContext does.
     */
    public class APIDeployerDockerFilePreparer extends BaseDockerFilePreparer {
        public APIDeployerDockerFilePreparer(CodeEnvModel.AbstractEnvDesc envDesc,
                                      GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
                                      CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData,
                                      String envName, String envVersion,
                                      String envDir) {
            super(envDesc, envSettings, specData, envName, envVersion, envDir);
        }

        @Override
        public VirtualEnvParams getVirtualEnvParams() {
            return new VirtualEnvParams("/home/daltetra/installdir/scripts/_create-virtualenv.sh",
                    "/home/daltetra/data/bin/python");
        }

        @Override
        protected String getPythonBasePackageDir() {
            return "/home/daltetra/installdir/python";
        }

        @Override
        protected boolean shouldRunInitScriptWhenBuildingImage(CodeEnvModel.PythonEnvDesc envDesc) {
            // The init script runs while the image is built only when the env desc does not set
            // updateResourcesApiNode. When that flag is true, the init script is skipped at build
            // time.
            return !envDesc.updateResourcesApiNode;
        }

        @Override
        protected String getRScriptRootDir() {
            return "/home/daltetra/installdir/resources/code-envs/r";
        }
    }

    /**
     * Extracts one published package version into gensDir/<generation>. In INHERIT_DEV auth mode
     * the published file is used as it is. Otherwise an auth-ready package is fetched or made
     * under contextDir/tmp-authready. The caller reads config.json from the extracted folder right
     * after this returns.
     */
    private void syncGeneration(AbstractAPIServiceDeployment deployment, File contextDir, File gensDir, String generation) throws IOException {
        logger.info("Prepare sync of package version " + generation);
        File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, generation);

        File authReadyPackageFile = null;

        if (deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV) {
            authReadyPackageFile = sourcePackageFile;
        } else {
            authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, new File(contextDir, "tmp-authready"), deployment, generation);
        }

        logger.info("  Will sync package " + authReadyPackageFile);

        File genDir = new File(gensDir, generation);
        // The generation name is used directly as the folder name, which is how the caller finds
        // the extracted config.json.
        ZipUnzipDir.extractFolder(authReadyPackageFile, genDir);
    }

    /**
     * Writes a new symmetric key to server-config/configkey.json inside the build context and
     * wraps it in an encryption service. Values encrypted with the returned service depend on this
     * key file, not on the injected passwordEncryptionService. Both preparation steps must get the
     * same instance so that every secret in the image uses one key.
     */
    private RegularPasswordEncryptionService initializeAndGetDockerImagePasswordEncryptionService(File contextDir) throws Exception {
        File serverConfig = new File(contextDir, "server-config");
        File keyFile = new File(serverConfig.getAbsolutePath() + "/configkey.json");
        FileSymmetricKeyBasedPasswordEncryptionProvider.generateKey(keyFile);
        FileSymmetricKeyBasedPasswordEncryptionProvider apiNodeProvider = new FileSymmetricKeyBasedPasswordEncryptionProvider(keyFile);
        return RegularPasswordEncryptionService.withExplicitProvider(apiNodeProvider);
    }

    /**
     * Gathers the remapped connections of lsc plus its bundled connection, keeping only those with
     * encrypted fields, and changes the objects held by lsc in place. Collecting into a set means
     * objects that are equal are processed once. Each object must be handled only once: after this
     * step its fields are encrypted with the image key, not with the key that decryptFields
     * expects.
     */
    private void encryptConnectionsWithNewApiNodeKey(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServerConfig lsc) throws Exception {
        Collection<ConnectionWithEncryptedFields> connectionsWithEncryptedValues = lsc.remappedConnections.values().stream()
                .filter(ConnectionWithEncryptedFields.class::isInstance)
                .map(c -> (ConnectionWithEncryptedFields) c)
                .collect(Collectors.toSet());

        if (lsc.bundledConnection instanceof ConnectionWithEncryptedFields) {
            connectionsWithEncryptedValues.add((ConnectionWithEncryptedFields) lsc.bundledConnection);
        }

        // For each connection, decryption with the node's service must come before re-encryption
        // with the image key. Reversing the two calls would leave the fields encrypted with the
        // wrong key.
        for (ConnectionWithEncryptedFields connection : connectionsWithEncryptedValues) {
            connection.decryptFields(passwordEncryptionService);
            // Only the re-encryption runs inside a write transaction, which try-with-resources
            // closes after each connection. The security settings come from
            // generalSettingsDAO.getUnsafe().
            try (Transaction t = transactionService.beginWriteAsDSS()) {
                connection.encryptFields(dockerImagePasswordEncryptionService, generalSettingsDAO.getUnsafe().security);
            }
        }
    }

    /**
     * A generation may have no auth realm, in which case nothing changes. Otherwise its keys are
     * encrypted with the image key if they are not encrypted yet, before the caller writes
     * config.json back.
     */
    private void encryptAuthKeysWithNewApiNodeKey(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServiceConfig serviceConfig) {
        if (serviceConfig.authRealm != null) {
            serviceConfig.authRealm.encryptKeysIfNotEncrypted(dockerImagePasswordEncryptionService);
        }
    }

    /**
     * Public entry point. It creates tmpDir/dockerbuildcontext, generates the image key, fills the
     * prebuilt services and code envs, writes server-config, then lets the deployment add server
     * resources and install.ini. It returns the context directory that buildDockerImage expects.
     * The key has to exist before both common steps. The "Preparing packages" progress state is
     * popped when the block exits, even on an exception.
     */
    public File prepareDockerImageContext(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra infra, AbstractAPIServiceDockerDeployment deployment, String targetServiceId, File tmpDir) throws Exception {

        File contextDir = new File(tmpDir, "dockerbuildcontext");
        DKUFileUtils.mkdirs(contextDir);

        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Preparing packages")) {
            RegularPasswordEncryptionService dockerImagePasswordEncryptionService = initializeAndGetDockerImagePasswordEncryptionService(contextDir);
            commonPrepareDockerImageContext(infra, deployment, targetServiceId, contextDir, dockerImagePasswordEncryptionService);
            commonPrepareServerConfigDirectory(authCtx, infra, deployment, targetServiceId, contextDir, dockerImagePasswordEncryptionService);

            deployment.prepareServerResources(infra, contextDir);
            deployment.prepareInstallIni(infra, contextDir);
        }
        return contextDir;
    }

    /**
     * Writes server-config/server.json from the infra's code-env settings and connections, after
     * re-encrypting them with the image key and letting the deployment manager enrich them. It
     * then writes one JSON file per overridden endpoint under services/<targetServiceId> and
     * copies the license file.
     */
    private void commonPrepareServerConfigDirectory(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra infra,
                                                            AbstractAPIServiceDockerDeployment deployment,
                                                            String targetServiceId, File contextDir,
                                                            RegularPasswordEncryptionService dockerImagePasswordEncryptionService) throws Exception {
        File serverConfig = new File(contextDir, "server-config");

        LambdaServerConfig lsc = new LambdaServerConfig();
        lsc.codeEnvsSettings = JSON.deepCopy(infra.codeEnvsSettings);
        // Rebuilds the connection map from JSON.deepCopy values into a HashMap. The keys come from
        // an entrySet and are therefore unique, so the merge function is never called. The map
        // that encryptConnectionsWithNewApiNodeKey then works on belongs to lsc, not to the infra.
        lsc.remappedConnections = infra.remappedConnections.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> JSON.deepCopy(e.getValue()),
                (prev, next) -> next, HashMap::new));
        lsc.bundledConnection = JSON.deepCopy(infra.bundledConnection);
        logger.infoV("%s hiding of stacks and log tails in API error replies", infra.hideStackTracesAndLogTails ? "Enabling" : "Disabling");
        lsc.hideStackTracesAndLogTails = infra.hideStackTracesAndLogTails;
        logger.infoV("%s dku_http_request_metadata variable in python code", infra.enableDkuHttpRequestVariable ? "Enabling" : "Disabling");
        lsc.isRequestMetadataEnabled = infra.enableDkuHttpRequestVariable;

        // Re-encryption runs before enrichment and before server.json is written, so the written
        // file holds connection fields encrypted with the image key.
        encryptConnectionsWithNewApiNodeKey(dockerImagePasswordEncryptionService, lsc);

        // The manager is built with the deployer's infra connect and socket timeouts and cast to
        // the Docker manager type. It receives the image encryption service, so anything it adds
        // to lsc can use the same key.
        AbstractAPIServiceDockerDeploymentManager manager = (AbstractAPIServiceDockerDeploymentManager) AbstractAPIServiceDockerDeploymentManager.getManagerForInfraAndDeployment(authCtx, infra, deployment,
                DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        manager.enrichLambdaServerConfig(dockerImagePasswordEncryptionService, lsc);

        JSON.prettyToFile(lsc, new File(serverConfig, "server.json"));

        File serviceDir = new File(serverConfig, "services/" + targetServiceId);
        DKUFileUtils.mkdirs(serviceDir);

        // Each override goes to <endpointId>.json. Two overrides with the same endpointId write
        // the same file, and the later one wins.
        for (AbstractAPIServiceDeployment.OverrideEndpointServerSideConfig oessc : deployment.endpointsServerSideConfigs) {
            JSON.prettyToFile(oessc.config, new File(serviceDir, oessc.endpointId + ".json"));
        }

        // The license file sits next to server.json in server-config.
        FileUtils.copyFileToDirectory(DKUApp.getFile("config/license.json"), serverConfig);
    }

    /**
     * Lays out prebuilt-services/<targetServiceId> with state.json and a gens folder, then
     * extracts and checks each generation. It scans the extracted packages for code-env
     * descriptors, deduplicated by content hash, and turns them into Dockerfile fragments that are
     * joined into CODE_ENVS_BUILD. Finally it copies the JDBC drivers and calls the deployment's
     * init and finalize hooks.
     */
    private void commonPrepareDockerImageContext(AbstractAPIDockerDeploymentInfra infra, AbstractAPIServiceDockerDeployment deployment, String targetServiceId,
                                                 File contextDir, RegularPasswordEncryptionService dockerImagePasswordEncryptionService)
            throws IOException, CodedException {
        File prebuiltDir = new File(contextDir, "prebuilt-services");
        File serviceDir = new File(prebuiltDir, targetServiceId);
        DKUFileUtils.mkdirs(serviceDir);

        ServiceState ss = deployment.getDefaultServiceState();
        JSON.prettyToFile(ss, new File(serviceDir, "state.json"));

        // Generations
        File gensDir = new File(serviceDir, "gens");
        DKUFileUtils.mkdirs(gensDir);

        // A null mapping is rejected before any package is extracted. An empty mapping passes this
        // check but produces no generations and no code envs.
        if (deployment.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        // For each generation the steps are: extract, parse config.json, check connections,
        // re-encrypt auth keys, and rewrite config.json in place. A failed check throws and stops
        // the whole preparation, and generations extracted before it stay in the context
        // directory.
        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
            syncGeneration(deployment, contextDir, gensDir, mappingEntry.generation);

            File genDir = new File(gensDir, mappingEntry.generation);
            File genConfigFile = new File(genDir, "config.json");

            LambdaServiceConfig config = JSON.parseFile(genConfigFile, LambdaServiceConfig.class);
            checkIfMandatoryConnectionsAreSet(config, infra);
            encryptAuthKeysWithNewApiNodeKey(dockerImagePasswordEncryptionService, config);
            JSON.prettyToFile(config, genConfigFile);
        }

        // Copies of the distinct code-env descriptors go under tmp/codeenvs/<language>/<md5>.
        File codeenvsDir = new File(contextDir, "tmp/codeenvs");
        DKUFileUtils.mkdirs(codeenvsDir);

        StringBuilder buildCodeEnv = new StringBuilder();

        for (CodeEnvModel.EnvLang envLang : List.of(CodeEnvModel.EnvLang.PYTHON, CodeEnvModel.EnvLang.R)) {

            // The scan covers the whole prebuilt tree, across all generations, for directories
            // named after the language info followed by "-env-desc". This is why the scan has to
            // come after every generation has been extracted.
            List<File> endpointCodeEnvDirs = DKUFileUtils.recursiveListFiles(prebuiltDir,
                    file -> file.isDirectory() && StringUtils.equals(envLang.getLanguageInfo() + "-env-desc", file.getName()));

            File languageCodeenvsDir = new File(codeenvsDir, envLang.getLanguageInfo());
            DKUFileUtils.mkdirs(languageCodeenvsDir);

            // Both sets are recreated for each language, so Python and R are deduplicated
            // separately. addedHooks makes sure a given *_SUPPORT hook is added to at most one
            // Python code env.
            Set<String> addedCodeEnvHashes = new HashSet<>();
            Set<CodeEnvModel.PredefinedContainerHookType> addedHooks = new HashSet<>();
            // Read once per language. It defaults to false, which keeps the support-hook branch
            // below off.
            boolean deprecatedPythonSupport = DKUApp.getProperty("dku.apinode.pythoncodeenvs.supportdeprecatedpython", false);

            for (File curEndpointCodeEnvDir : endpointCodeEnvDirs) {
                // The MD5 of the directory contents identifies the env. Two endpoints with
                // identical descriptors give the same hash and are built once. The hash also names
                // the copied folder, the env name passed to the preparer and its
                // global-code-envs/<md5> directory in the image.
                String md5 = DKUFileUtils.digestDirectoryMD5(curEndpointCodeEnvDir);

                if (addedCodeEnvHashes.contains(md5)) {
                    logger.debugV("Skipping the %s code environment in path %s, with hash %s, as the commands to build it have already been added to Dockerfile.", envLang.getLanguageInfo(), curEndpointCodeEnvDir.getAbsolutePath(), md5);
                    continue;
                }

                // The hash is recorded before parsing. If parsing below fails, any later directory
                // with the same hash is also skipped and gets no fragment.
                addedCodeEnvHashes.add(md5);
                logger.infoV("Adding to Dockerfile the commands to build the %s code environment in path %s, with hash %s.", envLang.getLanguageInfo(), curEndpointCodeEnvDir.getCanonicalPath(), md5);
                DKUFileUtils.copyDirectory(curEndpointCodeEnvDir, new File(languageCodeenvsDir, md5));

                try {
                    CodeEnvModel.AbstractEnvDesc envDesc;

                    switch (envLang) {
                        case PYTHON:
                            // The descriptor is read from the endpoint's own directory, not from
                            // the copy made just above.
                            CodeEnvModel.PythonEnvDesc pythonEnvDesc = JSON.parseFile(DKUFileUtils.getWithin(curEndpointCodeEnvDir, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
                            // make sure we never execute the cache busting commands when building the package,
                            // even if it's set up for some reason
                            pythonEnvDesc.containerCacheBustingLocation = null;

                            // Add hooks only if the flag has been set in the config and if the code env is between 3.6 and 3.9
                            // and if no "support" hook is already defined
                            // and if the hook has not already been added for another code env
                            if (deprecatedPythonSupport &&
                                    pythonEnvDesc.pythonInterpreter.isInRange(StandardPythonInterpreter.PYTHON36, StandardPythonInterpreter.PYTHON39) &&
                                    pythonEnvDesc.predefinedContainerHooks.stream().noneMatch(hook -> hook.type.name().equals(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT")) &&
                                    !addedHooks.contains(CodeEnvModel.PredefinedContainerHookType.valueOf(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT"))) {
                                // The condition is checked left to right and stops early, so
                                // valueOf only runs when the property is on and the interpreter is
                                // between 3.6 and 3.9. The hook name is the interpreter name plus
                                // "_SUPPORT", so PYTHON36 gives PYTHON36_SUPPORT. If no such
                                // constant exists, valueOf throws IllegalArgumentException, which
                                // the catch below handles, and this env gets no fragment.
                                CodeEnvModel.PredefinedContainerHook hook = new CodeEnvModel.PredefinedContainerHook();
                                hook.type = CodeEnvModel.PredefinedContainerHookType.valueOf(pythonEnvDesc.pythonInterpreter.name() + "_SUPPORT");
                                pythonEnvDesc.predefinedContainerHooks.add(hook);
                                // Recording the hook type here means a later env with the same
                                // interpreter does not get the hook a second time.
                                addedHooks.add(hook.type);
                            }
                            envDesc = pythonEnvDesc;
                            break;
                        case R:
                            envDesc = JSON.parseFile(DKUFileUtils.getWithin(curEndpointCodeEnvDir, "desc.json"), CodeEnvModel.REnvDesc.class);
                            break;
                        default:
                            throw new NotImplementedException(String.format("%s not supported", envLang));
                    }
                    // The spec data is built from the endpoint's descriptor directory together
                    // with the parsed and possibly adjusted desc.
                    CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> envSpecData = automationNodeCodeEnvsService.getEnvSpecData(curEndpointCodeEnvDir, envDesc, envLang);
                    String envDir = "global-code-envs/" + md5;
                    // When preventOverrideFromImportedEnvs is set, the infra's own code-env
                    // settings apply to every env. Otherwise the provider resolves settings for
                    // each env desc.
                    GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = infra.codeEnvsSettings.preventOverrideFromImportedEnvs ?
                            infra.codeEnvsSettings : codeEnvSettingsProvider.getCodeEnvSettings(envDesc);
                    // The env is named by its hash, with a null version and the directory
                    // global-code-envs/<md5>, so the Dockerfile paths follow the deduplication
                    // key.
                    APIDeployerDockerFilePreparer preparer = new APIDeployerDockerFilePreparer(envDesc,
                            envSettings, envSpecData, md5, null, envDir);

                    // Fragments are separated by a blank line. Their order follows the directory
                    // listing order, with all Python envs before all R envs.
                    buildCodeEnv.append(preparer.prepareDockerFileFragment(contextDir));
                    buildCodeEnv.append("\n\n");
                } catch (Exception e) {
                    logger.error("Could not parse code environment desc. Required commands may have not been added to Dockerfile.", e);
                }
            }
        }

        // Dockerfile fragment holding the commands to build all the code envs
        File dockedCodeEnvBuildHook = new File(contextDir, CODE_ENVS_BUILD);
        // Written even when no code env was found, in which case the file holds an empty string.
        DKUFileUtils.writeFileUTF8(dockedCodeEnvBuildHook, buildCodeEnv.toString());

        // External JDBC drivers
        File datadirlibjdbc = DKUApp.getFile("lib", "jdbc");
        File target = new File(contextDir, "lib-jdbc");
        // When the data directory has no lib/jdbc folder, an empty lib-jdbc folder is created
        // instead, so the context contains it in both cases.
        if (datadirlibjdbc.isDirectory()) {
            DKUFileUtils.copyDirectory(datadirlibjdbc, target);
        } else {
            FileUtils.forceMkdir(target);
        }

        // The init hook runs before the finalize hook, and only the finalize hook receives the
        // infra.
        deployment.additionalInitForDeploymentType(contextDir);
        deployment.additionalFinalizeForDeploymentType(contextDir, infra);
    }

    /**
     * Fails on the first gap with ERR_INFRASTRUCTURE_INVALID_CONFIG. Every connection named by an
     * endpoint that declares connections must be a key of infra.remappedConnections. A dataset
     * packaged to a connection needs infra.bundledConnection. A referenced dataset needs its
     * dataset's connection to be remapped.
     */
    private void checkIfMandatoryConnectionsAreSet(LambdaServiceConfig config, AbstractAPIDockerDeploymentInfra infra) throws CodedException {
        for (LambdaEndpointConfig endpoint : config.endpoints) {
            if (endpoint instanceof EndpointWithConnections) {
                for (String connection : ((EndpointWithConnections) endpoint).getConnections()) {
                    // Only the key is checked, so a connection mapped to a null value passes.
                    if (!infra.remappedConnections.containsKey(connection)) {
                        throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                                "Connection '" + connection + "' is missing from the infrastructure settings but required by endpoint " + endpoint.id);
                    }
                }
            }
        }

        for (DatasetResource datasetResource : config.datasetResources) {
            switch (datasetResource.packagingType) {
                case BUNDLED_INTERNAL:
                    throw new Error("Not implemented yet");
                case BUNDLED_TOCONNECTION:
                    if (infra.bundledConnection == null) {
                        throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG, "The bundled connection is not referenced in the infrastructure settings");
                    }
                    break;
                case REFERENCED:
                    String conn = datasetResource.dssDataset.getParams().getConnection();
                    if (!infra.remappedConnections.containsKey(conn)) {
                        throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG, "The connection '" + conn + "' is not referenced in the infrastructure settings");
                    }
                    break;
            }
        }
    }

    /**
     * Runs build-code-envs-package.sh with these positional arguments: the context dir, the
     * code-env image, the image name, the version, the base image, then "yes" or "no" for
     * rebuilding the code-env image, then "yes" plus the registry host in cloud mode, or "no"
     * otherwise. It then logs the Dockerfile from the context.
     */
    public void buildDockerImage(AbstractAPIDockerDeploymentInfra infra, ImageNameTags imageNameTags,
                                 DKUtils.SmartLogTailBuilder logTailBuilder, boolean rebuildCodeEnv,
                                 File contextDir, Map<String, String> additionalEnv) throws IOException, InterruptedException {
        // The progress state is popped when the block ends, including when the script fails.
        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Building docker images for code environments and API service")) {
            List<String> command = Stream.of(
                    DKUApp.getResourceFile("api-deployer", "kubernetes", "image", "build-code-envs-package.sh").getAbsolutePath(),
                    contextDir.getAbsolutePath(),
                    imageNameTags.codeEnvImageName,
                    imageNameTags.imageName,
                    imageNameTags.imageVersion,
                    imageNameTags.fullyQualifiedBaseImageName).collect(Collectors.toList());
            // Example: with rebuildCodeEnv false and buildIntermediateImageWithCodeEnvs true, "no"
            // is passed. If the infra does not build the intermediate image, "yes" is passed
            // whatever rebuildCodeEnv is.
            if (rebuildCodeEnv || !infra.buildIntermediateImageWithCodeEnvs) {
                command.add("yes");
            } else {
                command.add("no");
            }
            if (DKUApp.isDaltetraCloud()) {
                command.add("yes");
                command.add(infra.getRegistryHost());
            } else {
                command.add("no");
            }

            // The UID defaults to "500" when the parameter is not set.
            String uid = DKUApp.getParams().getParam("dku.container.daltetra.uid", "500");
            // This writes into the caller's map, so the same map passed later to tagAndPushImage
            // also carries DKU_UID.
            additionalEnv.put("DKU_UID", uid);
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.environment().putAll(additionalEnv);
            DKUtils.execAndLogUnfilteredThrows(pb, logTailBuilder);
        }

        // Reading the Dockerfile only serves logging. Any failure while reading it is reduced to a
        // warning and does not affect the build.
        File dockerfile = DKUFileUtils.getWithin(contextDir, "Dockerfile");
        try {
            if(dockerfile.exists()){
                logger.infoV("Dockerfile used to build image:\n--- Beginning of Dockerfile ---\n%s\n--- End of Dockerfile ---\n", DKUFileUtils.readFileToStringUTF8(dockerfile));
            }else{
                logger.infoV("No Dockerfile found in context dir %s", contextDir.getAbsolutePath());
            }
        } catch (Exception e) {
            logger.warnV("Error when accessing %s", dockerfile.getAbsolutePath());
        }
    }

    /**
     * When a registry host is set, it tags the local "name:version" image with its registry alias,
     * runs the pre-push step and pushes the image, then returns the alias. Without a host it
     * returns the local tag. For example, imageName "svc" and version "v3" give "svc:v3". The
     * docker tag process does not get additionalEnv, while the push does.
     */
    public String tagAndPushImage(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra infra, DKUtils.SmartLogTailBuilder logTailBuilder, ImageNameTags imageNameTags, ProxySettings proxySettings, Map<String, String> additionalEnv) throws IOException, InterruptedException, DKUSecurityException {
        String finalImageTag = null;

        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Pushing Docker image")) {

            String completeImageTag = String.format("%s:%s", imageNameTags.imageName, imageNameTags.imageVersion);

            if (StringUtils.isNotBlank(infra.getRegistryHost())) {
                String hostPlusCompleteImageTag = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
                logger.debugV("Tagging source docker image %s as %s", completeImageTag, hostPlusCompleteImageTag);

                ProcessBuilder pbTag =  new ProcessBuilder("docker", "tag", completeImageTag, hostPlusCompleteImageTag);
                DKUtils.execAndLogUnfilteredThrows(pbTag, logTailBuilder);

                // The pre-push step runs after tagging but before the push, so the login or
                // repository creation it performs is done before docker push needs it.
                executePrePushScript(authCtx, infra, imageNameTags, proxySettings, additionalEnv, logTailBuilder);

                logger.debugV("Pushing Docker image to %s", hostPlusCompleteImageTag);
                ProcessBuilder pbPush = new ProcessBuilder("docker", "push", hostPlusCompleteImageTag);
                pbPush.environment().putAll(additionalEnv);
                DKUtils.execAndLogUnfilteredThrows(pbPush, logTailBuilder);
                finalImageTag = hostPlusCompleteImageTag;
            } else {
                logTailBuilder.appendLine("No push to registry as 'Registry host' is not defined in the infrastructure settings.");
                finalImageTag = completeImageTag;
            }
        }
        return finalImageTag;
    }

    /**
     * On Daltetra Cloud this first logs in to the base image registry, with only proxy variables in
     * its environment. Then it runs the action for the infra's pre-push mode.
     */
    protected void executePrePushScript(AuthCtx authCtx, AbstractAPIDockerDeploymentInfra infra, ImageNameTags imageNameTags, @Nonnull ProxySettings proxySettings, @Nonnull Map<String, String> additionalEnv, DKUtils.SmartLogTailBuilder logTailBuilder)
            throws IOException, InterruptedException, DKUSecurityException {
        // The proxy settings are serialized up front, and only the GCR branch uses this JSON.
        String proxySettingsJson = JSON.json(proxySettings);
        String registryHost = infra.getRegistryHost();
        // Prefix added to the log lines of the branches below in cloud mode. It is empty
        // otherwise.
        String onCloud = DKUApp.isDaltetraCloud() ? "On Daltetra Cloud: " : "";

        if (DKUApp.isDaltetraCloud()) {
            logger.debugV("On Daltetra Cloud: Logging in Cloud's registry to interact with base image %s", imageNameTags.fullyQualifiedBaseImageName);
            logTailBuilder.appendLine("ECR login script for Daltetra Cloud");

            ProcessBuilder pbLS = new ProcessBuilder(
                    DKUApp.getInstallFile("resources", "api-deployer", "kubernetes", "daltetra-cloud-base-image-login.sh").getAbsolutePath(),
                    imageNameTags.fullyQualifiedBaseImageName);

            Map<String, String> envLoginVariables = new HashMap<>();
            // HTTP_PROXY and HTTPS_PROXY both get the same proxy string.
            if (proxySettings.hasProxy()) {
                logger.infoV("Setting HTTP_PROXY and HTTPS_PROXY according to global proxy settings");
                String proxy = proxySettings.getAsString();
                envLoginVariables.put("HTTP_PROXY", proxy);
                envLoginVariables.put("HTTPS_PROXY", proxy);
            }

            pbLS.environment().putAll(envLoginVariables);
            logTailBuilder.appendLine("$ " + StringUtils.join(pbLS.command(), ' '));

            DKUtils.execAndLogUnfilteredThrows(pbLS, logTailBuilder);
        }

        switch (infra.prePushMode) {
            case NONE:
                logger.debugV("No pre-push action performed.");
                break;

            case ECR:
                logger.debugV(onCloud + "Executing pre-push script to login Docker and create the ECR repository in %s.", registryHost);
                // The AWS region is parsed from the registry host and passed to the script.
                String region = ECRUtils.getRegionFromRepositoryURL(registryHost);
                logTailBuilder.appendLine(onCloud + "ECR Pre-push script. Detected region: " + region);

                ProcessBuilder pbPPS;

                // The cloud ECR script receives the code-env image name as its fourth argument,
                // while the self-managed script receives the image version there.
                if (DKUApp.isDaltetraCloud()) {
                    pbPPS    = new ProcessBuilder(DKUApp.getInstallFile("resources", "api-deployer", "kubernetes",  "daltetra-cloud-aws-ecr-prepush.sh").getAbsolutePath(),
                            registryHost, region, imageNameTags.imageName, imageNameTags.codeEnvImageName);
                } else {
                    pbPPS    = new ProcessBuilder(DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "aws-ecr-prepush.sh").getAbsolutePath(),
                            registryHost, region, imageNameTags.imageName, imageNameTags.imageVersion);
                }

                // A copy of additionalEnv, so the proxy variables added here do not leak into the
                // caller's map.
                Map<String, String> envVariables = new HashMap<>(additionalEnv);
                // we add proxy env variables needed for aws
                if (proxySettings.hasProxy()) {
                    logger.infoV("Setting HTTP_PROXY and HTTPS_PROXY according to global proxy settings");
                    String proxy = proxySettings.getAsString();
                    envVariables.put("HTTP_PROXY", proxy);
                    envVariables.put("HTTPS_PROXY", proxy);
                }
                pbPPS.environment().putAll(envVariables);
                logTailBuilder.appendLine("$ " + StringUtils.join(pbPPS.command(), ' '));
                DKUtils.execAndLogUnfilteredThrows(pbPPS, logTailBuilder);
                break;

            case ACR:
                logger.debugV(onCloud + "Executing pre-push script to login Azure.");
                logTailBuilder.appendLine(onCloud + "ACR Pre-push script");

                if (DKUApp.isDaltetraCloud()) {
                    pbPPS = new ProcessBuilder(DKUApp.getInstallFile("resources", "api-deployer", "kubernetes",  "daltetra-cloud-azure-acr-prepush.sh").getAbsolutePath(), registryHost, imageNameTags.imageName, imageNameTags.imageVersion);
                } else {
                    pbPPS = new ProcessBuilder(DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "azure-acr-prepush.sh").getAbsolutePath(), registryHost, imageNameTags.imageName, imageNameTags.imageVersion);
                }
                pbPPS.environment().putAll(additionalEnv);
                logTailBuilder.appendLine("$ " + StringUtils.join(pbPPS.command(), ' '));
                DKUtils.execAndLogUnfilteredThrows(pbPPS, logTailBuilder);
                break;

            case GCR:
                logger.debugV(onCloud + "Executing pre-push script to login to Google Cloud Registry.");
                logTailBuilder.appendLine(onCloud + "GCR Pre-push script");
                // The same GCR script is used in both modes. The proxy settings go to it as a JSON
                // argument, not as environment variables.
                pbPPS = new ProcessBuilder(DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "gcloud-gcr-prepush.sh").getAbsolutePath(), registryHost, proxySettingsJson);
                pbPPS.environment().putAll(additionalEnv);
                logTailBuilder.appendLine("$ " + StringUtils.join(pbPPS.command(), ' '));
                DKUtils.execAndLogUnfilteredThrows(pbPPS, logTailBuilder);
                break;

            case SCS:
                logger.debugV(onCloud + "Executing pre-push script to login to Snowflake Registry.");
                logTailBuilder.appendLine(onCloud + "SCS Pre-push script");
                // SCS needs a Snowpark infra, because the login token comes from that infra's
                // authConnection.
                if (! (infra instanceof SnowparkAPIDeploymentInfra)) {
                    throw ErrorContext.ice("You need a Snowpark infra to execute SCS pre-push script");
                }
                SnowparkAPIDeploymentInfra snowparkInfra = (SnowparkAPIDeploymentInfra) infra;

                // The result is cast to SnowflakeConnection, and a null result is rejected right
                // after.
                SnowflakeConnection connection = (SnowflakeConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, snowparkInfra.authConnection);
                if (connection == null) {
                    throw ErrorContext.ice("No connection defined in the infrastructure.");
                }
                JsonObject registryToken = SnowparkUtils.getSnowflakeToken_NT(authCtx, connection);

                List<String> command;
                if(DKUApp.isDaltetraCloud()){
                    // Cloud mode logs in with crane and self-managed mode with docker login. Both
                    // use the username "0sessiontoken".
                    command = Lists.newArrayList("crane","auth", "login", registryHost, "-u","0sessiontoken","--password-stdin"); // the password is the token we push with stdin
                }else{
                    command = Lists.newArrayList("docker","login", registryHost, "-u","0sessiontoken","--password-stdin"); // the password is the token we push with stdin
                }

                logTailBuilder.appendLine("$ " + StringUtils.join(command, ' '));

                // The token's JSON text goes to the process on standard input. It is never on the
                // command line, so the logged command does not contain it.
                DKUtils.execAndLogUnfilteredThrows(command.toArray(new String[0]), additionalEnv, registryToken.toString(), logTailBuilder);
                break;
            case CUSTOM:
                // The custom script path is run directly with the registry host, image name and
                // version. A blank script means no action at all.
                if (StringUtils.isNotBlank(infra.getPrePushScript())) {
                    logger.debugV(onCloud + "Executing custom pre-push script for registryHost='%s', imageName='%s' and tag='%s'",
                            registryHost, imageNameTags.imageName, imageNameTags.imageVersion);
                    logTailBuilder.appendLine(onCloud + "Pre-push script");
                    pbPPS    = new ProcessBuilder(infra.getPrePushScript(), registryHost, imageNameTags.imageName, imageNameTags.imageVersion);
                    pbPPS.environment().putAll(additionalEnv);
                    logTailBuilder.appendLine("$ " + StringUtils.join(pbPPS.command(), ' '));
                    DKUtils.execAndLogUnfilteredThrows(pbPPS, logTailBuilder);
                } else {
                    logger.debugV("No custom pre-push action performed since pre-push script is not defined.");
                }
                break;
        }
    }

    /**
     * Keeps the part of the registry host before the first "/", so "host:5000/team/repo" gives
     * "host:5000". It asks crane for the stored credentials of that root and maps its Username and
     * Secret into the DKU_CLOUD_KANIKO_* variables. On any failure it logs the error and returns
     * an empty map.
     */
    protected Map<String, String> getCraneAuthToken(String registryHost, Map<String, String> additionalEnv) {
        Map<String, String> buildAdditionalEnv = new HashMap<>();
        String registryRoot = registryHost.split("/")[0];
        try {
            ProcessBuilder pbPPS = new ProcessBuilder("crane", "auth", "get", registryRoot);
            pbPPS.environment().putAll(additionalEnv);
            String kanikoAuth = new String(DKUtils.execAndGetOutputWithErrorInException(pbPPS, "Can't get auth from crane"), StandardCharsets.UTF_8);
            Map<String, String> usernameAndSecret = JSON.parseToMap(kanikoAuth);
            buildAdditionalEnv.put("DKU_CLOUD_KANIKO_REGISTRY", registryRoot);
            buildAdditionalEnv.put("DKU_CLOUD_KANIKO_USERNAME", usernameAndSecret.get("Username"));
            buildAdditionalEnv.put("DKU_CLOUD_KANIKO_PASSWORD", usernameAndSecret.get("Secret"));
        } catch (Exception e) {
            logger.error("Can't get auth token from crane. Kaniko won't be able to push.", e);
        }

        return buildAdditionalEnv;
    }

    /**
     * Logger shared by every method of this service, including the nested classes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.imagebuilder");
}
