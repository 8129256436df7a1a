/*
 * Exposes a job kernel's services to child processes and containers over HTTP: baseCommandService
 * matches the request path against fixed "/tintercom/..." commands, reads the request parameters,
 * calls the AbstractJobKernelSession, a Spring bean or a static helper, and writes the result as
 * JSON or streams bytes directly. Most commands first require the API_TICKET authentication type,
 * and container commands also resolve an Execution whose user must match the current transaction's
 * user. Failures propagate as exceptions, and sendError turns them into a 500 response carrying a
 * serialized error. Remote filesystem writes use a stateful protocol: start-write registers a
 * RemoteFSWriteSession in a map shared by all requests, push-write-data streams blocks into it and
 * queues acks, pull-write-acks long-polls those acks with heartbeats, and finish-write removes and
 * closes it, so start must come first and finish last.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.dataflow.pipeline.OverridesHelper;
import com.daltetra.dip.dataflow.streaming.DataframePreparationRequest;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.labeling.LabelsDatasetParams.View;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FSProvider.FSBrowseStrategy;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.labeling.LabelingAnswerCRUDService;
import com.daltetra.dip.labeling.LabelingAnswersResponse;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService.FileKind;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.remoterun.RemoteRunsRegistry.Execution;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService.ProjectVariables;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * Concrete subclasses supply the transaction used to check execution ownership and the job context
 * that container file commands install before calling the file-exchange service.
 */
