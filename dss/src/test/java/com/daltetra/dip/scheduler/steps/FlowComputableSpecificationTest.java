/*
 * Builds a DATASET build target whose project key is only a space and checks that the job output
 * and the reverse starting point both use the project key passed in, "SCENARIO".
 */
package com.daltetra.dip.scheduler.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.graph.FlowComputable;

import org.junit.jupiter.api.Test;

/** Where a build step's target lives: a blank project key means the scenario's project. */
class FlowComputableSpecificationTest {

    @Test
    void aBlankProjectKeyBuildsInTheScenarioProject() {
        // A blank but non-empty key, so it must count as blank and not only as null or "".
        FlowComputableSpecification spec = new FlowComputableSpecification()
                .withType(FlowComputable.FCType.DATASET).withProjectKey(" ").withItemId("sales");

        JobDef.JobOutput output = spec.buildOutput("SCENARIO");
        assertEquals("SCENARIO", output.targetDatasetProjectKey);
        assertEquals("sales", output.targetDataset);
        assertEquals("SCENARIO", spec.buildReverseStartingPoint("SCENARIO").projectKey);
    }
}
