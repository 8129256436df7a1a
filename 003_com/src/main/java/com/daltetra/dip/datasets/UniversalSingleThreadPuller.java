/*
 * Turns the push-style reader into a pull-style RowInputStream by running the push on a new thread
 * that feeds a bounded queue. pull starts that thread and returns the Stream at once. The pushing
 * thread blocks in emitRow while 2000 entries are waiting, and the consumer blocks in next until
 * an entry arrives.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class UniversalSingleThreadPuller {

    public static class Stream implements RowInputStream, ProcessorOutput {

        /**
         * Queue entry: a set e reports a failure, a set row is data, and an entry with both null
         * marks the end of the stream.
         */
        public static class RowOrPoison {
            Row row;
            Exception e;
        }

        private LinkedBlockingQueue<RowOrPoison> queue = new LinkedBlockingQueue<>(2000);

        /**
         * Volatile because cancel and emitRow may run on different threads.
         */
        private volatile boolean cancelled;

        @Override
        public void emitRow(Row r) throws InterruptedException {
            // Throwing here stops the pushing thread's read after a cancel instead of refilling
            // the queue.
            if (cancelled) {
                throw new InterruptedException("Stream cancelled");
            }
            RowOrPoison rop = new RowOrPoison();
            rop.row = r;
            queue.put(rop);
        }

        public void fail(Exception e) throws InterruptedException {
            RowOrPoison rop = new RowOrPoison();
            rop.e = e;
            queue.put(rop);
        }

        @Override
        public void lastRowEmitted() throws InterruptedException {
            logger.debug("pull background thread: ending queue,  cursize="+queue.size());
            RowOrPoison rop = new RowOrPoison();
            queue.put(rop);
        }

        @Override
        public void cancel() throws InterruptedException {
            logger.debug("pull background thread: cancel queue,  cursize="+queue.size());
            cancelled = true;
            // Clearing drops pending rows and frees room, so a producer blocked in put can return
            // and then hit the cancelled check.
            queue.clear();
        }

        @Override
        public void setMaxMemoryUsed(long size) {}


        @Override
        public Row next() throws Exception {
            // Blocks until the pushing thread adds an entry; after the end marker nothing more is
            // queued, so callers must stop at the first null.
            RowOrPoison r = queue.take();
            if (r.e != null) {
                throw new IOException("Reading data failed",r.e);
            }
            if (r.row == null) {
                logger.info("End of stream reached");
            }
            return r.row;
        }
    }

    public static RowInputStream pull(final AuthCtx authCtx, final Dataset dataset, final StreamableDatasetSelection selection, final ColumnFactory cf){
        return pull(authCtx, dataset , selection, cf, null);
    }

    /**
     * wc may be null, as the shorter overload passes.
     */
    public static RowInputStream pull(final AuthCtx authCtx, final Dataset dataset, final StreamableDatasetSelection selection, final ColumnFactory cf, final WarningsContext wc){
        final Stream stream = new Stream();
        final StreamRowFactory rf = new StreamRowFactory();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("pull background thread starting for " + dataset.getName());
                    try {
                        UniversalSingleThreadPusher.push(authCtx, dataset, selection, stream, cf, rf, wc);
                    } catch (Exception e){
                        logger.error("Error in pull background thread, aborting push", e);
                        stream.fail(e);
                    } catch (Throwable e) {
                        stream.fail(new Exception(e.getMessage(), e));
                    }
                    // Queued after both success and failure, so a consumer that goes on reading
                    // after a failure entry still reaches the end.
                    stream.lastRowEmitted();
                    logger.info("pull background thread finished for " + dataset.getName());
                } catch (Throwable t) {
                    logger.error("Unexpected error in pull background thread, expect issues", t);
                }

            }
        };
        Thread t = new Thread(r);
        t.start();
        return stream;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.pull");
}
