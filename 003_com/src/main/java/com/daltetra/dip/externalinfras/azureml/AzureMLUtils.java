/*
 * Drives Azure ML through the az command line and through an HTTP client. Static builders assemble
 * az argument lists, and one executor runs each list with a session's environment and parses the
 * JSON on stdout into data-model objects. Public _NT methods then create, update, tag, invoke or
 * inspect workspaces, models, environments, online endpoints and deployments. Every CLI call needs
 * an AzureSession from loginOrCheckAzure_NT, which supplies the login flag, the proxy and, for
 * service principals, a private CLI config folder. Most CLI-calling methods first take a permit
 * from one shared rate limiter. The remaining methods compare saved endpoint snapshots, list
 * endpoints as a background future and classify endpoint health.
 */
package com.daltetra.dip.externalinfras.azureml;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.AzureMLConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLEnvironment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLModel;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLVersionedResourceIdentifier;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.dss.shadelib.io.swagger.models.parameters.BodyParameter;
import com.daltetra.dss.shadelib.io.swagger.models.parameters.Parameter;
import com.daltetra.dss.shadelib.io.swagger.parser.SwaggerParser;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * All members are static and the class keeps no mutable state of its own, so concurrent callers
 * interact only through the shared rate limiter and the AzureSession objects they pass in.
 */
public class AzureMLUtils {

    /**
     * Private constructor, so the class serves only as a namespace for static helpers and nested
     * types and is never instantiated.
     */
    private AzureMLUtils() {}

    private static final DKULogger logger = DKULogger.getLogger("dku.externalinfras.azureml.utils");

    /**
     * Registry key for the limiter returned by getAzureMLRateLimiter, so every checkRate caller
     * draws on the same limiter under this name, which also appears in the wait log line.
     * DEFAULT_AZUREML_RATE_LIMIT is the rate passed with it to RateLimiterRegistry.forName.
     */
    public static final String AZUREML_RATE_LIMITER_NAME = "azureMLUtils";
    public static final double DEFAULT_AZUREML_RATE_LIMIT = 5d;
    /**
     * Property key read by resolveAzureCLIExtensionsDir; when set and not blank it takes
     * precedence over the AZURE_EXTENSION_DIR environment variable and over the home-directory
     * default.
     */
    public static final String AZUREML_EXTENSION_DIR_PROPERTY_KEY = "dku.deployer.deployment.azureml.extension-dir";
    /**
     * Environment variable names given to the az process. The config folder variable points the
     * CLI at a per-session folder, so a service principal login is stored there rather than in the
     * server user's usual CLI configuration. The extension variable tells the CLI where installed
     * extensions live.
     */
    public static final String AZUREML_SESSION_CONFIG_FOLDER_ENV_KEY = "AZURE_CONFIG_DIR";
    public static final String AZUREML_EXTENSION_DIR_ENV_KEY = "AZURE_EXTENSION_DIR";
    /**
     * Set in every session environment to 1 or 0 from AzureSession.loggedIn; it is only passed to
     * the spawned az process and is not read back anywhere in this class.
     */
    public static final String DKU_AZURE_CLI_LOGIN_PERFORMED = "DKU_AZURE_CLI_LOGIN_PERFORMED";
    /**
     * Name of the bash variable that receives the service principal secret from stdin. Both the
     * read command and the -p argument are built from this constant, so they always refer to the
     * same variable.
     */
    public static final String DKU_AZURE_PASS = "AZ_PASS";
    /**
     * Public key names for az defaults configuration entries; none of the methods in this class
     * reference them.
     */
    public static final String DEFAULTS_CONFIG_GROUP_KEY = "group";
    public static final String DEFAULTS_CONFIG_WORKSPACE_KEY = "workspace";
    public static final String DEFAULTS_CONFIG_ACR_KEY = "acr";
    /**
     * Verbs placed right after the resource type by the command builders, as in az ml
     * online-endpoint show; being private, they are only used through the builders below.
     */
    private static final String AZUREML_CLI_ML_CREATE_ACTION = "create";
    private static final String AZUREML_CLI_ML_SHOW_ACTION = "show";
    private static final String AZUREML_CLI_ML_INVOKE_ACTION = "invoke";
    private static final String AZUREML_CLI_ML_UPDATE_ACTION = "update";
    private static final String AZUREML_CLI_ML_GET_CREDENTIALS_ACTION = "get-credentials";

    /**
     * The limiter is looked up by name on each call, so the registry decides which instance is
     * shared; the default rate is passed along with every lookup.
     */
    private static RateLimiter getAzureMLRateLimiter() {
        return RateLimiterRegistry.forName(AZUREML_RATE_LIMITER_NAME, DEFAULT_AZUREML_RATE_LIMIT);
    }

    /**
     * Blocks the calling thread until the shared limiter grants a permit. Guava's acquire returns
     * the seconds spent sleeping, so the log line is written only when the call was actually
     * throttled; the action text is used only in that message.
     */
    public static void checkRate(String action) {
        double waited = getAzureMLRateLimiter().acquire();

        if (waited > 0) {
            logger.infoV("Waited %.3f seconds for '%s' (rate-limited by '%s')", waited, action, AzureMLUtils.AZUREML_RATE_LIMITER_NAME);
        }
    }

    /**
     * Lowercase the location and remove all characters that are not letters or digits
     */
    private static String sanitizeLocationParam(@NonNull String location) {
        // For example 'West Europe' becomes 'westeurope' and 'East US 2' becomes 'eastus2'; the
        // English locale keeps the lowercasing independent of the server's default locale.
        return location.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
    }

    private static String sanitizeWorkspaceParam(@NonNull String workspace) {
        // Keeps only ASCII letters, digits, hyphen and underscore, so 'my_ws-1 !' becomes
        // 'my_ws-1'; any other character, including spaces and shell metacharacters, is dropped
        // rather than rejected.
        return workspace.replaceAll("[^A-Za-z0-9\\-_]", "");
    }

    private static String sanitizeSubscriptionParam(@NonNull String subscription) {
        // Keeps only lowercase ASCII letters, digits and hyphens, and there is no lowercasing
        // step, so uppercase letters are removed too: '0a1b-2c3d' is unchanged while 'AB-12'
        // becomes '-12'.
        return subscription.replaceAll("[^a-z0-9\\-]", "");
    }

    /**
     * List here characters we want to forbid from the resource group name.
     */
    private static String sanitizeResourceGroupParam(@NonNull String resourceGroup) {
        // Removes ampersand, pipe, semicolon, dollar, angle brackets, backtick, space and
        // exclamation mark; every other character passes through, so 'rg; ls' becomes 'rgls' while
        // 'my-rg.(1)' is kept as is.
        return resourceGroup.replaceAll("[&\\|;\\$><`\\ !]", "");
    }

    /**
     * These params should be the last ones in any CLI command
     */
    private static void addAdditionalCommonParams(List<String> command) {
        // Appended to every built command. The -o check lets a caller that already chose an output
        // format keep it; otherwise JSON is forced because
        // execAzureMLCommandAndGetOutputWithErrorInException_NT parses stdout as JSON and fails on
        // any other format.
        command.add("--only-show-errors");
        if (!command.contains("-o")) {
            command.add("-o");
            command.add("json"); // Force json format
        }
    }

    /**
     * Each add*Param helper appends the flag and its sanitized value as two separate list entries,
     * so when the list is executed as argv the value stays a single argument whatever it contains.
     */
    private static void addWorkspaceParam(List<String> command, String workspace) {
        command.add("--workspace-name");
        command.add(sanitizeWorkspaceParam(workspace));
    }

    private static void addResourceGroupParam(List<String> command, String resourceGroup) {
        command.add("--resource-group");
        command.add(sanitizeResourceGroupParam(resourceGroup));
    }

