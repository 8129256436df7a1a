/*
 * Re-syncs each listed dataset's definition from its Hive metastore table, one dataset after
 * another, as a scenario step. For each sync spec, run() resolves the dataset and starts a report
 * item inside a read transaction. It then prepares the resync with no transaction open. Finally it
 * saves the resync and commits inside a write transaction opened as the scenario's run-as user. A
 * failed prepare or save is recorded on that dataset's report item and the loop goes on; the
 * step's outcome is then SUCCESS, WARNING or FAILED, set by whether any sync failed and by
 * fatalErrors. META registers the step type and derives its name and id from the sync list.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.MetastoreTableToDatasetResyncer;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class UpdateDatasetFromHiveStepRunner implements StepRunner {
    
	/**
	 * Step parameters: the datasets to re-sync and whether a failed sync fails the whole step or
	 * only warns.
	 */
	public static class UpdateDatasetFromHiveStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
		public List<FlowComputableSpecification> syncs = Lists.newArrayList();
		// if true, any error is fatal
		public boolean fatalErrors = true;

		public List<FlowComputableSpecification> getSyncs() {
			// Returns a new list, so callers that change the result leave the stored syncs
			// untouched.
			return Lists.newArrayList(syncs);
		}
		
		public UpdateDatasetFromHiveStepParams withSyncs(List<FlowComputableSpecification> syncs) {
			// Copies the argument, so later changes to the caller's list do not reach these
			// params.
			this.syncs = Lists.newArrayList(syncs);
			return this;
		}
		
		public UpdateDatasetFromHiveStepParams withSyncs(FlowComputableSpecification... syncs) {
			this.syncs = Lists.newArrayList(syncs);
			return this;
		}

		@Override
		public Collection<FlowComputableSpecification> getComputablesSpec() {
			return getSyncs();
		}
	}
	
    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return UpdateDatasetFromHiveStepParams.class;
        }
        
        @Override
        public String getType() {
            return "update_from_hive";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new UpdateDatasetFromHiveStepRunner(scenario, step, step.getParamsAs(UpdateDatasetFromHiveStepParams.class));
        }
        
        @Override
        public String buildName(Step step) {
        	// If params is null the name is just the prefix. For item names a and b the result is
        	// "sync. from hive with a b".
        	UpdateDatasetFromHiveStepParams params = step.getParamsAs(UpdateDatasetFromHiveStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("sync. from hive with");
            if (params != null) {
            	for (FlowComputableSpecification built : params.syncs) {
                    sb.append(" ");
                    sb.append(built.getItemName());
                }
            }
            return sb.toString();
        }
        
        @Override
        public String buildId(Step step) {
        	// Each sync adds "_" plus its partition-invariant id. For ids x and y this gives
        	// "update_from_hive_x_y"; with no syncs or null params it is "update_from_hive".
        	UpdateDatasetFromHiveStepParams params = step.getParamsAs(UpdateDatasetFromHiveStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("update_from_hive");
            if (params != null) {
            	for (FlowComputableSpecification built : params.getSyncs()) {
                    sb.append("_");
                    sb.append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

		@Override
		public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
				PluginUsagesInspector pluginUsagesInspector) {
			// No plugin components in update from hive steps
			return null;
		}
    };

    /**
     * These services are set by Spring field injection, not by the constructor, so run() needs an
     * instance that has been autowired.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;


    private final UpdateDatasetFromHiveStepParams params;

    private final Scenario scenario;

    private final Step step;

    /**
     * Package-private; META.buildRunner is the caller shown here.
     */
    UpdateDatasetFromHiveStepRunner(Scenario scenario, Step step, UpdateDatasetFromHiveStepParams params) {
        this.scenario = scenario;
    	this.step = step;
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);

        String scenarioProjectKey = scenario.getProjectKey();
        MetastoreTableToDatasetResyncer htd = new MetastoreTableToDatasetResyncer();
        // Set when any single sync fails; read only after the loop to pick the step outcome.
        boolean anyFailure = false;
        for (FlowComputableSpecification sync : params.syncs) {
            // Checked before each dataset, so an interrupted scenario thread is noticed between
            // syncs.
            ScenarioThread.checkInterrupted();
            Dataset dataset;
            ReportItem.UpdatedFromHive reportItem;
            // Nothing in this block is caught, so a failure here, such as getMandatory on a
            // dataset that cannot be found, leaves run() and skips all remaining syncs rather than
            // being recorded as one failed sync.
            try (Transaction t = transactionService.beginRead()) {
            	// The project key comes from the sync's location, read relative to the scenario's
            	// project, and is then resolved together with the sync's item id.
            	DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(sync.getLoc(scenarioProjectKey).getProjectKey(), sync.itemId);
            	dataset = datasetAccessService.getMandatory(loc);
            	ReportTargetItem datasetItem = sync.getTargetItem(scenario.getProjectKey(), null);
            	// withStart returns a more general type, hence the cast back to UpdatedFromHive.
            	reportItem = (ReportItem.UpdatedFromHive) new ReportItem.UpdatedFromHive(datasetItem).withStart(DateTime.now().getMillis());
            }
            logger.info("Update dataset " + dataset.getFullName() + " from its Hive definition");
            // This runs outside the write transaction. An exception here is kept and recorded
            // below as one failed sync.
            HiveImportabilityChecker.HiveTableImportCandidate htic = null;
            Exception prepareFailure = null;
            try {
            	htic = htd.prepareResyncTable_NT(stepRun.getScenarioRun().getRunAsUser(), dataset);
            } catch (Exception e) {
            	prepareFailure = e;
            }
    		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(stepRun.getScenarioRun().getRunAsUser())) {
            	try {
            		// Rethrowing the stored prepare failure here sends it through the same catch
            		// as a save failure, so it is logged, marked on the report item and registered
            		// by the finally block.
            		if (prepareFailure != null) {
            			throw prepareFailure;
            		}
            		htd.saveResyncTable(stepRun.getScenarioRun().getRunAsUser(), dataset, htic);
            		reportItem.withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.SUCCESS);
            	} catch (InterruptedException iex) {
            		throw iex;
            	} catch (Exception exception) {
            		logger.error("Failed to resync " + dataset.getFullName(), exception);
            		anyFailure = true;
            		reportItem.withThrown(exception).withEnd(DateTime.now().getMillis()).withOutcome(ReportItem.Outcome.FAILED);
            	} finally {
            		// Runs on success, on failure and on interruption, so the report item is
            		// registered for every dataset that reached this point.
            		jobsDatabaseService.tryRegisterFlowObjectEvent(dataset.getLoc(), null, null, stepRun.getScenarioRun(), stepRun, reportItem);
            	}
            	// Reached after a failed sync too, since the catch above does not rethrow; it is
            	// skipped only when an exception leaves the inner block.
            	t.commit("Updated dataset definition of " + dataset.getFullName() + " from its Hive table");
            }
        }
        logger.info("Done step " + step.name);
        // Worked case: one sync fails with fatalErrors at its default true, so the step is FAILED;
        // with fatalErrors false the same run is WARNING.
        if (anyFailure && params.fatalErrors) {
         	stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
        } else if (anyFailure) {
        	stepReportItem.withOutcome(ReportItem.Outcome.WARNING);
        } else {
        	stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.step.synchronizefromhive");
}
