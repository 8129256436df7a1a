/*
 * Ties a remotely run SQL handler to a Livy batch, so closing the remote side deletes that batch
 * through its close method.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.sparksql.RemotedSparkSQLHandler;

import org.apache.log4j.Logger;

public class LivyBatchSparkSQLHandler extends RemotedSparkSQLHandler {
	
    public LivyBatchSparkSQLHandler(String handlerName, LivyRESTBatch batch, ResponderKernelLink theCommLink, SparkJobHelper.SparkJobContext context, String theDBName) throws Exception{
		super(theCommLink, context, theDBName);
		this.batch = batch;
    }
	
	@Override
	protected void closeRemote() {
        try {
            logger.info("Closing batch");
            // Close failures are logged and swallowed, so closing the handler does not throw even
            // if the Livy request fails.
            batch.close();
        } catch (Exception e) {
            logger.warn("Failed to close livy batch", e);
        }
	}
	
	private final LivyRESTBatch batch;
	
	private static Logger logger = Logger.getLogger("dip.livy.remote.livybatch.sparksql");
}
