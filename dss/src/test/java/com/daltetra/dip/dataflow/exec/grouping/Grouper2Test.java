/*
 * Checks that a grouping with no keys and a sum2 aggregate on the int column x declares the column
 * x_sum in the output schema. Grouper2 derives that schema from the input schema.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.datasets.Type;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNotNull;

class Grouper2Test {

    @Test
    void sum2DeclaresTheSumColumnItComputes() throws Exception {
        Schema input = new Schema();
        input.addColumn("x", Type.INT);
        GroupingValue value = new GroupingValue();
        value.column = "x";
        value.sum2 = true;
        Grouper2 grouper = new Grouper2(List.of(), List.of(value), null, null, null, null);

        assertNotNull(grouper.getOutputSchema(input).getColumn("x_sum"));
    }
}
