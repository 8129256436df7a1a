/*
 * Runs a Pig query compile check inside a sandboxed class loader borrowed from the shared pool.
 * check starts a worker thread, which sets its context loader, builds the sandbox checker by
 * reflection, and calls init and then checkCompile. In finally, the worker closes any checker it
 * built and returns the loader to the pool. The caller joins the thread and then returns the
 * result or rethrows the captured exception.
 */
package com.daltetra.hproxy.server.pig.checker;

import com.daltetra.hproxy.model.pig.ValidationResult;
import com.daltetra.hproxy.server.Context;
import com.daltetra.hproxy.utils.Reflector;

import org.apache.log4j.Logger;

public class Checker {

	private static Logger logger = Logger.getLogger(Checker.class);
	
	/**
	 * Written by the worker thread and read by check only after join returns.
	 */
	private ValidationResult resp = null;
	private Exception exception = null;
	private Context ctx;
	
	public Checker(Context ctx) {
		this.ctx = ctx;
	}
	
	public ValidationResult check(final String query) throws Exception {
		// Cleared so a failure from an earlier call on the same instance is not rethrown.
		exception = null;
		// A fresh thread keeps the context class loader change confined to this check.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				logger.info("Instanciating a new pig checker");
				ClassLoader cl = null;
				IPigCheckerImpl checker = null;
				try {
					cl = ctx.getClassLoaderPool().requirePooled("sandbox", "pig");
					Thread.currentThread().setContextClassLoader(cl);
					checker = (IPigCheckerImpl) new Reflector(cl).newInstance("com.daltetra.hproxy.sandbox.pig.checker.PigCheckerImpl", new Object[0]);
					checker.init(cl, query);
					resp = checker.checkCompile();
				} catch (Exception e) {
					exception = e;
					logger.error("Pig checker failed", e);
				} finally {
					logger.info("Pig cleanup");
					if(checker != null) {
						checker.close();
					}
					if(cl != null) {
						ctx.getClassLoaderPool().release(cl);
					}
				}
			}
		});
		
		t.start();
		t.join();
		
		if(exception != null) {
			throw exception;
		}
		return resp;
	}
}
