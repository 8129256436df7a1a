/*
 * Describes one kind of scenario step: its type key, params class, how to build its runner, and
 * its name and id for a given step. It also offers an optional hook before saving and a way to
 * detect steps whose plugin components are no longer available. UnavailableStepInfo ties such a
 * missing plugin item to the step id.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

public interface StepMeta {

    public static class UnavailableStepInfo extends UnavailablePluginItemInfo {
        public String stepId;

        public UnavailableStepInfo(Step step, UnavailablePluginItemInfo itemInfo) {
            super(itemInfo.pluginId, itemInfo.objectType, itemInfo.elementId);
            this.stepId = step.id;
        }

        /**
         * Delegates to the inspector. An UnavailableDSSObjectException is logged and turned into
         * an UnavailableStepInfo for this step; any other exception is logged and gives null.
         */
        public static UnavailableStepInfo checkFlowComputableSpecs(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector,
                List<FlowComputableSpecification> flowSpecs, DKULogger logger) {
            try {
                return pluginUsagesInspector.checkFlowComputableSpecs(projectKey, step, flowSpecs);
            } catch (UnavailableDSSObjectException ue) {
                logger.error("Unavailable DSS object", ue);
                return ue.toUnavailableStepInfo(step);
            } catch (Exception e) {
                logger.error("Error while checking if step " + step.id + " is runnable", e);
                return null;
            }
        }

    }

    String getType();

    Class<? extends StepParams> paramsClass();

    StepRunner buildRunner(Scenario scenario, Step step);

    String buildName(Step step);

    String buildId(Step step);

    /**
     * Does nothing by default; implementations can adjust the step before it is saved.
     */
    default void prepareForSave(final AuthCtx authCtx, Step step, final PasswordEncryptionService cryptoService,
            final GeneralSettingsDAO.SecuritySettings security) {
    }

    UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
            PluginUsagesInspector pluginUsagesInspector);
}