    private static void addSubscriptionParam(List<String> command, String subscription) {
        command.add("--subscription");
        command.add(sanitizeSubscriptionParam(subscription));
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Azure
    //////////////////////////////////////////////////////////////////////////////

    private static List<String> getAzureCLILoginBaseCommand() {
        // Returns a new mutable list on every call and callers append to it, so each command gets
        // its own list; the same holds for every base-command builder below.
        List<String> command = new ArrayList<>();
        command.add("az");
        command.add("login");
        return command;
    }

    /**
     * The secret never appears in the argument list. bash reads it from stdin with "read -s" into
     * the AZ_PASS shell variable, and "$AZ_PASS" is expanded only inside the bash string. The
     * caller must therefore pass the secret as the process input, as doLogin_NT does. tenantId and
     * appId are single-quoted before the login arguments are joined with single spaces and parsed
     * again by bash, so each of them stays one literal word.
     */
    private static List<String> getAzureCLIServicePrincipalLoginCommand(String tenantId, String appId) {
        // The secret is read from stdin into a shell variable so that it does not appear on the command line
        String readPasswordCommand = "read -s " + DKU_AZURE_PASS;

        // Unlike the other commands, which run as separate argv entries, these arguments are later
        // joined with spaces into one bash script. That is why appId and tenantId are
        // single-quoted, while -p receives the bare variable reference so that bash substitutes
        // the secret it has just read.
        List<String> loginCommand = getAzureCLILoginBaseCommand();
        loginCommand.add("--service-principal");
        loginCommand.add("-u");
        loginCommand.add(quoteForBash(appId));
        loginCommand.add("-p");
        loginCommand.add("$" + DKU_AZURE_PASS);
        loginCommand.add("--tenant");
        loginCommand.add(quoteForBash(tenantId));

        // Common params are added before the join, so the script ends with --only-show-errors -o
        // json like every other command and the login output can be parsed as a list of
        // subscriptions.
        addAdditionalCommonParams(loginCommand);

        // The final argv has three entries, the shell, -c and one script, for example: read -s
        // AZ_PASS ; az login --service-principal -u 'app' -p $AZ_PASS --tenant 'tenant'
        // --only-show-errors -o json.
        List<String> bashCommand = new ArrayList<>();
        bashCommand.add("/bin/bash");
        bashCommand.add("-c");
        bashCommand.add(readPasswordCommand + " ; " + String.join(" ", loginCommand));

        return bashCommand;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
     * quote, reopen-quote, so the value it's becomes 'it'\''s'. String.valueOf turns a null
     * argument into the literal word null instead of throwing.
     */
    private static String quoteForBash(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Base for the az vm group; only getInstanceTypes_NT uses it, adding list-sizes and a
     * location.
     */
    private static List<String> getAzureCLIVMBaseCommand() {
        List<String> command = new ArrayList<>();
        command.add("az");
        command.add("vm");
        return command;
    }

    /**
     * Base for az account show; getSubscription_NT adds an optional --name, and without one the
     * CLI reports the account currently set as default.
     */
    private static List<String> getAzureCLIAccountShowBaseCommand() {
        List<String> command = new ArrayList<>();
        command.add("az");
        command.add("account");
        command.add("show");
        return command;
    }

    /**
     * Base for az config get; getDefaultsConfig_NT appends the defaults section name to it.
     */
    private static List<String> getAzureCLIConfigGetBaseCommand() {
        List<String> command = new ArrayList<>();
        command.add("az");
        command.add("config");
        command.add("get");
        return command;
    }

    //////////////////////////////////////////////////////////////////////////////
    /// AzureML
    //////////////////////////////////////////////////////////////////////////////

    private static List<String> getAzureCLIMLBaseCommand() {
        List<String> command = new ArrayList<>();
        command.add("az");
        command.add("ml");
        return command;
    }

    /**
     * Workspace commands pass the workspace as --name rather than --workspace-name, which is why
     * they have their own builder chain instead of the generic resource builder.
     */
    private static List<String> getAzureCLIMLWorkspaceBaseCommand() {
        List<String> command = getAzureCLIMLBaseCommand();
        command.add("workspace");
        return command;
    }

    /**
     * @param action the action to perform on workspace
     */
    private static List<String> getAzureCLIMLWorkspaceActionCommand(
        String action,
        String resourceGroup,
        String subscription,
        List<String> params
    ) {
        // Argument order is az ml workspace, the action, caller params, resource group,
        // subscription, then the common trailing params; no workspace flag is added here because
        // the show builder puts the name among the params.
        List<String> command = getAzureCLIMLWorkspaceBaseCommand();
        command.add(action);

        command.addAll(params);

        addResourceGroupParam(command, resourceGroup);
        addSubscriptionParam(command, subscription);

        addAdditionalCommonParams(command);

        return command;
    }

    /**
     * The name is cleaned with the same rule as --workspace-name and extra params follow it;
     * showing ws in rg gives az ml workspace show --name ws --resource-group rg --subscription sub
     * --only-show-errors -o json.
     */
    private static List<String> getAzureCLIMLWorkspaceShowCommand(String workspace, String resourceGroup, String subscription, List<String> params) {
        List<String> showParams = new ArrayList<>();
        showParams.add("--name");
        showParams.add(sanitizeWorkspaceParam(workspace));

        showParams.addAll(params);

        return getAzureCLIMLWorkspaceActionCommand(AZUREML_CLI_ML_SHOW_ACTION, resourceGroup, subscription, showParams);
    }

    /**
     * Generic command builder for AzureML commands on Azure resources
     */
    private static List<String> getAzureCLIMLResourceActionCommand(
        String resourceType,
        String workspace,
        String resourceGroup,
        String subscription,
        String action,
        List<String> params
    ) {
        // Layout of every az ml resource command: type, action, caller params, then the workspace,
        // resource group and subscription flags, then the common trailing params. An online
        // endpoint create gives az ml online-endpoint create --file <path> --local false
        // --workspace-name ws --resource-group rg --subscription sub --only-show-errors -o json.
        List<String> command = getAzureCLIMLBaseCommand();
        command.add(resourceType);
        command.add(action);

        command.addAll(params);

        addWorkspaceParam(command, workspace);
        addResourceGroupParam(command, resourceGroup);
        addSubscriptionParam(command, subscription);

        addAdditionalCommonParams(command);

        return command;
    }

    /**
     * The CLI subcommand comes from getResourceType, the same value used for the YAML file name,
     * and the location flags come from the resource's identifier.
     */
    private static List<String> getAzureCLIMLResourceActionCommand(AzureMLResource resource, String action, List<String> params) {
        return getAzureCLIMLResourceActionCommand(resource.getResourceIdentifier(), resource.getResourceType(), action, params);
    }

    /**
     * Only workspace, resource group and subscription are read from the identifier; its name and
     * parent are not, so callers pass --name or --endpoint-name themselves through params.
     */
    private static List<String> getAzureCLIMLResourceActionCommand(AzureMLResourceIdentifier resourceIdentifier, String resourceType, String action, List<String> params) {
        return getAzureCLIMLResourceActionCommand(
            resourceType,
            resourceIdentifier.workspace,
            resourceIdentifier.resourceGroup,
            resourceIdentifier.subscription,
            action,
            params
        );
    }

    /**
     * The file is named after the resource type plus .yaml inside contextDir, so writing a second
     * resource of the same type into the same directory overwrites the first file; the whole YAML
     * is logged before it is written.
     */
    private static File createResourceYamlConfig(AzureMLResource resource, File contextDir) throws IOException {
        File resourceConfig = new File(contextDir, resource.getResourceType() + ".yaml");
        String modelYamlConfig = resource.toYamlConfig();
        logger.infoV("AzureML '%s' config to create:\n%s", resource.getResourceTypeLabel(), modelYamlConfig);
        DKUFileUtils.writeFileUTF8(resourceConfig, modelYamlConfig);

        return resourceConfig;
    }

    /**
     * Serializes the query to JSON and writes it to a uniquely named temporary file in contextDir,
     * so concurrent invocations sharing a directory do not collide; this method does not delete
     * the file.
     */
    private static File createTempFileForInvocation(File contextDir, JsonObject query) throws IOException {
        String content = JSON.json(query);
        File inputFile = File.createTempFile("invoke_input", ".json", contextDir);
        DKUFileUtils.writeFileUTF8(inputFile, content);
        return inputFile;
    }

    /**
     * Generic create command builder for AzureML commands on Azure resources
     * @param resource the resource to apply the command on
     */
    private static List<String> getAzureCLIMLResourceCreateCommand(
        AzureMLResource resource,
        File contextDir,
        @NonNull List<String> params) throws IOException {
        // The YAML is written before the command is built, and its absolute path goes right after
        // the verb as --file, ahead of caller params such as --local false.
        File resourceConfig = createResourceYamlConfig(resource, contextDir);
        List<String> createParams = new ArrayList<>();

        createParams.add("--file");
        createParams.add(resourceConfig.getAbsolutePath());

        createParams.addAll(params);

        return getAzureCLIMLResourceActionCommand(resource, AZUREML_CLI_ML_CREATE_ACTION, createParams);
    }

    private static List<String> getAzureCLIMLResourceUpdateCommand(
        AzureMLResource resource,
        File contextDir,
        @NonNull List<String> params) throws IOException {
        // Update differs from create by also passing --name with resource.name ahead of --file;
        // the YAML is regenerated from the current object on every call.
        File resourceConfig = createResourceYamlConfig(resource, contextDir);
        List<String> updateParams = new ArrayList<>();

        updateParams.add("--name");
        updateParams.add(resource.name);

        updateParams.add("--file");
        updateParams.add(resourceConfig.getAbsolutePath());

        updateParams.addAll(params);

        return getAzureCLIMLResourceActionCommand(resource, AZUREML_CLI_ML_UPDATE_ACTION, updateParams);
    }

    private static List<String> getAzureCLIMLResourceGetCredentialsCommand(
        String resourceType,
        String name,
        String workspace,
        String resourceGroup,
        String subscription,
        @NonNull List<String> params
    ) {
        // Besides the location flags, only --name and the caller params are passed; the JSON reply
        // is parsed into AzureMLOnlineEndpointCredentials by the caller.
        List<String> getCredentials = new ArrayList<>();

        getCredentials.add("--name");
        getCredentials.add(name);

        getCredentials.addAll(params);

        return getAzureCLIMLResourceActionCommand(
            resourceType,
            workspace,
            resourceGroup,
            subscription,
            AZUREML_CLI_ML_GET_CREDENTIALS_ACTION,
            getCredentials
        );
    }

    /**
     * Build the command to update tags for any AzureML resource
     * @param resource the resource to apply the command on
     */
    private static List<String> getAzureCLIMLResourceTagsUpdateCommand(
        AzureMLResource resource,
        Map<String, String> previousTags,
        @NonNull List<String> params
    ) {
        // Builds one az ml update call that sets the current tags and removes the previously
        // managed tags that are gone. The name, version and endpoint flags are chosen from the
        // resource's identifier type and class.
        List<String> updateTagsParams = new ArrayList<>();

        updateTagsParams.add("--name");
        updateTagsParams.add(resource.name);

        // For versioned resources
        if (resource.getResourceIdentifier() instanceof AzureMLVersionedResourceIdentifier) {
            // The version comes from the versioned identifier, so a tag update on a versioned
            // resource targets exactly one version.
            updateTagsParams.add("--version");
            updateTagsParams.add(((AzureMLVersionedResourceIdentifier) resource.getResourceIdentifier()).version);
        }

        // For azureml online deployments
        if (resource instanceof AzureMLOnlineDeployment) {
            // An online deployment lives under an endpoint, so the parent resource name from the
            // identifier is passed as --endpoint-name to locate it.
            updateTagsParams.add("--endpoint-name");
            updateTagsParams.add(resource.getResourceIdentifier().parentResourceName);
        }

        // Every current tag becomes one --set tags.key=value pair, so values are rewritten whether
        // or not they changed.
        for (Map.Entry<String, String> entry : resource.tags.entrySet()) {
            updateTagsParams.add("--set");
            updateTagsParams.add("tags." + entry.getKey() + "=" + entry.getValue());
        }

        // Remove previous tags that we are no longer managing
        List<String> tagKeysToRemove = previousTags.keySet().stream().filter(
            previousTagKey -> !resource.tags.containsKey(previousTagKey)
        ).collect(Collectors.toList());

        // Example: current tags {owner: a} and previous tags {owner: b, stage: x} produce --set
        // tags.owner=a --remove tags.stage; a key present in both maps is only set, never removed.
        for (String tagKey : tagKeysToRemove) {
            updateTagsParams.add("--remove");
            updateTagsParams.add("tags." + tagKey);
        }

        // Caller params go after the tag edits and before the location flags; previousTags must
        // not be null because its key set is streamed unconditionally.
        updateTagsParams.addAll(params);

        return getAzureCLIMLResourceActionCommand(resource, AZUREML_CLI_ML_UPDATE_ACTION, updateTagsParams);
    }

    private static List<String> getAzureCLIMLEndpointInvokeCommand(
        AzureMLResourceIdentifier resourceIdentifier,
        JsonObject query,
        File contextDir,
        @NonNull List<String> params
    ) throws IOException {
        // The query goes to a temp file first because the CLI reads the request body through
        // --request-file; the command uses the generic builder with the fixed online-endpoint
        // type.
        File queryFile = createTempFileForInvocation(contextDir, query);
        List<String> showParams = new ArrayList<>();

        showParams.add("--name");
        showParams.add(resourceIdentifier.name);

        showParams.add("--request-file");
        showParams.add(queryFile.getAbsolutePath());

        showParams.addAll(params);

        return getAzureCLIMLResourceActionCommand(resourceIdentifier, "online-endpoint", AZUREML_CLI_ML_INVOKE_ACTION, showParams);
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Generic entities
    //////////////////////////////////////////////////////////////////////////////

    private static class DefaultsConfig {

        /**
         * Filled by parsing the JSON from az config get defaults; the getters serve as method
         * references for the toMap call in getDefaultsConfig_NT.
         */
        String name;
        String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Parsed from the JSON output of az login and az account show, keeping only the id, the tenant
     * and the default flag; the public no-argument constructor lets the JSON parser build
     * instances.
     */
    public static class AzureSubscription {

        public String id;
        public String tenantId;
        public boolean isDefault;

        public AzureSubscription() {}
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Authentication
    //////////////////////////////////////////////////////////////////////////////

    private static <T> T execAzureMLCommandAndGetOutputWithErrorInException_NT(
        AzureSession azureSession,
        List<String> command,
        TypeToken<T> typeToken) throws IOException, InterruptedException {
        // Session overload: takes the environment from the session (login flag, proxy and, for
        // service principals, the config and extension folders) and sends no stdin input.
        Map<String, String> env = azureSession.getSessionEnv();
        return execAzureMLCommandAndGetOutputWithErrorInException_NT(command, typeToken, env, null);
    }

    /**
     * Central executor for every CLI call in this class: it runs the argument list, cleans stdout
     * and parses it into the requested type, or turns a non-zero exit into an IOException.
     */
    private static <T> T execAzureMLCommandAndGetOutputWithErrorInException_NT(
        List<String> command,
        TypeToken<T> typeToken,
        Map<String, String> env,
        @Nullable String input) throws IOException, InterruptedException {
        // Runs before the process starts, so the check applies to every CLI call made through this
        // class, the login included.
        TransactionContext.assertNoAttachedTransaction();

        // The list is passed as argv, not through a shell, so each element is one argument; when
        // input is non-null it is handed to the call as the process input, which is how the login
        // secret reaches read -s.
        DKUtils.ExecutionResults results = DKUtils.execAndGetOutputAndErrors(command.toArray(new String[]{}), env, input);
        // Only exit code zero leads to parsing; any other code becomes an IOException holding
        // stderr, and callers detect not-found cases by searching that message text.
        if (results.rv == 0) {
            // Azure CLI seems to put some \.+ at the beginning... which JSON parser does not like. Get rid of them
            String output = results.out;
            // The pattern is anchored at the start, so only a leading run of dots is removed:
            // '...{"id":1}' becomes '{"id":1}', while dots later in the output are kept.
            Pattern p = Pattern.compile("(^\\.+)");
            Matcher m = p.matcher(output);
            if (m.find()) {
                output = m.replaceFirst("");
            }
            try {
                return JSON.parse(output, typeToken);
            } catch (Exception e) {
                // The output could not be parsed as JSON
                logger.error("Error while parsing the output '" + results.out + "' when executing the command '" + String.join(" ", command) + "'", e);
                // The parse exception is rethrown unchanged after the raw output and command are
                // logged; for the login, the logged command is the bash script, which holds the
                // variable reference but not the secret.
                throw e;
            }
        } else {
            throw new IOException("Error received when executing the command '" + String.join(" ", command) + "'\n" + results.err);
        }
    }

    /**
     * Runs without a session and with an empty environment map, so no proxy or per-session config
     * folder applies. The name/value entries become a map, and Collectors.toMap throws if a name
     * appears twice or a value is null.
     */
    public static Map<String, String> getDefaultsConfig_NT() throws IOException, InterruptedException {
        List<String> getConfigCommand = getAzureCLIConfigGetBaseCommand();
        getConfigCommand.add("defaults");

        addAdditionalCommonParams(getConfigCommand);

        List<DefaultsConfig> defaultsConfigList = execAzureMLCommandAndGetOutputWithErrorInException_NT(
            getConfigCommand,
            new TypeToken<List<DefaultsConfig>>() {
            },
            new HashMap<>(),
            null
        );
        return defaultsConfigList.stream().collect(Collectors.toMap(DefaultsConfig::getName, DefaultsConfig::getValue));
    }

    /**
     * Checked exception for any login or login-check failure; implementing ICodedException makes
     * it carry a message code with a fixability category.
     */
    public static class AzureAuthenticationException extends Exception implements ICodedException {

        public enum AuthenticationCodes implements InfoMessage.MessageCode {
            /**
             * The only code; its fixability category points at the connection settings in
             * administration.
             */
            ERR_AZUREML_LOGIN_FAILED("Login to Azure failed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_CONNECTIONS);

            private final String title;
            private final InfoMessage.FixabilityCategory fixability;

            AuthenticationCodes(String title, InfoMessage.FixabilityCategory fixability) {
                this.title = title;
                this.fixability = fixability;
            }

            @Override
            public String getCode() {
                // The code string is the constant's own name, ERR_AZUREML_LOGIN_FAILED.
                return name();
            }

            @Override
            public String getCodeTitle() {
                return title;
            }

            public InfoMessage.FixabilityCategory getFixability() {
                return fixability;
            }
        }

        public AzureAuthenticationException(String message) {
            super(message);
        }

        public AzureAuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * Every instance reports the same code, whatever its message or cause.
         */
        @Override
        public InfoMessage.MessageCode getCode() {
            return AuthenticationCodes.ERR_AZUREML_LOGIN_FAILED;
        }
    }

    /**
     * Login state shared between the login step and later CLI calls. doLoginOrCheck_NT fills
     * subscriptions and loggedIn, and getSessionEnv reads loggedIn and the proxy each time it is
     * called, so every command sees the state as it is at that moment.
     */
    public abstract static class AzureSession
        implements AutoCloseable {

        public String sessionId; // Identifier of the session, used in logs and in temporary folder names

        public List<AzureSubscription> subscriptions = new ArrayList<>();
        /**
         * Starts empty and false. A successful doLoginOrCheck_NT appends subscriptions and sets
         * loggedIn, while a failed one leaves both unchanged and closes the session.
         */
        public boolean loggedIn = false;

        public ProxySettings proxySettings;

        AzureSession(String sessionId, ProxySettings proxySettings) {
            this.sessionId = sessionId;
            this.proxySettings = proxySettings;
            logger.infoV("Created Azure session with id '%s' for Azure authentication", sessionId);
        }

        /**
         * Returns the first subscription whose isDefault flag is set, or empty when the login
         * returned none or none is flagged.
         */
        public Optional<AzureSubscription> getDefaultSubscription() {
            return subscriptions.stream().filter(subscription -> subscription.isDefault).findFirst();
        }

        public Map<String, String> getSessionEnv() {
            HashMap<String, String> env = new HashMap<>();

            env.put(DKU_AZURE_CLI_LOGIN_PERFORMED, loggedIn ? "1" : "0");

            if (! proxySettings.hasProxy()) {
                return env;
            }
            env.put("HTTP_PROXY", "http://" + proxySettings.getAsString());
            env.put("HTTPS_PROXY", "http://" + proxySettings.getAsString());

            return env;
        }

        /**
         * Both implementations either leave the session ready for CLI calls or close it and throw
         * AzureAuthenticationException.
         */
        public abstract void doLoginOrCheck_NT() throws AzureAuthenticationException;

        @Override
        public void close() {
            // The base close only logs; the service principal subclass overrides it to delete its
            // folder.
            logger.infoV("Closing Azure session '%s'.", sessionId);
        }
    }

    /**
     * Logs in with the connection's service principal into a private CLI config folder created at
     * construction, so sessions for different principals keep separate CLI login state; close
     * deletes that folder.
     */
    public static class ServicePrincipalAzureSession extends AzureSession {

        public AuthCtx authCtx;
        public File configFolder;
        public File extensionDir;
        public @NonNull String connectionName;

        /**
         * Private, so sessions are built only through loginOrCheckAzure_NT. The config folder is
         * created here, before any login attempt, which is why both login failure paths call close
         * to remove it.
         */
        private ServicePrincipalAzureSession(String sessionId, AuthCtx authCtx, @NonNull String connectionName, ProxySettings proxySettings) throws IOException {
            super(sessionId, proxySettings);
            this.authCtx = authCtx;
            this.connectionName = connectionName;
            this.configFolder = generateTmpCLIConfigFolder(sessionId);
            this.extensionDir = new File(this.resolveAzureCLIExtensionsDir());
        }

        @Override
        public Map<String, String> getSessionEnv() {
            // Builds on the base environment: AZURE_CONFIG_DIR is set only when configFolder is
            // non-null, while the extension directory is always set.
            Map<String, String> env = super.getSessionEnv();

            // Add the custom config folder where on the Service Principal based login will be done
            if (Objects.nonNull(configFolder)) {
                env.put(AZUREML_SESSION_CONFIG_FOLDER_ENV_KEY, configFolder.getAbsolutePath());
            }

            // Extensions might not have been installed in the default location, ensure that the corresponding env var is set
            env.put(AZUREML_EXTENSION_DIR_ENV_KEY, extensionDir.getAbsolutePath());

            return env;
        }

        /**
         * The secret is passed only as process input, never in the command. On success the
         * subscription list parsed from the login output is stored and loggedIn is set;
         * getSessionEnv is read before that, so the login process itself sees the flag as 0.
         */
        private void doLogin_NT(List<String> loginCommand, String secret) throws AzureAuthenticationException {
            try {
                logger.info("Executing Azure login command...");

                List<AzureSubscription> retrievedSubscriptions = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    loginCommand,
                    new TypeToken<List<AzureSubscription>>() {
                    },
                    this.getSessionEnv(),
                    secret
                );
                subscriptions.addAll(retrievedSubscriptions);
                loggedIn = true;
                logger.infoV("Successfully logged in into Azure with sessionId '%s' and using Service Principal mechanism.", sessionId);
            } catch (IOException | InterruptedException e) {
                String message =
                    "Failed to authenticate with Azure using the provided Service Principal.";
                logger.error(message, e);
                // Any failure closes the session, which removes the temporary config folder,
                // before the wrapped exception is thrown with its cause attached.
                close();
                throw new AzureAuthenticationException(message, e);
            }
        }

        @Override
        public void doLoginOrCheck_NT() throws AzureAuthenticationException {
            try {
                // The connection is looked up and checked again with the session's auth context
                // and its credentials are fully resolved. The tenant comes from the connection
                // params, and the app id and secret come from the resolved credentials.
                AzureMLConnection connection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
                ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds =
                    connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
                String tenantId = connection.params.tenantId;
                String appId = creds.oauth2AppId;
                String secret = creds.oauth2AppSecret;

                List<String> loginCommand = getAzureCLIServicePrincipalLoginCommand(tenantId, appId);
                doLogin_NT(loginCommand, secret);
            } catch (DKUSecurityException | IOException e) {
                String message =
                    "Failed to authenticate with Azure using the provided Service Principal.";
                logger.error(message, e);
                close();
                // Unlike doLogin_NT, this wrapper is thrown without the cause, so the underlying
                // error appears only in the log.
                throw new AzureAuthenticationException(message);
            }
        }

        @Override
        public void close() {
            try {
                logger.infoV("Closing Azure session '%s'.", sessionId);
                // The null check covers a folder that was never assigned. Any deletion error is
                // logged and swallowed, so close itself does not throw.
                if (configFolder != null) {
                    logger.infoV("Removing temporary directory '%s' for Azure session '%s'.", configFolder.getAbsolutePath(), sessionId);
                    DKUFileUtils.deleteDirectory(configFolder);
                }
            } catch (Exception e) {
                logger.error("Unable to delete temporary directory associated to Azure session '" + sessionId + "': " + configFolder.getAbsolutePath() + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        /**
         * The folder sits under the application's tmp directory as
         * managed-infrastructure-azureml/login-<sessionId>, so each session gets its own folder
         * named after its random id.
         */
        private File generateTmpCLIConfigFolder(String sessionId) throws IOException {
            File tmpDir =
                DKUApp.getFile(
                    "tmp",
                    "managed-infrastructure-azureml",
                    "login-" + sessionId
                );
            logger.infoV("Creating temporary directory '%s' as config folder for the Azure login session '%s'", tmpDir.getAbsolutePath(), sessionId);
            DKUFileUtils.mkdirs(tmpDir);
            return tmpDir;
        }

        /**
         * Resolution order is the application property, then the AZURE_EXTENSION_DIR variable of
         * the server process, then .azure/cliextensions under the user's home directory; a blank
         * value counts as unset at each step.
         */
        private String resolveAzureCLIExtensionsDir() {
            // First, look if the value is set manually
            String extensionsDir = DKUApp.getParams().getParam(AZUREML_EXTENSION_DIR_PROPERTY_KEY);
            if (StringUtils.isBlank(extensionsDir)) {
                extensionsDir = System.getenv(AZUREML_EXTENSION_DIR_ENV_KEY);
                if (StringUtils.isBlank(extensionsDir)) {
                    // Still nothing found, take the default home path dir
                    Path defaultExtensionsPath =
                        Paths.get(System.getProperty("user.home"), ".azure", "cliextensions");
                    extensionsDir = defaultExtensionsPath.toString();
                    logger.infoV(
                        "Assigned default value for AzureML extensions dir as '%s'.",
                        extensionsDir
                    );
                    return extensionsDir;
                } else {
                    logger.infoV(
                        "Resolved AzureML extensions dir from the already system defined environment var '%s' as '%s'.",
                        AZUREML_EXTENSION_DIR_ENV_KEY,
                        extensionsDir
                    );
                    return extensionsDir;
                }
            }
            logger.infoV("Resolved AzureML extensions dir from dip.properties as '%s'.", extensionsDir);
            return extensionsDir;
        }
    }

    /**
     * Relies on an az login already done for the server's user: no folder is created, and the
     * check runs az account show for the default subscription.
     */
    public static class EnvironmentAzureSession extends AzureSession {

        private EnvironmentAzureSession(String sessionId, ProxySettings proxySettings) {
            super(sessionId, proxySettings);
        }

        @Override
        public void doLoginOrCheck_NT() throws AzureAuthenticationException {
            try {
                TransactionContext.assertNoAttachedTransaction();

                logger.info("Checking an Azure log in is already done by retrieving the default subscription...");

                // An absent default subscription still counts as logged in; getSubscription_NT
                // turns a not found error into an empty result, so only other command failures
                // make the check fail.
                Optional<AzureSubscription> subscription = getDefaultSubscription_NT(this);
                subscription.ifPresent(subscriptions::add);
                loggedIn = true;
                logger.infoV("Successfully checked that a proper Azure log in is done.");
            } catch (IOException | InterruptedException e) {
                String message =
                    "Error while checking that a proper log in for Azure is done in the environment. Make sure you have prepared your local machine for 'az' running the corresponding login command.";
                logger.error(message, e);
                close();
                throw new AzureAuthenticationException(message);
            }
        }
    }

    /**
     * Chooses the session kind: no connection name, or a connection with ENVIRONMENT auth, gives
     * an environment session, and anything else a service principal session. The proxy comes from
     * the connection, or is resolved from null when there is none. The returned session is
     * AutoCloseable, and closing it removes a service principal session's folder.
     */
    public static AzureSession loginOrCheckAzure_NT(AuthCtx authCtx, @Nullable String connectionName)
            throws AzureAuthenticationException, IOException, DKUSecurityException {
        // Eight-character random id, used in log lines and in the service principal folder name so
        // that parallel sessions get distinct folders.
        String loginSessionId = SecretKeyGenerator.generate(8);
        AzureMLConnection connection = null;
        if (StringUtils.isNotBlank(connectionName)) {
            connection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        }
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(connection);

        AzureSession azureSession;

        if (connection == null || connection.params.authType == AzureConnection.AuthType.ENVIRONMENT) {
            // No connection is provided or authType is set to ENVIRONMENT:
            // rely on the login already done in the environment
            logger.infoV("Checking login into azure is already done");
            azureSession = new EnvironmentAzureSession(loginSessionId, proxySettings);
        } else {
            logger.infoV("Trying to login into azure using service principal configuration from connection '%s'...", connectionName);
            azureSession = new ServicePrincipalAzureSession(loginSessionId, authCtx, connectionName, proxySettings);
        }

        // Login happens before returning, so callers only receive sessions that passed
        // doLoginOrCheck_NT; on failure the session has already closed itself before the exception
        // propagates.
        azureSession.doLoginOrCheck_NT();
        return azureSession;
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Subscription
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieve the subscription with the given name, or the default one if the name is blank.
     * Returns an empty optional if the subscription is not found.
     */
    public static Optional<AzureSubscription> getSubscription_NT(
        AzureSession session,
        String name) throws IOException, InterruptedException {
        // The rate check comes before the command is built, so even lookups that end up empty
        // consume a permit.
        checkRate("Show AzureML subscription");

        List<String> accountShowCommand = getAzureCLIAccountShowBaseCommand();
        if (StringUtils.isNotBlank(name)) {
            accountShowCommand.add("--name");
            accountShowCommand.add(name);
        }
        addAdditionalCommonParams(accountShowCommand);

        try {
            AzureSubscription subscription = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                accountShowCommand,
                new TypeToken<AzureSubscription>() {
                }
            );
            return Optional.of(subscription);
        } catch (Exception e) {
            // Not-found detection is a substring match on the exception message, which for CLI
            // failures holds stderr; any other error is logged and rethrown to the caller.
            if (e.getMessage().contains("not found")) {
                logger.debugV("AzureML Subscription '%s' does not exist.", name);
                return Optional.empty();
            } else {
                logger.errorV(e, "Error while retrieving AzureML subscription with name '%s'.", name);
                throw e;
            }
        }
    }

    /**
     * An empty name adds no --name flag, so the CLI reports the account currently set as default
     * in the session's environment.
     */
    public static Optional<AzureSubscription> getDefaultSubscription_NT(AzureSession session) throws IOException, InterruptedException {
        return getSubscription_NT(session, "");
    }

    /**
     * Only name is read from each list-sizes entry.
     */
    private static class InstanceType {

        String name; // The only field we need in the scope of this app
    }

    /**
     * Unlike the other lookups, any failure here is logged and an empty list returned, so an error
     * looks the same to callers as a location with no sizes. The subscription flag is appended
     * after the common trailing params in this command.
     */
    public static List<String> getInstanceTypes_NT(AzureSession session, String location, String subscription) throws IOException, InterruptedException {
        checkRate("List AzureML instance types");
        logger.debugV("Retrieving AzureML Instance Types for location '%s'.", location);

        List<String> listSizesCommand = getAzureCLIVMBaseCommand();
        listSizesCommand.add("list-sizes");
        listSizesCommand.add("--location");
        listSizesCommand.add(sanitizeLocationParam(location));

        addAdditionalCommonParams(listSizesCommand);
        addSubscriptionParam(listSizesCommand, subscription);

        List<String> instanceTypes = new ArrayList<>();
        try {
            List<InstanceType> parsedInstanceTypes = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                listSizesCommand,
                new TypeToken<List<InstanceType>>() {
                }
            );
            // Example: entries [{name: A}, {name: B}] become [A, B], in the order the CLI returned
            // them.
            instanceTypes = parsedInstanceTypes.stream().map(instanceType -> instanceType.name).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Error while retrieving the list of available Azure instances.", e);
        }

        return instanceTypes;
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Workspace
    //////////////////////////////////////////////////////////////////////////////

    public static class BasicWorkspace {

        /**
         * Subset of the az ml workspace show output kept by retrieveWorkspace_NT.
         */
        public String id;
        public String name;
        public String location;
    }

    /**
     * Retrieve the Azure ML workspace from its name
     */
    public static Optional<BasicWorkspace> retrieveWorkspace_NT(AzureSession session, String workspace, String resourceGroup, String subscription)
            throws IOException, InterruptedException {
        // The rate check sits inside the try, so its failures also go through the not-found test;
        // only messages containing Code: ResourceNotFound give an empty result, and everything
        // else is rethrown.
        try {
            checkRate("Retrieve AzureML Workspace");
            logger.debugV("Retrieving AzureML Workspace with name '%s'.", workspace);

            List<String> showWorkspaceCommand =
                getAzureCLIMLWorkspaceShowCommand(workspace, resourceGroup, subscription, new ArrayList<>());
            BasicWorkspace basicWorkspace = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                showWorkspaceCommand,
                new TypeToken<BasicWorkspace>() {
                }
            );
            logger.debugV("AzureML Workspace '%s' successfully retrieved.", basicWorkspace.name);
            return Optional.of(basicWorkspace);
        } catch (Exception e) {
            if (e.getMessage().contains("Code: ResourceNotFound")) {
                logger.debugV("AzureML Workspace '%s' does not exist.", workspace);
                return Optional.empty();
            } else {
                logger.errorV(e, "Error while retrieving AzureML Model with name '%s'.", workspace);
                throw e;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /// AzureML Resources
    //////////////////////////////////////////////////////////////////////////////

    private static void fillResourceWithMissingFields(AzureMLResource resource, AzureMLResourceIdentifier resourceId) {
        // Passes on the identifier's workspace and subscription; the resource group is not copied
        // onto the resource.
        fillResourceWithMissingFields(resource, resourceId.workspace, resourceId.subscription);
    }

    /**
     * Set the workspace and subscription on a resource returned by the Azure ML CLI.
     */
    private static void fillResourceWithMissingFields(AzureMLResource resource, String workspace, String subscription) {
        // Overwrites workspace and subscription on the object parsed from CLI output with the
        // values of the request, so the returned object carries the location the caller asked for.
        resource.workspace = workspace;
        resource.subscription = subscription;
    }

    /**
     * Writes a file holding a single space into contextDir under a fixed name, so repeated calls
     * in one directory overwrite it.
     */
    private static File createSampleFile(File contextDir) throws IOException {
        File sampleFile = new File(contextDir, "sampleFile.txt");
        DKUFileUtils.writeFileUTF8(sampleFile, " ");
        return sampleFile;
    }

    /**
     * Create an AzureML model (name + version), using a sample file as its path.
     * Does not check that the resource exists before.
     */
    public static AzureMLModel createModel_NT(AzureSession session, @NonNull AzureMLModel azureMLModel, File contextDir) throws IOException, InterruptedException {
        try {
            checkRate("Create AzureML Model");

            logger.debugV("Creating AzureML Model with name '%s'.", azureMLModel.name);

            // The path is set on the caller's object before the YAML is generated, so the config
            // passed with --file points at the sample file; the caller's model is changed as a
            // side effect.
            azureMLModel.path = createSampleFile(contextDir).getAbsolutePath();

            List<String> createModelCommand = getAzureCLIMLResourceCreateCommand(
                azureMLModel,
                contextDir,
                new ArrayList<>()
            );

            // The CLI reply is parsed into a new object; apart from its path, the caller's object
            // is not updated.
            AzureMLModel azureMLModelCreated = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                createModelCommand,
                new TypeToken<AzureMLModel>() {
                }
            );

            fillResourceWithMissingFields(azureMLModelCreated, azureMLModel.getResourceIdentifier());

            logger.debugV("AzureML Model '%s' successfully created.", azureMLModelCreated.name);
            return azureMLModelCreated;
        } catch (Exception e) {
            // Every failure is logged with the full requested config and rethrown unchanged, so
            // callers see the original exception type.
            logger.errorV(e, "Error while creating AzureML Model with config '%s'.", JSON.log(azureMLModel));
            throw e;
        }
    }

    /**
     * Create an AzureML environment (name + version).
     * Does not check that the resource exists before.
     */
    public static AzureMLEnvironment createEnvironment_NT(AzureSession session, AzureMLEnvironment azureMLEnvironment, File contextDir) throws IOException, InterruptedException {
        // Same flow as createModel_NT without the sample file: write the YAML, run az ml create,
        // parse the reply and copy workspace and subscription onto it.
        try {
            checkRate("Create AzureML Environment");

            logger.debugV("Creating AzureML Environment with name '%s'.", azureMLEnvironment.name);

            List<String> createEnvironmentCommand = getAzureCLIMLResourceCreateCommand(
                azureMLEnvironment,
                contextDir,
                new ArrayList<>()
            );

            AzureMLEnvironment azureMLEnvironmentCreated = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                createEnvironmentCommand,
                new TypeToken<AzureMLEnvironment>() {
                }
            );

            fillResourceWithMissingFields(azureMLEnvironmentCreated, azureMLEnvironment.getResourceIdentifier());

            logger.debugV("AzureML Environment '%s' successfully created.", azureMLEnvironmentCreated.name);
            return azureMLEnvironmentCreated;
        } catch (Exception e) {
            logger.errorV(e, "Error while creating AzureML Environment with config '%s'.", JSON.log(azureMLEnvironment));
            throw e;
        }
    }

    /**
     * Maps the get-credentials reply; getToken picks a single value from the fields that are
     * filled.
     */
    private static class AzureMLOnlineEndpointCredentials {

        public String primaryKey;
        public String secondaryKey;
        public String accessToken;

        public AzureMLOnlineEndpointCredentials() {}

        /**
         * Returns a non-empty primary key when present, otherwise accessToken, which may itself be
         * null; the secondary key is never returned. Example: primaryKey '' with accessToken 't'
         * returns 't'.
         */
        public String getToken() {
            if (StringUtils.isNotEmpty(this.primaryKey)) {
                return this.primaryKey;
            } else {
                return this.accessToken;
            }
        }
    }

    /**
     * Returns null, not an empty Optional, when the endpoint is reported as ResourceNotFound;
     * other failures are logged and rethrown.
     */
    public static String retrieveOnlineEndpointCredentials_NT(AzureSession session, String name, String workspace, String resourceGroup, String subscription) throws IOException, InterruptedException {
        try {
            checkRate("Retrieve credentials for AzureML Online Endpoint");

            logger.debugV("Retrieving credentials for AzureML Online Endpoint with name '%s'.", name);

            List<String> getOnlineEndpointCredentialsCommand = getAzureCLIMLResourceGetCredentialsCommand(
                "online-endpoint",
                name,
                workspace,
                resourceGroup,
                subscription,
                new ArrayList<>()
            );
            AzureMLOnlineEndpointCredentials azureMLOnlineEndpointCredentials =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    getOnlineEndpointCredentialsCommand,
                    new TypeToken<AzureMLOnlineEndpointCredentials>() {
                    }
                );
            return azureMLOnlineEndpointCredentials.getToken();
        } catch (Exception e) {
            if (e.getMessage().contains("Code: ResourceNotFound")) {
                logger.debugV("AzureML Online Endpoint '%s' does not exist.", name);
                return null;
            } else {
                logger.errorV(e, "Error while retrieving credentials for AzureML Online Endpoint '%s'.", name);
                throw e;
            }
        }
    }

    /**
     * Create an AzureML online endpoint.
     */
    public static AzureMLOnlineEndpoint createOnlineEndpoint_NT(AzureSession session, AzureMLOnlineEndpoint azureMLOnlineEndpoint, File contextDir) throws IOException,
            InterruptedException {
        // Creates the endpoint through az ml online-endpoint create; the reply is completed with
        // workspace and subscription from the request before it is returned.
        try {
            checkRate("Create AzureML Online Endpoint");

            logger.debugV("Creating AzureML Online Endpoint with name '%s'.", azureMLOnlineEndpoint.name);

            // Deploy to Azure rather than locally
            List<String> params = Arrays.asList("--local", "false");
            // Arrays.asList gives a fixed-size list, which works here because the builder only
            // reads it through addAll.
            List<String> createOnlineEndpointCommand = getAzureCLIMLResourceCreateCommand(
                azureMLOnlineEndpoint,
                contextDir,
                params
            );
            AzureMLOnlineEndpoint azureMLOnlineEndpointCreated =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    createOnlineEndpointCommand,
                    new TypeToken<AzureMLOnlineEndpoint>() {
                    }
                );

            fillResourceWithMissingFields(azureMLOnlineEndpointCreated, azureMLOnlineEndpoint.getResourceIdentifier());

            logger.debugV("AzureML Online Endpoint '%s' successfully created.", azureMLOnlineEndpointCreated.name);
            return azureMLOnlineEndpointCreated;
        } catch (Exception e) {
            logger.errorV(e, "Error while creating AzureML Online Endpoint with config '%s'.", JSON.log(azureMLOnlineEndpoint));
            throw e;
        }
    }

    /**
     * Runs az ml online-endpoint update with --name, the regenerated YAML and --local false; the
     * reply is parsed and completed the same way as for a create.
     */
    public static AzureMLOnlineEndpoint updateOnlineEndpoint_NT(
        AzureSession session,
        AzureMLOnlineEndpoint azureMLOnlineEndpointToUpdate,
        File contextDir) throws IOException, InterruptedException {
        try {
            checkRate("Update AzureML Online Endpoint");

            logger.debugV("Updating AzureML Online Endpoint with name %s.", azureMLOnlineEndpointToUpdate.name);

            // Deploy to Azure rather than locally
            List<String> params = Arrays.asList("--local", "false");
            List<String> updateOnlineEndpointCommand = getAzureCLIMLResourceUpdateCommand(
                azureMLOnlineEndpointToUpdate,
                contextDir,
                params
            );
            AzureMLOnlineEndpoint azureMLOnlineEndpointUpdated =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    updateOnlineEndpointCommand,
                    new TypeToken<AzureMLOnlineEndpoint>() {
                    }
                );

            fillResourceWithMissingFields(azureMLOnlineEndpointUpdated, azureMLOnlineEndpointToUpdate.getResourceIdentifier());

            logger.debugV("AzureML Online Endpoint %s successfully updated.", azureMLOnlineEndpointUpdated.name);
            return azureMLOnlineEndpointUpdated;
        } catch (Exception e) {
            logger.errorV("Error while updating AzureML Online Endpoint with config %s.", JSON.log(azureMLOnlineEndpointToUpdate));
            throw e;
        }
    }

    /**
     * Creates a deployment from its YAML, and the parsed reply is completed with workspace and
     * subscription from the request.
     */
    public static AzureMLOnlineDeployment createOnlineDeployment_NT(
        AzureSession session,
        AzureMLOnlineDeployment azureMLOnlineDeployment,
        File contextDir) throws IOException, InterruptedException {
        try {
            checkRate("Create AzureML Online Deployment");

            logger.debugV("Creating AzureML Online Deployment with name '%s' in Online Endpoint '%s'.", azureMLOnlineDeployment.name, azureMLOnlineDeployment.endpointName);

            // We set "--all-traffic" to set the traffic rule to the current deployment
            List<String> params = Arrays.asList("--local", "false", "--all-traffic");
            // The params follow --file in the built command; unlike updateOnlineDeployment_NT, no
            // --endpoint-name flag is added.
            List<String> createOnlineDeploymentCommand = getAzureCLIMLResourceCreateCommand(
                azureMLOnlineDeployment,
                contextDir,
                params
            );
            AzureMLOnlineDeployment azureMLOnlineDeploymentCreated =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    createOnlineDeploymentCommand,
                    new TypeToken<AzureMLOnlineDeployment>() {
                    }
                );

            fillResourceWithMissingFields(azureMLOnlineDeploymentCreated, azureMLOnlineDeployment.getResourceIdentifier());

            logger.debugV("AzureML Online Deployment '%s' in Online Endpoint '%s' successfully created.", azureMLOnlineDeploymentCreated.name, azureMLOnlineDeploymentCreated.endpointName);
            return azureMLOnlineDeploymentCreated;
        } catch (Exception e) {
            logger.errorV(e, "Error while creating AzureML Online deployment with config '%s'.", JSON.log(azureMLOnlineDeployment));
            throw e;
        }
    }

    /**
     * The reply is parsed with a String type token, so the CLI output must be a JSON string value;
     * the request body reaches the CLI through a temp file in contextDir.
     */
    public static String invokeEndpoint_NT(
        AzureSession session,
        AzureMLResourceIdentifier endpointIdentifier,
        JsonObject query,
        File contextDir) throws IOException, InterruptedException {
        try {
            logger.debugV("Invoke Azure ML Endpoint with name %s.", endpointIdentifier.name);

            List<String> invokeCommand = getAzureCLIMLEndpointInvokeCommand(
                endpointIdentifier,
                query,
                contextDir,
                new ArrayList<>()
            );
            String output = execAzureMLCommandAndGetOutputWithErrorInException_NT(
                session,
                invokeCommand,
                new TypeToken<String>() {
                }
            );

            logger.debugV("Invocation succeeded.");
            return output;
        } catch (Exception e) {
            logger.errorV("Error while invoking Azure ML endpoint with name %s.", endpointIdentifier.name);
            throw e;
        }
    }

    /**
     * Same flow as updateOnlineEndpoint_NT applied to a deployment; the reply is completed with
     * workspace and subscription before it is returned.
     */
    public static AzureMLOnlineDeployment updateOnlineDeployment_NT(
        AzureSession session,
        AzureMLOnlineDeployment azureMLOnlineDeployment,
        File contextDir) throws IOException, InterruptedException {
        try {
            checkRate("Update AzureML Online Deployment");

            logger.debugV("Updating AzureML Online Deployment with name %s in Online Endpoint '%s'.", azureMLOnlineDeployment.name, azureMLOnlineDeployment.endpointName);

            // The endpoint is passed explicitly because a deployment is identified by its name
            // within an endpoint.
            List<String> params =
                Arrays.asList("--local", "false", "--endpoint-name", azureMLOnlineDeployment.endpointName);
            List<String> updateOnlineDeploymentCommand = getAzureCLIMLResourceUpdateCommand(
                azureMLOnlineDeployment,
                contextDir,
                params
            );
            AzureMLOnlineDeployment azureMLOnlineDeploymentUpdated =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    updateOnlineDeploymentCommand,
                    new TypeToken<AzureMLOnlineDeployment>() {
                    }
                );

            fillResourceWithMissingFields(azureMLOnlineDeploymentUpdated, azureMLOnlineDeployment.getResourceIdentifier());

            logger.debugV("AzureML Online Deployment %s in Online Endpoint '%s' successfully updated.", azureMLOnlineDeploymentUpdated.name, azureMLOnlineDeploymentUpdated.endpointName);
            return azureMLOnlineDeploymentUpdated;
        } catch (Exception e) {
            logger.errorV("Error while updating AzureML Online deployment with config %s.", JSON.log(azureMLOnlineDeployment));
            throw e;
        }
    }

    /**
     * The reply is parsed into the runtime class of resourceToUpdate, so a deployment comes back
     * as a deployment; the cast to TypeToken<R> is unchecked but matches that class. The result is
     * not completed with workspace and subscription.
     */
    @SuppressWarnings("unchecked")
    public static <R extends AzureMLResource> R updateResourceTags_NT(
        AzureSession session,
        R resourceToUpdate,
        Map<String, String> previousTags) throws IOException, InterruptedException {
        try {
            List<String> updateTagsCommand = getAzureCLIMLResourceTagsUpdateCommand(
                resourceToUpdate,
                previousTags,
                new ArrayList<>()
            );
            R updatedResource =
                execAzureMLCommandAndGetOutputWithErrorInException_NT(
                    session,
                    updateTagsCommand,
                    (TypeToken<R>) TypeToken.get(resourceToUpdate.getClass())
                );

            logger.debugV("AzureML %s '%s' tags successfully updated.", resourceToUpdate.getResourceTypeLabel(), updatedResource.name);
            return updatedResource;
        } catch (Exception e) {
            logger.errorV("Error while updating AzureML %s tags with config '%s'.", resourceToUpdate.getResourceTypeLabel(), JSON.log(resourceToUpdate));
            throw e;
        }
    }

    /**
     * Get Credentials from the param connection or from the environment if there was no connection.
     */
    public static TokenCredential getAzureMLCredentials_NT(AuthCtx authCtx, @Nullable AzureMLConnection azureMLConnection) throws AzureAuthenticationException {
        // Resolved from the connection, or from null when there is none, and used only in the
        // environment branch.
        ProxySettings environmentProxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);

        // With a connection, credentials are resolved with the token cache enabled and turned into
        // a TokenCredential; without one, the default Azure credential of the environment is used.
        // Both branches wrap any failure in AzureAuthenticationException without attaching the
        // cause.
        if (azureMLConnection != null) {
            // Use service principal credentials from connection
            try {
                logger.infoV("Trying to login into azure using service principal configuration from connection '%s'...", azureMLConnection.name);
                // Use the token cache
                ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null).withUseTokenCache(
                    true
                );
                ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds =
                    azureMLConnection.getFullyResolvedCredentials_fsLike(resolutionCtx, ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
                return creds.toTokenCredential(resolutionCtx, azureMLConnection);
            } catch (Exception e) {
                String message =
                    "Failed to authenticate with Azure using the provided Service Principal.";
                logger.error(message, e);
                throw new AzureAuthenticationException(message);
            }
        } else {
            // Use environment credentials
            try {
                return ConnectionWithAzureAuthCredentials.getDefaultAzureCredential(
                    environmentProxySettings
                );
            } catch (Exception e) {
                String message =
                    "Error while trying to retrieve credentials from the environment. Make sure you have prepared your DSS instance for DefaultAzureCredential to work.";
                logger.error(message, e);
                throw new AzureAuthenticationException(message);
            }
        }
    }

    /**
     * Builds an authenticated HTTP client. The code handles a null connection, keeping the default
     * timeouts and using environment credentials. With a connection, its connectTimeoutMs and
     * socketTimeoutMs properties override the defaults only when they are set.
     */
    public static AzureMLHttpClient getAzureMLClient_NT(
            AuthCtx authCtx,
            @Nullable String connectionName,
            int defaultConnectTimeout,
            int defaultSocketTimeout)
            throws AzureAuthenticationException, IOException, DKUSecurityException {
        AzureMLConnection azureMLConnection =
                (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(authCtx, connectionName);
        int connectTimeout = defaultConnectTimeout;
        int socketTimeout = defaultSocketTimeout;
        if (azureMLConnection != null) {
            connectTimeout = azureMLConnection.getDkuPropertiesAsParams(authCtx)
                    .getIntParam("dku.connection.connectTimeoutMs", connectTimeout);
            socketTimeout = azureMLConnection.getDkuPropertiesAsParams(authCtx)
                    .getIntParam("dku.connection.socketTimeoutMs", socketTimeout);
        }
        TokenCredential credentials =
                getAzureMLCredentials_NT(authCtx, azureMLConnection);
        ProxySettings proxySettings = ExternalInfrasUtils.getProxy(azureMLConnection);
        // The client's proxy is resolved separately from the credential's, both from the same
        // connection.
        return new AzureMLHttpClient(proxySettings, credentials, connectTimeout, socketTimeout);
    }

    /**
     * Consolidated information about an Azure ML online endpoint, its deployments and their models
     */
    public static class DSSAzureMLConsolidatedEndpointInfo extends ProxyModelVersionConfiguration.ConsolidatedEndpointInfo {

        /**
         * Snapshot of an endpoint taken when a saved model version is created and later compared
         * with a fresh one by computeDifferences; modelByDeployment is keyed by deployment name.
         */
        public List<AzureMLOnlineDeployment> deployments = new ArrayList<>();
        public AzureMLOnlineEndpoint endpointInfo;
        public Map<String, AzureMLModel> modelByDeployment = new HashMap<>();

        /**
         * input holds the properties of the scoring request body from the OpenAPI document,
         * openAPI the raw document, and retrievedByTenantId the subscription's tenant, null when
         * it was not found.
         */
        public Map<String, ?> input;
        public String openAPI;
        public String retrievedByTenantId;

        public DSSAzureMLConsolidatedEndpointInfo() {}

        /**
         * Checks run in a fixed order and stop at the first level that differs: remote error,
         * type, empty deployments, deployment names, models, then traffic. Every finding except
         * traffic is an error.
         */
        @Override
        public InfoMessage.InfoMessages computeDifferences(final ProxyModelVersionConfiguration.@NonNull ConsolidatedEndpointInfo other) {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

            // An error snapshot on the other side is reported with its own message, before any
            // type comparison.
            if (other.getClass() == ProxyModelVersionConfiguration.ErrorEndpointInfo.class) {
                ret.addMessage(
                    new InfoMessage(
                        InfoMessage.Severity.ERROR,
                        "Remote endpoint error",
                        ((ProxyModelVersionConfiguration.ErrorEndpointInfo) other).errorMessage
                    )
                );
            } else if (this.getClass() != other.getClass()) {
                ret.addMessage(
                    new InfoMessage(
                        InfoMessage.Severity.ERROR,
                        "Wrong type",
                        "Type mismatch between configuration and remote endpoint"
                    )
                );
            } else {
                DSSAzureMLConsolidatedEndpointInfo azureMLOther = ((DSSAzureMLConsolidatedEndpointInfo) other);

                // Only the other side's deployment list is tested for emptiness, because that
                // snapshot is the current state of the remote endpoint.
                if (azureMLOther.deployments.isEmpty()) {
                    ret.addMessage(
                        new InfoMessage(
                            InfoMessage.Severity.ERROR,
                            "Deployments differ",
                            "There is no model currently deployed on endpoint"
                        )
                    );
                } else {
                    // Names are sorted before joining, so order does not matter: [green, blue] and
                    // [blue, green] both give 'blue, green' and compare equal.
                    String initialDep = deployments.stream().map(d -> d.name).sorted().collect(Collectors.joining(", "));
                    String currentDep =
                        azureMLOther.deployments.stream().map(d -> d.name).sorted().collect(Collectors.joining(", "));
                    if (!initialDep.equals(currentDep)) {
                        String msg = String.format("At version creation: '%s'.%nCurrently on remote endpoint: '%s'.", initialDep, currentDep);
                        ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Deployments differ", msg));
                    } else {
                        boolean modelDiffers = false;
                        // Only deployments recorded in this snapshot are checked; one missing from
                        // the other map gives a null current name and counts as differing, and
                        // each differing model adds its own message.
                        for (Map.Entry<String, AzureMLModel> elem : modelByDeployment.entrySet()) {
                            AzureMLModel initialValue = elem.getValue();
                            AzureMLModel currentValue = azureMLOther.modelByDeployment.get(elem.getKey());
                            String currentName = currentValue != null ? currentValue.name : null;
                            if (!initialValue.name.equals(currentName)) {
                                modelDiffers = true;
                                String msg = String.format("At version creation: '%s'.%nCurrently on remote endpoint: '%s'.", initialValue.name, currentName);
                                ret.addMessage(new InfoMessage(InfoMessage.Severity.ERROR, "Models differ", msg));
                            }
                        }
                        // No model differs, check traffic
                        if (!modelDiffers) {
                            // Traffic is compared only when deployments and models match, and a
                            // mismatch is only a warning; map equality ignores order, so {a: 50,
                            // b: 50} equals {b: 50, a: 50}.
                            if (!endpointInfo.traffic.equals(azureMLOther.endpointInfo.traffic)) {
                                String msg =
                                    String.format(
                                        "At version creation: '%s'.%nCurrently on remote endpoint: '%s'.",
                                        endpointInfo.traffic
                                            .entrySet()
                                            .stream()
                                            .map(e -> e.getKey() + " -> " + e.getValue())
                                            .collect(Collectors.joining(", ")),
                                        azureMLOther.endpointInfo.traffic
                                            .entrySet()
                                            .stream()
                                            .map(e -> e.getKey() + " -> " + e.getValue())
                                            .collect(Collectors.joining(", "))
                                    );
                                ret.addMessage(
                                    new InfoMessage(
                                        InfoMessage.Severity.WARNING,
                                        "Traffic configuration differs",
                                        msg
                                    )
                                );
                            }
                        }
                    }
                }
            }
            // When no check added a message, a single INFO message states that the configuration
            // matches.
            if (ret.messages.isEmpty()) {
                ret.addMessage(
                    new InfoMessage(
                        InfoMessage.Severity.INFO,
                        "Information matches",
                        "The endpoint has the same configuration as when this DSS saved model version was created"
                    )
                );
            }
            return ret;
        }
    }

    /**
     * Builds a fresh snapshot through the HTTP client: the endpoint, its tenant, each deployment
     * named in its traffic map with that deployment's model, and the scoring input schema when an
     * OpenAPI document exists. Problems that prevent any snapshot come back as an
     * ErrorEndpointInfo, not an exception.
     */
    public static ProxyModelVersionConfiguration.ConsolidatedEndpointInfo getConsolidatedEndpointInfo_NT(
        AuthCtx authCtx,
        String connectionName,
        String endpointName,
        String workspace,
        String resourceGroup,
        String subscriptionId,
        int connectTimeout,
        int socketTimeout) throws AzureAuthenticationException, IOException, DKUSecurityException {
        // The client is opened before the arguments are validated and closed by try-with-resources
        // on every return path, the early error returns included.
        try (
            AzureMLHttpClient azureMLClient =
                getAzureMLClient_NT(authCtx, connectionName, connectTimeout, socketTimeout)
        ) {

            // Missing identifiers yield an ErrorEndpointInfo, which computeDifferences then
            // reports as a remote endpoint error.
            if (
                StringUtils.isEmpty(endpointName) ||
                StringUtils.isEmpty(workspace) ||
                StringUtils.isEmpty(resourceGroup) ||
                StringUtils.isEmpty(subscriptionId)
            ) {
                ProxyModelVersionConfiguration.ErrorEndpointInfo errorEI =
                    new ProxyModelVersionConfiguration.ErrorEndpointInfo();
                errorEI.errorMessage =
                    String.format(
                        "Endpoint name, workspace, resource group and subscription should be defined (name: '%s', workspace: '%s', resource group: '%s', subscription: '%s')",
                        endpointName,
                        workspace,
                        resourceGroup,
                        subscriptionId
                    );
                return errorEI;
            }
            AzureMLResourceIdentifier onlineEndpointIdentifier =
                new AzureMLResourceIdentifier(endpointName, workspace, resourceGroup, subscriptionId);
            Optional<AzureMLOnlineEndpoint> azureMLOnlineEndpointOpt =
                azureMLClient.retrieveOnlineEndpoint_NT(onlineEndpointIdentifier);
            if (!azureMLOnlineEndpointOpt.isPresent()) {
                ProxyModelVersionConfiguration.ErrorEndpointInfo errorEI =
                    new ProxyModelVersionConfiguration.ErrorEndpointInfo();
                errorEI.errorMessage =
                    String.format(
                        "Could not retrieve information on Azure ML endpoint named '%s' in workspace '%s', resource group '%s' and subscription '%s'",
                        endpointName,
                        workspace,
                        resourceGroup,
                        subscriptionId
                    );
                return errorEI;
            }
            // From here on the snapshot is filled in place, and a failed lookup leaves part of it
            // empty instead of aborting.
            DSSAzureMLConsolidatedEndpointInfo ret = new DSSAzureMLConsolidatedEndpointInfo();

            // Retrieve the tenant id of the subscription
            Optional<String> tenantId =
                azureMLClient
                    .retrieveSubscriptions_NT()
                    .stream()
                    .filter(subscription -> subscription.getSubscriptionId().equals(subscriptionId))
                    .map(subscription -> subscription.tenantId)
                    .findFirst();
            // The tenant comes from the subscriptions visible to the client's credential, matched
            // by subscription id; with no match, retrievedByTenantId stays null and a warning is
            // logged.
            if (tenantId.isPresent()) {
                ret.retrievedByTenantId = tenantId.get();
            } else {
                logger.warnV("Could not retrieve tenant ID for subscription '%s'", subscriptionId);
                ret.retrievedByTenantId = null;
            }
            ret.endpointInfo = azureMLOnlineEndpointOpt.get();
            // Deployments are found only through the endpoint's traffic keys, so one absent from
            // the traffic map is not included. A deployment whose lookup fails is skipped with a
            // warning, and so is a model whose name or version is empty.
            for (String deploymentName : ret.endpointInfo.traffic.keySet()) {
                Optional<AzureMLOnlineDeployment> azureMLOnlineDeploymentOpt =
                    azureMLClient.retrieveOnlineDeployment_NT(
                        new AzureMLResourceIdentifier(deploymentName, endpointName, workspace, resourceGroup, subscriptionId)
                    );

                if (azureMLOnlineDeploymentOpt.isPresent()) {
                    AzureMLOnlineDeployment azureMLOnlineDeployment = azureMLOnlineDeploymentOpt.get();
                    ret.deployments.add(azureMLOnlineDeployment);

                    String modelName = azureMLOnlineDeployment.getModelName();
                    String modelVersion = azureMLOnlineDeployment.getModelVersion();
                    if (StringUtils.isNotEmpty(modelName) && StringUtils.isNotEmpty(modelVersion)) {
                        Optional<AzureMLModel> azureMLModelOpt =
                            azureMLClient.retrieveModel_NT(
                                new AzureMLVersionedResourceIdentifier(
                                    modelName,
                                    workspace,
                                    resourceGroup,
                                    subscriptionId,
                                    modelVersion
                                )
                            );

                        if (azureMLModelOpt.isPresent()) {
                            // Keyed by deployment name, matching the lookups done in
                            // computeDifferences.
                            ret.modelByDeployment.put(azureMLOnlineDeployment.name, azureMLModelOpt.get());
                        } else {
                            logger.warnV(
                                "Could not retrieve information on version '%s' of model '%s' in workspace '%s', resource group '%s' and subscription '%s'",
                                modelVersion,
                                modelName,
                                workspace,
                                resourceGroup,
                                subscriptionId
                            );
                        }
                    } else {
                        logger.warnV(
                            "Model name and version are required to retrieve info. Got model '%s' and version '%s'",
                            modelName,
                            modelVersion
                        );
                    }
                } else {
                    logger.warnV(
                        "Could not retrieve information on deployment '%s' of endpoint '%s' in workspace '%s', resource group '%s' and subscription '%s'",
                        deploymentName,
                        endpointName,
                        workspace,
                        resourceGroup,
                        subscriptionId
                    );
                }
            }
            // Retrieve openapi doc and parse it
            if (StringUtils.isNotEmpty(ret.endpointInfo.openapiURI)) {
                // Only the POST parameters of the /score path are scanned, and the loop stops at
                // the first body parameter. Any failure along the way is logged at debug level and
                // leaves input null, while openAPI may already be set.
                try {
                    ret.openAPI = azureMLClient.getAPIDoc_NT(onlineEndpointIdentifier, ret.endpointInfo.location);
                    Swagger swagger = new SwaggerParser().parse(ret.openAPI);
                    for (Parameter param : swagger.getPath("/score").getPost().getParameters()) {
                        if (param instanceof BodyParameter) {
                            BodyParameter bodyParameter = (BodyParameter) param;
                            if (StringUtils.isNotEmpty(bodyParameter.getSchema().getReference())) {
                                // A JSON reference becomes a JsonPath by replacing # with $ and /
                                // with a dot, so #/definitions/Input becomes $.definitions.Input;
                                // the properties map of the object found there becomes input,
                                // while an inline schema's properties are used directly.
                                JsonPath pathResolver = JsonPath.compile(
                                    bodyParameter.getSchema().getReference().replace("#", "$").replace("/", "."),
                                    new Predicate[0]
                                );
                                Map<String, ?> properties =
                                    (Map<String, ?>) ((LinkedHashMap<String, ?>) pathResolver.read(ret.openAPI)).get(
                                            "properties"
                                        );

                                ret.input = properties;
                            } else {
                                ret.input = bodyParameter.getSchema().getProperties();
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.debug("Failed to parse API doc and retrieve input format", e);
                }
            }
            return ret;
        }
    }

    /**
     * Runs listOnlineEndpoints_NT as a background future; execute stores the list in result, which
     * getResult returns and which stays null until execute has completed.
     */
    public static class EndpointListingFutureThread extends FutureThread<List<ExternalInfraEndpoint>> {

        private final String authConnectionName;
        private final String projectKey;
        private final String workspace;
        private final String resourceGroup;
        private final String subscription;
        private List<ExternalInfraEndpoint> result;
        private final FuturePayload futurePayload;
        private final int connectTimeout;
        private final int socketTimeout;

        public EndpointListingFutureThread(
            DSSAuthCtx user,
            String authConnectionName,
            String projectKey,
            String workspace,
            String resourceGroup,
            String subscription,
            int connectTimeout,
            int socketTimeout) {
            super(user);
            this.authConnectionName = authConnectionName;
            this.projectKey = projectKey;
            this.workspace = workspace;
            this.resourceGroup = resourceGroup;
            this.subscription = subscription;
            // buildFuturePayload reads projectKey, workspace, resourceGroup and subscription, so
            // it must run after those fields are assigned.
            this.futurePayload = buildFuturePayload();
            this.connectTimeout = connectTimeout;
            this.socketTimeout = socketTimeout;
        }

        public FuturePayload buildFuturePayload() {
            FuturePayload fp = new FuturePayload();
            fp.action = "list_azureml_endpoints";
            // The target id joins workspace, resource group and subscription with underscores, for
            // example ws_rg_sub, and the same value is passed twice to the target.
            String id = workspace + "_" + resourceGroup + "_" + subscription;
            fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, id, id, "BUNDLE"));
            fp.displayName = "List endpoints in workspace " + workspace + ", resource group " + resourceGroup + ", subscription " + subscription;
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<ExternalInfraEndpoint> getResult() {
            return result;
        }

        public void execute() throws Exception {
            result = listOnlineEndpoints_NT(owner, authConnectionName, workspace, resourceGroup, subscription, connectTimeout, socketTimeout);
        }
    }

    /**
     * Lists endpoints over HTTP rather than through the CLI. Each one becomes an
     * ExternalInfraEndpoint with a null first argument, its name, a kind / location description, a
     * health verdict from provisioning state and traffic, and a studio link. Results are sorted by
     * name, nulls first.
     */
    public static List<ExternalInfraEndpoint> listOnlineEndpoints_NT(
        AuthCtx user,
        String authConnectionName,
        String workspace,
        String resourceGroup,
        String subscription,
        int connectTimeout,
        int socketTimeout
    ) throws Exception {

        // Get the tenant id to send the user to the azure ML endpoint page
        AzureMLConnection connection = (AzureMLConnection) ExternalInfrasUtils.getAndCheckConnection(user, authConnectionName);
        // The tenant id comes from the connection params and is used only for the studio link;
        // without a connection the link carries no tenant parameter.
        String tenantId = connection != null ? connection.params.tenantId : null;

        try (
            AzureMLHttpClient azureMLClient =
                getAzureMLClient_NT(user, authConnectionName, connectTimeout, socketTimeout)
        ) {
            return azureMLClient
                .listOnlineEndpoints_NT(workspace, resourceGroup, subscription)
                .stream()
                .map(
                    d -> {
                        // Health is derived from the listed endpoint data alone, without fetching
                        // its deployments.
                        Pair<DeploymentHealth, InfoMessage.InfoMessages> health = getExternalEndpointHealth(d);
                        return new ExternalInfraEndpoint(
                            null,
                            d.name,
                            d.kind + " / " + d.location,
                            health.first,
                            health.second,
                            getEndpointResourceLink(d.name, subscription, resourceGroup, workspace, tenantId)
                        );
                    }
                )
                .sorted(Comparator.comparing(e -> e.name, Comparator.nullsFirst(String::compareTo)))
                .collect(Collectors.toList());
        }
    }

    /**
     * Wraps the listing in an EndpointListingFutureThread and hands it to the FutureService bean,
     * returning the future's response rather than the list itself.
     */
    public static FutureResponse<List<ExternalInfraEndpoint>> startListEndpoints_NT(
        DSSAuthCtx user,
        String authConnectionName,
        String projectKey,
        String workspace,
        String resourceGroup,
        String subscription,
        int connectTimeout,
        int socketTimeout) throws Exception {
        FutureService futureService = SpringUtils.getBean(FutureService.class);
        EndpointListingFutureThread elft =
            new EndpointListingFutureThread(user, authConnectionName, projectKey, workspace, resourceGroup, subscription, connectTimeout, socketTimeout);
        return futureService.runFuture(elft, 0, new TypeToken<FutureResponse<List<ExternalInfraEndpoint>>>() {
        });
    }

    /**
     * Build the link to the page of the endpoint in the Azure ML studio
     */
    private static String getEndpointResourceLink(String endpointName, String subscription, String resourceGroup, String workspace, String tenantId) {
        // The workspace path is built from subscription, resource group and workspace exactly as
        // given, without encoding, and the tid parameter is added only when tenantId is non-null.
        String wsid = String.format("wsid=/subscriptions/%s/resourcegroups/%s/providers/Microsoft.MachineLearningServices/workspaces/%s", subscription, resourceGroup, workspace);
        String tid = "&" + (tenantId != null ? "tid=" + tenantId : "");
        return String.format("https://ml.azure.com/endpoints/realtime/%s?%s%s", endpointName, wsid, tid);
    }

    /**
     * Classify the overall health based on ResourceProvisioningState
     * Returns a pair of DeploymentHealth and InfoMessages associated to the DeploymentHealth classification
     */
    public static Pair<DeploymentHealth, InfoMessage.InfoMessages> getEndpointHealthFromState(
        AzureMLResource.@NonNull ResourceProvisioningState resourceProvisioningState) {
        // CREATING and UPDATING map to UNKNOWN with an info message, DELETING to WARNING,
        // SUCCEEDED to HEALTHY with no message, and FAILED and CANCELED to UNHEALTHY with an
        // error. Any other value, a null state included, reaches the last branch: UNKNOWN with a
        // warning naming the state, or an empty name for null.
        InfoMessage.InfoMessages endpointHealthMessages = new InfoMessage.InfoMessages();
        DeploymentHealth endpointHealth;
        if (AzureMLResource.ResourceProvisioningState.CREATING.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_ENDPOINT_CREATING_STATE, "");
        } else if (AzureMLResource.ResourceProvisioningState.DELETING.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.WARNING;
            endpointHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_AZUREML_ENDPOINT_DELETING_STATE, "");
        } else if (AzureMLResource.ResourceProvisioningState.UPDATING.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_ENDPOINT_UPDATING_STATE, "");
        } else if (AzureMLResource.ResourceProvisioningState.SUCCEEDED.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.HEALTHY;
            // No health message to add
        } else if (AzureMLResource.ResourceProvisioningState.FAILED.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_AZUREML_ENDPOINT_FAILED_STATE, "");
        } else if (AzureMLResource.ResourceProvisioningState.CANCELED.equals(resourceProvisioningState)) {
            endpointHealth = DeploymentHealth.UNHEALTHY;
            endpointHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_AZUREML_ENDPOINT_CANCELED_STATE, "");
        } else {
            endpointHealth = DeploymentHealth.UNKNOWN;
            endpointHealthMessages.withWarningV(
                DeployerCodes.INFO_API_DEPLOYER_AZUREML_UNKNOWN_STATE,
                "The AzureML Online Endpoint is in status %s",
                resourceProvisioningState != null ? resourceProvisioningState.getName() : ""
            );
        }
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Classify the overall health of an Azure ML Endpoint
     * Returns a pair of DeploymentHealth and InfoMessages associated to the DeploymentHealth classification
     */
    private static Pair<DeploymentHealth, InfoMessage.InfoMessages> getExternalEndpointHealth(
        @NonNull AzureMLOnlineEndpoint onlineEndpoint) {
        // The combined health is the more severe of the two as decided by getSeverer, and the
        // messages of both checks are merged with state messages first. Example: SUCCEEDED with
        // traffic {blue: 0} combines HEALTHY with UNHEALTHY and carries only the no-traffic error.
        Pair<DeploymentHealth, InfoMessage.InfoMessages> stateHealthPair =
            getEndpointHealthFromState(onlineEndpoint.provisioningState);
        Pair<DeploymentHealth, InfoMessage.InfoMessages> trafficHealthPair =
            getExternalEndpointHealthFromTraffic(onlineEndpoint);

        DeploymentHealth resultHealth = stateHealthPair.first.getSeverer(trafficHealthPair.first);

        InfoMessage.InfoMessages resultMessages = new InfoMessage.InfoMessages();
        resultMessages.mergeFrom(stateHealthPair.second);
        resultMessages.mergeFrom(trafficHealthPair.second);

        return new Pair<>(resultHealth, resultMessages);
    }

    /**
     * Classify the overall health of an Azure ML Endpoint from its traffic distribution.
     * Returns a pair of DeploymentHealth and InfoMessages associated to the DeploymentHealth classification
     */
    private static Pair<DeploymentHealth, InfoMessage.InfoMessages> getExternalEndpointHealthFromTraffic(
        @NonNull AzureMLOnlineEndpoint onlineEndpoint) {
        DeploymentHealth trafficHealth = DeploymentHealth.HEALTHY;
        InfoMessage.InfoMessages trafficHealthMessages = new InfoMessage.InfoMessages();

        // The sum is computed first, but the empty check takes precedence: {} reports no
        // deployment, {blue: 0, green: 0} sums to 0 and reports no traffic, and {blue: 30, green:
        // 70} stays HEALTHY with no message.
        int totalTraffic = onlineEndpoint.traffic.values().stream().mapToInt(Integer::intValue).sum();
        if (onlineEndpoint.traffic.isEmpty()) {
            trafficHealth = DeploymentHealth.UNHEALTHY;
            trafficHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED, "Online Endpoint '%s' has no deployment", onlineEndpoint.name);
        } else if (totalTraffic == 0) {
            trafficHealth = DeploymentHealth.UNHEALTHY;
            trafficHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_TRAFFIC, "Online Endpoint '%s' has no traffic available", onlineEndpoint.name);
        }

        return new Pair<>(trafficHealth, trafficHealthMessages);
    }
}
