/*
 * Serves a custom R prediction function by running it in an RFunctionKernel process and calling it
 * once per item over a ResponderKernelLink. init() starts the kernel in a temporary work folder
 * and sends the function name, the argument-passing mode, the code path and the resource folders;
 * if that fails, everything is torn down and an exception is thrown. process() walks the items of
 * a PipelineMessage in order and builds a map of arguments for each item that was not ignored,
 * taking values from the JSON features and from SQL-typed table columns. It sends that map to the
 * kernel and turns the returned JSON into a classification item, a regression item or an ignored
 * item. destroy() releases the link, the kernel and the folder.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomRPredictionStep implements PredictionStep {

	/**
	 * Autowiring fills lambdaContext and passwordEncryptionService, which init() and process() use
	 * later.
	 */
	public CustomRPredictionStep(CustomRPredictionEndpointConfig ep, ServiceGenContext ctx, File codePath, List<String> resourceFoldersPaths,
			List<String> userCodePaths) {
		SpringUtils.getInstance().autowire(this);
		this.ep = ep;
		this.ctx = ctx;
		this.codePath = codePath;
		this.resourceFoldersPaths = resourceFoldersPaths;
		this.userCodePaths = userCodePaths;
	}
	
	@SuppressWarnings("resource")
	public void init() throws Exception {
		this.link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "R-env-live");
		
		// The random suffix keeps the work folder of each step instance apart from the others.
		this.kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-R-"+SecretKeyGenerator.generate(8));
		logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s", kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
		
		this.kernel = new RFunctionKernel(link, ctx, this.userCodePaths, codeEnvFolder, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(), ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
		kernel.start();
		
		try {
			// userFunctionName and passArgumentsAsList come from the endpoint config and tell the
			// kernel which R function to call and how to hand it the arguments.
			RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(ep.userFunctionName, ep.passArgumentsAsList, this.codePath, this.resourceFoldersPaths);
			RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
			// A reply with ok false means the start failed inside R; the link, kernel and folder
			// are released and the fields are nulled so destroy() does nothing more.
			if (! started.ok) {
				try {
					link.close();
					kernel.killWithoutMercy();
					kernelWorkDir.close();
				} catch (Exception ex) {
					logger.error("Failed to cleanup custom prediction kernel", ex);
				}
	
				link = null;
				kernel = null;
				kernelWorkDir = null;
	
				throw new Exception("Failed to start custom prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			// The kernel log tail is attached before the exception is converted, so the
			// IOException thrown after cleanup carries the process output.
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			try {
				link.close();
				kernel.killWithoutMercy();
				kernelWorkDir.close();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
			link = null;
			kernel = null;
			kernelWorkDir = null;
			throw fe;
		}
	}

	/**
	 * The payload of one per-item call: the named arguments and, when the message carries one, the
	 * API key in plain form.
	 */
	static class RFunctionRequest {
		Map<String, Object> params;
		String usedAPIKey;
	}
	
	@Override
	public PredictionResponse process(PipelineMessage message) throws Exception {
		final PredictionResponse resp = new PredictionResponse();
		// Index i lines up itemsToPredict, prePredictIgnoreReasons and table.rows; results are
		// added in the same order, one per item.
		for (int i = 0; i< message.itemsToPredict.size(); i++) {
			final MultiplePredictionQuery.Item itemToPredict = message.itemsToPredict.get(i);
			// Items already rejected before prediction are echoed back as ignored with their
			// reason, and the kernel is not called for them.
			if (message.prePredictIgnoreReasons.get(i) != null) {
				final PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
				item.ignored = true;
				item.ignoreReason = message.prePredictIgnoreReasons.get(i);
				resp.results.add(item);
			} else {
				final Map<String, Object> arguments = Maps.newHashMap();
				for (Map.Entry<String, JsonElement> e: itemToPredict.features.entrySet()) {
					final JsonElement v = e.getValue();
					// Every JSON number becomes a Double (feature 3 is sent as 3.0), and booleans
					// stay booleans. Other primitives are sent as strings, while objects, arrays
					// and JSON null are sent as their JSON text, for example "null".
					if (v instanceof JsonPrimitive) {
						JsonPrimitive pv = (JsonPrimitive)v;
						if (pv.isNumber())
							arguments.put(e.getKey(), pv.getAsNumber().doubleValue());
						else if (pv.isBoolean())
							arguments.put(e.getKey(), pv.getAsBoolean());
						else
							arguments.put(e.getKey(), pv.getAsString());
					} else {
						arguments.put(e.getKey(), v.toString());		
					}
				}
	
				// When SQL column types are known, each table column that has a type replaces the
				// feature value for this row. A column that has no type is added only if no
				// feature of that name exists, with the value converted by
				// EndpointUtils.getSQLValue.
				if(!message.columnsSQLTypes.isEmpty()) {
					
					for(final MemColumn memCol : message.table.columnsList) {
						final Integer sqlType = message.columnsSQLTypes.get(memCol.getName());
						if(sqlType != null || !arguments.containsKey(memCol.getName())) {
							
							final String value = message.table.rows.get(i).get(memCol);
							arguments.put(memCol.getName(), EndpointUtils.getSQLValue(value, sqlType));
						}
					}				
				}
	
				final RFunctionRequest kernelReq = new RFunctionRequest();
				kernelReq.params = arguments;
				// The stored API key may be encrypted; it is decrypted here so the R function
				// receives the value the caller used.
				if(message.apiKey != null) {
					kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(message.apiKey.key);
				}
	
				RFunctionKernel.FunctionResponse kernelRet;
				try {
					kernelRet = link.execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run prediction");
				} catch (SocketBlockLinkException e) {
					e.withLogTail(kernel);
					throw kernel.maybeRethrowAsProcessDied(e);
				}
				if (logger.isTraceEnabled())
					logger.trace("Kernel returned " + JSON.json(kernelRet));
				// A failed call aborts the whole batch with the kernel's reason, so items already
				// computed are not returned.
				if (! kernelRet.ok)
					throw new Exception(kernelRet.reason);
	
				JsonElement ret = kernelRet.resp;
				// This is overwritten on every item, so after the loop it holds the execution time
				// of the last kernel call.
				resp.timing.functionInternal = kernelRet.execTimeUS;
				// A JSON object is parsed directly into the item class for the model type. A bare
				// value becomes the prediction itself, as a string for classification or a double
				// for regression, and a null result marks the item as ignored by the model.
				if (ret != null && ret.isJsonObject()) {
					if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
						resp.results.add(JSON.parse(ret, PredictionResponse.ClassificationResponseItem.class));
					} else {
						resp.results.add(JSON.parse(ret, PredictionResponse.RegressionResponseItem.class));
					}
				} else if (ret != null) {
					if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
						final PredictionResponse.ClassificationResponseItem classificationItem = new PredictionResponse.ClassificationResponseItem();
						classificationItem.prediction = ret.getAsString();
						resp.results.add(classificationItem);
					} else {
						final PredictionResponse.RegressionResponseItem regressionItem = new PredictionResponse.RegressionResponseItem();
						regressionItem.prediction = ret.getAsDouble();
						resp.results.add(regressionItem);
					}	
				} else {
					final PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
					item.ignored = true;
					item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
					resp.results.add(item);
				}
			}
		}
		return resp;
	}

	@Override
	public void destroy() {
		// Closing the link and killing the kernel are done together; a failure there is logged so
		// that the kill below and the folder release still run.
		if (link != null) {
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
		}
		if (kernel != null) {
			kernel.killNoWaitNoException(false);
		}
		if (kernelWorkDir != null) {
			kernelWorkDir.close();
		}
	}
	
	private final CustomRPredictionEndpointConfig ep;
	private final ServiceGenContext ctx;
	private final File codePath;
	private final List<String> resourceFoldersPaths;
	private final List<String> userCodePaths;
	
	/**
	 * These fields stay null until init() succeeds, and they are nulled again when init() fails;
	 * destroy() checks each one for null.
	 */
	private RFunctionKernel kernel;
	private ResponderKernelLink link;
	private AutoDelete kernelWorkDir;

    @Autowired
	private LambdaContext lambdaContext;
    
    @Autowired
	PasswordEncryptionService passwordEncryptionService;

	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
