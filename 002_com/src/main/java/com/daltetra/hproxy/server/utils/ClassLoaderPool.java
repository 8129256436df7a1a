/*
 * Keeps reusable URLClassLoaders built from named JAR collections. addJarCollection declares a
 * collection's paths. requirePooled hands out an idle loader for a set of collection names, or
 * builds one through requireNew, and records it in currentlyUsed. release puts a recorded loader
 * back on the idle list for its set, and closes one it never issued. Every public method is
 * synchronized on the pool, so the three maps are only touched under its lock.
 */
package com.daltetra.hproxy.server.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClassLoaderPool {
	private static Logger logger = Logger.getLogger(ClassLoaderPool.class);
	/**
	 * Maps each collection name to its JAR paths exactly as declared, blanks and surrounding
	 * spaces included.
	 */
	private HashMap<String, String[]> collections = new HashMap<>();
	/**
	 * Idle loaders keyed by the unordered set of collection names, so requests for sandbox+pig and
	 * pig+sandbox share one list.
	 */
	private LinkedHashMap<Set<String>, List<URLClassLoader>> pool = new LinkedHashMap<>();
	/**
	 * Identity map from each handed-out loader to its key set. release uses it to tell pool
	 * loaders from foreign ones.
	 */
	private IdentityHashMap<URLClassLoader, Set<String>> currentlyUsed = new IdentityHashMap<>();

	public synchronized ClassLoader requirePooled(String... collectionNames) {
		logger.info("Require class loader (" + StringUtils.join(collectionNames, "+") + ")");
		
		// Duplicate names collapse in this key set, but requireNew below still receives the array
		// as passed.
		HashSet<String> set = new HashSet<>(Arrays.asList(collectionNames));
		List<URLClassLoader> clList = pool.get(set);
		URLClassLoader cl = null;
		if (clList != null) {
			if (clList.size() > 0) {
				logger.info("Reuse existing class loader (" + StringUtils.join(collectionNames, "+") + ")");
				// Takes the most recently released loader, so reuse is last-in, first-out.
				cl = clList.remove(clList.size() - 1);
			} else {
				cl = requireNew(collectionNames);
			}
		} else {
			cl = requireNew(collectionNames);
		}

		currentlyUsed.put(cl, set);

		logInternalState();
		return cl;

	}

	private synchronized void logInternalState() {
		logger.info("Declared JAR collections:");
		for (Map.Entry<String, String[]> item : collections.entrySet()) {
			logger.info("  > " + item.getKey() + " (" + item.getValue().length + " jar(s))");
		}

		logger.info("Currently used classloaders:");
		for (Map.Entry<URLClassLoader, Set<String>> item : currentlyUsed.entrySet()) {
			logger.info("  > classloader for collections [" + StringUtils.join(item.getValue(), "+") + "]");
		}

		logger.info("Pool content:");
		for (Map.Entry<Set<String>, List<URLClassLoader>> item : pool.entrySet()) {
			logger.info("  > for collections [" + StringUtils.join(item.getKey(), "+") + "] : "
					+ item.getValue().size() + " classloader(s)");
		}
	}

	/**
	 * A loader missing from currentlyUsed is closed instead of pooled when it is a URLClassLoader.
	 * The first release for a key set creates that set's idle list.
	 */
	public synchronized void release(ClassLoader cl) {
		Set<String> collect = currentlyUsed.get(cl);

		if (collect != null) {
			logger.info("Release class loader (" + StringUtils.join(collect, "+") + ")");
			List<URLClassLoader> clList = pool.get(collect);
			if (clList != null) {
				clList.add((URLClassLoader) cl);
			} else {
				clList = new ArrayList<>();
				clList.add((URLClassLoader) cl);
				pool.put(collect, clList);
			}
		} else {
		    logger.warn("Released a class loader that was NOT created withing this pool !");
			if (cl instanceof URLClassLoader) {
				try {
					((URLClassLoader) cl).close();
				} catch (IOException e) {
					logger.error("Unable to close classloader", e);
				}
			}
		}
		logInternalState();
	}

	public synchronized URLClassLoader requireNew(String... collectionNames) {
		logger.info("Create new class loader (" + StringUtils.join(collectionNames, "+") + ")");
		ArrayList<URL> urls = new ArrayList<>();
		for (String collectionName : collectionNames) {
			String[] collection = collections.get(collectionName);
			// The whole request fails on the first undeclared name, before any loader is created.
			if (collection == null) {
				throw new RuntimeException("Jar collection \"" + collectionName + "\" has not been declared");
			}
			for (String jarPath : collections.get(collectionName)) {
			    // ignore blank paths
			    if (StringUtils.isBlank(jarPath))
			        continue;
                File file = new File(jarPath.trim());
                // JARs missing at this point are skipped silently, so the loader can end up with
                // fewer URLs than were declared.
                if (file.exists()) {
                    try {
                        urls.add(file.toURI().toURL());
                    } catch (MalformedURLException ignored) {}
				}
			}
		}
		// The parent is the loader that loaded this pool, so classes visible there stay visible to
		// sandboxed code.
		return new URLClassLoader(urls.toArray(new URL[0]), this.getClass().getClassLoader());
	}

	/**
	 * Each non-blank entry must exist, otherwise FileNotFoundException is thrown before anything
	 * is stored and collections stays unchanged. The array is cloned, and declaring an existing
	 * name again replaces it.
	 */
	public synchronized void addJarCollection(String name, String[] jars) throws FileNotFoundException {
		logger.info("Declared new JAR collection \"" + name + "\":");
		for (String jar : jars) {
		    // ignore blank jars
		    jar = jar.trim();
	        if (jar.isEmpty()) {
	            continue;
	        }
			logger.info(" > " + jar);
			if (!new File(jar).exists())
                throw new FileNotFoundException("Cannot find : " + jar);
		}
		collections.put(name, jars.clone());
	}
	
}