public abstract class AbstractJobKernelServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * getExecution compares this transaction's user identifier with the execution's owner, so it
	 * must return the transaction of the request being served.
	 */
	protected abstract RWTransactionRef getCurrentTransactionRef();
	/**
	 * Called by most container file commands right after getExecution has checked ownership,
	 * before the file-exchange service reads or writes anything.
	 */
	protected abstract void setJobContext();
	
    /**
     * The content type is set before the writer is fetched so the UTF-8 charset applies to the
     * body. Concatenating with the empty string turns any serializer result into text, and a null
     * result would be written as the letters null.
     */
    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write("" + JSON.json(o));
    }

    /**
     * Standard output and error are flushed right after logging so that pending console output
     * appears next to the logged failure.
     */
    protected void sendError(HttpServletResponse resp, Throwable error) throws IOException {
        logger.error("Call failed", error);
        System.err.flush();
        System.out.flush();
        // Once the response is committed, the servlet container ignores the status change below,
        // so the client may see an earlier status with the error JSON appended to a partial body.
        if (resp.isCommitted()) {
            logger.warn("Response is already committed, status will not change to 500");
        }
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");
        // SerializedError is built with its second flag set to true, and its output is written as
        // the whole JSON error body.
        resp.getWriter().write(JSON.json(new SerializedError(error, true)));
    }
    
    /**
     * SHARED_SECRET is the only type accepted by assertCallFromBackend and API_TICKET the only one
     * accepted by verifyCallFromChild; callers pass null when the request carried no
     * authentication.
     */
    public enum AuthenticationType { SHARED_SECRET, API_TICKET };
    

    public static class AuthenticationTypeException extends Exception{
    	private static final long serialVersionUID = 1L;
    	
		/**
		 * A null auth is reported as "not authentified", so the message names the command and
		 * either the wrong type or the lack of authentication.
		 */
		AuthenticationTypeException(String command,  AuthenticationType auth){
			super("Incorrect authentication type for command '"+command+"' : "+(auth!=null ? auth.name() : "not authentified"));
		}
    }
    
    /**
     * Accepts only SHARED_SECRET; API_TICKET and null both throw AuthenticationTypeException
     * naming the command.
     */
    protected void assertCallFromBackend(String command, AuthenticationType auth) throws AuthenticationTypeException {
    	if(auth != AuthenticationType.SHARED_SECRET){
    		throw new AuthenticationTypeException(command, auth);
    	}
    }
    
    /**
     * Accepts only API_TICKET; SHARED_SECRET and null both throw, which is the guard run first in
     * most commands below.
     */
    protected void verifyCallFromChild(String command, AuthenticationType auth) throws AuthenticationTypeException {
    	if(auth != AuthenticationType.API_TICKET){
    		throw new AuthenticationTypeException(command, auth);
    	}
    }
    
    /**
     * Each case matches one exact path string; a path with a trailing slash or other spelling
     * falls to the default and throws. Missing query parameters reach the session as null.
     * Commands that return nothing write no body, leaving the default status, and every exception,
     * including authentication failures, propagates to the caller unchanged.
     */
    protected void baseCommandService(AbstractJobKernelSession currentSession, String path, AuthenticationType authenticationType, HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	switch (path) {
				// Partition identifiers are passed through as raw strings; the session interprets
				// them.
				case "/tintercom/datasets/clear-partition":
					verifyCallFromChild(path, authenticationType);
					currentSession.clearDatasetPartition(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("partition"));
					break;

				case "/tintercom/datasets/clear":
					verifyCallFromChild(path, authenticationType);
					currentSession.clearDatasetData(req.getParameter("projectKey"), req.getParameter("datasetName"));
					break;

				// Messages gathered by the session while preparing the table are returned to the
				// child as the JSON body, even when empty.
				case "/tintercom/datasets/prepare-sql-table-for-write": {
					verifyCallFromChild(path, authenticationType);
					InfoMessages messages = new InfoMessages();
					currentSession.prepareSqlTableForWrite(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("partition"),
							req.getParameter("writeMode"), messages);
					writeJSON(resp, messages);
					break;
				}

				// uniqueId is taken from the request and passed on to the session together with
				// the dataset and partition.
				case "/tintercom/datasets/complete-sql-auto-fast-path-write":
					verifyCallFromChild(path, authenticationType);
					currentSession.completeSqlAutoFastPathWrite(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("partition"),
							req.getParameter("writeMode"), req.getParameter("uniqueId"));
					break;

				case "/tintercom/datasets/prepare-iceberg-table-for-write": {
					verifyCallFromChild(path, authenticationType);
					InfoMessages messages = new InfoMessages();
					currentSession.prepareIcebergTableForWrite(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("partition"),
							req.getParameter("writeMode"), messages);
					writeJSON(resp, messages);
					break;
				}

				case "/tintercom/datasets/expand-sql-query-for-partition":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.expandSQLQueryForPartition(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("partition")));
					break;

				case "/tintercom/managed-folders/ensure-direct-access": {
					verifyCallFromChild(path, authenticationType);
					// Only a case-insensitive "true" enables ignoreFlow: absent or blank becomes
					// "false", and "TRUE" gives true while "yes" or "1" gives false.
					boolean ignoreFlow = "true".equalsIgnoreCase(StringUtils.defaultIfBlank(req.getParameter("ignoreFlow"), "false"));
					writeJSON(resp, currentSession.getManagedFolderAccess(req.getParameter("projectKey"), req.getParameter("lookup"), ignoreFlow));
					break;
				}

				case "/tintercom/plugins/get-plugin-settings": {
					verifyCallFromChild(path, authenticationType);
					// The anonymous TypeToken subclass keeps the generic List<ParamDesc> type at
					// runtime so the parser builds ParamDesc elements rather than generic maps.
					List<ParamDesc> params = JSON.parse(req.getParameter("params"), new TypeToken<List<ParamDesc>>() {
					});
					JsonObject elementConfig = JSON.parse(req.getParameter("elementConfig"), JsonObject.class);
					writeJSON(resp, currentSession.getPluginSettings(req.getParameter("projectKey"), params, elementConfig, req.getParameter("pluginId")));
					break;
				}

				case "/tintercom/plugins/get-fully-resolved-credentials": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					// The execution secret travels in the X-DKU-ExecutionSecretId header rather
					// than the query string, next to the executionId parameter.
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					String name = req.getParameter("name");
					String label = req.getParameter("label");
					String credentialRequestInfoStr = req.getParameter("credentialRequestInfo");

					// credentialRequestInfo is parsed from JSON into PluginCredentialRequestInfo
					// before the call.
					writeJSON(resp, currentSession.getPluginFullyResolvedCredentials(executionId, executionSecretId, name, label,
							JSON.parse(credentialRequestInfoStr, PluginCredentialRequestService.PluginCredentialRequestInfo.class)));
					break;
				}

				// The write, wait and push commands hand the raw request and response to the
				// session, which reads the body and writes the reply itself.
				case "/tintercom/datasets/init-write-session":
					verifyCallFromChild(path, authenticationType);
					currentSession.initWriteSession(req, resp);
					break;
				case "/tintercom/datasets/wait-write-session":
					verifyCallFromChild(path, authenticationType);
					currentSession.waitSession(req, resp);
					break;
				case "/tintercom/datasets/push-data":
					verifyCallFromChild(path, authenticationType);
					currentSession.pushData(req, resp);
					break;


				// The whole preparation request arrives as one JSON parameter and is parsed before
				// the session starts the preparation session.
				case "/tintercom/datasets/init-preparation-session": {
					verifyCallFromChild(path, authenticationType);
					DataframePreparationRequest request = JSON.parse(req.getParameter("request"),
							DataframePreparationRequest.class);
					writeJSON(resp, currentSession.initPreparationSession(request));
					break;
				}
				// The continuous push, checkpoint, state and close commands pass the raw request
				// to the session, which reads its own parameters.
				case "/tintercom/datasets/push-data-continuous":
					verifyCallFromChild(path, authenticationType);
					currentSession.pushDataContinuous(req, resp);
					break;
				case "/tintercom/datasets/checkpoint-continuous":
					verifyCallFromChild(path, authenticationType);
					currentSession.checkpointContinuous(req);
					break;
				// The state string is wrapped as {"state": ...} so the reply stays a JSON object;
				// a null state is carried through the wrapper unchanged.
				case "/tintercom/datasets/get-continuous-state": {
					verifyCallFromChild(path, authenticationType);
					String continuousState = currentSession.getContinuousState(req);
					JsonObject ret = new JsonObject();
					ret.addProperty("state", continuousState);
					writeJSON(resp, ret);
					break;
				}
				case "/tintercom/datasets/close-continuous":
					verifyCallFromChild(path, authenticationType);
					currentSession.closeContinuous(req);
					break;
				case "/tintercom/datasets/read-data":
					verifyCallFromChild(path, authenticationType);
					currentSession.readData(req, resp);
					break;
				case "/tintercom/datasets/read-data2":
					verifyCallFromChild(path, authenticationType);
					currentSession.readData2(req, resp);
					break;
				case "/tintercom/datasets/stream-prepared-dataset":
					verifyCallFromChild(path, authenticationType);
					currentSession.readPreparedData(req, resp);
					break;
				case "/tintercom/datasets/verify-read":
					verifyCallFromChild(path, authenticationType);
					currentSession.verifyDatasetRead(req, resp);
					break;
				case "/tintercom/datasets/read-config":
					verifyCallFromChild(path, authenticationType);
					// readConfig gets the response too, but its returned value is still serialized
					// afterwards by writeJSON.
					writeJSON(resp, currentSession.readConfig(req, resp));
					break;
				case "/tintercom/datasets/set-schema":
					verifyCallFromChild(path, authenticationType);
					// Schema data, dropAndCreate and origin are forwarded as raw strings; parsing
					// is left to the session.
					currentSession.setSchema(req.getParameter("fullDatasetName"), req.getParameter("schemaData"), req.getParameter("dropAndCreate"),
							req.getParameter("origin"));
					break;
				case "/tintercom/datasets/get-schema":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getSchema(req.getParameter("fullDatasetName")));
					break;
				case "/tintercom/datasets/get-settings":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getDatasetSettings(req.getParameter("fullDatasetName")));
					break;
				case "/tintercom/datasets/list-partitions":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.listPartitions(req.getParameter("fullDatasetName")));
					break;
				case "/tintercom/datasets/get-location-info":
					verifyCallFromChild(path, authenticationType);
					// Boolean.parseBoolean treats null or anything other than a case-insensitive
					// "true" as false, so sensitive details are returned only on request.
					writeJSON(resp, currentSession.getLocationInfo(req.getParameter("projectKey"), req.getParameter("datasetName"),
							Boolean.parseBoolean(req.getParameter("sensitiveInfo")), req.getParameter("partition")));
					break;
				case "/tintercom/datasets/get-fast-path-info":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getFastPathInfo(req.getParameter("projectKey"), req.getParameter("datasetName"), req.getParameter("usage")));
					break;
				case "/tintercom/datasets/prepare-fast-path-location-info":
					verifyCallFromChild(path, authenticationType);
					// uniqueId, usage, writeMode and partitions are all forwarded as raw strings.
					writeJSON(resp, currentSession.prepareFastPathLocationInfo(req.getParameter("projectKey"), req.getParameter("datasetName"),
							req.getParameter("uniqueId"), req.getParameter("usage"), req.getParameter("writeMode"), req.getParameter("partitions")));
					break;
				case "/tintercom/datasets/get-files-info": {
					verifyCallFromChild(path, authenticationType);
					// partitions must be a JSON array of strings, for example
					// ["2024-01","2024-02"].
					List<String> partitions = JSON.parse(req.getParameter("partitions"), new TypeToken<List<String>>() {
					});
					writeJSON(resp, currentSession.getFilesInfo(req.getParameter("projectKey"), req.getParameter("datasetName"), partitions));
					break;
				}
				case "/tintercom/datasets/list": {
					// Only the name of each dataset listed by the session is returned, in listing
					// order, so a project without datasets yields [].
					List<String> datasetNames = Lists.newArrayList();
					for (SerializedDataset sd : currentSession.listDatasets(req.getParameter("projectKey"))) {
						datasetNames.add(sd.name);
					}
					writeJSON(resp, datasetNames);
					break;
				}

				case "/tintercom/projects/list-accessible": {
					writeJSON(resp, currentSession.listAccessibleProjectKeys());
					break;
				}
				case "/tintercom/projects/get": {
					writeJSON(resp, currentSession.getProject(req.getParameter("projectKey")));
					break;
				}

				case "/tintercom/datasets/get-metadata":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getMetadata(req.getParameter("fullDatasetName")));
					break;
				case "/tintercom/datasets/write-metadata":
					verifyCallFromChild(path, authenticationType);
					currentSession.setMetadata(req.getParameter("fullDatasetName"), req.getParameter("metadata"));
					break;
				case "/tintercom/managed-folders/list-partitions":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.listManagedFolderPartitions(req.getParameter("projectKey"), req.getParameter("lookup")));
					break;
				case "/tintercom/managed-folders/clear-partition":
					verifyCallFromChild(path, authenticationType);
					currentSession.clearManagedFolderPartition(req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("partition"));
					break;
				case "/tintercom/managed-folders/clear-path":
					verifyCallFromChild(path, authenticationType);
					currentSession.clearManagedFolderPath(req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("path"));
					break;
				case "/tintercom/managed-folders/get-info": {
					verifyCallFromChild(path, authenticationType);
					// A blank or absent sensitiveInfo gives false; otherwise the value goes
					// through parseBoolean.
					boolean sensitiveInfo =
							StringUtils.isNotBlank(req.getParameter("sensitiveInfo")) ? Boolean.parseBoolean(req.getParameter("sensitiveInfo")) : false;
					writeJSON(resp, currentSession.getManagedFolderInfo(req.getParameter("projectKey"), req.getParameter("lookup"), sensitiveInfo));
					break;
				}
				case "/tintercom/managed-folders/get-partition-paths":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp,
							currentSession.getManagedFolderPartitionInfo(req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("partition")));
					break;
				case "/tintercom/managed-folders/get-path-details":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getManagedFolderPathDetails(req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("path")));
					break;
				case "/tintercom/managed-folders/download-path":
					verifyCallFromChild(path, authenticationType);
					currentSession.downloadManagedFolderPath(resp, req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("path"));
					break;
				case "/tintercom/managed-folders/upload-path":
					verifyCallFromChild(path, authenticationType);
					currentSession.uploadManagedFolderPath(req.getParameter("projectKey"), req.getParameter("lookup"), req.getParameter("path"), req.getInputStream());
					break;

				case "/tintercom/streaming-endpoints/read-config":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getStreamingEndpointConfig(req, resp));
					break;
				case "/tintercom/streaming-endpoints/set-schema":
					verifyCallFromChild(path, authenticationType);
					currentSession.setStreamingEndpointSchema(req.getParameter("streamingEndpointFullId"), req.getParameter("schemaData"));
					break;
				case "/tintercom/streaming-endpoints/get-schema":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getStreamingEndpointSchema(req.getParameter("streamingEndpointFullId")));
					break;
				case "/tintercom/streaming-endpoints/get-info": {
					verifyCallFromChild(path, authenticationType);
					boolean sensitiveInfo =
							StringUtils.isNotBlank(req.getParameter("sensitiveInfo")) ? Boolean.parseBoolean(req.getParameter("sensitiveInfo")) : false;
					writeJSON(resp, currentSession.getStreamingEndpointInfo(req.getParameter("projectKey"), req.getParameter("id"), sensitiveInfo));
					break;
				}
				case "/tintercom/streaming-endpoints/read-data":
					verifyCallFromChild(path, authenticationType);
					// Default settings are used unless a non-blank JSON value is given, in which
					// case the parsed object replaces them entirely rather than being merged.
					StreamingEndpointStreamingRequestSettings settings = new KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings();
					if (StringUtils.isNotBlank(req.getParameter("settings"))) {
						settings = JSON.parse(req.getParameter("settings"), StreamingEndpointStreamingRequestSettings.class);
					}
					currentSession.streamEndpointToHttp(req.getParameter("projectKey"), req.getParameter("name"), settings, resp);
					break;

				case "/tintercom/model-evaluation-stores/get-info": {
					verifyCallFromChild(path, authenticationType);
					boolean sensitiveInfo =
							StringUtils.isNotBlank(req.getParameter("sensitiveInfo")) ? Boolean.parseBoolean(req.getParameter("sensitiveInfo")) : false;
					writeJSON(resp, currentSession.getModelEvaluationStoreInfo(req.getParameter("projectKey"), req.getParameter("lookup"), sensitiveInfo));
					break;
				}

				case "/tintercom/model-evaluation-stores/list-runs":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getModelEvaluationStoreRuns(req.getParameter("projectKey"), req.getParameter("id")));
					break;
				case "/tintercom/model-evaluation-stores/get-sample-schema":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp,
							currentSession.getModelEvaluationStoreSampleSchema(req.getParameter("projectKey"), req.getParameter("id"), req.getParameter("evaluationId")));
					break;
				case "/tintercom/model-evaluation-stores/stream-prepared-sample":
					verifyCallFromChild(path, authenticationType);
					// The session writes the prepared sample straight to the response; script,
					// requested schema and context project are passed as raw strings.
					currentSession.getModelEvaluationStoreSample(req.getParameter("projectKey"), req.getParameter("id"), req.getParameter("evaluationId"),
							req.getParameter("script"), req.getParameter("requestedOutputSchema"), req.getParameter("contextProjectKey"), resp);
					break;

				// Worker pool and worker identifiers are passed straight through; the session's
				// result is returned as JSON.
				case "/tintercom/ml/distributed/request-worker":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.requestWorker(req.getParameter("workerPoolId"), req.getParameter("workerId")));
					break;
				case "/tintercom/ml/distributed/release-worker":
					verifyCallFromChild(path, authenticationType);
					currentSession.releaseWorker(req.getParameter("workerPoolId"), req.getParameter("workerId"));
					break;
				case "/tintercom/ml/generate-steps-from-filters": {
					verifyCallFromChild(path, authenticationType);
					// Script steps are generated by the static OverridesHelper from the parsed
					// request alone, without consulting the session.
					OverridesHelper.Request request = JSON.parse(req.getParameter("request"), OverridesHelper.Request.class);
					OverridesHelper.Response scriptData = OverridesHelper.generateScriptData(request);
					writeJSON(resp, scriptData);
					break;
				}
				case "/tintercom/ml/generate-steps-from-assertions":
					verifyCallFromChild(path, authenticationType);
					// Assertions arrive as a JSON array and are parsed into MLAssertion objects
					// before the static generator produces the script data.
					writeJSON(resp, MLAssertionsParams.generateScriptData(JSON.parse(req.getParameter("assertions"),
							new TypeToken<List<MLAssertionsParams.MLAssertion>>() {
							})));
					break;

				case "/tintercom/recipes/get-shaker-resources":
					verifyCallFromChild(path, authenticationType);
					currentSession.collectShakerResources(resp, req.getParameter("projectKey"), req.getParameter("recipeName"));
					break;

				case "/tintercom/plugins/get-lib-folders":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getPluginLibFolder(req.getParameter("pluginId")));
					break;
				case "/tintercom/plugins/get-plugin-version": {
					verifyCallFromChild(path, authenticationType);
					String pluginId = req.getParameter("pluginId");
					// The version is read from the plugin descriptor held by the plugins registry
					// bean and serialized as a JSON value.
					IPluginsRegistryService mlPluginsService = SpringUtils.getBean(IPluginsRegistryService.class);
					writeJSON(resp, mlPluginsService.getDesc(pluginId).version);
					break;
				}
				case "/tintercom/plugins/get-ml-plugin-files": {
					verifyCallFromChild(path, authenticationType);
					String pluginId = req.getParameter("pluginId");
					String elementId = req.getParameter("elementId");
					MLPluginsService mlPluginsService = SpringUtils.getBean(MLPluginsService.class);
					// The ML plugins service streams the files for the plugin element into the
					// response itself.
					mlPluginsService.downloadMlPlugins(pluginId, elementId, resp);
					break;
				}
				case "/tintercom/plugins/get-used-plugins": {
					verifyCallFromChild(path, authenticationType);
					// The modeling parameters are parsed from JSON so the ML plugins service can
					// work out which plugins they refer to.
					PreTrainModelingParams modeling = JSON.parse(req.getParameter("modeling_params"), PreTrainModelingParams.class);
					MLPluginsService mlPluginsService = SpringUtils.getBean(MLPluginsService.class);
					writeJSON(resp, mlPluginsService.getUsedPlugins(modeling));
					break;
				}

				case "/tintercom/meanings/list":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.listMeanings());
					break;

				case "/tintercom/get-dss-settings":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getDSSSettings());
					break;

				case "/tintercom/variables/get-context-for-project":
					verifyCallFromChild(path, authenticationType);
					writeJSON(resp, currentSession.getContextProjectVariables(req.getParameter("projectKey")));
					break;

				case "/tintercom/variables/get-for-project": {
					verifyCallFromChild(path, authenticationType);
					String projectKey = req.getParameter("projectKey");
					writeJSON(resp, currentSession.getUnresolvedProjectVariables(projectKey));
					break;
				}

				case "/tintercom/variables/set-for-project": {
					verifyCallFromChild(path, authenticationType);
					// The body is read entirely as UTF-8 JSON, while the target project key still
					// comes from the query parameter.
					String body = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
					ProjectVariables pv = JSON.parse(body, ProjectVariables.class);
					currentSession.setProjectVariables(req.getParameter("projectKey"), pv);
					break;
				}

				case "/tintercom/containers/get-execution": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					// getExecution rejects unknown executions and executions owned by another user
					// before any data is returned.
					Execution execution = getExecution(executionId);
					// A version mismatch is only logged, and the comparison ignores case; a
					// missing version parameter also logs, since equalsIgnoreCase(null) returns
					// false.
					if (!execution.dssVersion.equalsIgnoreCase(req.getParameter("version"))) {
						logger.warnV("DSS version is %s but container sent %s", execution.dssVersion, req.getParameter("version"));
					}
					writeJSON(resp, execution);
					break;
				}
				case "/tintercom/containers/get-file": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					// The job context is installed only after ownership has been checked by
					// getExecution.
					setJobContext();
					SpringUtils.getBean(RemoteRunFileExchangeService.class).downloadFile(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), req.getParameter("pluginId"), req.getParameter("codeEnvName"),
							StringUtils.defaultIfBlank(req.getParameter("compress"), "true").equalsIgnoreCase("true"), resp);
					break;
				}
				case "/tintercom/containers/get-lab-file": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();
					// The location is built from project, analysis and task identifiers, and
					// READ_CONF is required on the analysis project before the lab file is served.
					MLTaskLoc loc = new MLTaskLoc(req.getParameter("projectKey"), req.getParameter("analysisId"), req.getParameter("mlTaskId"));
					currentSession.checkProjectPrivilege(loc.analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
					SpringUtils.getBean(RemoteRunFileExchangeService.class).downloadMLFile(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), loc, resp);
					break;
				}
				case "/tintercom/containers/get-sm-file": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();

					String projectKey = req.getParameter("projectKey");
					String savedModelId = req.getParameter("savedModelId");

					// The saved model is checked for read and use from the execution's own
					// project, which may differ from the model's project.
					TaggableObjectRef smRef = new TaggableObjectRef(projectKey, TaggableType.SAVED_MODEL, savedModelId);
					currentSession.checkTaggableObjectReadUsePrivilege(smRef, execution.projectKey);

					SpringUtils.getBean(RemoteRunFileExchangeService.class).downloadMLFile(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), projectKey, savedModelId, resp);
					break;
				}
				case "/tintercom/containers/put-sm-file": {
					// The full parameter map is logged before authentication is checked.
					logger.info("GOT Put CALL, parameters= " + JSON.log(req.getParameterMap()));
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();

					String projectKey = req.getParameter("projectKey");
					String savedModelId = req.getParameter("savedModelId");

					// Writing a saved model file requires WRITE_CONF on the project named in the
					// request.
					currentSession.checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

					SpringUtils.getBean(RemoteRunFileExchangeService.class).processMLFileUpload(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), projectKey, savedModelId, req.getInputStream(), "true".equalsIgnoreCase(req.getParameter("expand")));
					break;
				}
				case "/tintercom/containers/put-file": {
					logger.info("GOT Put CALL, parameters= " + JSON.log(req.getParameterMap()));
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();
					SpringUtils.getBean(RemoteRunFileExchangeService.class).processFileUpload(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), req.getInputStream(), "true".equalsIgnoreCase(req.getParameter("expand")));
					break;
				}

				case "/tintercom/containers/put-file-multipart": {
					// The multipart request is resolved first because every parameter here,
					// including executionId, is read from the resolved request; the uploaded part
					// is named "file".
					StandardServletMultipartResolver resolver = new DkuStandardServletMultipartResolver();

					MultipartHttpServletRequest mhsr = resolver.resolveMultipart(req);
					logger.info("GOT PutMULTIPART CALL, parameters= " + JSON.log(mhsr.getParameterMap().keySet()));
					verifyCallFromChild(path, authenticationType);
					String executionId = mhsr.getParameter("executionId");
					Execution execution = getExecution(executionId);

					SpringUtils.getBean(RemoteRunFileExchangeService.class).processFileUpload(execution, FileKind.valueOf(mhsr.getParameter("fileKind")),
							mhsr.getParameter("path"), mhsr.getFile("file"), "true".equalsIgnoreCase(mhsr.getParameter("expand")));
					break;
				}

				case "/tintercom/containers/delete-file": {
					logger.info("GOT Delete CALL, parameters= " + JSON.log(req.getParameterMap()));
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();
					// Deletion needs the execution, the file kind and the path; an unknown
					// fileKind name makes valueOf throw before anything is deleted.
					SpringUtils.getBean(RemoteRunFileExchangeService.class).processFileDelete(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"));
					break;
				}

				case "/tintercom/containers/delete-sm-file": {
					logger.info("GOT Delete CALL, parameters= " + JSON.log(req.getParameterMap()));
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					Execution execution = getExecution(executionId);
					setJobContext();

					String projectKey = req.getParameter("projectKey");
					String savedModelId = req.getParameter("savedModelId");

					// Deleting a saved model file requires WRITE_CONF, the same privilege as
					// uploading one.
					currentSession.checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

					SpringUtils.getBean(RemoteRunFileExchangeService.class).processMLFileDelete(execution, FileKind.valueOf(req.getParameter("fileKind")),
							req.getParameter("path"), projectKey, savedModelId);
					break;
				}

				case "/tintercom/sql-queries/start-streaming": {
					verifyCallFromChild(path, authenticationType);
					String connectionOrDatasetName = req.getParameter("connection");
					// findConnectionFromDataset defaults to false, and connection then names a
					// connection rather than a dataset.
					boolean findConnectionFromDataset =
							StringUtils.defaultIfBlank(req.getParameter("findConnectionFromDataset"), "false").equalsIgnoreCase("true");
					String projectKey = req.getParameter("projectKey");
					String dbType = req.getParameter("dbType");
					String query = req.getParameter("query");
					String preQueries = req.getParameter("preQueries");
					String postQueries = req.getParameter("postQueries");
					String scriptStepsData = req.getParameter("scriptStepsData");
					String scriptInputSchemaData = req.getParameter("scriptInputSchemaData");
					String scriptOutputSchemaData = req.getParameter("scriptOutputSchemaData");
					String scriptReportLocation = req.getParameter("scriptReportLocation");
					String extraConf = req.getParameter("extraConf");

					// Both read modes default to AS_IS; an unknown name makes valueOf throw
					// IllegalArgumentException.
					ReadTemporalMode datetimenotzReadMode =
							ReadTemporalMode.valueOf(StringUtils.defaultIfBlank(req.getParameter("datetimenotzReadMode"), "AS_IS"));
					ReadTemporalMode dateonlyReadMode =
							ReadTemporalMode.valueOf(StringUtils.defaultIfBlank(req.getParameter("dateonlyReadMode"), "AS_IS"));

					// When the boolean flag is present it overrides datetimenotzReadMode: blank or
					// "true" selects AS_STRING and any other value AS_DATE, so "" gives AS_STRING
					// and "false" gives AS_DATE; when it is absent the mode above is kept.
					if (req.getParameter("readTimestampWithoutTimezoneAsString") != null) {
						if (StringUtils.defaultIfBlank(req.getParameter("readTimestampWithoutTimezoneAsString"), "true").equalsIgnoreCase("true")) {
							datetimenotzReadMode = ReadTemporalMode.AS_STRING;
						} else {
							datetimenotzReadMode = ReadTemporalMode.AS_DATE;
						}
					}
					// readDateAsString overrides dateonlyReadMode by the same rule, so a request
					// may send either the mode names or these flags.
					if (req.getParameter("readDateAsString") != null) {
						if (StringUtils.defaultIfBlank(req.getParameter("readDateAsString"), "true").equalsIgnoreCase("true")) {
							dateonlyReadMode = ReadTemporalMode.AS_STRING;
						} else {
							dateonlyReadMode = ReadTemporalMode.AS_DATE;
						}
					}


					writeJSON(resp, currentSession.startStreamingSQLQuery(connectionOrDatasetName, findConnectionFromDataset, projectKey, dbType, query, preQueries,
							postQueries, scriptStepsData, scriptInputSchemaData, scriptOutputSchemaData, scriptReportLocation, extraConf, datetimenotzReadMode,
							dateonlyReadMode));
					break;
				}
				case "/tintercom/sql-queries/stream": {
					verifyCallFromChild(path, authenticationType);
					String queryId = req.getParameter("queryId");
					// Without format parameters the query result is streamed as "tsv-excel-header"
					// with empty format parameters.
					String format = StringUtils.defaultIfBlank(req.getParameter("format"), "tsv-excel-header");
					String formatParams = StringUtils.defaultIfBlank(req.getParameter("formatParams"), "");
					currentSession.streamSQLQuery(resp, queryId, format, formatParams);
					break;
				}
				case "/tintercom/sql-queries/verify": {
					verifyCallFromChild(path, authenticationType);
					String queryId = req.getParameter("queryId");
					currentSession.verifySQLQuery(queryId);
					// Success is signalled only by an explicit 200 with an empty body; a failed
					// check surfaces as an exception.
					resp.setStatus(HttpServletResponse.SC_OK);
					break;
				}
				case "/tintercom/fsproviders/browse": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					String strategyStr = req.getParameter("strategy");
					// The strategy can be null
					FSBrowseStrategy strategy = StringUtils.isNotBlank(strategyStr) ? FSBrowseStrategy.valueOf(strategyStr) : null;
					// The provider is built per command and closed by try-with-resources once the
					// JSON has been written.
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.browse(fsPath, strategy));
					}
					break;
				}
				case "/tintercom/fsproviders/convert-to-uri": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					// This command and the others that cast to LocalFSProvider use methods found
					// only on it, and the cast throws ClassCastException for any other provider
					// type.
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.convertPathToURI(fsPath));
					}
					break;
				}
				case "/tintercom/fsproviders/root": {
					verifyCallFromChild(path, authenticationType);
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.getRoot());
					}
					break;
				}
				case "/tintercom/fsproviders/enumerate": {
					verifyCallFromChild(path, authenticationType);
					// Enumeration takes its start point from the "prefix" parameter rather than
					// "path".
					String fsPath = req.getParameter("prefix");
					String enumerationSettingsStr = req.getParameter("enumerationSettings");
					// The FSEnumerationSettings can be null
					FSEnumerationSettings enumerationSettings =
							StringUtils.isNotBlank(enumerationSettingsStr) ? JSON.parse(enumerationSettingsStr, FSEnumerationSettings.class) : null;
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.enumerateRecursive(fsPath, enumerationSettings));
					}
					break;
				}
				case "/tintercom/fsproviders/stat": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.stat(fsPath));
					}
					break;
				}
				case "/tintercom/fsproviders/last-modified": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					String lastModifiedStr = req.getParameter("lastModified");
					// lastModified must be a decimal long; a missing or malformed value throws
					// NumberFormatException before the provider is opened.
					long lastModified = Long.parseLong(lastModifiedStr);
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						fsProvider.setLastModified(fsPath, lastModified);
					}
					break;
				}
				case "/tintercom/fsproviders/delete": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						fsProvider.deleteRecursive(fsPath);
					}
					break;
				}
				case "/tintercom/fsproviders/move-directory": {
					verifyCallFromChild(path, authenticationType);
					String from = req.getParameter("from");
					String to = req.getParameter("to");
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						fsProvider.moveDirectory(from, to);
					}
					break;
				}
				case "/tintercom/fsproviders/move-file": {
					verifyCallFromChild(path, authenticationType);
					String from = req.getParameter("from");
					String to = req.getParameter("to");
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						fsProvider.moveFile(from, to);
					}
					break;
				}
				case "/tintercom/fsproviders/access-info": {
					verifyCallFromChild(path, authenticationType);
					String withSensitiveInfoStr = req.getParameter("withSensitiveInfo");
					// Sensitive access details are included only when withSensitiveInfo parses as
					// true.
					boolean withSensitiveInfo = Boolean.parseBoolean(withSensitiveInfoStr);
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						writeJSON(resp, fsProvider.getAccessInfo(withSensitiveInfo));
					}
					break;
				}
				case "/tintercom/fsproviders/empty": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						fsProvider.makeEmpty(fsPath);
					}
					break;
				}
				case "/tintercom/fsproviders/ensure-directory": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						fsProvider.ensureDirectory(fsPath);
					}
					break;
				}
				case "/tintercom/fsproviders/grant-full-acls": {
					verifyCallFromChild(path, authenticationType);
					String projectKey = req.getParameter("projectKey");
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						// ACLs are granted for the session's authentication context on the given
						// project.
						fsProvider.grantFullACLs(currentSession.authCtx, projectKey);
					}
					break;
				}
				case "/tintercom/fsproviders/grant-read-acls": {
					verifyCallFromChild(path, authenticationType);
					String projectKey = req.getParameter("projectKey");
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						fsProvider.grantReadACLs(currentSession.authCtx, projectKey);
					}
					break;
				}
				case "/tintercom/fsproviders/tighten": {
					verifyCallFromChild(path, authenticationType);
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						fsProvider.tightenAccess(currentSession.authCtx);
					}
					break;
				}
				case "/tintercom/fsproviders/read": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					try (FSProvider fsProvider = getFSProvider(currentSession, req)) {
						// Headers are set before the first byte is copied, because writing the
						// body commits the response and later header changes would be lost.
						EnrichedInputStream eis = fsProvider.read(fsPath);
						try (InputStream in = eis.rawStream()) {
							resp.setStatus(HttpServletResponse.SC_OK);
							resp.setContentType("application/octet-stream");
							resp.setHeader("Content-Disposition", "attachment; filename=\"" + eis.getFilename() + "\"");
							// Content-Length comes from the size reported by the stream, so the
							// client can tell a complete transfer from a truncated one.
							resp.setHeader("Content-Length", "" + eis.size());
							IOUtils.copy(in, resp.getOutputStream());
						}
					}
					break;
				}
				case "/tintercom/fsproviders/write": {
					verifyCallFromChild(path, authenticationType);
					// Parameters and the uploaded part come from the resolved multipart request,
					// which is also what the provider is built from.
					StandardServletMultipartResolver resolver = new DkuStandardServletMultipartResolver();
					MultipartHttpServletRequest mhsr = resolver.resolveMultipart(req);
					String fsPath = mhsr.getParameter("path");
					MultipartFile multipart = mhsr.getFile("file");
					// Resources close in reverse order: the target stream first, so its data is
					// flushed, then the upload stream, then the provider.
					try (FSProvider fsProvider = getFSProvider(currentSession, mhsr);
							InputStream in = multipart.getInputStream();
							OutputStream out = fsProvider.write(fsPath)) {
						IOUtils.copy(in, out);
					}
					break;
				}
				case "/tintercom/fsproviders/start-write": {
					verifyCallFromChild(path, authenticationType);
					String fsPath = req.getParameter("path");
					String rootPath = req.getParameter("rootPath");
					String connectionName = req.getParameter("connectionName");
					String executionId = req.getParameter("executionId");
					// The key identifies the target, for example connection "c1", root "/data" and
					// path "a/b" give "c=c1/r=/data/p=a/b"; it doubles as the session id, so a
					// second write to the same target is rejected while the first is registered.
					String key = String.format("c=%s/r=%s/p=%s", connectionName, rootPath, fsPath);
					if (remoteFSWriteSessions.containsKey(key)) {
						throw new IOException("Concurrent write to " + key);
					}
					try (LocalFSProvider fsProvider = (LocalFSProvider) getFSProvider(currentSession, req)) {
						// The output stream opened here is kept by the session and closed by
						// finish-write, not by this request.
						OutputStream os = fsProvider.write(fsPath);
						RemoteFSWriteSession writeSession = new RemoteFSWriteSession(key, os, executionId, currentSession);
						logger.info("Start remote write session " + writeSession.id);
						remoteFSWriteSessions.put(writeSession.id, writeSession);

						// The client learns the session id, the block size it should push and the
						// heartbeat delay it should expect on the ack stream.
						JsonObject sessionInfo = new JsonObject();
						sessionInfo.addProperty("id", writeSession.id);
						sessionInfo.addProperty("bufSize", writeSession.bufSize);
						sessionInfo.addProperty("hbDelay", writeSession.hbDelay);
						writeJSON(resp, sessionInfo);
					}
					break;
				}
				case "/tintercom/fsproviders/finish-write": {
					verifyCallFromChild(path, authenticationType);
					String sessionId = req.getParameter("sessionId");
					String exceptionStr = req.getParameter("exception");
					// The session is removed before closing, so after a failed close the id is
					// already unknown and the target can be written again.
					RemoteFSWriteSession writeSession = remoteFSWriteSessions.remove(sessionId);
					if (writeSession == null) {
						throw new IOException("Write session " + sessionId + " is unknown");
					}
					logger.info("Finish remote write session " + writeSession.id);
					writeSession.close();
					// This part is allowed only after the writeSession close has succeeded
					if (StringUtils.isNotBlank(exceptionStr)) {
						// A failure reported by the client is raised only after the stream has
						// been closed, so the error reaches the caller without leaving the target
						// stream open.
						throw new IOException("Write end failed: " + exceptionStr);
					}
					resp.setContentType("application/text; charset=UTF-8");
					// The reply is the session id as plain text, confirming which write was
					// completed.
					resp.getWriter().write(writeSession.id);
					break;
				}
				case "/tintercom/fsproviders/push-write-data": {
					verifyCallFromChild(path, authenticationType);
					String sessionId = req.getParameter("sessionId");
					// sessionStartAck is the byte offset from which the client resends data;
					// absent or blank means 0, the start of the file.
					long sessionStartAck = Long.parseLong(StringUtils.defaultIfBlank(req.getParameter("sessionStartAck"), "0"));
					RemoteFSWriteSession writeSession = remoteFSWriteSessions.get(sessionId);
					if (writeSession == null) {
						throw new IOException("Write session " + sessionId + " is unknown");
					}
					logger.info("Push data to write session " + writeSession.id);
					// A write failure recorded by an earlier push fails every later push at once.
					if (writeSession.exception != null) {
						throw writeSession.exception;
					}
					writeSession.pushData(sessionStartAck, req, resp);
					break;
				}
				case "/tintercom/fsproviders/pull-write-acks": {
					verifyCallFromChild(path, authenticationType);
					String sessionId = req.getParameter("sessionId");
					RemoteFSWriteSession writeSession = remoteFSWriteSessions.get(sessionId);
					if (writeSession == null) {
						throw new IOException("Write session " + sessionId + " is unknown");
					}
					logger.info("Get acks from write session " + writeSession.id);
					// The response stays open and streams ack lines until the session is closed.
					writeSession.pullAcks(resp);
					break;
				}

				case "/tintercom/connections/get-fully-resolved-credentials": {
					verifyCallFromChild(path, authenticationType);
					String connectionName = req.getParameter("name");
					String projectKey = req.getParameter("projectKey");
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					// The token cache is used unless useTokenCache is given and is not a
					// case-insensitive "true".
					boolean useTokenCache = Boolean.parseBoolean(StringUtils.defaultIfBlank(req.getParameter("useTokenCache"), "true"));
					writeJSON(resp, currentSession.getFullyResolvedCredentials(connectionName, projectKey, executionId, executionSecretId, useTokenCache));
					break;
				}
				case "/tintercom/connections/refresh-access-token-for-iceberg": {
					verifyCallFromChild(path, authenticationType);
					String connectionName = req.getParameter("name");
					String onBehalf = req.getParameter("onBehalf");
					String projectKey = req.getParameter("projectKey");
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					boolean useTokenCache = Boolean.parseBoolean(StringUtils.defaultIfBlank(req.getParameter("useTokenCache"), "true"));
					writeJSON(resp,
							currentSession.refreshAccessTokenForIceberg(connectionName, projectKey, executionId, executionSecretId, useTokenCache, onBehalf));
					break;
				}
				case "/tintercom/connections/get-google-credentials-from-environment": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					String credentialType = req.getParameter("credentialType");
					writeJSON(resp, currentSession.getDefaultGoogleCredentials(executionId, executionSecretId, credentialType));
					break;
				}
				case "/tintercom/connections/get-google-credentials-from-file": {
					verifyCallFromChild(path, authenticationType);
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					String filePath = req.getParameter("path");
					String credentialType = req.getParameter("credentialType");
					writeJSON(resp, currentSession.getFileGoogleCredentials(executionId, executionSecretId, filePath, credentialType));
					break;
				}
				// Both refresh paths share one handler and call the same session method.
				case "/tintercom/connections/refresh-google-credential-access-token":
				case "/tintercom/connections/refresh-google-default-credential-access-token": {
					verifyCallFromChild(path, authenticationType);
					String connectionName = req.getParameter("name");
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					writeJSON(resp, currentSession.refreshGoogleCredentialAccessToken(connectionName, executionId, executionSecretId));
					break;
				}
				case "/tintercom/connections/get-private-key-last-modified": {
					verifyCallFromChild(path, authenticationType);
					String connectionName = req.getParameter("name");
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					writeJSON(resp, currentSession.getPrivateKeyLastModified(connectionName, executionId, executionSecretId));
					break;
				}
				case "/tintercom/connections/refresh-azure-default-credential-access-token": {
					verifyCallFromChild(path, authenticationType);
					String connectionName = req.getParameter("name");
					String executionId = req.getParameter("executionId");
					String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
					String claims = req.getParameter("claims");
					// scopes must be a JSON array of strings; claims and tenantId are passed as
					// raw strings.
					List<String> scopes = JSON.parse(req.getParameter("scopes"), new TypeToken<List<String>>() {
					});
					String tenantId = req.getParameter("tenantId");
					writeJSON(resp, currentSession.refreshAzureCredentialAccessToken(connectionName, executionId, executionSecretId, claims, scopes, tenantId));
					break;
				}
				case "/tintercom/labeling/list-answers": {
					verifyCallFromChild(path, authenticationType);
					LabelingAnswerCRUDService labelingAnswerCRUDService = SpringUtils.getBean(LabelingAnswerCRUDService.class);
					// The view parameter must be the exact name of a View constant, or valueOf
					// throws before any answers are listed.
					writeJSON(resp, new LabelingAnswersResponse(labelingAnswerCRUDService.listAllForLabelsDataset(currentSession.authCtx, req.getParameter("projectKey"),
							req.getParameter("labelingTaskId"), View.valueOf(req.getParameter("view")))));
					break;
				}
				default:
					// Reached for any path not matched above; the message names the path.
					throw new Exception("Unknown command " + path);
			}
    }
    

    /**
     * Looks up the execution by id and returns it only when the current transaction's user
     * identifier equals that of the execution's authentication context; an unknown id raises
     * DSSInternalErrorException, a user mismatch SecurityException.
     */
    protected RemoteRunsRegistry.Execution getExecution(String executionId) {
        Execution execution = RemoteRunsRegistry.get(executionId);
        if (execution == null) {
            throw new DSSInternalErrorException("Unknown execution context: " + executionId);
        }
        if (!getCurrentTransactionRef().getUser().getIdentifier().equals(execution.authCtx.getIdentifier())) {
            throw new SecurityException("Wrong authentication ID, expected " + execution.authCtx + " but got " + getCurrentTransactionRef().getUser());
        }
        return execution;
    }
    
    /**
     * Reads the connection name, execution id, root path and the secret header from the request;
     * the caller owns the returned provider and must close it, which every command above does
     * through try-with-resources.
     */
    private FSProvider getFSProvider(AbstractJobKernelSession currentSession, HttpServletRequest req)
            throws CodedException, IOException, DKUSecurityException {
        String connectionName = req.getParameter("connectionName");
        String executionId = req.getParameter("executionId");
        String executionSecretId = req.getHeader("X-DKU-ExecutionSecretId");
        String rootPath = req.getParameter("rootPath");
        return currentSession.getFSProvider(connectionName, executionId, executionSecretId, rootPath);
    }
    
    /**
     * Holds one chunked remote write. pushData writes blocks to the target stream and queues an
     * ack with the cumulative byte count after each one, while pullAcks drains that queue to a
     * long-lived response on another request thread. Optional positions read from recipe
     * properties inject failures for testing.
     */
    private class RemoteFSWriteSession {
        final String id;
        /**
         * Block size in bytes pushed per write and read per buffer, 1,048,576 unless overridden.
         */
        final int bufSize = DKUApp.getParams().getIntParam("dku.cde.remotefs.blocksizeB", 1024 * 1024);
        /**
         * Delay in milliseconds the ack stream waits before sending a heartbeat, 10,000 unless
         * overridden.
         */
        final int hbDelay = DKUApp.getParams().getIntParam("dku.cde.remotefs.heartbeatDelayMS", 1000 * 10);
        final OutputStream os;
        /**
         * Carries three message kinds from pushers to the puller: "ack:<bytes>", "exc:<attempt>"
         * after a failed read, and "eos" when the session closes.
         */
        final LinkedBlockingQueue<String> acks = new LinkedBlockingQueue<String>();
        /**
         * Number of bytes written to the target so far; it only grows, and only after a successful
         * write.
         */
        long lastAck = 0;
        /**
         * Last ack line forwarded to a client, replayed first on each new pull so a reconnecting
         * client learns the current position.
         */
        String lastAckSent = "ack:0";
        /**
         * Volatile because close runs on the finish-write thread while pullAcks polls this flag on
         * its own thread.
         */
        volatile boolean closed = false;
        /**
         * Set when a write to the target fails; from then on pushData and pullAcks throw it, so
         * the session cannot recover.
         */
        volatile Exception exception = null;
        /**
         * -1 disables the crash; the null lists below likewise disable their injected faults, and
         * each list is consumed from its head.
         */
        long crashWriteAtPos = -1;
        List<Long> cutWriteAtPos = null;
        List<Long> cutAcksAtPos = null;
        List<Long> hangAcksAtPos = null;

        /**
         * The id is the target key built by start-write. Test settings are read from the first
         * recipe of the execution's job definition; any failure there is logged and ignored,
         * leaving every injected fault disabled.
         */
        RemoteFSWriteSession(String key, OutputStream os, String executionId, AbstractJobKernelSession currentSession) {
            this.os = os;
            this.id = key;
            try {
                // An unknown execution id or a definition without recipes ends in the catch below
                // rather than failing the write.
                RemoteRunsRegistry.Execution execution = RemoteRunsRegistry.get(executionId);
                SerializedJobActivity sja = JSON.parse(execution.definition, SerializedJobActivity.class);
                SerializedJobActivity.Recipe recipe = sja.recipes.get(0);
                // The transaction is attached only for the recipe lookup and detached in finally
                // even when the lookup throws.
                TransactionContext.attach(currentSession.getTransactionRef());
                try {
                    SerializedRecipe sr =
                            SpringUtils.getBean(RecipesDAO.class).getMandatory(recipe.projectKey, recipe.name);
                    for (CustomDatabaseProperty prop : sr.dkuProperties) {
                        if ("crash.write.at.position".equals(prop.name)) {
                            // A single byte position at which the target write fails once,
                            // poisoning the session through its exception field.
                            crashWriteAtPos = Long.parseLong(prop.value);
                            logger.info("Will crash the write at " + crashWriteAtPos);
                        }
                        if ("cut.write.at.positions".equals(prop.name)) {
                            cutWriteAtPos = JSON.parse(prop.value, new TypeToken<List<Long>>() {
                            });
                            logger.info("Will cut the write at " + JSON.log(cutWriteAtPos));
                        }
                        if ("cut.acks.at.positions".equals(prop.name)) {
                            cutAcksAtPos = JSON.parse(prop.value, new TypeToken<List<Long>>() {
                            });
                            logger.info("Will cut the acks at " + JSON.log(cutAcksAtPos));
                        }
                        if ("hang.acks.at.positions".equals(prop.name)) {
                            hangAcksAtPos = JSON.parse(prop.value, new TypeToken<List<Long>>() {
                            });
                            logger.info("Will hang the acks at " + JSON.log(hangAcksAtPos));
                        }
                    }
                } finally {
                    TransactionContext.detach(currentSession.getTransactionRef());
                }
            } catch (Throwable t) {
                logger.warn("Unable to sniff test harness properties", t);
            }
        }

        /**
         * "eos" is queued before closing so a waiting pullAcks ends its stream; if os.close
         * throws, closed stays false but the queued "eos" still stops the puller.
         */
        void close() throws IOException, InterruptedException {
            acks.put("eos");
            os.close();
            this.closed = true;
        }

        /**
         * Resumes from the client's offset: a start beyond lastAck means bytes would be missing
         * and is refused; a start before it means bytes already written are resent and skipped.
         * For example lastAck 3,145,728 and startAck 2,097,152 skip 1,048,576 bytes before
         * writing.
         */
        public void pushData(long startAck, HttpServletRequest req, HttpServletResponse resp) throws Exception {
            if (startAck > lastAck) {
                throw new IOException(
                        "Missing data: pushing data from " + startAck + " but needs from " + this.lastAck);
            }
            if (this.exception != null) {
                throw this.exception;
            }
            // The attempt number is only echoed back in "exc:" messages, so the client can match a
            // read failure to its push.
            String retryCount = req.getParameter("attempt");
            InputStream is = req.getInputStream();
            if (startAck < lastAck) {
                long toSkip = lastAck - startAck;
                long skipped = 0;
                while (skipped < toSkip) {
                    // skip may move less than requested, so the loop repeats until the whole gap
                    // is consumed, pausing 100 ms after a call that skipped nothing.
                    long newSkipped = is.skip(toSkip - skipped);
                    skipped += newSkipped;
                    if (newSkipped == 0) {
                        logger.warn("Unable to skip in the stream");
                        Thread.sleep(100);
                    }
                }
            }
            // Each buffer is filled completely before it is written, so acks fall on block
            // boundaries except the final partial block.
            byte buf[] = new byte[bufSize];
            boolean eos = false;
            while (!eos) {
                int pos = 0;
                // read fully
                try {
                    while (pos < buf.length) {
                        int read = is.read(buf, pos, buf.length - pos);
                        if (read < 0) {
                            eos = true;
                            break;
                        } else {
                            pos += read;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Failed to read data");
                    // The failed attempt is reported on the ack stream before rethrowing, and the
                    // session stays usable because exception is not set.
                    acks.put("exc:" + retryCount);
                    throw e;
                }
                // An empty buffer happens only at end of stream, and continue then leaves the loop
                // because eos is true.
                if (pos == 0)
                    continue;
                // Fires once when the block would cross the first cut position, for example
                // lastAck 0, a 1,048,576-byte block and cut [500000]; the block is not written and
                // lastAck stays unchanged, so the client can resend it.
                if (cutWriteAtPos != null && !cutWriteAtPos.isEmpty() && (lastAck + pos) > cutWriteAtPos.get(0)) {
                    long p = cutWriteAtPos.get(0);
                    cutWriteAtPos.remove(0);
                    throw new RuntimeException("Test harness: disconnect write at " + p);
                }
                try {
                    if (logger.isTraceEnabled()) {
                        logger.trace("> write " + lastAck + " + " + pos);
                    }
                    // Test harness: simulated write failure
                    if (crashWriteAtPos >= 0 && lastAck <= crashWriteAtPos && (lastAck + pos) > crashWriteAtPos) {
                        throw new IOException("Test harness: write to target failed at " + crashWriteAtPos);
                    }
                    os.write(buf, 0, pos);
                } catch (Exception e) {
                    logger.error("Failed to write pushed data", e);
                    // The failure is recorded and the loop stops; the check after the loop
                    // rethrows it to this caller, and every later push or pull sees it too.
                    this.exception = e;
                    break;
                }
                // After two full blocks and 10 more bytes the queue receives ack:1048576,
                // ack:2097152 and ack:2097162.
                lastAck += pos;
                acks.put("ack:" + lastAck);
            }
            if (this.exception != null) {
                throw this.exception;
            }
        }

        /**
         * A stored write failure is thrown before anything is sent. Otherwise the response is
         * committed at once so the client can start reading, and lines follow until the session
         * closes: the replayed last ack, "hb" heartbeats, "exc:" read failures and new acks.
         */
        void pullAcks(HttpServletResponse resp) throws Exception {
            if (this.exception != null) {
                throw this.exception;
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/text; charset=UTF-8");
            resp.flushBuffer();
            PrintWriter writer = resp.getWriter();
            writer.write(lastAckSent + "\n");
            while (!closed) {
                // Waits at most hbDelay for a message; a timeout sends a heartbeat so the client
                // can tell an idle stream from a dead one.
                String ack = acks.poll(hbDelay, TimeUnit.MILLISECONDS);
                if (ack == null) {
                    writer.write("hb\n");
                    writer.flush();
                    logger.trace(" > heartbeat");
                } else if (ack.equals("eos")) {
                    // "eos" queued by close ends the stream normally.
                    break;
                } else if (ack.startsWith("exc:")) {
                    writer.write(ack + "\n");
                    writer.flush();
                    logger.trace(" > exception in push call");
                } else if (ack.startsWith("ack:")) {
                    this.lastAckSent = ack; // before emulation of issues
                    // The byte count after the "ack:" prefix drives the injected ack faults below.
                    long ackPos = Long.parseLong(ack.substring("ack:".length()));
                    // Drops the ack connection once when an ack reaches the first cut position,
                    // removing that position so a retried pull goes past it.
                    if (cutAcksAtPos != null && !cutAcksAtPos.isEmpty() && ackPos >= cutAcksAtPos.get(0)) {
                        long p = cutAcksAtPos.get(0);
                        cutAcksAtPos.remove(0);
                        throw new Exception("Test harness: disconnect acks at " + p);
                    }
                    if (hangAcksAtPos != null && !hangAcksAtPos.isEmpty() && ackPos >= hangAcksAtPos.get(0)) {
                        long p = hangAcksAtPos.get(0);
                        hangAcksAtPos.remove(0);
                        logger.info("Test harness: hang at " + p);
                        // Blocks this pull thread for 24 hours without sending acks or heartbeats.
                        Thread.sleep(1000L * 60 * 60 * 24);
                    }
                    writer.write(ack + "\n");
                    writer.flush();
                    logger.trace(() -> " > ack " + ackPos + " as read");
                } else {
                    // Any other message ends the ack stream with an exception.
                    throw new Exception("Unexpected ack: " + ack);
                }
            }
        }
    }

    
    
    /**
     * Shared by every request served by this servlet instance, which run on separate threads, so a
     * concurrent map is used; keys are session ids, which equal the target keys.
     */
    private Map<String, RemoteFSWriteSession> remoteFSWriteSessions = new ConcurrentHashMap<>();
   
    
    /**
     * A single static logger for this class and its write sessions.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.job.kernelbase");
}
