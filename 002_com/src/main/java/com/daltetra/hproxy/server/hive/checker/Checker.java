/*
 * Runs a compile check of a Hive query on a new thread whose context class loader is the Hive
 * class loader, and blocks the caller until it finishes. The checker implementation is created by
 * class name through that loader, initialised, asked for the result and closed, and any throwable
 * it raised is rethrown to the caller.
 */
package com.daltetra.hproxy.server.hive.checker;

import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.daltetra.hproxy.utils.Reflector;

import org.apache.hadoop.fs.FileSystem;

public class Checker {
	private ValidationResult resp = null;

	private Throwable exception = null;

	private ClassLoader hiveClassLoader;

	private FileSystem fs;


	public Checker(ClassLoader hiveClassLoader, FileSystem fs) {
		this.hiveClassLoader = hiveClassLoader;
		this.fs = fs;
	}

	public ValidationResult check(final ValidationQuery query) throws Throwable {
		exception = null;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Locks on the class object, so checks from every Checker instance run one at a
				// time.
				synchronized(Checker.class) {
					IHiveCheckerImpl checker = null;
					try {
						Thread.currentThread().setContextClassLoader(hiveClassLoader);
						checker = (IHiveCheckerImpl)new Reflector(hiveClassLoader).newInstance("com.daltetra.hproxy.sandbox.hive.checker.HiveCheckerImpl");
						checker.init(hiveClassLoader, query, fs, query.extraConf);
						resp = checker.checkCompile();
					} catch (Throwable e) {
						exception = e;
					} finally {
						if (checker != null) {
							checker.close();
						}
					}
				}
			}
		});

		t.start();
		t.join();

		if (exception != null) {
			throw exception;
		}
		return resp;
	}

}
