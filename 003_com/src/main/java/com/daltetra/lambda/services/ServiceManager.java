/*
 * Manages the lifecycle of one service's generations on this node: mounting a generation from
 * disk, choosing which generation serves each request, and tearing generations down once nothing
 * uses them. mount builds a ServiceGeneration by loading data resources, code environments and
 * endpoint handlers, and only then publishes it in loadedGenerations. setGenerationsMapping then
 * makes mounted generations active and rebuilds the selector. Each request pairs acquireEndpoint
 * or acquireUniqueEndpoint with releaseEndpoint, which keep a per-generation count and a
 * service-wide counter. A generation is removed and its handlers destroyed on the single-thread
 * executor once it is outside the active mapping and has no acquired endpoint, whichever happens
 * last.
 */
package com.daltetra.lambda.services;

import com.codahale.metrics.Counter;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.code.APINodeCodeEnvImporter;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.dispatch.GenerationSelector;
import com.daltetra.lambda.dispatch.GenerationSelectorFactory;
import com.daltetra.lambda.endpoints.IEndpointFactory;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.health.HealthChecksBuilder;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class takes care of all the operations on service:
 * <ul>
 * <li>Start a new service/generation (loads the model from disk and other preprocessing actions)
 * <li>Stop a service/generation
 * <li>Unload an old generation from memory
 * <li>Acquire a predictor for a service+generation (and release it)
 * </ul>
 * 
 * <p>The main design purpose for the ServiceManager is to take care of the transition from an "old" generation to a "new"
 * generation in a seamless way.
 * Reloading a prediction model should be done in a transparent way: as soon as we have "acquired" the new predictor, 
 * we should not reject any query for the previous predictor. When a generation is not anymore in the "active" list
 * for a service, we can unload it as soon as no predictors for it are acquired anymore.
 *
 */
public class ServiceManager {
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private DataLoadManager loadManager;
    @Autowired
    private IEndpointFactory endpointFactory;

    /**
     * Service-wide metric of in-flight requests: raised on each acquire, lowered on each release,
     * and polled by shutdown until it reaches zero.
     */
    private Counter serviceActive;

    private String serviceId;
    
    /** Selects the generation serving each request, built from the active mapping */
    private GenerationSelector generationSelector;
    /** Currently active generation mapping, null if the service is disabled */
    private GenerationsMapping activeMapping;

	/**
	 * Lowest createdWithDSSConfVersion that mount accepts from a generation's tag.json.
	 */
	public static final int MIN_DSS_CONF_VERSION = 15;
	
    /**
     * checkActive reads this to explain why the service is inactive; nothing in this class assigns
     * it.
     */
    public APIError startAbortedReason;

    /**
     * Thrown by mount when a generation's tag reports a missing or too low configuration version.
     */
    public static class ServiceStartAbortedException extends RuntimeException {
    	private static final long serialVersionUID = 1L;
    	ServiceStartAbortedException(String msg) {
    		super(msg);
    	}
    	ServiceStartAbortedException(String msg, Throwable cause) {
    		super(msg, cause);
    	}
    }
    /** When handlers are loaded, they are marked as loaded below via a ServiceGeneration object. When counter goes 0, it is first
     * removed from this table and then unloaded. Concurrent access must be synchronized. */
    private Map<String, ServiceGeneration> loadedGenerations = new HashMap<>();

    public String getServiceId() {
        return serviceId;
    }

	/** 
	 * This class represents the "lock" to use one or several endpoints in a single generation of a service
	 */
	public static class RefcountedEndpoint {

		private final ServiceGeneration gen;
		private final LambdaEndpointHandler<?> handler;
		/**
		 * The mapping the request was dispatched under; the reference is captured at acquire time,
		 * so a later switch by setGenerationsMapping does not change what getActiveMapping
		 * returns.
		 */
		private final GenerationsMapping activeMapping;

		RefcountedEndpoint(ServiceGeneration gen, LambdaEndpointHandler<?> handler, GenerationsMapping activeMapping) {
			this.gen = gen;
			this.handler = handler;
			this.activeMapping = activeMapping;
		}

		public LambdaEndpointHandler<?> getHandler() {
			return handler;
		}


		public GenerationsMapping getActiveMapping() {
			return activeMapping;
		}

	}

