/*
 * Passes a window recipe payload through updateWithDefinition and parses the rewritten payload
 * back. The payload holds one computed column and one aggregation over that column, and the test
 * checks that both remain and that the aggregation has taken on the computed column's type.
 */
package com.daltetra.dip.server.cobuild.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.junit.jupiter.api.Test;

class WindowRecipeDefinitionTest {

    @Test
    void computedColumnsAndTheirAggregationsSurviveARoundTrip() {
        RecipeWithPayload rp = new RecipeWithPayload(new SerializedRecipe(),
                "{\"computedColumns\":[{\"name\":\"total\",\"expr\":\"qty * 2\",\"mode\":\"SQL\",\"type\":\"double\"}],"
                + "\"values\":[{\"column\":\"total\",\"max\":true}]}");
        WindowRecipeDefinition definition = new WindowRecipeDefinition(rp);
        WindowRecipeDefinition.UpdateContext context = new WindowRecipeDefinition.UpdateContext();
        // The input schema is empty, so the "double" type expected on the aggregated value at the
        // end can only come from the computed column's definition in the payload, not from an
        // input column.
        context.inputSchema = new Schema();

        definition.updateWithDefinition(rp, context);

        WindowRecipePayloadParams params = JSON.parse(rp.payload, WindowRecipePayloadParams.class);
        assertEquals(List.of("total"), params.computedColumns.stream().map(c -> c.name).toList());
        assertEquals("double", params.values.get(0).type.getName());
    }
}
