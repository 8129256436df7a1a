/*
 * Generates the JSON schema of the sankey chart definition class and reads the description of
 * colorOptions.customColors. That description must tell the model that keys join a node value and
 * a yDimension column with an underscore.
 */
package com.daltetra.dip.charts.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;

import org.junit.jupiter.api.Test;

/**
 * The chart definition schema offered to the model for a chart type.
 */
public class AIChartGenerationModelsTest {
    @Test
    public void aSankeysCustomColorsAreKeyedByNodeAndStep() {
        // The walk through the schema follows the nesting properties → colorOptions → properties →
        // customColors → description.
        String customColors = JsonSchemaGenerator.generateSchema(AIChartGenerationModels.schemaFor(ChartType.sankey).schemaClass(), false)
                .getAsJsonObject("properties").getAsJsonObject("colorOptions")
                .getAsJsonObject("properties").getAsJsonObject("customColors").get("description").getAsString();

        // The description is passed as the message so a failure shows its actual text.
        assertTrue(customColors.contains("'<node value>_<yDimension column>'"), customColors);
    }
}
