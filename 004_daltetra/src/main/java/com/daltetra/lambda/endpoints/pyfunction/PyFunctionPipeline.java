/*
 * Holds one running function kernel and the link used to talk to it as a single poolable unit. The
 * constructor gathers managed-folder paths and the entries of the endpoint's lib folder, opens a
 * link keyed by a random 16-byte secret, starts the kernel and sends a StartRequest naming code.py
 * and the function. Every startup failure closes the link, kills the kernel, clears both fields
 * and rethrows. Handlers then use getLink and getKernel per request, and destroy tears both down.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PoolablePipeline;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PyFunctionPipeline implements PoolablePipeline {

	private PyFunctionKernel kernel;

	private ResponderKernelLink link;

	//-------------------------------------------------------


	public PyFunctionPipeline(PyFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {

		List<String> resourceFoldersPaths = new ArrayList<>();
		// Each managed folder reference becomes an absolute path handed to the function at start.
		for (String mf : config.managedFolderRefs) {
			resourceFoldersPaths.add(ctx.getManagedFolderFolder(mf).getAbsolutePath());
		}
		List<String> codePaths = new ArrayList<>();
		File codePathsFolder = ctx.getFileInEndpointFolder(config.id, "lib");
		// A missing lib folder yields no code paths; every entry in it, file or directory, is
		// added.
		if (codePathsFolder.isDirectory()) {
			for (File f : codePathsFolder.listFiles()) {
				codePaths.add(f.getAbsolutePath());
			}
		}

		// Link
		link = new ResponderKernelLink(SecretKeyGenerator.generate(16));

		// Kernel
		String kernelName = "pyfunc-" + ctx.getServiceId() + "-" + config.id;
		// The code environment lives in the endpoint's python-env-live folder.
		File codeEnvFolder =  ctx.getFileInEndpointFolder(config.id, "python-env-live");
		kernel = new PyFunctionKernel(link, ctx, kernelName, codePaths, codeEnvFolder);

		try {
			kernel.start();

			// Code
			PyFunctionKernel.StartRequest req = new PyFunctionKernel.StartRequest(config.userFunctionName, ctx.getFileInEndpointFolder(
					config.id, "code.py"), resourceFoldersPaths);
			// Start handshake: the kernel loads code.py, looks up the function and replies ok or a
			// reason.
			PyFunctionKernel.StartResponse started = link.execute(req, PyFunctionKernel.StartResponse.class, "Failed to initiate function server");

			// Cleanup happens here, then the thrown Exception reaches the generic catch below,
			// which skips cleanup because link is already null.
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
			// The log tail is attached, and maybeRethrowAsProcessDied supplies the IOException
			// that is thrown once cleanup finishes.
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
		} catch (Exception e) {
			// Inside the try, link is null only after the start-failure branch has already cleaned
			// up.
			if (link != null) {
				try {
					link.close();
					kernel.killWithoutMercy();
				} catch (Exception ex) {
					logger.error("Failed to cleanup custom prediction kernel", ex);
				}
				link = null;
				kernel = null;
			}
			throw e;
		}
	}

	public DSSKernelBase getKernel() {
		return kernel;
	}
	
	public ResponderKernelLink getLink() {
		return this.link;
	}

	@Override
	public void destroy() {
		// Errors while closing or killing are logged so destroy itself does not throw.
		if (link != null) {
			try {
				link.close();
				kernel.killWithoutMercy();
			} catch (Exception ex) {
				logger.error("Failed to cleanup custom prediction kernel", ex);
			}
		}
		// A further non-throwing kill runs whenever a kernel reference exists.
		if (kernel != null) {
			kernel.killNoWaitNoException(false);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict.pyfunction");

}
