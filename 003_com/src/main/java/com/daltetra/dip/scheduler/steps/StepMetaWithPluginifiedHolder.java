/*
 * Implements the deleted-plugin check for step metas that also expose pluginifiable items, by
 * checking each of the step's items through the inspector.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;

import java.util.List;

public abstract class StepMetaWithPluginifiedHolder implements StepMeta, IPluginifiedHolderMeta {

    @Override
    public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, final Step step, PluginUsagesInspector pluginUsagesInspector) {
        // Returns null when no item resolves to an UnavailablePluginItemInfo.
        List<Pluginifiable> pluginifiables = getPluginifiables(step, null);
        for (Pluginifiable pluginifiable : pluginifiables) {
            Object pMeta = pluginUsagesInspector.getPluginifiableMeta(pluginifiable);
            if (pMeta instanceof UnavailablePluginItemInfo) {
                // Report the first pluginifiable whose plugin component is missing
                return new UnavailableStepInfo(step, (UnavailablePluginItemInfo) pMeta);
            }
        }
        return null;
    }

}
