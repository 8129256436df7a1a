/*
 * Copies rows from one streaming endpoint to another, with no recorded state and no checkpoints.
 * `run` obtains the target's simple writer from the endpoints registry and initializes it. It then
 * builds a pusher on the source and lets it push rows into the inner consumer, which hands each
 * row to that writer. After the pusher returns, `run` post-processes the writer. `abort`
 * interrupts the pusher once it exists.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusherFactory;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

public class SimpleSEToSECSyncRecipeExecutor implements CSyncExecutor {

    private final StreamingEndpoint source;
    private final StreamingEndpoint target;
    /**
     * Set by run before the pusher starts, and used by the consumer for each row.
     */
    private StreamingEndpointSimpleWriter outputAppender;
    private StreamingEndpointSimplePusher driver;

    public SimpleSEToSECSyncRecipeExecutor(StreamingEndpoint source, StreamingEndpoint target)
    {
        SpringUtils.getInstance().autowire(this);
        this.source = source;
        this.target = target;
    }

    class SimpleSyncConsumer implements StreamingEndpointSimpleConsumer {
        @Override
        public void onRow(Row row) throws Exception {
            // Logs every row and its content at info level.
            logger.info("Append row: " + row);
            outputAppender.processRow(row);
        }
        @Override
        public void onNewState(String state) throws Exception {}
    }

    @Override
    public void run(AuthCtx authCtx) throws Exception {

        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        WarningsContext wc = new WarningsContext();
        // Built with the same column factory that the pusher's rows use.
        outputAppender = StreamingEndpointsRegistry.getMeta(target).getSimpleWriter(authCtx, target, scf, wc);
        // Initialized before any row can reach processRow.
        outputAppender.init();

        driver = new StreamingEndpointSimplePusherFactory().build(authCtx, source, false);

        SimpleSyncConsumer consumer = new SimpleSyncConsumer();

        // A null start state, since this executor keeps no recorded position.
        driver.run(consumer, null, scf, srf, source.schema);

        // Reached only when driver.run returns normally; if it throws, postProcess is skipped.
        outputAppender.postProcess();
    }

    @Override
    public void abort() {
        if (driver != null) {
            driver.interrupt();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.setodatasetsync.simple");
}
