/*
 * Builds recipe payloads from suggestion JSON in the AI server's form, over small H2 datasets in
 * project P, and checks the join, split and filter payloads and their inputs.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Recipe payloads built from the AI server's suggestion, as the recipe generation service builds them */
class AIRecipePayloadsTest {

    /**
     * Builds a dataset of project P named name, with the given columns JSON, through the same
     * parse as a serialized dataset; its full name is P.name.
     */
    static Dataset dataset(String name, String columns) {
        return Dataset.fromSerialized("P." + name, JSON.parse("{\"type\":\"H2\",\"projectKey\":\"P\",\"name\":\"" + name
                + "\",\"schema\":{\"columns\":" + columns + "}}", SerializedDataset.class));
    }

    /**
     * The suggestion's type field picks the recipe meta from AIRecipeFactory, which builds the
     * payload from the whole JSON against the given datasets and project P.
     */
    static AIMetaCreation generate(String recipeJson, List<Dataset> datasets) throws Exception {
        JsonObject json = JsonParser.parseString(recipeJson).getAsJsonObject();
        return AIRecipeFactory.getMeta(json.get("type").getAsString(), json)
                .generateRecipeMetaPayload(new RecipeGenerationContext(datasets, Map.of(), "P", "en"));
    }

    @Test
    void joinHasOneInputPerDatasetAndKeepsAKeylessCrossJoin() throws Exception {
        // Stores and customers both have a city column, which the third condition joins on.
        List<Dataset> datasets = List.of(
                dataset("orders", "[{\"name\":\"customer_id\",\"type\":\"bigint\"},{\"name\":\"store_id\",\"type\":\"bigint\"}]"),
                dataset("customers", "[{\"name\":\"id\",\"type\":\"bigint\"},{\"name\":\"city\",\"type\":\"string\"}]"),
                dataset("stores", "[{\"name\":\"id\",\"type\":\"bigint\"},{\"name\":\"city\",\"type\":\"string\"}]"));
        // the last condition links back to a dataset joined already
        AIMetaCreation chain = generate("{\"type\":\"join\",\"params\":{\"output_dataset\":\"orders_joined\",\"join_conditions\":["
                + "{\"dataset_left\":\"orders\",\"dataset_right\":\"customers\",\"join_type\":\"LEFT\",\"join_keys\":[{\"column_left\":\"customer_id\",\"column_right\":\"id\"}]},"
                + "{\"dataset_left\":\"orders\",\"dataset_right\":\"stores\",\"join_type\":\"LEFT\",\"join_keys\":[{\"column_left\":\"store_id\",\"column_right\":\"id\"}]},"
                + "{\"dataset_left\":\"stores\",\"dataset_right\":\"customers\",\"join_type\":\"INNER\",\"join_keys\":[{\"column_left\":\"city\",\"column_right\":\"city\"}]}]}}",
                datasets);
        // Each dataset is an input once, in order of first appearance, even though stores and
        // customers appear again in the third condition.
        assertEquals(List.of("orders", "customers", "stores"), chain.datasetInputNames);
        JsonObject payload = JsonParser.parseString(chain.payload).getAsJsonObject();
        // One virtual input per dataset and one join per condition: three of each.
        assertEquals(3, payload.getAsJsonArray("virtualInputs").size(), chain.payload);
        assertEquals(3, payload.getAsJsonArray("joins").size(), chain.payload);

        // A CROSS condition with no join_keys at all.
        AIMetaCreation cross = generate("{\"type\":\"join\",\"params\":{\"output_dataset\":\"pairs\",\"join_conditions\":["
                + "{\"dataset_left\":\"customers\",\"dataset_right\":\"stores\",\"join_type\":\"CROSS\"}]}}", datasets);
        JsonObject crossJoin = JsonParser.parseString(cross.payload).getAsJsonObject().getAsJsonArray("joins").get(0).getAsJsonObject();
        assertEquals("CROSS", crossJoin.get("type").getAsString());
        // It is kept with an empty list of conditions instead of being dropped.
        assertEquals(0, crossJoin.getAsJsonArray("on").size());
    }

    @Test
    void valueRangesSplitIsARangeSplit() throws Exception {
        // Two ranges on price, the second with no upper bound.
        AIMetaCreation split = generate("{\"type\":\"split\",\"params\":{\"input_dataset\":\"orders\",\"output_datasets\":[\"cheap\",\"dear\"],"
                + "\"split_mode\":\"VALUE_RANGES\",\"value_split_column\":\"price\",\"split_dataset_ranges\":["
                + "{\"output_dataset\":\"cheap\",\"from\":0,\"to\":10},{\"output_dataset\":\"dear\",\"from\":10}]}}",
                List.of(dataset("orders", "[{\"name\":\"price\",\"type\":\"double\"}]")));
        JsonObject payload = JsonParser.parseString(split.payload).getAsJsonObject();
        // The VALUE_RANGES mode of the suggestion becomes the payload's RANGE mode with one range
        // split per suggested range.
        assertEquals("RANGE", payload.get("mode").getAsString(), split.payload);
        assertEquals(2, payload.getAsJsonArray("rangeSplits").size(), split.payload);
        // No messages come back for this suggestion.
        assertEquals(0, split.messages.size());
    }

    @Test
    void filterComparesANumericColumnWithAnotherColumn() {
        List<Dataset> datasets = List.of(dataset("orders", "[{\"name\":\"price\",\"type\":\"double\"},{\"name\":\"cost\",\"type\":\"double\"}]"));
        // The condition's value cost names a column of orders, so the comparison is made against
        // that column.
        List<FilterUiCondition> conditions = FilterOperatorValidator.getConditionsOperators(datasets, "orders",
                List.of(new AIRecipe.FilterCondition("price", "STRICTLY_GREATER_THAN", "cost")), "P", DKULogger.getLogger(AIRecipePayloadsTest.class));
        assertEquals(1, conditions.size());
        // The operator string has two spaces before [column].
        assertEquals(">  [column]", conditions.get(0).operator);
        // col holds the other column's name, cost.
        assertEquals("cost", conditions.get(0).col);
    }
}
