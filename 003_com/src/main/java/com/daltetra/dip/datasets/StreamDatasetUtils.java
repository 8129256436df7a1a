/*
 * Helpers that rewind a stream split and check whether it holds data by opening the first stream's
 * decompressed head, then rewinding and closing it.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class StreamDatasetUtils {
    /**
     * A null split is ignored, so callers need not check first.
     */
    public static void resetSplit(StreamsInputSplit split) {
        if (split != null) {
            split.reset();
        }
    }
    
    public static boolean isStreamEmpty(StreamsInputSplit split) throws Exception {
        if (split == null) {
            logger.info("Split null, dataset empty");
            return true;
        }
        
        EnrichedInputStream stream = split.nextStream();
        if (stream == null) {
            logger.info("Stream null, dataset empty");
            return true;
        }

        // Only a head of the stream is requested, with limit 1000, so the check does not
        // decompress the whole stream.
        InputStream is = stream.decompressedHeadStream(1000);
        
        // The split is reset before the null check, so it is rewound on both outcomes and later
        // readers start again from the first stream.
        split.reset();

        if (is == null) {
            logger.info("Stream null, dataset empty");
            return true;
        }

        logger.info("Got it, closing");
        IOUtils.closeQuietly(is);
        logger.info("Close done");
    	return false;
    }
    
    private static Logger logger = Logger.getLogger("dku.datasets");
}
