/*
 * Checks that a GEO fuzzy match selects a point well inside its threshold away from the equator.
 * The candidate is registered with addJoinValues, and it must then appear among the nodes that
 * searchValidNodes returns for the other point.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.selectionexecutors;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.DistanceType;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.FuzzyMatchDesc;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.builtinengine.selector.Node;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class KDSelectionExecutorTest {

    @Test
    void geoCandidateWithinThresholdAwayFromEquatorIsSelected() {
        // 100 km threshold; at latitude 60 the two points are 1.5 degrees of longitude (about 83 km) apart.
        KDSelectionExecutor executor = new KDSelectionExecutor(List.of(new FuzzyMatchDesc(DistanceType.GEO, 100)));
        // addJoinValues returns the nodes it created for the value; get(0) takes the one for this
        // point.
        Node candidate = executor.addJoinValues("POINT(1.5 60)").get(0);

        assertTrue(executor.searchValidNodes(List.of("POINT(0 60)")).contains(candidate));
    }
}
