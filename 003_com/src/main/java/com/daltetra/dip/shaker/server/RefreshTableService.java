/*
 * Builds and runs background jobs that compute the in-memory sample table for a dataset under a
 * prepare script. getRefreshTableFuture checks read permission, custom SQL filter rights and
 * script code permission before handing back an unstarted RefreshTableFutureThread.
 * getMeaningsFuture wraps the same thread so it returns only headers and the used sample id, with
 * achievements and post-fill work turned off. When executed, the refresh thread fetches the table
 * from DataService using a deep copy of the script and fills the serialized result while holding
 * the table's lock. For explore use, it then reconciles the dataset record count with the metrics
 * cache.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.probes.RecordsProbeType;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.projects.ProjectFeaturesUsageService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RefreshTableService {

	@Autowired
	private DataService service;
	
	@Autowired
	private AchievementsService achievementService;

	@Autowired
	private MetricsComputationService metricsComputationService;
	
	@Autowired
	private DatasetMetricsStatusService datasetMetricsStatusService;

	@Autowired
	private ProjectFeaturesUsageService projectFeaturesUsageService;
	
	@Autowired
	private DatasetAccessService datasetAccessService;

	@Autowired
	private ProjectsService projectsService;
	
	@Autowired
	private GeneralSettingsDAO generalSettingsDAO;

	@Autowired
	private IPermissionsService permissionsService;

	/**
	 * Checks run in this order: read permission, dataset lookup, custom SQL filters in the
	 * script's sampling selection, then script code permission. Any failure throws, and no thread
	 * is returned.
	 */
	public RefreshTableFutureThread getRefreshTableFuture(DSSAuthCtx owner, String projectKey, String contextProjectKey, String datasetName, SerializedShakerScript sss, boolean allowCache, Integer nbCols, CachingUseCase cachingUseCase, FilterRequest filterRequest, String requestedSampleId) throws DKUSecurityException, IOException, SQLException {
		assert(sss != null);
		assert(sss.origin != null);

		// Check READ permission on the dataset from the the dashboard
		if (StringUtils.isNotBlank(contextProjectKey)) {
			projectsService.failIfNoDashboardReadPermission(owner, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
		} else {
			// Check READ permission on the dataset in its own project
			projectsService.checkPermissionRegardlessOfContext(owner, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
		}
		Dataset ds = datasetAccessService.getMandatory(projectKey, datasetName);
		
		// Check if owner has permission to use its own Custom SQL filters, if any
		permissionsService.checkUserDefinedCustomSqlFilters(owner, ds, sss.explorationSampling.selection);
		
		RefreshTableFutureThread refreshTableFutureThread =  new RefreshTableFutureThread(owner, ds, sss, allowCache, nbCols, cachingUseCase);
		// The sample id and filter are not constructor arguments, so they are set on the thread
		// afterwards.
		refreshTableFutureThread.requestedSampleId = requestedSampleId;
		refreshTableFutureThread.frequest = filterRequest;

		ShakerUtils.checkScriptCodePermission(owner, sss);
		
		return refreshTableFutureThread;
	}



	/**
	 * Only script code permission is checked here; the dataset is passed in already loaded, with
	 * no read or custom SQL filter check in this method.
	 */
	public MeaningsFutureThread getMeaningsFuture(DSSAuthCtx owner, Dataset dataset, SerializedShakerScript sss, boolean allowCache, Integer nbCols, FilterRequest filterRequest, String requestedSampleId) throws UnauthorizedException {
		MeaningsFutureThread meaningsFutureThread =  new MeaningsFutureThread(owner, dataset, sss, allowCache, nbCols);
		assert(sss != null);
		meaningsFutureThread.setRequestedSampleId(requestedSampleId);
		meaningsFutureThread.setFilterRequest(filterRequest);
		
		ShakerUtils.checkScriptCodePermission(owner, sss);
		
		return meaningsFutureThread;
	}
	
	public static class MeaningsResponse {
		private MeaningsResponse() {}
		/**
		 * Copies only the used sample id and headers out of a filled table; the headers are
		 * exposed as meanings.
		 */
		public MeaningsResponse(SerializedMemTableV2 table) {
			super();
			this.usedSampleId = table.usedSampleId;
			this.meanings = table.headers;
		}
		
		public String usedSampleId;
		public List<SerializedMemTableV2.Header> meanings = new ArrayList<>();
	}
	
	/**
	 * Delegates payload, dangerosity and execution to an inner refresh thread fixed to EXPLORE.
	 * With post-fill off, that thread skips record-count reconciliation and the feature-usage
	 * update.
	 */
	public class MeaningsFutureThread extends FutureThread<MeaningsResponse> {
		private final RefreshTableFutureThread refreshTableFutureThread;
		
		public MeaningsFutureThread(DSSAuthCtx owner, Dataset dataset, SerializedShakerScript sss,
				boolean allowCache, Integer nbCols) {
			super(owner);
			this.refreshTableFutureThread = new RefreshTableFutureThread(owner, dataset, sss, allowCache, nbCols, CachingUseCase.EXPLORE);
			this.refreshTableFutureThread.postFillEnabled = false;
			this.refreshTableFutureThread.achievementsEnabled = false;
		}

		@Override
		public FuturePayload getPayload() {
			return refreshTableFutureThread.getPayload();
		}

		@Override
		public double getDangerosity() {
			return refreshTableFutureThread.getDangerosity();
		}

		@Override
		public MeaningsResponse getResult() {
			// Wraps whatever the inner thread's result holds, so it is meaningful only after
			// execute has completed.
			return new MeaningsResponse(refreshTableFutureThread.getResult());
		}
		
		public void execute() throws Exception {
			refreshTableFutureThread.execute();
		}

		public void setRequestedSampleId(String requestedSampleId) {
			this.refreshTableFutureThread.requestedSampleId= requestedSampleId;
		}

		public void setFilterRequest(FilterRequest filterRequest) {
			this.refreshTableFutureThread.frequest = filterRequest;
		}
	}
	
	public class RefreshTableFutureThread extends FutureThread<SerializedMemTableV2> {
		final Dataset dataset;
		private final int nbCols;
		String requestedSampleId;
		final SerializedShakerScript sss;
		FilterRequest frequest;
		boolean allowCache;
		private final FuturePayload futurePayload;
		
		/**
		 * The payload targets the dataset's sample part under the refresh_sample action; it is
		 * built once in the constructor and reused.
		 */
		public FuturePayload buildFuturePayload(Dataset dataset) {
			FuturePayload fp = new FuturePayload();
			fp.action = "refresh_sample";
			fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("sample"));
			fp.displayName = "Refreshing table";
			return fp;
		}
		
		private boolean achievementsEnabled = true;
		private boolean postFillEnabled = true;
		private final CachingUseCase cachingUseCase;
		
		/**
		 * Created empty and filled in place by execute; getResult returns this same instance.
		 */
		SerializedMemTableV2 result = new SerializedMemTableV2();

		public RefreshTableFutureThread(DSSAuthCtx owner, Dataset dataset, SerializedShakerScript sss,
				boolean allowCache, Integer nbCols, CachingUseCase cachingUseCase) {
			super(owner);
			this.dataset = dataset;
			this.sss = sss;
			this.allowCache = allowCache;
			this.futurePayload = buildFuturePayload(dataset);
			// A null column count falls back to 32.
			this.nbCols = nbCols == null ? 32 : nbCols;
			this.cachingUseCase = cachingUseCase;
		}

		@Override
		public FuturePayload getPayload() {
			return futurePayload;
		}
		
		@Override
		public SerializedMemTableV2 getResult() {
			return result;
		}

		@Override
		public double getDangerosity() {
			return 0;
		}

		/**
		 * The diagnostic context pushed here tags log lines with project and dataset, and the
		 * finally block pops it.
		 */
		public void execute() throws Exception {
			NDC.push("refresh-table: "+dataset.getProjectKey()+"-"+dataset.getName());
			try {
				if (achievementsEnabled) {
					// Only one step-count achievement is awarded: 20 or more steps wins
					// NOT_QUITE_PARKINSON, and 5 to 19 wins APPRENTICE_BARTENDER.
					if (sss.steps.size() >= 20) {
						achievementService.win(owner, AchievementsService.AchievementId.NOT_QUITE_PARKINSON);
					} else if(sss.steps.size() >= 5) {
						achievementService.win(owner, AchievementsService.AchievementId.APPRENTICE_BARTENDER);
					}
				}

				long before = System.currentTimeMillis();
				// A deep copy is handed to the run, so sss itself is what fill reads below.
				MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(dataset, sss.deepCopy(), requestedSampleId, frequest, allowCache, owner, cachingUseCase);

				// Filling under the table's monitor keeps other code that synchronizes on the same
				// table from changing it mid-copy.
				synchronized (twr.table) {
					result.fill(twr, sss, 64, nbCols);
				}
				if (postFillEnabled && cachingUseCase == CachingUseCase.EXPLORE) {
					if (twr.usedSample != null && twr.usedSample.metadata != null) {
						// When the sample is partial and the total count is unknown (-1) or
						// approximate, a complete cached records metric replaces it. The count is
						// flagged obsolete if the sample was computed after that metric, e.g.
						// computeTime 2000 against lastComputed 1500.
						if (!twr.usedSample.metadata.sampleIsWholeDataset && (twr.usedSample.metadata.datasetRecordCount == -1 || twr.usedSample.metadata.recordCountIsApproximate)) {
							// Exact value of datasetRecordCount was not computed - let's try to fetch it from the cache
							DatasetMetricsStatusService.DatasetSummaryStatus cachedStatus = datasetMetricsStatusService.getCachedSummaryStatus(dataset);
							if (cachedStatus.records.hasData && !cachedStatus.records.incomplete) {
								// Cached value already exists, use it
								twr.usedSample.metadata.datasetRecordCount = cachedStatus.records.totalValue;
								twr.usedSample.metadata.recordCountIsObsolete = twr.usedSample.computeTime > cachedStatus.records.lastComputed;
							}
						} else if (!dataset.getPartitioningSchema().isPartitioned() && twr.builtSample) {
							// Sample was computed above, and we computed exact overall record count. save the record count in metrics cache 

							logger.debugV("Saving computed exact record count (%d) as metric", twr.usedSample.metadata.datasetRecordCount);
							Map<Metric, String> metricsValue = ImmutableMap.of(
									new RecordsProbeType.RecordsMetric(RecordsProbeType.RecordsMetrics.COUNT_RECORDS),
									String.valueOf(twr.usedSample.metadata.datasetRecordCount));
							// Stored as the non-partitioned COUNT_RECORDS value, timestamped now.
							metricsComputationService.saveMetricsValues(owner, dataset, MetricTargetType.DATASET, Partition.newNP(), DateTime.now(), metricsValue, buildMetricsEnvironment());
						}
					}
					
					projectFeaturesUsageService.update(dataset.getProjectKey(), result.headers);
				}

				if (achievementsEnabled) {
					long after = System.currentTimeMillis();
					// Timing covers fetch, fill and post-fill. Over 60s wins SLOW_SHAKE_3, over
					// 25s wins SLOW_SHAKE_2, over 10s wins SLOW_SHAKE_1; e.g. 30000 ms gives
					// SLOW_SHAKE_2 only.
					if(after-before > 60000) {
						achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_3);
					} else if(after-before > 25000) {
						achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_2);
					} else if(after-before > 10000) {
						achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_1);
					}
				}
			} catch(Exception e) {
				// The error is logged here and rethrown unchanged to the future machinery.
				logger.error("Failed to get table data", e);
				throw e;
			} finally {
				NDC.pop();
			}
		}
		
		/**
		 * Marks the metrics as computed outside a build and copies the Graphite server and prefix
		 * from general settings, read in their own transaction.
		 */
		private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
			MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
			environment.startedFromBuild = false;
			GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
			environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
			environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
			return environment;

		}
	}
	
	private final static DKULogger logger = DKULogger.getLogger(RefreshTableService.class); 
}
