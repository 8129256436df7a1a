/*
 * Runs the startup of a webapp exposition on its own thread. It starts the handler, waits until
 * the handler reports ready, then polls the backend state until the webapp's handler judges it
 * ready or an hour passes. Success sets a volatile flag that other threads read through
 * hasStarted(). Any failure is logged and ends the thread with the flag still false. kill()
 * interrupts the polling and then has the handler clean up.
 */
package com.daltetra.dip.webapps.backend.exposition;

import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Starts an exposition handler and waits for the webapp backend behind it to be ready
 */
public class WebAppExpositionHandlerThread extends Thread
{
	public WebAppExpositionHandlerThread(WebApp webApp,
										 WebAppBackend backend,
										 WebAppBackendInstance instance,
										 ExpositionHandler handler,
										 DKUtils.LineSubscriptionAttacher expositionLog,
										 DKUtils.SmartLogTailBuilder smartLogTailBuilder
										 )
	{
		this.webApp = webApp;
		this.webAppBackend = backend;
		this.webAppBackendInstance = instance;
		this.handler = handler;
		this.expositionLog = expositionLog;
		this.smartLogTailBuilder = smartLogTailBuilder;
	}
	
	private final WebApp webApp;
	private final WebAppBackend webAppBackend;
	private final WebAppBackendInstance webAppBackendInstance;
	private final ExpositionHandler handler;
	private final DKUtils.LineSubscriptionAttacher expositionLog;
	private final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
	/**
	 * Set only by the run thread on success and read from other threads, hence volatile.
	 */
	private volatile boolean hasStarted;
	
	@Override
	public void run()
	{
		try {
			logger.info("Starting webapp exposition: " + handler.getClass().getCanonicalName());
			// start comes before waitReady, and both get the same log attacher and tail builder.
			handler.start(expositionLog, smartLogTailBuilder);

			logger.info("Waiting for webapp exposition to start");
			handler.waitReady(expositionLog, smartLogTailBuilder);

			logger.info("Webapp exposition has started, waiting for backend to be ready");
			try {
				long start = System.currentTimeMillis();
				WebAppHandler wah = WebAppHandler.buildHandler(webApp);
				// 3600000 ms is one hour; with the 300 ms sleep below, that is at most about 12000
				// polls.
				while (System.currentTimeMillis() - start < 3600000) {
					webAppBackendInstance.checkStartFailure();
					// An IOException while fetching the state counts as "not reachable yet" and
					// the loop keeps polling; any other exception ends the wait.
					try {
						WebAppBackendInstance.BackendState backendState = webAppBackend.getBackendState(webAppBackendInstance, false);
						if (wah.backendReady(backendState, 0)) {
							logger.info("Backend is ready, exposition job is done");
							hasStarted = true;
							return;
						}
					} catch (IOException e) {
						// Fall through and wait
						logger.info("Failed to contact webapp backend, wait...");
					}

					// wait a bit and try again
					Thread.sleep(300);
				}
				logger.warn("Backend still not ready, failing the exposition startup");
				throw new IOException("Backend still not ready after enough time, check logs");
			}
			catch (Exception e) {
				// An interrupt from kill() surfaces as an InterruptedException from the sleep and
				// is logged and rethrown here too.
				logger.warn("Failure while waiting for backend to be ready, failing the exposition startup", e);
				throw e;
			}
		} catch (Exception e) {
			// The exception goes no further: the thread just ends, and callers see the failure
			// only as hasStarted() staying false.
			logger.error("Failed to wait for exposition start", e);
			return ;
		}
	}

	public boolean hasStarted() {
		return this.hasStarted;
	}

	public void kill() {
		// Interrupting first stops the polling at its current or next sleep before the handler is
		// cleaned up.
		this.interrupt();
		this.handler.cleanup();
	}
	
	private static Logger logger = Logger.getLogger("dip.webapp.exposition.thread");	
}
