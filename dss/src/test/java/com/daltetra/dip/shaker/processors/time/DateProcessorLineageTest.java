package com.daltetra.dip.shaker.processors.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The column lineage of a prepare recipe's date step, as the recipe computes it step by step */
class DateProcessorLineageTest {

    /** With the output column left empty, the date is truncated in place: the lineage stays as it was */
    @Test
    void anInPlaceTruncationLeavesTheLineageUnchanged() {
        Schema schema = new Schema(List.of(new SchemaColumn("day", Type.DATE)), false);
        DatasetPairLineage pair = new DatasetPairLineage("P1.in", schema, "P1.out", schema);
        pair.initializeDirectColumnRelations();
        DateTruncate.Parameter params = new DateTruncate.Parameter();
        params.inCol = "day";
        params.outCol = "";
        RecipeLineage updated = ProcessorScriptStep.ofType(DateTruncate.META).withParams(params)
                .getUpdatedRecipeLineage(new RecipeLineage("P1.in", "P1.out", pair));
        assertEquals(pair, updated.getDatasetPairLineage("P1.in", "P1.out"));
    }
}
