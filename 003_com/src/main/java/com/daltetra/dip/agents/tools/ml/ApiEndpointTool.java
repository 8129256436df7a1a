/*
 * Exposes a deployed API endpoint as an agent tool. META builds the descriptor the LLM sees: it
 * reads the deployer settings, fetches the endpoint through the local deployment service or a
 * remote deployer proxy, and copies the input schema from the endpoint's OpenAPI document into a
 * required "data" object. It also writes the confirmation text shown before a call and builds a
 * Runner. The Runner needs init() before run(): init autowires the deployment service and rejects
 * missing ids or a disabled deployer, and run sends "data" as one query and turns the first
 * response into object output or an error.
 */
package com.daltetra.dip.agents.tools.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.deployments.QueryableEndpoint;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.openapi.OpenAPIHelper;
import com.daltetra.dip.server.openapi.SwaggerSchemaParser;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiEndpointTool {
    public static final AgentToolMeta META = new AgentToolMeta(false) {

        @Override public String getType() { return "ApiEndpoint"; }

        @Override public Class<? extends AgentToolParams> paramsClass() { return Params.class; }

        // The tool reports no dependencies; a new empty list is returned on each call.
        @Override public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            return new ArrayList<>();
        }

        // Must run with no attached transaction. The description is built in order: a base
        // sentence, the endpoint ids, the service description from the OpenAPI doc, then the
        // tool's extra LLM text.
        @Override public ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws IOException, DKUSecurityException {
            TransactionContext.assertNoAttachedTransaction();

            final Params p = tool.getParamsCopyAs(Params.class);
            final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // The settings are checked before the deployer reference is taken from them, and that
            // reference decides between a local and a remote lookup below.
            gs.deployerClientSettings.check();
            final GeneralSettingsDAO.DeployerRef deployerRef = gs.deployerClientSettings.getRef();
            final ToolDescriptor td = new ToolDescriptor(tool.name);
            logger.info("Get resulting descriptor of API endpoint %s of deployment %s".formatted(p.endpointId, p.deploymentId));

            td.description = "Calls the API endpoint";
            // If either id is null, the descriptor is returned early with an error note and no
            // input schema, and no endpoint lookup happens.
            if(p.deploymentId != null && p.endpointId !=null){
                td.description += ": " + p.deploymentId + " > " + p.endpointId + " \n\n ";
                td.description += "Provide the data to send to the API Endpoint as a single JSON dictionary called \"data\", with the payload necessary for the input of the endpoint.\n ";
            } else {
                td.description += "(error: no endpoint selected).";
                return td;
            }
            // Starts with no properties; if no input schema can be parsed, "data" stays a
            // free-form object.
            final JsonSchemaElement data = JsonSchemaElement.object("The body of the query made to the endpoint.");

            // now we are trying to get the input of the endpoint if it is documented by an OpenAPI doc
            final QueryableEndpoint endpoint = getEndpointQueryableThroughDeployer(authCtx, deployerRef, p.deploymentId, p.endpointId);
            if(endpoint.hasOpenAPIDocumentation && endpoint.deploymentOpenApiDocContent != null) {
                // the doc of the whole api service is added whether or not the input schema of the endpoint is retrieved
                if(StringUtils.isNotBlank(endpoint.description))
                    td.description += endpoint.description + " \n ";

                final Swagger openAPISwagger = OpenAPIHelper.getSwagger(endpoint.deploymentOpenApiDocContent);
                final SwaggerSchemaParser parser = new SwaggerSchemaParser(openAPISwagger);

                final JsonSchemaElement inputSchema = parser.parseInputSchema(p.endpointId, endpoint.type);
                // The schema is merged only when it exists and has at least one property; the
                // required list is replaced as a whole, not merged.
                if(inputSchema != null && !inputSchema.properties.isEmpty()){
                    data.properties.putAll(inputSchema.properties);
                    data.required =  inputSchema.required;
                }else{
                    logger.debugV("No input schema found for endpoint %s", p.endpointId);
                }
            }else{
                // An endpoint without OpenAPI documentation fails the whole descriptor instead of
                // falling back to a free-form "data".
                throw new IllegalArgumentException("Your published package must have an OpenAPI documentation.");
            }
            if(StringUtils.isNotBlank(tool.additionalDescriptionForLLM))
                td.description += "\n\n" + tool.additionalDescriptionForLLM;

            // The LLM must send one top-level object whose only required key is "data", for
            // example {"data": {"x": 1}}.
            td.inputSchema = JsonSchema.newObject("https://daltetra.com/agents/tools/ml/api-endpoint/query", "Input query for the API endpoint");
            td.inputSchema.properties.put("data", data);
            td.inputSchema.withRequired("data");
            return td;
        }

        @Override public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
            TransactionContext.assertNoAttachedTransaction();
            final Params p = tool.getParamsCopyAs(Params.class);
            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            // The translation key gets the endpoint and deployment ids as named parameters; the
            // English default is used as the fallback text.
            String description = ts.translate("AGENT_TOOLS.API_ENDPOINT.CONFIRM_QUERY","I'm about to query the endpoint <b>" + p.endpointId + "</b> of deployment <b>" + p.deploymentId + "</b> with the following data.",
                 "endpoint", p.endpointId, "deployment", p.deploymentId)+ "\n";

            description += "\n";
            // The question follows a blank line, since one newline ends the first sentence and
            // another is added above.
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED","Do you want to proceed?");
            return new ToolCallDescription(description);
        }

        @Override public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) {
            return new Runner(authCtx, projectKey, tool.getParamsCopyAs(Params.class));
        }

        // In LOCAL mode the in-process deployment service answers; in every other mode a proxy
        // client to the remote deployer is opened and closed by try-with-resources after the
        // single call.
        private QueryableEndpoint getEndpointQueryableThroughDeployer(
                AuthCtx authCtx, GeneralSettingsDAO.DeployerRef deployerRef, String deploymentId, String endpointId) throws IOException, DKUSecurityException {
            final APIServiceDeploymentsService deploymentService = SpringUtils.getBean(APIServiceDeploymentsService.class);
            if(deployerRef.mode == GeneralSettingsDAO.DeployerMode.LOCAL){
                return deploymentService.getEndpointQueryableThroughDeployer_Check(authCtx, deploymentId, endpointId);
            }else{
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(deployerRef, authCtx)) {
                    return client.getEndpointQueryableThroughDeployer(deploymentId, endpointId);
                }
            }
        }


    };


    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.ml.apiendpoint");

    public static class Params implements AgentToolParams {
        /**
         * Either id may be null or blank: the descriptor then carries an error note, and
         * Runner.init rejects blank ids.
         */
        public String deploymentId, endpointId;
    }


    public static class Runner implements AgentToolRunner {



        private final AuthCtx authCtx;

        private final String projectKey;

        private final Params params;

        /**
         * Captured once at construction, so a settings change after the runner is built does not
         * affect it.
         */
        private final GeneralSettingsDAO.DeployerRef deployerRef;

        @Autowired
        private APIServiceDeploymentsService apiServiceDeploymentsService;

        public Runner(
                AuthCtx authCtx, String projectKey, Params p) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.params = p;
            final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            gs.deployerClientSettings.check();
            this.deployerRef = gs.deployerClientSettings.getRef();
        }

        @Override public void init() throws Exception {
            // Autowiring comes first so the service field is set even if a later check in init
            // throws.
            SpringUtils.getInstance().autowire(this);
            if(StringUtils.isBlank(params.deploymentId) || StringUtils.isBlank(params.endpointId) ){
                throw new IllegalArgumentException("No api endpoint specified in tool.");

            }
            // A null reference, a null mode or DISABLED are all rejected here, so run can compare
            // the mode without a null check.
            if(deployerRef == null || deployerRef.mode == null || GeneralSettingsDAO.DeployerMode.DISABLED.equals(deployerRef.mode)){
                throw new IllegalArgumentException("Deployer is disabled.");
            }
        }

        @Override public AgentToolOutput run(AgentToolInput input) throws Exception {

            // The LLM's "data" argument becomes the body of the single query sent to the endpoint.
            final JsonObject data = safeReadObjectArgument(input, "data");
            final ApiEndpointQuery query = new ApiEndpointQuery("query", data);
            BaseLambdaAPIClient.ResponseOrError responseOrError;
            try {
                if(deployerRef.mode == GeneralSettingsDAO.DeployerMode.LOCAL){
                    // Only one query is sent, so only the first response is read; an empty
                    // response list makes orElseThrow throw, which the catch below wraps.
                    responseOrError =  apiServiceDeploymentsService.runQueries_NT_Check(params.deploymentId, params.endpointId,
                            authCtx, List.of(query), null, false, true).responses.stream().findFirst().orElseThrow();
                }else{
                    try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(deployerRef, authCtx)) {
                        responseOrError = client.runQueries(params.deploymentId, params.endpointId, List.of(query))
                                .responses.stream().findFirst().orElseThrow();
                    }
                }
            } catch (Exception e) {
                // Any failure of the local or remote call, including an empty response list,
                // surfaces as one IllegalArgumentException that keeps the cause.
                throw new IllegalArgumentException("An error happened during the execution of queries", e);
            }
            final AgentToolOutput ret = new AgentToolOutput();


            // An error wins over a response; when both are null the output and error are left
            // unset.
            if (responseOrError.error != null){
                ret.error = responseOrError.error.detailedMessage;
            }else if (responseOrError.response != null) {
                if (responseOrError.response instanceof JsonElement && ((JsonElement) responseOrError.response).isJsonObject()) {
                    // Only JSON objects reach this branch; JSON arrays and primitives are handled
                    // below.
                    JsonObject responseInJson = ((JsonElement) responseOrError.response).getAsJsonObject();
                    // when the response has an object under the key "result", only that object is returned
                    if (responseInJson.has("result") && responseInJson.get("result").isJsonObject()) {
                        // For example {"result": {"score": 0.9}, "meta": 1} becomes {"score":
                        // 0.9}, while {"result": 3} is kept whole because its "result" is not an
                        // object.
                        responseInJson = responseInJson.getAsJsonObject("result");
                    }
                    ret.output = responseInJson;
                } else {
                    // Non-object responses are wrapped as {"result": "<text>"}, so the output is
                    // always an object.
                    JF.ObjectBuilder ob = JF.obj();
                    // toString is used on the response; for a Gson array [1,2] this gives the text
                    // "[1,2]", and a JSON string keeps its quotes.
                    ob.with("result", responseOrError.response.toString());
                    ret.output = ob.get();
                }
            }

            return ret;
        }

        /**
         * Nothing is held open between calls, since each remote proxy client is closed inside run.
         */
        @Override public void close() throws Exception {

        }


    }
}
