/*
 * Runs timeseries interactive scoring as background futures, with one entry point that creates
 * scenarios and one that computes forecasts. Each entry point wraps the caller, the model-like id
 * and the JSON parameters in a future thread and hands it to the future service. The shared
 * compute flow restores the underlying model if needed, obtains a kernel from the inherited kernel
 * service through a builder, starts it if needed, and delegates the actual call to the subclass.
 * While it runs, an abort hook can kill that kernel, and the thread's compute resource usage
 * context is set and then always cleared. Kernels expire after a configurable delay, ten minutes
 * by default.
 */
package com.daltetra.dip.analysis.ml.timeseries;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.CacheableKernelService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts.TimeseriesScenariosForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesInteractiveScoringScenarios;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeseriesInteractiveScoringService extends CacheableKernelService {
    @Autowired
    FutureService futureService;

    @Autowired
    OffloadRestorationService offloadRestorationService;

    /**
     * Creates the scenarios-building thread and submits it; the thread supplies its own type token
     * so the response keeps its generic type.
     */
    public FutureResponse<TimeseriesInteractiveScoringScenarios> createTimeseriesInteractiveScoring_NT(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams)
            throws Exception {
        TimeseriesInteractiveScoringCreationFutureThread threadClass = new TimeseriesInteractiveScoringCreationFutureThread(user, mle, computationParams);
        return futureService.runFuture(threadClass, 0, threadClass.getTypeToken());
    }

    /**
     * Same submission path as creation, but the thread asks the kernel for forecasts instead of
     * scenarios.
     */
    public FutureResponse<TimeseriesScenariosForecasts> computeTimeseriesInteractiveScoring_NT(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams)
            throws Exception {

        TimeseriesInteractiveScoringComputationFutureThread threadClass = new TimeseriesInteractiveScoringComputationFutureThread(user, mle, computationParams);
        return futureService.runFuture(threadClass, 0, threadClass.getTypeToken());
    }

    /**
     * Holds the compute sequence shared by both requests; subclasses supply only the kernel call
     * and the type token.
     */
    abstract class BaseTimeseriesInteractiveScoringFutureThread<T> extends SimpleFutureThread<T> {
        protected final ModelLikeId mle;
        protected final JsonObject computationParams;
        /**
         * Stays null until computeResult returns, so getResult before completion yields null.
         */
        protected T result;

        public BaseTimeseriesInteractiveScoringFutureThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) {
            super(user);
            this.mle = mle;
            this.computationParams = computationParams;
        }

        @Override
        public T getResult() {
            return result;
        }

        @Override
        public T compute() throws Exception {
            FullModelId fmi = mle.getUnderlyingModel();
            // Restoration runs before the kernel builder is made and before any kernel is acquired
            // or started.
            offloadRestorationService.restoreIfNeeded(fmi);
            TimeseriesInteractiveModelKernelBuilder builder = new TimeseriesInteractiveModelKernelBuilder(fmi);
            // If the future is aborted, the hook acquires the kernel through the same builder and
            // kills it; any failure there is only logged, so aborting never throws. Leaving the
            // try block pops the hook again.
            try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(() -> {
                try {
                    ((TimeseriesInteractiveScoringKernel) acquireKernel(owner, builder)).killKernel();
                } catch (Exception e) {
                    logger.warn("Error while aborting interactive scoring kernel", e);
                }
            })) {
                // The usage context is attached to this thread for the kernel start and the
                // computation, and the finally block clears it even when either step throws.
                ComputeResourceUsageContext cruContext = mle.getUnderlyingModel().getComputeResourceUsageContext(owner);
                CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
                TimeseriesInteractiveScoringKernel kernel;
                // Any failure while acquiring or starting the kernel surfaces as one
                // RuntimeException with the original as its cause.
                try {
                    kernel = (TimeseriesInteractiveScoringKernel) acquireKernel(owner, builder);
                    kernel.startIfNeeded();
                } catch (Exception e) {
                    throw new RuntimeException("Could not start Python kernel", e);
                }
                // A single "Computing" progress state with total 1.0 covers the subclass call and
                // is closed when it returns or throws.
                try (FutureProgress.AutocloseableFutureProgressState ignored1 = FutureProgress.pushAutoCloseableState(
                        "Computing", 1.0, FutureProgressState.StateUnit.NONE)) {
                    result = computeResult(kernel, computationParams);
                }
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
            return result;
        }

        protected abstract T computeResult(TimeseriesInteractiveScoringKernel kernel, JsonObject computationParams) throws Exception;

        @Override
        public FuturePayload getPayload() {
            return mle.buildPostComputationFuturePayload();
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Declared abstract because Gson needs a concrete subclass of TypeToken to capture the
         * generic argument, which erasure removes from T here.
         */
        public abstract TypeToken<FutureResponse<T>> getTypeToken();
    }

    class TimeseriesInteractiveScoringCreationFutureThread extends BaseTimeseriesInteractiveScoringFutureThread<TimeseriesInteractiveScoringScenarios> {
        public TimeseriesInteractiveScoringCreationFutureThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) {
            super(user, mle, computationParams);
        }

        @Override
        protected TimeseriesInteractiveScoringScenarios computeResult(TimeseriesInteractiveScoringKernel kernel, JsonObject computationParams)
                throws Exception {
            // Calls the kernel's create operation with the caller's parameters unchanged.
            return kernel.create(computationParams);
        }

        @Override
        public TypeToken<FutureResponse<TimeseriesInteractiveScoringScenarios>> getTypeToken() {
            // The empty anonymous subclass is what lets Gson read FutureResponse of scenarios as
            // the full generic type.
            return new TypeToken<FutureResponse<TimeseriesInteractiveScoringScenarios>>() {
            };
        }
    }

    class TimeseriesInteractiveScoringComputationFutureThread extends BaseTimeseriesInteractiveScoringFutureThread<TimeseriesScenariosForecasts> {
        public TimeseriesInteractiveScoringComputationFutureThread(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) {
            super(user, mle, computationParams);
        }

        @Override
        protected TimeseriesScenariosForecasts computeResult(TimeseriesInteractiveScoringKernel kernel, JsonObject computationParams)
                throws Exception {
            // Calls the kernel's compute operation with the caller's parameters unchanged.
            return kernel.compute(computationParams);
        }

        @Override
        public TypeToken<FutureResponse<TimeseriesScenariosForecasts>> getTypeToken() {
            return new TypeToken<FutureResponse<TimeseriesScenariosForecasts>>() {
            };
        }
    }

    /* ============================ */
    /* Kernel lifecycle management  */
    /* ============================ */
    private static class TimeseriesInteractiveModelKernelBuilder implements CacheableKernelBuilder {
        /**
         * The only state is the model id; each builder creates kernels for that one model.
         */
        private final FullModelId fmi;

        public TimeseriesInteractiveModelKernelBuilder(FullModelId fmi) {
            this.fmi = fmi;
        }

        @Override
        public AlivenessCheckableAndClosable createKernel(AuthCtx authCtx) throws Exception {
            return new TimeseriesInteractiveScoringKernel(authCtx, fmi);
        }

        @Override
        public Pair<String, String> getKey(AuthCtx authCtx) {
            // Key pairs the auth context string with the model id string, so a create call and a
            // later compute call by the same user on the same model ask for the same key, while
            // another user or model gets a separate key.
            return new Pair<String, String>(authCtx.toString(), fmi.toString());
        }
    }

    @Override
    protected int getKernelCacheExpirationTimeInSeconds() {
        // Expiry is read from the given parameter on every call; 10 * 60 gives 600 seconds when it
        // is not set.
        return DKUApp.getParams().getIntParam("dku.ml.timeseries_interactive_scoring.kernel.expirationTimeS", 10 * 60); // 10min by default
    }
}