	/** State information about one generation. Most information is loaded From the ServiceGenContext. State information is stored in the handlers below. */
	private class ServiceGeneration {
		/**
		 * Handlers keyed by endpoint id. mount fills this map after each handler has been built
		 * and initialized.
		 */
		private Map<String, LambdaEndpointHandler<?>> handlers = new HashMap<>();
		private ServiceGenContext serviceGenContext;
		private String generation;
		/**
		 * Number of endpoints acquired on this generation and not yet released; read and written
		 * only under the manager's lock.
		 */
		private int activeQueries;

		public ServiceGeneration(String generation) throws IOException {
			this.generation = generation;
			// Generation files live under services/<serviceId>/gens/<generation> in the context
			// folder.
			this.serviceGenContext = new ServiceGenContext(serviceId, generation, 
					lambdaContext.getFile("services", serviceId, "gens", generation));
			
			for (LambdaEndpointConfig endpointConfig : this.serviceGenContext.getConfig().endpoints) {
				// Server defaults are set first. An endpoint with no readable override file, or
				// with one that fails to parse, still ends up with a server-side configuration.
				this.serviceGenContext.setServerEndpointConfig(endpointConfig.id, lambdaContext.getConfig().endpointDefaults);

				// Override files are named by service and endpoint, not by generation, so one file
				// applies to every generation of the service.
				File epServerConfig = lambdaContext.getFile("config/services", serviceId, endpointConfig.id + ".json");
				if (epServerConfig.isFile() && epServerConfig.canRead()) {
					try {
						this.serviceGenContext.setServerEndpointConfig(endpointConfig.id, 
							JSON.parseFile(epServerConfig, EndpointServerSideConfig.class)
						);
					} catch (Exception e) {
						logger.warn("Couldn't parse endpoint config file, will fall back to server default: " + epServerConfig.getAbsolutePath(), e);
					}
				}
			}
			
		}
	}
	
	public ServiceManager(String serviceId) {
        logger.info("Creating ServiceManager for " + serviceId);
		this.serviceId = serviceId;
        // The counter is registered under the service id, so managers for different services each
        // keep their own count.
        serviceActive = APINodeMetrics.serviceCounter(serviceId, "activeRequests");
	}

    public synchronized LambdaServiceConfig getConfig() {
        // Returns the configuration of whichever loaded generation the map iterates first. With no
        // loaded generation, the iterator throws NoSuchElementException.
        return this.loadedGenerations.values().iterator().next().serviceGenContext.getConfig();
    }


    /**
     * Rejects a disabled or empty mapping, asks the selector for a generation and looks up the
     * handler in it. Every returned reference has raised both counts and must be passed to
     * releaseEndpoint exactly once. Otherwise the generation is never unmounted, and shutdown
     * keeps waiting on the counter.
     */
    public synchronized RefcountedEndpoint acquireEndpoint(String endpointId, PredictionQueryDispatch dispatch) {
        if (this.activeMapping == null || this.activeMapping.getEntries() == null || this.activeMapping.getEntries().isEmpty()) {
            throw new IllegalArgumentException("No generation is active on service " + serviceId);
        }

		String selectedGeneration = generationSelector.select(dispatch);

		logger.debug("Serving request with generation " + selectedGeneration);

        ServiceGeneration gen = loadedGenerations.get(selectedGeneration);
        if (gen == null) {
            // Reached when the selector names a generation that is not in loadedGenerations.
            throw ErrorContext.iaef("Invalid selected generation: %s", selectedGeneration);
        }
        LambdaEndpointHandler<?> handler = gen.handlers.get(endpointId);
        if (handler == null) {
            throw new IllegalArgumentException("Endpoint does not exist: " + endpointId);
        }
        // The counts are raised only after every check has passed, so a failed acquire needs no
        // release.
        gen.activeQueries++;
        serviceActive.inc();
        APINodeMetrics.serviceMeter(serviceId, "requestsPerGeneration." + selectedGeneration).mark();
        return new RefcountedEndpoint(gen, handler, this.activeMapping);
         
    }

