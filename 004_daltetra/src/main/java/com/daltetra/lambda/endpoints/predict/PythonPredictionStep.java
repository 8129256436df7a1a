/*
 * Bridges the prediction pipeline to a Python kernel that scores records. The constructor only
 * gathers configuration: the endpoint's lib entries and ML plugin paths as code paths, plugin
 * environment variables, a kernel name, the code-env folder, and an optional preparation output
 * schema from split/split.json. init must run before process; it starts the kernel and sends a
 * StartRequest. process turns each message into records, sends them over the link, and builds the
 * response. destroy closes the link and kills the kernel.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PythonPredictionStep extends AbstractPythonPredictionStep {

	public PythonPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder) throws IOException {
		File codePathsFolder = ctx.getFileInEndpointFolder(ep.id, "lib");
		if (codePathsFolder.isDirectory()) {
			// A missing lib folder adds no paths. When it exists, every entry is added, files as
			// well as directories, in the order listFiles returns them, which File does not
			// guarantee.
			for (File f : codePathsFolder.listFiles()) {
				codePaths.add(f.getAbsolutePath());
			}
		}

		File mlPluginsFolder = ctx.getMLPluginsFolder();
		MLPluginsService.MLPluginEnvInfo mlPluginEnvInfo = MLPluginsService.getPluginsLibsPath(mlPluginsFolder);

		if (mlPluginEnvInfo.additionalPythonPaths != null && !mlPluginEnvInfo.additionalPythonPaths.isEmpty()) {
			codePaths.addAll(mlPluginEnvInfo.additionalPythonPaths);
		}

		if (mlPluginEnvInfo.pluginResourcesEnv != null) {
			pluginResourcesEnv.putAll(mlPluginEnvInfo.pluginResourcesEnv);
		}

		this.ctx = ctx;
		// For service "s", endpoint "e" and generation "g", the name is "pred-s-e-g".
		kernelName = "pred-" + ctx.getServiceId() + "-" + ep.id + "-" + ctx.getGenerationId();
		modelFolderPath = modelFolder.getAbsolutePath();
		codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");

		// Without split.json the schema stays null and the column map stays empty.
		if (new File(modelFolder, "split/split.json").isFile()) {
			SplitDesc sd = JSON.parseFile(new File(modelFolder, "split/split.json"), SplitDesc.class);
			preparationOutputSchema = sd.schema;
			for (SchemaColumn col : sd.schema.getColumns()) {
				preparationOutputSchemaMap.put(col.getName(), col);
			}
		} else {
			preparationOutputSchema = null;
		}
	}

	public void init() throws Exception {
		// Each init creates a new link with a freshly generated key, so a restarted kernel never
		// reuses an earlier key.
		link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
		kernel = new PythonPredictionKernel(link, ctx, kernelName, codePaths, codeEnvFolder, pluginResourcesEnv);
		kernel.start();
		try {
			PythonPredictionKernel.StartResponse started = link.execute(new PythonPredictionKernel.StartRequest(modelFolderPath), PythonPredictionKernel.StartResponse.class, "Failed to start prediction kernel");
			// On refusal the link is closed and the kernel killed; cleanup errors are only logged
			// so that the start reason still reaches the caller. The fields are nulled so a later
			// destroy does nothing more.
			if (!started.ok) {
				try {
					link.close();
					kernel.killWithoutMercy();
				} catch (Exception ex) {
					logger.error("Failed to cleanup prediction kernel", ex);
				}
				link = null;
				kernel = null;
				throw new Exception("Failed to start prediction kernel: " + started.reason);
			}
		} catch (SocketBlockLinkException e) {
			e.withLogTail(kernel);
			IOException fe = kernel.maybeRethrowAsProcessDied(e);
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup prediction kernel", ex);
			}
			link = null;
			kernel = null;
			throw fe;
		}
	}

	@Override
	public PredictionResponse process(PipelineMessage message) throws Exception {
		PreparedRecords records = toRecords(message, preparationOutputSchemaMap);
		// The schema travels with the records only when split.json was present at construction.
		if (preparationOutputSchema != null) {
			records.obj.add("schema", JSON.toJsonObject(preparationOutputSchema));
		}

		logger.debug("Sending query to prediction handler");

		InternalPredictionResponse iret;
		// When no record was serialized, the kernel is not called and an empty response is passed
		// to toResponse. The assertions only check that the ignore reasons are non-null, and only
		// when assertions are enabled.
		if (records.serialized > 0) {
			try {
				iret = link.execute(records.obj, InternalPredictionResponse.class, "Failed to get prediction");
			} catch (SocketBlockLinkException e) {
				e.withLogTail(kernel);
				throw kernel.maybeRethrowAsProcessDied(e);
			}
		} else {
			for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
				assert message.prePredictIgnoreReasons.get(i) != null;
			}
			iret = new InternalPredictionResponse();
		}

		if (logger.isTraceEnabled())
			logger.trace("Got prediction result: " + JSON.json(iret));
		else if (logger.isDebugEnabled())
			logger.debug("Got prediction result");

		PredictionResponse ret = toResponse(message, iret);
		if (logger.isTraceEnabled())
			logger.trace("RET:" + JSON.json(ret));
		return ret;
	}

	@Override
	public void destroy() {
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
				logger.error("Failed to close link to prediction kernel", e);
			}
			link = null;
		}

		if (kernel != null) {
			kernel.killNoWaitNoException(false);
			kernel = null;
		}
	}

	/**
	 * Filled in the constructor from the split schema, keyed by column name, and passed to
	 * toRecords on every message.
	 */
	private final Map<String,SchemaColumn> preparationOutputSchemaMap = new HashMap<>();

	private final String kernelName;
	private final ServiceGenContext ctx;
	private final List<String> codePaths = Lists.newArrayList();
	private final Map<String, String> pluginResourcesEnv = new HashMap<>();
	private final String modelFolderPath;
	private final Schema preparationOutputSchema;
	private final File codeEnvFolder;

	/**
	 * Null before init, after a failed init, and after destroy.
	 */
	private ResponderKernelLink link;
	private PythonPredictionKernel kernel;
	
	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
