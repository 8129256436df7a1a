/*
 * A join recipe with inputs A and B is given a payload that selects column a1 from table 0 and b1
 * from table 1. The test swaps the two join inputs in the parsed definition, clears their column
 * lists and writes the definition back into the payload. It then checks that each stored column
 * has followed its own input to that input's new table index.
 */
package com.daltetra.dip.server.cobuild.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.junit.jupiter.api.Test;

class JoinRecipeDefinitionTest {

    @Test
    void reorderedInputsKeepTheirOwnStoredColumns() {
        SerializedRecipe recipe = new SerializedRecipe();
        recipe.addInput("main", "A");
        recipe.addInput("main", "B");
        RecipeWithPayload rp = new RecipeWithPayload(recipe,
                "{\"virtualInputs\":[{\"index\":0,\"originLabel\":\"A\",\"outputColumnsSelectionMode\":\"MANUAL\"},"
                + "{\"index\":1,\"originLabel\":\"B\",\"outputColumnsSelectionMode\":\"MANUAL\"}],"
                + "\"selectedColumns\":[{\"table\":0,\"name\":\"a1\"},{\"table\":1,\"name\":\"b1\"}]}");
        JoinRecipeDefinition definition = new JoinRecipeDefinition(rp);
        // B moves ahead of A; neither input lists its columns, so the stored ones are kept
        List<JoinRecipeDefinition.JoinInput> inputs = definition.config.joinInputs;
        definition.config.joinInputs = List.of(inputs.get(1), inputs.get(0));
        definition.config.joinInputs.forEach(input -> input.selectedColumns = null);

        // updateWithDefinition rewrites rp.payload, which is parsed again below to read the
        // result.
        definition.updateWithDefinition(rp, new IRecipeDefinition.RecipeUpdateContext());

        JoinRecipePayloadParams params = JSON.parse(rp.payload, JoinRecipePayloadParams.class);
        // B was table 1 and is now first, so b1 becomes 0:b1; A moves from 0 to 1, giving 1:a1.
        assertEquals(List.of("0:b1", "1:a1"), params.selectedColumns.stream().map(c -> c.table + ":" + c.name).toList());
    }
}
