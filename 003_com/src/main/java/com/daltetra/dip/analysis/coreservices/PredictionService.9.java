package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskHandler;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.CausalPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.ClassicalPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.DeephubMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.MLLibClassicalPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.MultiTargetPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.PredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.ml.prediction.PythonPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.StratifiedPythonPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.TimeseriesForecastingMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.guess.CausalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.OutcomeStats;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
	@Autowired private FutureService futureService;
	
	public FutureResponse<Map<String, TimeseriesResiduals>> computePerTimeseriesResiduals(DSSAuthCtx user, ModelLikeId mle) throws Exception {
		// Incompatible models are rejected before the work thread is built or queued.
		PredictionPostComputationHandler.PostComputationCommand.TIMESERIES_RESIDUALS.checkCompatible(mle.getUnderlyingModel());
		PredictionPostComputationHandler.TimeseriesResidualsWorkThread thread = new PredictionPostComputationHandler.TimeseriesResidualsWorkThread(user, mle);
		return futureService.runFuture(thread, 0L, thread.getTypeToken());
	}
	
	public OutcomeStats getOutcomeStatsByTreatedState(AuthCtx user, AnalysisCoreParams acp, SingleTargetPredictionMLTask.CausalPredictionMLTask causalTask, String controlValue, boolean dropMissingValues) throws Exception {
	    // The cast assumes the guesser built for a causal task is a CausalPredictionGuesser; any
	    // other guesser type throws ClassCastException here.
	    CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(acp, causalTask, user);
	    return guesser.getOutcomeStats(controlValue, dropMissingValues);
	}

	public Set<String> getTreatmentColValues(AuthCtx user, AnalysisCoreParams acp, SingleTargetPredictionMLTask.CausalPredictionMLTask causalTask) throws Exception {
	    CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(acp, causalTask, user);
	    // Only the distinct treatment values are returned; the distribution's counts are dropped.
	    return guesser.getTreatmentColDistribution().keySet();
	}

    private MLTaskHandler<? extends PredictionMLTask> buildMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        // A null backendType is rejected here with an error context; a switch on a null enum would
        // otherwise throw a bare NullPointerException.
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {
            case DEEP_HUB:
                // Deep hub tasks ignore prediction type, partitioning and the given model ids,
                // which are passed as null.
                return new PythonPredictionMLTaskHandler(acp, taskLoc, task, new DeephubMLTaskHandlingStrategy(), sessionId, null, user);
            case PY_MEMORY:
            case KERAS:
                final PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy;
                // The strategy depends only on predictionType; any type not matched below falls
                // through to the classical strategy.
                if (task.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                    predictionMLTaskHandlingStrategy = new TimeseriesForecastingMLTaskHandlingStrategy();
                } else if (task.predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
                    predictionMLTaskHandlingStrategy = new MultiTargetPredictionMLTaskHandlingStrategy();
                } else if (task.predictionType == PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION || task.predictionType == PredictionMLTask.PredictionType.CAUSAL_REGRESSION) {
                    predictionMLTaskHandlingStrategy = new CausalPredictionMLTaskHandlingStrategy();
                } else {
                    predictionMLTaskHandlingStrategy = new ClassicalPredictionMLTaskHandlingStrategy();
                }
                // Partitioned tasks get the stratified handler with the same strategy; only the
                // handler class differs.
                if (task.isPartitioned()) {
                    return new StratifiedPythonPredictionMLTaskHandler(acp, taskLoc, task, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
                } else {
                    return new PythonPredictionMLTaskHandler(acp, taskLoc, task, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
                }
            case MLLIB:
            case H2O:
                // Both backends take only classical tasks; any other task type fails this cast
                // with ClassCastException.
                return new MLLibClassicalPredictionMLTaskHandler(acp, taskLoc, (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task, sessionId, fullModelIds, user);
            default:
                // Any backend not listed above ends here, including values added to the enum
                // later.
                throw ErrorContext.iaef("Unsupported prediction ML backend: %s", task.backendType);
        }
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");
}
