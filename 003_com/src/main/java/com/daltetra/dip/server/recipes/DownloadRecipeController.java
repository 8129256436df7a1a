/*
 * Checks, before a download recipe runs, whether its source can be reached and listed, through two
 * HTTP endpoints: one for a bare URL and one for a source defined in a recipe. Each endpoint
 * builds a filesystem provider for the source inside a read transaction. It then runs the listing
 * as a background future and blocks until the final response arrives. The result goes back as
 * JSON, with each path cut relative to the enumeration prefix and with a file count and total
 * size. Each endpoint emits a success or failure audit event, rethrows on failure, and closes the
 * provider in a finally block.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.download.DownloadRecipeParams;
import com.daltetra.dip.recipes.download.DownloadRecipeSource;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService.AutoCloseableFSProviderAndPath;
import com.daltetra.dip.server.recipes.KernelsDownloadRecipeService.FSEnumerationResultAndPrefix;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DownloadRecipeController extends DIPInternalControllerBase {
	
	@Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    
    
    @Autowired private KernelsDownloadRecipeService kernelsDownloadRecipeService;
    @Autowired private FutureService futureService;
    @Autowired private VariablesService variablesService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    
	/**
	 * JSON body written by both endpoints; on failure it carries only the flags and the error, and
	 * paths stays null.
	 */
	public static class DownloadRecipeSourceCheck {
		public boolean successful; 
		public SerializedError error;
		public boolean enumerationPrefixExists;
		/** When accessing a single file instead of a directory, the path points to the file, when accessing a folder, it's relative to it */
		public List<FSPath> paths;
		public int totalFileCount;
		public long totalFileSize;
		
		/**
		 * Strips the prefix length from each enumerated path, so each path must be at least as
		 * long as the prefix or substring throws. Example: with prefix "/data", "/data/a.csv"
		 * becomes "/a.csv"; with prefix "/data/", it becomes "a.csv" and then "/a.csv".
		 */
		DownloadRecipeSourceCheck(FSEnumerationResultAndPrefix enumerationResultAndPrefix) {
			FSEnumerationResult enumerationResult = enumerationResultAndPrefix.enumerationResult;
			this.successful = enumerationResult.isSuccessful();
			this.enumerationPrefixExists = enumerationResult.enumerationPrefixExists();
			if (this.successful) {
				if(enumerationResult.getPaths() != null) {
					paths = Lists.newArrayList();
					int prefixLength = enumerationResultAndPrefix.prefix.length(); 
					for (FSPath path : enumerationResult.getPaths()) {
						String cleanPath = path.path().substring(prefixLength);
						// A blank remainder means the path equals the prefix, so a single file was
						// listed and it is shown by the basename of the identifying prefix.
						if (StringUtils.isBlank(cleanPath) ) {
							// single file: use basename
							cleanPath = "/" + PathUtils.splitBasename(enumerationResultAndPrefix.identifyingPrefix).second;
						} else if (cleanPath.charAt(0) != '/') {
							cleanPath = "/" + cleanPath;
						}
						// Size and last-modified are carried over unchanged; only the path text is
						// rewritten.
						paths.add(new FSPath(cleanPath, path.getSize(), path.getLastModified()));
					}
				} else {
					// Success without a path list leaves paths null, so the count and size below
					// stay at zero.
					paths = null;
				}				
			} else {
				// The error is set only on failure, and it stays null if the failed result holds
				// no error object.
				error = enumerationResult.getError() != null ? new SerializedError(enumerationResult.getError(), true) : null;
			}

			// Totals are computed only from the rewritten list; when it is null, both stay at
			// their default of zero. Example: sizes 10 and 32 give a count of 2 and a total of 42,
			// summed in a long.
			if (paths != null) {
				totalFileCount = paths.size();
				totalFileSize = 0;
				for (FSPath path : paths) {
					totalFileSize += path.getSize();
				}
			}
		}
	}
	
	@AuditedCall({
			"msgType", "download-check-url", 
			"projectKey", "${projectKey}"
		}
	)
    @RequestMapping("/api/recipes/download/check-url")
    public void checkDownloadURL(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String projectKey, @RequestParam String url) throws Exception {
		
		// The URL is wrapped as a one-off source of provider type "URL", with the URL as its path,
		// and is fetched through the global proxy.
		DownloadRecipeSource source = new DownloadRecipeSource();
		source.providerType = "URL";
		AbstractFSConfig params = new AbstractFSConfig();
		params.path = url; 
		source.setParams(params);
		source.useGlobalProxy = true;
		
		AuthCtx authCtx = null;
		AutoCloseableFSProviderAndPath fsProviderAndPath = null;
    	// The user is resolved and the provider built inside a read transaction, with an empty
    	// variables map. The transaction closes before the listing starts, so the listing runs
    	// outside it.
    	try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
    		fsProviderAndPath = kernelsDownloadRecipeService.getFSProviderForSource(projectKey, authCtx, source, new HashMap<String, String>());
    	}
    	try {
    		// The thread only borrows the provider; this method still owns it and closes it in the
    		// finally block below.
    		EnumerateSouceThread ft = new EnumerateSouceThread(projectKey, source, authCtx, fsProviderAndPath, kernelsDownloadRecipeService);
    		
    		// Starts the listing as a future; waitForFinalResponse then blocks this request until
    		// the future ends, so the client gets the whole result in one reply.
    		FutureResponse<FSEnumerationResultAndPrefix> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<FSEnumerationResultAndPrefix>>() {});
    		
    		fr = futureService.waitForFinalResponse(fr);
    		
    		FSEnumerationResultAndPrefix enumerateResultAndPrefix = fr.result;
    		// An enumeration error is only logged here; it still reaches the client as successful
    		// false with the serialized error.
    		if(enumerateResultAndPrefix.enumerationResult.getError() != null) {
    			logger.error("Failed to enumerate", enumerateResultAndPrefix.enumerationResult.getError());
    		}
    			
	    	writeJSON(resp, new DownloadRecipeSourceCheck(enumerateResultAndPrefix));
	    	
	    	auditTrailService.generic("download-check-url")
	    		.with("projectKey", projectKey)
	    		.with("providerType", source.providerType)
	    		.with("browsePath", params.path)
	    		.emit();
    	} catch (Exception e) {
    		// The failure event carries the same fields as the success event, and the exception is
    		// rethrown so the caller still sees it.
    		auditTrailService.failure("download-check-url", e)
	    		.with("projectKey", projectKey)
	    		.with("providerType", source.providerType)
	    		.with("browsePath", params.path)
	    		.emit();
    		throw e;
    	} finally {
    		// Reached only after provider creation has returned, because an exception in the
    		// transaction block above leaves the method before this try begins.
    		fsProviderAndPath.close();
    	}
    }
		
	
	@AuditedCall({
			"msgType", "download-check-source", 
			"projectKey", "${projectKey}"
		}
	)
    @RequestMapping("/api/recipes/download/check-source")
    public void checkDownloadSource(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String projectKey, @RequestParam String recipe,
    		@RequestParam String source, @RequestParam(required = false) String partitionId) throws Exception {
    	
    	AuthCtx authCtx = null;
    	AutoCloseableFSProviderAndPath fsProviderAndPath = null;
    	SerializedRecipe sr;
		DownloadRecipeSource sourceDef;
		AbstractFSConfig sourceDefParams;
		Map<String, String> flowVariables = Maps.newHashMap();

		// Unlike the URL check, this one needs WRITE_CONF on the project, and it parses the recipe
		// and the source definition from request JSON.
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
			projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			sr = JSON.parse(recipe, SerializedRecipe.class);
			sourceDef = JSON.parse(source, DownloadRecipeSource.class);
			logger.info("Check source "+JSON.prettyLog(sourceDef));
			sourceDefParams = sourceDef.getParams(authCtx, connectionsDAO);
			
			// Partition variables can be derived only when the "main" role has exactly one output;
			// with none or several, no folder or scheme is used.
			List<RecipeOutput> outputs = (sr.getOutputsForRole("main"));
			ManagedFolder folder;
			PartitioningScheme scheme;
			if(outputs != null && outputs.size() == 1) {
				folder = managedFolderDAO.getMandatory(DatasetLocUtils.resolveSmart(projectKey, outputs.get(0).ref));
				scheme = folder.getPartitioningSchema();				
			} else {
				logger.warn("Not output defined, cannot deduce partitioning variables");
				folder = null;
				scheme = null;
			}
			// For a partitioned output folder, destination variables with the "DKU_DST_" prefix
			// are added for the requested partition. The check then resolves the same variables a
			// real run would.
			if(scheme != null && scheme.isPartitioned() && folder != null) { // fake the destination related variable
				Partition partition = PartitionFactory.fromIdentifier(scheme, partitionId);
				FlowVariables.addVariablesForDstDataset(authCtx, flowVariables, folder, partition, "DKU_DST_");
			}
		}
		// Note, we do a loop whatever the VEL configuration, to get the variables
		Iterator<JsonObject> iterator = new VariablesExpansionLoopItemsIterable(authCtx, projectKey, sr.getParamsAs(DownloadRecipeParams.class).variablesExpansionLoopConfig).iterator();
		// Each loop item is pushed as a dynamic variable level while a provider is built, and
		// popped in finally so the stack stays balanced even if building throws. Each pass
		// replaces the provider, so only the last item's provider is listed below.
		try(Transaction ignored = transactionService.beginRead()) {
			while(iterator.hasNext()) {
				JsonObject jo = iterator.next();
				try {
					logger.info("Loop on "+JSON.log(jo));
					DynamicLevelsStack.pushLevel(jo);
					// The provider from the previous pass is closed before it is replaced, so that
					// only one stays open.
					if (fsProviderAndPath != null) fsProviderAndPath.close();
					fsProviderAndPath = kernelsDownloadRecipeService.getFSProviderForSource(projectKey, authCtx, sourceDef, flowVariables);
				} finally {
					DynamicLevelsStack.popLevel();
				}
			}
		}
    	try {

    		// From here the flow is the same as in the URL check: a background listing, a blocking
    		// wait, then a JSON reply.
    		EnumerateSouceThread ft = new EnumerateSouceThread(projectKey, sourceDef, authCtx, fsProviderAndPath, kernelsDownloadRecipeService);
        		
    		FutureResponse<FSEnumerationResultAndPrefix> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<FSEnumerationResultAndPrefix>>() {});
    		
    		fr = futureService.waitForFinalResponse(fr);
    		
    		FSEnumerationResultAndPrefix enumerateResultAndPrefix = fr.result;
    		if(enumerateResultAndPrefix.enumerationResult.getError() != null) {
    			logger.error("Failed to enumerate", enumerateResultAndPrefix.enumerationResult.getError());
    		}
    			
	    	writeJSON(resp, new DownloadRecipeSourceCheck(enumerateResultAndPrefix));
	    	
	    	// Besides the URL check's fields, the audit event adds the recipe name and the
	    	// connection taken from the resolved source parameters.
	    	auditTrailService.generic("download-check-source")
	    		.with("projectKey", projectKey)
	    		.with("recipeName", sr.name)
	    		.with("connection", sourceDefParams.getConnection())
	    		.with("providerType", sourceDef.providerType)
	    		.with("browsePath", sourceDefParams.path)
	    		.emit();
    	} catch (Exception e) {
    		auditTrailService.failure("download-check-source", e)
	    		.with("projectKey", projectKey)
	    		.with("recipeName", sr.name)
	    		.with("connection", sourceDefParams.getConnection())
	    		.with("providerType", sourceDef.providerType)
	    		.with("browsePath", sourceDefParams.path)
	    		.emit();
    		throw e;
    	} finally {
    		fsProviderAndPath.close();
    	}
    }
	
	/**
	 * Describes the future to the futures service, targeting the project. Example: a "URL" source
	 * in project P gets the display name "Check source of type URL in P".
	 */
	public static FuturePayload buildFuturePayload(String projectKey, String sourceType) {
		FuturePayload fp = new FuturePayload();
		fp.action = "check_source";
		fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, ITaggingService.TaggableType.PROJECT.name()));
		fp.displayName = "Check source of type "+sourceType+" in "+projectKey;
		return fp;
	}
	
	/**
	 * Runs the listing on the future's thread using a provider prepared by the caller, which stays
	 * responsible for closing it.
	 */
	private static class EnumerateSouceThread extends SimpleFutureThread<FSEnumerationResultAndPrefix>  {
		private final AutoCloseableFSProviderAndPath fsProviderAndPath;
		private final KernelsDownloadRecipeService kernelsDownloadRecipeService;
		private FuturePayload futurePayload;

		public EnumerateSouceThread(String projectKey, DownloadRecipeSource sourceDef, AuthCtx authCtx, AutoCloseableFSProviderAndPath fsProviderAndPath, KernelsDownloadRecipeService kernelsDownloadRecipeService) {
			super(authCtx);
			this.fsProviderAndPath = fsProviderAndPath;
			this.kernelsDownloadRecipeService = kernelsDownloadRecipeService;
			this.futurePayload = buildFuturePayload(projectKey, sourceDef.providerType);
		}

		@Override
		protected FSEnumerationResultAndPrefix compute() throws Exception {
			// Passes the provider's path, identifying path and glob flag straight to the service,
			// which returns the result together with the prefixes the constructor above uses.
			return kernelsDownloadRecipeService.enumerateSource(fsProviderAndPath.provider, 
					fsProviderAndPath.path, fsProviderAndPath.identifyingPath, fsProviderAndPath.canGlob);
		}

		@Override
		public FuturePayload getPayload() {
			return this.futurePayload;
		}
		
	}

	/**
	 * Shared by both endpoints and the response constructor for loop, check and enumeration-error
	 * messages.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.recipes.download.interactioncontroller");
}
