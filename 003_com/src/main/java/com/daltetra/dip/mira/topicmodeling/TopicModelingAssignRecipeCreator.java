/*
 * Creates the topic modeling assign recipe: the output dataset takes the input schema plus two
 * string columns, topic_label and match_kind, and the initial payload is the JSON of empty assign
 * params.
 */
package com.daltetra.dip.mira.topicmodeling;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

public class TopicModelingAssignRecipeCreator  extends SISORecipeCreator {

	public TopicModelingAssignRecipeCreator(AuthCtx authCtx, RecipeMeta recipeMeta) {
        super(authCtx, recipeMeta);
    }
	
	@Override
	protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
		// The input schema is copied first, and the two columns are then added to the output's
		// schema object.
		ManagedDatasetsHelper.copySchema(authCtx, getInputDataset(recipe).getSchema(), outputDataset);
		Schema schema = outputDataset.getSchema();
		schema.withColumn("topic_label", Type.STRING);
		schema.withColumn("match_kind", Type.STRING);
	}
	
	@Override
	protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
		TopicModelingAssignRecipePayloadParams payload = new TopicModelingAssignRecipePayloadParams();
		return JSON.pretty(payload);
	}
}
