/*
 * Defines the streaming Spark Scala recipe type: its parameter class, type key, input/output roles
 * and category flags, plus factories for its creator and status computer. The type is marked
 * continuous, and asking it for a batch runner throws. Spark configuration and the Spark execution
 * engine are read from and written to the params object obtained from the serialized recipe, while
 * the payload passes through unchanged. Changing the general engine is always refused.
 */
package com.daltetra.dip.recipes.streaming.scala;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkOverrideConfig;

public class StreamingSparkScalaRecipeMeta extends RecipeMeta {

    /**
     * Adds a metastore flag, off by default, and the code mode, free-form by default, to the
     * inherited Spark params; the sparkConfig and executionEngine fields used below come from the
     * parent class.
     */
    public static class StreamingSparkScalaRecipeParams extends AbstractSparkRecipeParams {
        public boolean useGlobalMetastore = false;        
        public CodeMode codeMode = CodeMode.FREE_FORM;
    }
    
    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return StreamingSparkScalaRecipeParams.class;
    }
    
    @Override
    public String getType() {
        return "streaming_spark_scala";
    }

    /**
     * Always true, which matches buildRunner refusing to produce a batch runner for this type.
     */
    @Override
    public boolean isContinuous() {
        return true;
    }
    
    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new StreamingSparkScalaRecipeCreator(authCtx, this);
    }

    /**
     * Throws an Error rather than an Exception, so callers catching only Exception will not
     * intercept it.
     */
    @Override
    public RecipeRunner buildRunner(JobActivity activity) {
        throw new Error("this is a streaming recipe");
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new StreamingSparkScalaRecipeStatusComputer(recipe, payload);
    }

    /**
     * Declares one n-ary input role and one required unary output role, both named "main", and
     * lets both accept streaming endpoints. The get(0) calls rely on the new RecipeDesc starting
     * with empty role lists, so that index 0 is the role added just above.
     */
    @Override
    public RecipeDesc getRecipeDesc() {
        RecipeDesc ret = new RecipeDesc("Spark scala (Streaming)", null);
        ret.inputRoles.add(RecipeDesc.IORoleDef.newNary("main", ""));
        ret.outputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", ""));
        
        RecipeDesc.IORoleDef in = ret.inputRoles.get(0);
        in.acceptsStreamingEndpoint = true;
        
        RecipeDesc.IORoleDef out = ret.outputRoles.get(0);
        out.acceptsStreamingEndpoint = true;
        
        return ret;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withUserCode().withSpark();
    }

    /**
     * The payload is raw Scala source, which the runner writes to recipe.scala, not JSON.
     */
    @Override
    public boolean hasJsonPayload() {
        return false;
    }

    /**
     * The payload argument is ignored, because the override config lives in the recipe params.
     */
    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        StreamingSparkScalaRecipeParams params = sr.getParamsAs(StreamingSparkScalaRecipeParams.class);
        return params.sparkConfig;
    }

    /**
     * Sets the config on the params object and returns the payload untouched, because the config
     * is not stored in the payload.
     */
    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        StreamingSparkScalaRecipeParams params = sr.getParamsAs(StreamingSparkScalaRecipeParams.class);
        params.sparkConfig = config;
        return payload;
    }
    
    /**
     * Unconditional: every call throws a coded error naming the recipe type.
     */
    @Override
    public String setEngine(SerializedRecipe sr,String payload, String engine){
        throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_CANNOT_CHANGE_ENGINE, "Cannot change engine for recipe type " + sr.type);
    }
    
    /**
     * Only the Spark execution engine may change; it is stored on the params and the payload is
     * returned as is.
     */
    @Override
    public String setSparkEngine(SerializedRecipe sr,String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine){
        StreamingSparkScalaRecipeParams params = sr.getParamsAs(StreamingSparkScalaRecipeParams.class);
        params.executionEngine = executionEngine;
        return payload;
    }
    
    /**
     * Shared instance of this stateless meta.
     */
    public static final StreamingSparkScalaRecipeMeta META = new StreamingSparkScalaRecipeMeta();
}
