/*
 * Runs a custom R prediction function in its own R kernel and asks it for one prediction per item.
 * init starts the kernel and sends it the function name, argument style, code path and resource
 * folders, cleaning up and throwing if the start fails. process walks the items in order. Ignored
 * items pass through unchanged; each other item becomes a map of plain arguments built from its
 * features and, when SQL types are known, from its table row. Each kernel reply becomes a
 * classification, regression or ignored result. destroy stops the link and the kernel.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class CustomRPredictionStep implements PredictionStep {
	private final CustomRPredictionEndpointConfig ep;
	private final ServiceGenContext ctx;
	private final File codePath;
	/**
	 * Unlike in the Python step, all resource folders go into the start request.
	 */
	private final List<String> resourceFoldersPaths, userCodePaths;
	
	/**
	 * Set by init, and null after a failed init.
	 */
	private RFunctionKernel kernel;
	private ResponderKernelLink link;

	public CustomRPredictionStep(CustomRPredictionEndpointConfig ep, ServiceGenContext ctx, File codePath, List<String> resourceFoldersPaths, List<String> userCodePaths) {
		this.ep = ep;
		this.ctx = ctx;
		this.codePath = codePath;
		this.resourceFoldersPaths = resourceFoldersPaths;
		this.userCodePaths = userCodePaths;
	}
	
	public void init() throws Exception {
		link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		
		// For example, service svc, endpoint ep1 and generation 3 give cust-pred-R-svc-ep1-3.
		String kernelName = "cust-pred-R-" + ctx.getServiceId() +"-"+ ep.id +"-" + ctx.getGenerationId();
		File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "R-env-live");
		
		kernel = new RFunctionKernel(link, kernelName, userCodePaths, codeEnvFolder);
		
		kernel.start();
		
		try {
			// The function name and whether arguments are passed as a list both come from the
			// endpoint config.
			RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(ep.userFunctionName, ep.passArgumentsAsList, codePath, resourceFoldersPaths);
			
			RFunctionKernel.StartResponse started = (RFunctionKernel.StartResponse) link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
			
			// On a reported failure, the link and kernel are stopped and cleared before throwing,
			// so destroy will not touch them again.
			if (!started.ok) {
				try {
					link.close();
					kernel.killWithoutMercy();
				} catch (Exception ex) {
					logger.error("Failed to cleanup custom prediction kernel", ex);
				}
				link = null;
				kernel = null;
				throw new Exception("Failed to start custom prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
			
			link = null;
			kernel = null;
			throw fe;
		}
	}
	
	/**
	 * Payload of one kernel call: the item's arguments by name, plus the request's API key when
	 * there is one.
	 */
	static class RFunctionRequest {
		Map<String, Object> params;
		String usedAPIKey;
	}
	
	@Override
	public PredictionResponse process(PipelineMessage message) throws Exception {
		PredictionResponse resp = new PredictionResponse();
		// Makes one kernel round trip per item and appends results in item order, so result i
		// matches item i.
		for (int i=0; i<message.itemsToPredict.size(); i++) {
			MultiplePredictionQuery.Item itemToPredict = message.itemsToPredict.get(i);
			// Items already rejected before prediction get an ignored result carrying that reason
			// and never reach the kernel.
			if (message.prePredictIgnoreReasons.get(i) != null) {
				ResponseElements.Item item = new ResponseElements.Item();
				item.ignored = true;
				item.ignoreReason = message.prePredictIgnoreReasons.get(i);
				resp.results.add(item);
				continue;
			}

			// Convert the JSON features into plain values for the kernel
			Map<String, Object> arguments = Maps.newHashMap();
			for (Map.Entry<String, JsonElement> e : itemToPredict.features.entrySet()) {
				JsonElement v = e.getValue();
				// For example, {"age": 42, "vip": true, "tags": ["a"]} gives age=42.0, vip=true
				// and tags="[\"a\"]".
				if (v instanceof JsonPrimitive) {
					JsonPrimitive pv = (JsonPrimitive) v;
					if (pv.isNumber()) {
						arguments.put(e.getKey(), pv.getAsNumber().doubleValue());
					} else if (pv.isBoolean()) {
						arguments.put(e.getKey(), pv.getAsBoolean());
					} else {
						arguments.put(e.getKey(), pv.getAsString());
					}
				} else {
					// Non-primitive values are passed as their JSON text
					arguments.put(e.getKey(), v.toString());
				}
			}
			
			// When SQL types are known, row i of the table also supplies values. A column that has
			// a SQL type always overwrites a feature of the same name. A column without one only
			// fills a name the features lack, and is converted with a null type.
			if (!message.columnsSQLTypes.isEmpty()) {
				for (MemColumn memCol : message.table.columnsList) {
					Integer sqlType = message.columnsSQLTypes.get(memCol.getName());
					if (sqlType == null && arguments.containsKey(memCol.getName())) {
						continue;
					}
					// Relies on row i of the table belonging to item i.
					String value = ((MemRow) message.table.rows.get(i)).get(memCol);
					arguments.put(memCol.getName(), EndpointUtils.getSQLValue(value, sqlType));
				}
			}
			
			RFunctionRequest kernelReq = new RFunctionRequest();
			kernelReq.params = arguments;
			if (message.apiKey != null) {
				kernelReq.usedAPIKey = message.apiKey.key;
			}
			
			RFunctionKernel.FunctionResponse kernelRet;
			try {
				kernelRet = (RFunctionKernel.FunctionResponse) link.execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run prediction");
			} catch (SocketBlockLinkException e) {
				e.withLogTail(kernel);
				throw kernel.maybeRethrowAsProcessDied(e);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Kernel returned " + JSON.json(kernelRet));
			}
			// A kernel-side failure on any item aborts the whole request, and the results already
			// built are dropped.
			if (!kernelRet.ok) {
				throw new Exception(kernelRet.reason);
			}

			JsonElement ret = kernelRet.resp;
			
			// Each item overwrites this, so the response keeps the time of the last kernel call.
			resp.timing.functionInternal = kernelRet.execTimeUS;
			// A Java null reply becomes an IGNORED_BY_MODEL item. A non-object reply is the bare
			// prediction, read as a string for classification and as a double otherwise; for
			// example, 0.73 gives prediction 0.73. An object reply is parsed as the whole result
			// item for the model type.
			if (ret == null || !ret.isJsonObject()) {
				if (ret != null) {
					if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
						ResponseElements.ClassificationItem classificationItem = new ResponseElements.ClassificationItem();
						classificationItem.prediction = ret.getAsString();
						resp.results.add(classificationItem);
					} else {
						ResponseElements.RegressionItem regressionItem = new ResponseElements.RegressionItem();
						regressionItem.prediction = ret.getAsDouble();
						resp.results.add(regressionItem);
					}
				} else {
					ResponseElements.Item item = new ResponseElements.Item();
					item.ignored = true;
					item.ignoreReason = ResponseElements.IgnoreReason.IGNORED_BY_MODEL;
					resp.results.add(item);
				}
			} else if (ep.modelType == CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
				resp.results.add(JSON.parse(ret, ResponseElements.ClassificationItem.class));
			} else {
				resp.results.add(JSON.parse(ret, ResponseElements.RegressionItem.class));
			}
		}
		return resp;
	}
	
	@Override
	public void destroy() {
		// A failure in the close or the hard kill is logged, not thrown. The no-wait kill below
		// then runs whenever a kernel object remains.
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
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
