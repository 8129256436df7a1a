/*
 * Creates KSQL recipes and proposes their first script. Construction fails unless the
 * ignoreKsqlDeprecation feature flag is enabled. The proposed script is the caller's "script"
 * value when it is not blank; otherwise a SELECT over the first main input is built, shaped by
 * whether the first main output syncs as a stream or as a table.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KsqlRecipeCreator extends GenericRecipeCreator {

    public KsqlRecipeCreator(AuthCtx context, RecipeMeta recipeMeta) {
        super(context, recipeMeta);
        if (!FeatureFlags.isEnabled("ignoreKsqlDeprecation")) {
            throw new UnsupportedOperationException("KSQL recipes are deprecated. Please contact an administrator to allow KSQL recipe creation.");
        }
    }

    @Override
    protected String makeInitialPayload(SerializedRecipe recipe, JsonObject data) throws Exception {
        //proposes an initial content of a ksql recipe
        String firstInputRef = recipe.getInputsForRole("main").get(0).ref;
        // Both endpoints are resolved before the prefill check, so a missing input or output fails
        // even when a script is supplied; get(0) likewise needs at least one main input and one
        // main output.
        StreamingEndpoint inputSE = streamingEndpointsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstInputRef));
        KafkaStreamingEndpointParams inputParams = inputSE.getParamsAs(KafkaStreamingEndpointParams.class);
        String firstOutputRef = recipe.getOutputsForRole("main").get(0).ref;
        StreamingEndpoint outputSE = streamingEndpointsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(recipe.projectKey, firstOutputRef));
        KafkaStreamingEndpointParams outputParams = outputSE.getParamsAs(KafkaStreamingEndpointParams.class);
        String prefill = data.has("script") ? data.get("script").getAsString() : null;
        if (StringUtils.isNotBlank(prefill)) {
            return prefill;
        } else {
            StringBuilder sb = new StringBuilder();
            // For an input with id ORDERS and a stream output this builds the lines SELECT *, FROM
            // `ORDERS` and EMIT CHANGES; any sync type other than STREAM or TABLE leaves the
            // builder empty and returns an empty script.
            if (outputParams.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.STREAM) {
                sb.append("SELECT * \n");
                sb.append("FROM `").append(inputSE.id).append("`\n");
                sb.append("EMIT CHANGES\n");
            } else if (outputParams.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.TABLE) {
                sb.append("SELECT * \n");
                sb.append("FROM `").append(inputSE.id).append("`\n");
                List<SchemaColumn> columns = inputSE.schema.getColumns();

                // A table query gets a GROUP BY on the first input column, or on ROWKEY when the
                // input schema has no columns; e.g. a first column named ID gives GROUP BY `ID`.
                if (columns.isEmpty()) {
                    sb.append(" GROUP BY ROWKEY\n");
                } else {
                    SchemaColumn firstCol = columns.get(0);
                    sb.append(" GROUP BY `" + firstCol.getName() + "`\n");
                }
                sb.append("EMIT CHANGES\n");
            }
            return sb.toString();
        }
    }
}
