/*
 * Turns a deep-hub prediction task into a WorkSet for one session, with one preprocessing set
 * built from the task's preprocessing params and one modeling set built from its modeling params.
 * expand first runs the prediction-task check. If that throws, the WorkSet carries only the error
 * message. Otherwise the modeling parameters are validated and the single modeling set is
 * registered through the inherited addModelingSets.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.shared.ParamsExpander;
import com.daltetra.dip.analysis.model.ParameterChecks;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeepHubParamsExpander extends ParamsExpander {

    private final SingleTargetPredictionMLTask.DeepHubPredictionMLTask task;
    private final String sessionId;

    public DeepHubParamsExpander(SingleTargetPredictionMLTask.DeepHubPredictionMLTask task, String sessionId) {
        this.task = task;
        this.sessionId = sessionId;
    }

    @Override
    protected List<WorkSet.PreprocessingSet> expandPreprocessing() {
        PredictionPreprocessingParams ppp = task.getPreprocessingParams();

        List<WorkSet.PreprocessingSet> ret = new ArrayList<>();

        ResolvedSingleTargetPredictionPreprocessingParams rppp = new ResolvedSingleTargetPredictionPreprocessingParams();
        // per_feature goes through JSON.deepCopy, while target_remapping below is assigned by
        // reference, so both objects share that one value.
        rppp.per_feature = (Map) JSON.deepCopy(ppp.per_feature);
        rppp.target_remapping = ppp.target_remapping;

        WorkSet.PreprocessingSet ps = new WorkSet.PreprocessingSet(rppp, "");
        // The empty string passed above is the only label this single preprocessing set gets.
        ps.needsTmpFolder = true;
        ret.add(ps);
        return ret;
    }

    public WorkSet expand() throws Exception {
        WorkSet ws = new WorkSet(sessionId);
        ParameterChecks checks = new ParameterChecks();

        try {
            DKUMLUtils.checkPredictionTask(task);
        } catch (Exception e) {
            // Returning here skips parameter validation and adds no modeling set, so the caller
            // gets a WorkSet whose messages hold only this error.
            checks.addError(e.getMessage(), null);
            ws.messages = checks.getMessages();
            return ws;
        }

        task.modeling.validateParameters(task, checks);

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(task.modeling);
        addModelingSets(Lists.newArrayList(ms), ws);

        // Messages are attached after validation, so they include whatever validateParameters
        // recorded as well as any later checks.
        ws.messages = checks.getMessages();
        return ws;
    }
}