    /**
     * Works like acquireEndpoint for a caller that names no endpoint. The selected generation must
     * have exactly one handler, and that handler is returned.
     */
    public synchronized RefcountedEndpoint acquireUniqueEndpoint(PredictionQueryDispatch dispatch) {
        if (this.activeMapping == null || this.activeMapping.getEntries() == null || this.activeMapping.getEntries().isEmpty()) {
            throw new IllegalArgumentException("No generation is active on service " + serviceId);
        }

		String selectedGeneration = generationSelector.select(dispatch);

		logger.debug("Serving request with generation " + selectedGeneration);

        ServiceGeneration gen = loadedGenerations.get(selectedGeneration);
        if (gen == null) {
            throw ErrorContext.iaef("Invalid selected generation: %s", selectedGeneration);
        }
        if(gen.handlers.size() != 1) {
            throw ErrorContext.iae("One and only one handpoint should be defined");
        }
        LambdaEndpointHandler<?> handler = gen.handlers.values().iterator().next();

        gen.activeQueries++;
        serviceActive.inc();
        APINodeMetrics.serviceMeter(serviceId, "requestsPerGeneration." + selectedGeneration).mark();
        return new RefcountedEndpoint(gen, handler, this.activeMapping);
         
    }

	/** Called after each request completion */
	public synchronized void releaseEndpoint(RefcountedEndpoint ref) {
        // Decrements the generation's count and checks whether the generation still appears in the
        // active mapping; a disabled service with a null mapping counts as not using it. Example:
        // v1 holds two queries when the mapping switches to v2, so setGenerationsMapping leaves v1
        // loaded. The second release here brings the count to 0, removes v1 and queues its
        // unmount.
        ServiceGeneration gen = ref.gen;
        boolean removeIt = false;
        synchronized (this) {
            logger.debug("Releasing on generation " + ref.gen.generation);
            assert loadedGenerations.containsKey(gen.generation);
            gen.activeQueries--;

            boolean generationIsInUse = false;
            if (activeMapping != null) {
                for (GenerationsMapping.MappingEntry mappingEntry : activeMapping.getEntries()) {
                    if (mappingEntry.generation.equals(gen.generation)) {
                        generationIsInUse = true;
                        break;
                    }
                }
            }
            if (!generationIsInUse) {
                logger.info("This generation is not current anymore");
            }
            
            if (gen.activeQueries == 0 && !generationIsInUse) {
            	logger.info("End of service on generation  " + gen.generation);
            	// The entry is removed under the lock, so new acquires cannot find the generation
            	// while its handlers are being destroyed.
            	loadedGenerations.remove(gen.generation);
            	// unmount it later, so as not to block the caller for a long time
            	removeIt = true;
            }
        }
        if (removeIt) {
        	executor.submit(new UnmountTask(gen));
        }
        // The service counter is lowered on every release, after any unmount has been queued.
        serviceActive.dec();
	}

    /**
     * Stops new requests by clearing the mapping and waits in 100 ms steps until in-flight
     * requests are released. It then empties loadedGenerations and queues an unmount for each
     * generation.
     */
    public void shutdown() {
        logger.infoV("Service shutting down (unloading %d generations)", loadedGenerations.size());
        synchronized (this) {
            activeMapping = null; // Will prevent new requests
        }
        while (serviceActive.getCount() > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // Restoring the interrupt flag keeps the interruption visible to the caller; the
                // loop still waits for the counter.
                Thread.currentThread().interrupt();
            }
        }

        ServiceGeneration[] gens;
        synchronized (this) {
            gens = loadedGenerations.values().toArray(new ServiceGeneration[loadedGenerations.size()]);
            loadedGenerations.clear();
        }

        for (ServiceGeneration gen : gens) {
            executor.submit(new UnmountTask(gen));
        }
        // shutdown lets the unmount tasks already queued finish but refuses new ones, which is why
        // a fresh executor is installed next.
        executor.shutdown();
        // enableService mounts again after a shutdown, so unmounts get a new worker
        executor = Executors.newSingleThreadExecutor();
        
