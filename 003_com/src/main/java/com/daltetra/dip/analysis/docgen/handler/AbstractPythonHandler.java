/*
 * Runs one Python command in a freshly started kernel process and returns its reply deserialized
 * as OutputT. compute builds a link secured by a 16-byte generated secret on the configured port
 * range, gets an API ticket, starts the kernel and waits for the command's reply. Once the kernel
 * exists, it is killed and the link closed before any caught error is rethrown. The volatile
 * kernel field is shared with abort, which another thread can call to kill a computation in
 * progress.
 */
package com.daltetra.dip.analysis.docgen.handler;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationKernel;
import com.daltetra.dip.analysis.docgen.model.PythonCommand;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.SecretKeyGenerator;

import org.apache.log4j.Logger;

public abstract class AbstractPythonHandler<OutputT> {
	private final AuthCtx authCtx;
	protected String projectKey;
	/**
	 * Volatile so that abort, called from another thread, sees the kernel set by compute; it is
	 * null before compute runs and after it finishes.
	 */
	private volatile ModelDocumentGenerationKernel kernel;
	private final PythonCommand pythonCommand;
	private final APITicketService apiTicketService;
	private final String pythonModule;
	private final String phaseName;
	private final Class<? extends OutputT> outputClazz;
	private static Logger logger = Logger.getLogger("dku.analysis.ml.modeldocumentgeneration");

	public AbstractPythonHandler(AuthCtx authCtx, String projectKey, PythonCommand pythonCommand, APITicketService apiTicketService, String pythonModule, String phaseName, Class<? extends OutputT> outputClazz) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.pythonCommand = pythonCommand;
		this.apiTicketService = apiTicketService;
		this.pythonModule = pythonModule;
		this.phaseName = phaseName;
		this.outputClazz = outputClazz;
	}

	public void abort() {
		// Reads the field once so the null check and the kill use the same kernel even if compute
		// clears the field meanwhile.
		ModelDocumentGenerationKernel currentKernel = kernel;
		if (currentKernel != null) {
			currentKernel.killNoWaitNoException(true);
		}
	}

	public OutputT compute() throws Exception  {
		PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
		SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange);
		APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "", this);
		kernel = new ModelDocumentGenerationKernel(pythonModule, link, ticket, authCtx, projectKey);
		Exception error = null;
		OutputT output = null;
		try {
			kernel.start();
			try {
				// Blocks until the Python side replies; the phase name goes into the failure
				// message.
				output = link.executeAsync(pythonCommand, null, outputClazz, "Failed to " + phaseName + ".").call();
			} catch (SocketBlockLinkException e) {
				logger.error(e.getMessage());
				// Attaches the kernel's log tail to the link error and may turn it into a
				// process-died error; whatever is thrown is caught by the generic handler below.
				throw kernel.maybeRethrowAsProcessDied(e.withLogTail(kernel));
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			logger.error("Failed to " + phaseName + ".", e);
			error = e;
		} catch (Exception e) {
			logger.warn("Failed to " + phaseName + ".", e);
			error = e;
		} finally {
			// Cleanup failures are only logged so they never replace the computation's own error.
			try {
				kernel.killWithoutMercy();
			} catch (Exception e) {
				logger.error("Failure while destroying " + phaseName + " computation kernel", e);
			}
			try {
				link.close();
			} catch(Exception e) {
				logger.error("Failure while closing link to kernel", e);
			}
			// Cleared so a later abort does nothing.
			kernel = null;
			if (error != null) {
				throw error;
			}
		}
		return output;
	}

	public String getPhaseName() {
		return phaseName;
	}
}
