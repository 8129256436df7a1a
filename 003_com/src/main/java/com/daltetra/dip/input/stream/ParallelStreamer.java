/*
 * Spreads the files of a set of partitions over a fixed number of runners through one bounded
 * blocking queue. run() queues each bucket path with its partition, then one poison entry per
 * thread, and waits on this object until every runner has reported finishing. Each SplitRunner
 * from getRunner takes queued paths one at a time and opens them through the dataset handler. The
 * runners therefore have to be driven from other threads while run() blocks.
 */
package com.daltetra.dip.input.stream;

import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.partitioning.FileBucket;
import com.daltetra.dip.partitioning.FilePartition;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ParallelStreamer {
    private AbstractFSDatasetHandler handler;
    private List<FilePartition> partitions;
    private int nthreads;
    private LinkedBlockingQueue<PathAndPartition> queue;
    
    static class PathAndPartition {
        FSPath path;
        FilePartition partition;
    }
    
    public class SplitRunner extends StreamsInputSplit {
        private boolean done;
        
        public String getDesc() {
            return null;
        }
        
        /**
         * Counts a runner that stops before the poison as finished, so run() is not left waiting
         * for it; after the poison has been taken this does nothing.
         */
        public void cancel() {
            if (!done) {
                runnerFailed();
            }
        }
        
        public EnrichedInputStream nextStream() throws IOException, InterruptedException, DKUSecurityException, CodedException {
            PathAndPartition pandp;
            try {
                // The very long timeout amounts to waiting until an entry arrives; an interrupt
                // restores the thread's interrupt flag and is rethrown as an IOException.
                pandp = queue.poll(1000, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            // Any null path ends this runner, the shared poison as well as a null bucket path;
            // returning null tells the caller no streams remain.
            if (pandp.path == null) {
                logger.info("Split runner done");
                done = true;
                runnerDone();
                return null;
            } else {
                logger.info("Split runner has work to do : " + pandp.path.path());
                return handler.getStream(pandp.path, pandp.partition);
            }
        }
        
        public void reset() {
            throw new IllegalArgumentException("Parallel stream split is not resetable");
        }
    }
    
    public ParallelStreamer(AbstractFSDatasetHandler handler, List<FilePartition> partitions, int nthreads) {
        this.partitions = partitions;
        this.nthreads = nthreads;
        this.handler = handler;
        int totalFiles = 0;
        for (FilePartition fp : partitions) {
            totalFiles += fp.getNbFiles();
            logger.debug("ADD PARTITION " + fp + " files: " + fp.getNbFiles());
        }
        // Room for every file counted by getNbFiles plus one poison per thread: 2 partitions of 10
        // files and 4 threads give capacity 24.
        this.queue = new LinkedBlockingQueue<PathAndPartition>(totalFiles + nthreads);
    }
    
    private static final PathAndPartition poison = new PathAndPartition();

    public void run() throws Exception {
        for (FilePartition fp : partitions) {
            for (FileBucket fb : fp.buckets) {
                for (FSPath p : fb.paths) {
                    PathAndPartition pandp = new PathAndPartition();
                    pandp.path = p;
                    pandp.partition = fp;
                    if (p != null) {
                        logger.debug("Offering " + p.path() + " for runners to take");
                    }
                    queue.put(pandp);
                }
            }
        }
        
        logger.info("Offering poison");
        for (int i = 0; i < nthreads; ++i) {
            queue.put(poison);
        }
        
        logger.info("Done offering, waiting for all runners to finish");
        
        synchronized(this) {
            while (doneRunner < nthreads) {
                logger.info("Have " + doneRunner + " done - nthreads " + nthreads);
                wait();
            }
        }
        logger.info("Parallel streamer done");
    }

    private int acquiredRunners;
    
    public synchronized SplitRunner getRunner(int runner) {
        assert(runner < nthreads);
        // Both limits are checked only when assertions are enabled.
        assert(acquiredRunners < nthreads);
        acquiredRunners ++;
        return new SplitRunner();
    }
    
    /**
     * Guarded by this object's monitor; both runnerDone and runnerFailed raise it and wake run().
     */
    int doneRunner = 0;
    
    private synchronized void runnerDone() {
        doneRunner++;
        this.notifyAll();
    }
    
    private synchronized void runnerFailed() {
        doneRunner++;
        this.notifyAll();
    }
    
    private static Logger logger = Logger.getLogger("dku.flow.stream");
}