        logger.info("Service shutdown complete");
        
    }

    /**
     * Loads a generation so it can be put in a mapping, without making it active. The tag version
     * is checked first, then data resources are loaded, code environments imported and handlers
     * built. The generation goes into loadedGenerations only after all of this succeeds, so an
     * acquire never sees a partly built one.
     */
    public void mount(String generation, boolean forceRebuildCodeEnvs) throws Exception {
        synchronized (this) {
            assert (!loadedGenerations.containsKey(generation));
        }
        try (ErrorContext.ACNDC serviceNdc = ErrorContext.pushWithNDC("service:" + serviceId)) {
	        try (ErrorContext.ACNDC genNdc = ErrorContext.pushWithNDC("gen:"+generation)) {
	            logger.info("Creating ServiceGeneration for " + serviceId);
	            final ServiceGeneration newGen = new ServiceGeneration(generation);
	
				final File tagFile = new File(newGen.serviceGenContext.getBaseFolder(), "tag.json");
				// A missing tag file is only logged, and the version check is skipped.
				if (!tagFile.isFile()) {
					logger.warn("No tag file found, weird");
				} else {
					LambdaServiceGenTag tag = JSON.parseFile(tagFile, LambdaServiceGenTag.class);
					
					logger.info("Verifying package version " + JSON.json(tag));
					if (tag.createdWithDSSConfVersion == null) {
						logger.error("*****************************");
						logger.error("This package was generated with an unknown version of DSS");
						logger.error("Generated:\n" + JSON.pretty(tag));
						logger.error("Recommended: regenerate the package from DSS");
						logger.error("Not recommended: If you are sure you want to move on, please edit " + tagFile.getAbsolutePath() + " and set \"createdWithDSSConfVersion\": \"" + MIN_DSS_CONF_VERSION + "\"");
						throw new ServiceStartAbortedException("Incompatible service generation " + serviceId + "/" + generation);
					} else {
					    // Example: "14" is below 15 and aborts the mount, while "15" passes. A
					    // non-numeric value makes parseInt throw NumberFormatException.
					    Integer createdWithDSSConfVersion = Integer.parseInt(tag.createdWithDSSConfVersion);
						if (createdWithDSSConfVersion < MIN_DSS_CONF_VERSION) {
							logger.error("*****************************");
							logger.error("This package was generated with a too old version of DSS");
							logger.error("Generated:\n" + JSON.pretty(tag));
	                        logger.error("Recommended: regenerate the package from DSS"); 
	                        logger.error("Not recommended: If you are sure you want to move on, please edit " + tagFile.getAbsolutePath() + " and set \"createdWithDSSConfVersion\": \"" + MIN_DSS_CONF_VERSION + "\"");
	    					throw new ServiceStartAbortedException("Incompatible service generation " + serviceId + "/" + generation);
						}

					}
				}
	
	            logger.info("Loading data resources");
	            loadManager.loadServiceGeneration(this.serviceId, "" + generation, 
	                    newGen.serviceGenContext.getBaseFolder(), newGen.serviceGenContext.getConfig());
	
	            logger.info("Loading code environments");
				
				for (LambdaEndpointConfig endpointConfig : newGen.serviceGenContext.getConfig().endpoints) {
					
					File pyEndpointCacheFolder, rEndpointCacheFolder;
					
	                // With the flag on, all endpoints share the node-wide Python and R caches.
	                // Otherwise each endpoint gets its own folder under
	                // code-envs-cache/<service>/<endpoint>/<language>.
	                if(FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
	                	pyEndpointCacheFolder = lambdaContext.getGlobalPythonCodeEnvFile();
	                	rEndpointCacheFolder = lambdaContext.getGlobalRCodeEnvFile();
	                } else {
	                	pyEndpointCacheFolder = lambdaContext.getFile("code-envs-cache", serviceId, endpointConfig.id, "python");
	                	rEndpointCacheFolder = lambdaContext.getFile("code-envs-cache", serviceId, endpointConfig.id, "R");
	                }
	                
	                File pyEnvDesc = new File(newGen.serviceGenContext.getBaseFolder(), "endpoint-" + endpointConfig.id +"/python-env-desc");
		    		// An environment is imported only when the generation ships a description
		    		// folder for that language; the importer is given the matching -env-live
		    		// folder beside it as its target.
		    		if (pyEnvDesc.isDirectory()) {
		    			File pythonEnvLive = new File(newGen.serviceGenContext.getBaseFolder(), "endpoint-" + endpointConfig.id + "/python-env-live");
		    			new APINodeCodeEnvImporter().importEnvIfNeeded(CodeEnvModel.EnvLang.PYTHON, serviceId, endpointConfig.id, pyEnvDesc, pythonEnvLive, pyEndpointCacheFolder, forceRebuildCodeEnvs, CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
		    		}
	
	                File rEnvDesc = new File(newGen.serviceGenContext.getBaseFolder(), "endpoint-" + endpointConfig.id + "/R-env-desc");
		    		if (rEnvDesc.isDirectory()) {
		    			File rEnvLive = new File(newGen.serviceGenContext.getBaseFolder(), "endpoint-" + endpointConfig.id + "/R-env-live");
		    			new APINodeCodeEnvImporter().importEnvIfNeeded(CodeEnvModel.EnvLang.R, serviceId, endpointConfig.id, rEnvDesc, rEnvLive, rEndpointCacheFolder, forceRebuildCodeEnvs, CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
		    		}
	            }
	
				// If any handler fails to build or init, the handlers built so far are destroyed
				// and the data loaded above is unloaded before the exception is rethrown.
				try {
				for (LambdaEndpointConfig endpointConfig : newGen.serviceGenContext.getConfig().endpoints) {
					logger.info("Creating endpoint handler for " + endpointConfig.id);
					LambdaEndpointHandler<?> handler = endpointFactory.build(endpointConfig, newGen.serviceGenContext);
					handler.init(newGen.serviceGenContext);
					newGen.handlers.put(endpointConfig.id, handler);
				}
				} catch (Exception e) {
					for (LambdaEndpointHandler<?> built : newGen.handlers.values()) {
						built.destroy();
					}
					loadManager.unloadServiceGeneration(this.serviceId, "" + generation);
					throw e;
				}
				
				synchronized (this) {
					assert !this.isMounted(newGen.generation);
					loadedGenerations.put(newGen.generation, newGen);
				}
	        }
		}
    }

    public synchronized boolean isMounted(String generationId) {
		return loadedGenerations.containsKey(generationId);
	}

	/**
	 * Returns the weight (proba) of a mounted generation in the active mapping. It returns null
	 * when the generation is not mounted, the service is disabled or the mapping does not list it.
	 */
	public synchronized Double getMapping(String generationId) {
    	if (!isMounted(generationId) || activeMapping == null) {
    		return null;
    	}
    	
		for (GenerationsMapping.MappingEntry entry : activeMapping.getEntries()) {
			if (entry.generation.equals(generationId)) {
				return entry.proba;
			}
		}
		
		return null;
	}

    public synchronized GenerationsMapping getCurrentGenerationsMapping() {
        // Returns a deep copy, so callers cannot change the live mapping the selector was built
        // from.
        return JSON.deepCopy(this.activeMapping);
    }

	/**
	 * Returns at once for a generation that is already loaded; otherwise it mounts it as mount
	 * does, version check included.
	 */
	public void mountIfNeeded(String generation, boolean forceRebuildCodeEnvs) throws Exception {
		if (isMounted(generation)) {
			return; 
		}
		mount(generation, forceRebuildCodeEnvs);
	}

	/** Switches to a new mapping and unmounts the idle generations it no longer uses */
	public void setGenerationsMapping(GenerationsMapping mapping) {
        // Precondition: every generation in the mapping has been mounted, and the mapping has at
        // least one entry. The first entry's config builds the service health checks, and get(0)
        // throws on an empty list. Mapping and selector are swapped together under the lock, so
        // each acquire sees a matching pair.
        Validate.notNull(mapping);
        logger.info("Starting switch to mapping: " + JSON.json(mapping));
        List<ServiceGeneration> generationsToUnmount = new ArrayList<>();
        synchronized (this) {
            // Just in case, but this should always be true
            for (GenerationsMapping.MappingEntry mappingEntry : mapping.getEntries()) {
                assert loadedGenerations.containsKey(mappingEntry.generation);
            }

            this.activeMapping = mapping;
            this.generationSelector = GenerationSelectorFactory.build(mapping);

            for (ServiceGeneration gen : loadedGenerations.values()) {
                // Generations still serving requests stay loaded; releaseEndpoint unmounts them
                // when their last request ends.
                if (gen.activeQueries == 0 && !mapping.isUsed(gen.generation)) {
                    logger.info("Will close idle previous generation " + gen.generation);
                    generationsToUnmount.add(gen);
                }
            }

            for (ServiceGeneration gen : generationsToUnmount) {
                loadedGenerations.remove(gen.generation);
            }

            String firstGeneration = mapping.getEntries().get(0).generation;
            ServiceGeneration gen = loadedGenerations.get(firstGeneration);

            lambdaContext.setHealthChecksForService(serviceId, HealthChecksBuilder.buildForService(serviceId, gen.serviceGenContext.getConfig()));
        }

        for (ServiceGeneration gen : generationsToUnmount) {
            // must be outside synchronized()
            executor.submit(new UnmountTask(gen));
        }
        logger.info("Done switch to new mapping");
    }

    /**
     * True only for a non-null mapping with at least one entry, the same condition the acquire
     * methods require.
     */
    public boolean isActive() {
        return this.activeMapping != null && this.activeMapping.getEntries() != null && this.activeMapping.getEntries().size() > 0;
    }

    public void checkActive() {
        if (isActive()) {
            return;
        } else {
            // The message includes the abort reason when one was recorded, so the caller sees why
            // startup failed.
            if (startAbortedReason != null) {
                throw ErrorContext.iaef("Service %s is not active: %s", serviceId, startAbortedReason.detailedMessage);
            } else {
                throw ErrorContext.iaef("Service %s is not active", serviceId);
            }
        }
    }

    /** Called when generation was not used anymore */
	protected void unmount(ServiceGeneration gen) {
		// Precondition: the generation has already been removed from loadedGenerations, so no new
		// request can acquire it while its handlers are destroyed. This method only destroys
		// handlers; unloadAndUnmap is what releases data through the load manager.
		synchronized (this) {
			assert(!loadedGenerations.containsKey(gen.generation));
		}
		for (LambdaEndpointHandler<?> handler: gen.handlers.values()) {
			handler.destroy();
		}
	}

	public void unloadAndUnmap(String generationId) throws Exception {
        synchronized (this) {
            assert !loadedGenerations.containsKey(generationId);
        }
        logger.infoV("Unloading generation %s", generationId);
        // Releases the generation's data resources from the load manager, the counterpart of
        // loadServiceGeneration in mount.
        loadManager.unloadServiceGeneration(this.serviceId, generationId);
	}

	class UnmountTask implements Runnable {
	    private ServiceGeneration generation;

        UnmountTask(ServiceGeneration generation) {
            this.generation = generation;
        }

        @Override
        public void run() {
            logger.infoV("Starting actual unmount of " + generation);
            // A failure is logged here. The Future returned by submit is never read, so an
            // uncaught failure would otherwise go unseen.
            try {
                unmount(generation);
            } catch(Throwable t) {
                logger.warn("Unmount failed", t);
            }
        }
	}

    /**
     * A single worker, so queued unmounts run one at a time, in submission order, off the request
     * threads.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

	/************** Not-alive management **********************/

    public synchronized void setNotAlive() throws IOException {
        // getNotAliveSimpleReason checks this per-service marker file; creating it marks the
        // service down without changing its mapping.
        logger.info("Setting service as not-alive");
        FileUtils.touch(lambdaContext.getFile("service-not-alive-"+serviceId+".txt"));
    }

    public synchronized void setAlive() throws IOException {
        logger.info("Setting service as alive");
        File notAliveFile = lambdaContext.getFile("service-not-alive-"+serviceId+".txt");
        // The file is deleted only when it exists, so the call does nothing for a service that was
        // never forced down.
        if (notAliveFile.isFile()) {
            DKUFileUtils.forceDelete(notAliveFile);
        }
    }


    public String getNotAliveSimpleReason() {
    	// The reasons are checked in order: disabled, no active generation, then the forced
    	// marker. A null result means none of them applies.
    	if (activeMapping == null) {
    		return "This service is disabled";
    	}
    	if (activeMapping.getEntries().isEmpty()) {
    		return "This service has no active generation";
    	}

        File notAliveFile = lambdaContext.getFile("service-not-alive-"+serviceId+".txt");
        if (notAliveFile.isFile()) {
        	return "This service is forced as not-alive";
        }

    	return null;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.service.manager");

}
