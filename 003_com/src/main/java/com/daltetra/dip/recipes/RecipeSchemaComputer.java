/*
 * Base for per-recipe-type output schema computation, bound to one job activity. The constructor
 * takes the recipe model from the activity's RecipeRunnableSubgraph, then asks Spring to inject
 * the two service fields. Subclasses opt into modes through computesDiffItself and
 * canUpdateRecipe, and the base versions of the methods for those modes throw Error. A computer
 * that declines to compute raises DontWantToCompute with a message code.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.google.gson.JsonObject;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class RecipeSchemaComputer {

    @Autowired
    protected DatasetAccessService datasetAccessService;

    @Autowired
    protected GenericRecipesValidationService recipesValidationService;

    protected final JobActivity activity;

    protected final SerializedRecipe recipe;

    protected final AuthCtx authCtx;

    /**
     * Checked exception for declining to compute; it keeps an InfoMessage code alongside the text
     * so the reason can be reported.
     */
    public static class DontWantToCompute extends Exception {
        private static final long serialVersionUID = 1L;

        private final InfoMessage.MessageCode code;

        public DontWantToCompute(InfoMessage.MessageCode code, String message) {
            super(message);
            this.code = code;
        }
        public InfoMessage.MessageCode getCode() {
            return code;
        }
    }

    /**
     * Both mode flags default to false. A subclass returning true from one must override the
     * matching method, getAutoupdateResult_NT or updateRecipe_NT, because the base versions throw
     * Error.
     */
    public boolean computesDiffItself() {
        return false;
    }

    public boolean canUpdateRecipe() {
        return false;
    }

    public RecipeSchemaService.RecipeSchemaAutoupdateResult updateRecipe_NT(final JsonObject rootObject) throws Exception {
        throw new Error("This recipe kind does not update recipe automatically");
    }

    public RecipeSchemaService.RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
        throw new Error("This recipe kind does not compute diff itself");
    }

    /**
     * The base throws Error; a subclass must override this to return the schemas for the given
     * output role.
     */
    public List<Schema> getSchemasForOutputRole_NT(String outputRole) throws Exception {
        throw new Error("This recipe kind does compute diff itself");
    }

    public SerializedRecipe getRecipe() {
        return recipe;
    }

    /**
     * Implemented by computers that need the raw recipe payload, which they receive through
     * setPayload.
     */
    public interface RecipeSchemaComputerWithPayload {
        void setPayload(String payload);
    }

    public RecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        this.authCtx = authCtx;
        this.activity = activity;
        // The activity must wrap a RecipeRunnableSubgraph, or this cast throws ClassCastException.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getModel();
        // Autowiring runs last, after the final fields are set, so the injected services stay null
        // until this returns. Subclass constructor bodies run after it and can already use them.
        SpringUtils.getInstance().autowire(this);
    }

}
