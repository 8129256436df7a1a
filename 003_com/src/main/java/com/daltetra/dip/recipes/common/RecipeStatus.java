package com.daltetra.dip.recipes.common;

import com.daltetra.dip.coremodel.InfoMessage;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Recipe-wide messages plus the candidate engines and the selected one.
 */
public abstract class RecipeStatus {

    public static class StepStatus extends InfoMessage.InfoMessages {
    }

    /**
     * Messages that are at recipe level, for example due to invalid global parameters
     */
    public InfoMessage.InfoMessages topLevelMessages = new InfoMessage.InfoMessages();

    public InfoMessage.InfoMessages allMessagesForFrontend;

    // Step status
    public StepStatus output = new StepStatus();

    /** Whether or not there are *fatal* messages in this recipe message packet.
     * If true, the main recipe panel should be made invisible */
    public boolean isInvalid() {
        // Rebuilds the aggregated messages on every call.
        return gatherAllMessages().anyFatal();
    }

    /** Build a aggregated list of all messages. */
    abstract public InfoMessage.InfoMessages gatherAllMessages();

    // Engine status
    public List<RecipeEngineStatus> engines = new ArrayList<>();
    public RecipeEngineStatus selectedEngine;

    public String sequenceId;

    /**
     * Returns the engine of the given type, failing if there is none
     */
    public static RecipeEngineStatus getEngineByType(List<RecipeEngineStatus> engines, String type){
        for(RecipeEngineStatus e : engines){
            if(type.equals(e.type)){
                return e;
            }
        }
        // Throws Error, not an Exception, so catch (Exception) does not intercept a missing
        // engine.
        throw new Error("unknown engine: " + type);
    }

    public static RecipeEngineStatus getEngineByTypeAllowNonExisting(List<RecipeEngineStatus> engines, String type){
        for(RecipeEngineStatus e : engines){
            if(type.equals(e.type)){
                return e;
            }
        }
        // Absence yields null instead of a failure.
        return null;
    }

    /**
     * Duplicate engine types collapse into one entry.
     */
    public static Set<String> toEngineTypes(List<RecipeEngineStatus> engines) {
        Set<String> types = Sets.newHashSet();
        for (RecipeEngineStatus e : engines) {
            types.add(e.type);
        }
        return types;
    }

    /**
     * Keeps the order and duplicates of the input list, dropping only types absent from the actual
     * set.
     */
    public static List<String> filterToActualEngines(List<String> types, Set<String> actualTypes) {
        List<String> l = Lists.newArrayList();
        for (String type : types) {
            if (actualTypes.contains(type)) {
                l.add(type);
            }
        }
        return l;
    }

    /**
     * The single engine is both the list entry and the selected engine, as the same instance.
     */
    public static RecipeStatus buildSingleEngine(RecipeEngineStatus engineStatus) {
        RecipeStatus status = new BasicRecipeStatus();
        status.engines = Lists.newArrayList(engineStatus);
        status.selectedEngine = engineStatus;
        return status;
    }

    public RecipeEngineStatus getSelectedEngineBase(){
        return selectedEngine;
    }

    /**
     * Replaces any engines already listed.
     */
    public void addSingleEngine(final String engineType, final String engineLabel, final String variant, final String variantLabel, final String label) {
        RecipeEngineStatus engineStatus = new RecipeEngineStatus(engineType, engineLabel, variant, variantLabel, label);
        engines = Lists.newArrayList(engineStatus);
        selectedEngine = engineStatus;
    }

    /**
     * Most basic recipe status: all messages are either top-level or output-level
     */
    public static class BasicRecipeStatus extends RecipeStatus {


        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            // Top-level messages come first, then output messages.
            ret.mergeFrom(topLevelMessages);
            ret.mergeFrom(output);
            return ret;
        }

    }

}
