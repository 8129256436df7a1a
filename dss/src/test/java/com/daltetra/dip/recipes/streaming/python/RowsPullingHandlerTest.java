/*
 * Drives RowsPullingHandler over a recipe with two streaming inputs of a test endpoint type, one
 * replayable and one not, and two checkpoints that each hold an offset for both inputs. The
 * registered meta hands out shared pullers that never yield rows, so the handler has to get
 * through replay with no data at all. The test passes only if the row queue drains to null within
 * the timeout and the live puller was asked for rows.
 */
package com.daltetra.dip.recipes.streaming.python;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.Replayable;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pulling side of a continuous Python recipe, replaying stored checkpoints over its streaming inputs.
 */
public class RowsPullingHandlerTest {

    /** An input at its end: every pull finds no more rows. A replayable one can be read again from an offset. */
    static class EndedPuller implements StreamingEndpointSimplePuller {
        /**
         * Written by whichever thread pulls and read by the test thread, hence volatile.
         */
        volatile boolean pulled;
        public void init(ColumnFactory cf, RowFactory rf, Schema schema, JsonElement state) {}
        /**
         * Every call reports no rows, and the flag records that a pull reached this input.
         */
        public RowsPulled next() { pulled = true; return null; }
        public void setLimit(JsonElement limit) {}
        public void close() {}
    }

    static class ReplayableEndedPuller extends EndedPuller implements Replayable {
        /**
         * Every pair of offsets compares as equal, the current offset is null and seeking ignores
         * its target, so replay of this input yields nothing to wait for.
         */
        public int compareOffsets(JsonElement state1, JsonElement state2) { return 0; }
        public JsonElement getCurrentOffsets() { return null; }
        public void seekTo(JsonElement state) {}
    }

    /**
     * Shared static instances let the test inspect the puller the handler was given; the flag is
     * never reset, so it persists for the life of the JVM.
     */
    static final EndedPuller LIVE = new EndedPuller();
    static final EndedPuller REPLAYABLE = new ReplayableEndedPuller();

    static class TestEndpointMeta extends StreamingEndpointMeta {
        /**
         * Endpoints built by the test's computables carry this type string, which is how the
         * registry routes them to this meta.
         */
        public String getType() { return "RowsPullingHandlerTest"; }
        public Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass() { return null; }
        public void fillManagedParams(StreamingEndpoint endpoint, DSSConnection connection, String connectionName) {}
        public void fillCopyParams(StreamingEndpoint endpoint) {}
        public StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint endpoint, ColumnFactory cf, WarningsContext warnings) { return null; }
        public StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint endpoint, boolean reallyStop) {
            // The endpoint id is the smart name passed to the computables' get, so the input named
            // live gets the plain puller and every other input gets the replayable one.
            return "live".equals(endpoint.id) ? LIVE : REPLAYABLE;
        }
        public void checkUsability(AuthCtx authCtx, StreamingEndpoint endpoint) {}
        public <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx authCtx, String projectKey, StreamingEndpoint endpoint, Class<T> clazz) { return null; }
    }

    @Test
    public void replayingTwoCheckpointsWithANonReplayableInputPassesBothGates() throws Exception {
        // Registration is global and must precede startPull, since the handler builds its pullers
        // from the registered metas.
        StreamingEndpointsRegistry.register(new TestEndpointMeta());
        // Resolves any ref, in any project, to a streaming endpoint of the test type.
        ComputableFromRefService computables = new ComputableFromRefService() {
            @Override
            public FlowComputable get(String projectKey, String smartName) {
                StreamingEndpoint endpoint = new StreamingEndpoint(projectKey, smartName);
                endpoint.type = "RowsPullingHandlerTest";
                return new FlowStreamingEndpoint(endpoint);
            }
        };
        SerializedRecipe recipe = new SerializedRecipe();
        recipe.addInput("main", "replayable");
        recipe.addInput("main", "live");
        recipe.params = new ContinuousPythonRecipeParams();
        // Offsets are keyed as project key, dot, input name, matching project P given to the
        // handler; the live input gets offsets too even though its puller cannot seek.
        List<FunctionCheckpoint> checkpoints = List.of(
                new FunctionCheckpoint(1, 1).withOffset("P.replayable", 10).withOffset("P.live", "a"),
                new FunctionCheckpoint(2, 1).withOffset("P.replayable", 20).withOffset("P.live", "b"));

        RowsPullingHandler handler = new RowsPullingHandler(null, "P", recipe, checkpoints, computables, () -> {});
        handler.startPull();
        try {
            // The first gate ends at the second checkpoint, the last one is open: reading stops once both are passed.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // A null from takeRowsToProcess ends the drain; the preemptive timeout turns a
                // handler stuck at a gate into a failure instead of a hung build.
                while (handler.takeRowsToProcess() != null) {
                }
            });
            assertTrue(LIVE.pulled, "the live input is read in the open gate");
        } finally {
            // Runs even when the drain times out or an assertion fails, so pulling is stopped
            // before the test ends.
            handler.stopPull();
        }
    }
}
