/*
 * Describes the Hive recipe type. It gives the params class and the "hive" type key, and builds
 * the creator, schema computer, runner and status computer from the same descriptor. It also
 * declares the input/output roles and reads or writes the execution engine, which is kept in the
 * recipe params, not in the script payload. META is a shared instance of this descriptor.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import java.util.List;

public class HiveRecipeMeta extends RecipeMeta {

    /**
     * HIVECLI_LOCAL makes the runner use the local metastore tables handler and lets the creator
     * drop database names. The other two engines use the global handler, with HIVESERVER2 passing
     * true to it.
     */
    public enum HiveExecutionEngine{
        HIVECLI_LOCAL,
        HIVECLI_GLOBAL,
        HIVESERVER2
    }
    
    /**
     * Defaults for a new recipe: inheritConf "default", no hiveconf entries, no pre-queries, the
     * HIVECLI_LOCAL engine and addDkuUdf off.
     */
    public static class HiveRecipeParams extends CodeRecipeParams {
        public String inheritConf = "default";
        public List<SimpleKeyValue> hiveconf = Lists.newArrayList();
        public String preQueries;
        public HiveExecutionEngine executionEngine = HiveExecutionEngine.HIVECLI_LOCAL;
        public boolean addDkuUdf = false;
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return HiveRecipeParams.class;
    }

    @Override
    public String getType() {
        return "hive";
    }

    @Override
    public HiveRecipeCreator buildCreator(AuthCtx authCtx) {
        return new HiveRecipeCreator(authCtx, this);
    }

    @Override
    public OutputSchemaComputability getOutputSchemasComputability() {
        // Marked expensive because getting output schemas runs a Hive check through
        // HiveRecipeSchemaComputer.
        return OutputSchemaComputability.EXPENSIVE;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new HiveRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        return new HiveRecipeRunner(activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new HiveRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        // Input role 0 is limited by withHdsOrHivefOnly; output role 0 accepts any number of
        // datasets and is limited by withHdsfOnly.
        RecipeDesc desc = RecipeDesc.newDescWithNaryDatasets("Hive", null);
        ((RecipeDesc.IORoleDef)desc.inputRoles.get(0)).withHdsOrHivefOnly();
        RecipeDesc.IORoleDef out = desc.outputRoles.get(0);
        out.arity = RecipeDesc.IOArity.NARY;
        out.withHdsfOnly();
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode();
    }

    @Override
    public boolean hasJsonPayload() {
        // The payload is the raw Hive script, not JSON.
        return false;
    }
    
    @Override
    public HiveExecutionEngine getHiveEngine(SerializedRecipe recipe, String payload) {
        HiveRecipeParams params = recipe.getParamsAs(HiveRecipeParams.class);
        return params.executionEngine;
    }
    
    @Override
    public String setHiveEngine(SerializedRecipe recipe, String payload, HiveExecutionEngine executionEngine) {
        // The engine is set on the params object that getParamsAs returns; the payload comes back
        // unchanged because the engine is not part of the script.
        HiveRecipeParams params = recipe.getParamsAs(HiveRecipeParams.class);
        params.executionEngine = executionEngine;
        return payload;
    }

    public final static HiveRecipeMeta META = new HiveRecipeMeta();
}
