/*
 * Rescores an already trained clustering model as a background future. RescoringWorkThread
 * restores offloaded model data if needed and picks a backend-specific handler through from(). It
 * keeps that handler's abort() registered as an abort hook only while rescore() runs. Progress is
 * reported under a payload aimed at the model's "rescore" part, and subclasses supply the actual
 * rescore and abort work.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class ClusteringRescoringHandler {
    public abstract void rescore() throws Exception;
    public abstract void abort() throws Exception;

    /**
     * Chooses by the backend of the model's head ML task: H2O falls through to the MLLib handler,
     * PY_MEMORY gets the Python handler, and any other backend ends in IllegalArgumentException.
     */
    static ClusteringRescoringHandler from(AuthCtx authCtx, FullModelId fmid) throws IOException, NotFoundException {
        MLTask.BackendType backend = fmid.getHeadMLTask().backendType;
        switch (backend) {
            case H2O:
            case MLLIB: return new MLLibClusteringRescoringHandler(authCtx, fmid);
            case PY_MEMORY: return new PythonClusteringRescoringHandler(authCtx, fmid);
        }
        throw new IllegalArgumentException("Rescoring not available on backend " + backend);
    }

    /**
     * Builds a payload with action "rescore", a display name and a single target: the model's
     * future target narrowed to the "rescore" part.
     */
    public static FuturePayload buildFuturePayload(FullModelId fmi) {
        FuturePayload fp = new FuturePayload();
        fp.action = "rescore";
        fp.targets.add(DSSFuturePayloadUtils.forFMI(fmi).withPart("rescore"));
        fp.displayName = "Rescoring work";
        return fp;
    }

    /**
     * Future that runs rescoring as the given user; it produces no value (getResult is null) and
     * reports a danger level of 0.
     */
    public static class RescoringWorkThread extends FutureThread<Void> {
        public RescoringWorkThread(DSSAuthCtx user, FullModelId modelId) {
            super(user);
            this.modelId = modelId;
            this.futurePayload = buildFuturePayload(modelId);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        @Override
        public Void getResult() {
            return null;
        }

        /**
         * Offload restoration runs first, then the handler is built and run, all on this thread.
         */
        public void execute() throws Exception {
            OffloadRestorationService ors = SpringUtils.getBean(OffloadRestorationService.class);
            ors.restoreIfNeeded(modelId);

            final ClusteringRescoringHandler handler = ClusteringRescoringHandler.from(owner, modelId);
            // With try-with-resources the abort hook is closed whether rescore() returns or
            // throws. An exception from handler.abort() is only logged as a warning, so a failed
            // abort does not raise a second error.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.abort();
                    } catch (Exception e) {
                        logger.warn("Error white aborting the rescoring task", e);
                    }
                }
            })) {
                handler.rescore();
            }
        }

        public String getModelId() {
            return modelId.toString();
        }

        private final FullModelId modelId;
        private final FuturePayload futurePayload;
        protected MLTaskLoc loc;
        protected AnalysisCoreParams cp;
    }

    private static Logger logger = Logger.getLogger("dku.analysis.prediction");

}
