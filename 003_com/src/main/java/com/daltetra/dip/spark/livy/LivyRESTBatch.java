/*
 * Submits a Spark batch to a Livy REST server when constructed, then tracks it by polling every
 * five seconds. waitForCompletion streams the log to the subscriber set by setLogTo. It then
 * reports the job's error.json if one exists, or a coded error when the final state is not
 * "success". cancel and close share the finished flag, so after one cancel the delete request and
 * the Yarn kill are not sent again.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LivyRESTBatch extends LivyRESTObject implements AutoCloseable {

    public static class Batch {
        public int id;
        public String appId;
        public Map<String, String> appInfo;
        public List<String> log;
        public String state;
    }

    public LivyRESTBatch(LivyRESTClient client, JsonObject batchRequest) throws IOException {
        super(client);

        logger.info("Create batch on Livy " + JSON.json(batchRequest));
        // The POST response is kept as the Batch, and its id is the one every later state, log and
        // delete request uses.
        batch = client.post("/batches", batchRequest, Batch.class);
    }

	public void setLogTo(DKUtils.LineSubscription logTo) {
		this.logTo = logTo;
	}

	@Override
    protected String urlRoot() {
        return "/batches";
    }

    @Override
    protected int getId() {
        return batch.id;
    }

    public void waitForBatch() throws IOException, InterruptedException {
        // waitForYarnStart returns as soon as an application id is reported or the state is
        // finished. Reaching a finished state here means the batch ended before starting, so it is
        // an error even for "success".
        current = waitForYarnStart(null);
        if (isFinished(current.state)) {
            throw new IOException("Failed to start Livy, state is " + current.state);
        }
    }

    public void waitForCompletion(SparkJobHelper.SparkJobContext context) throws Exception {
        current = waitForYarnStart(logTo);
        while (!isFinished(current.state)) {
            eatLog(logTo);
            Thread.sleep(5000);
            current = client.get("/batches/" + batch.id + "/state", ObjectState.class);
        }
        logger.info("Batch ended with state " + JSON.json(current));

        // Look for an eventual error.json file
        File errorFile = new File(context.getLocalRunDir(), "error.json");
        // A serialized error written by the job takes precedence over the Livy state, even when
        // that state is "success".
        if (errorFile != null && errorFile.exists()) {
            throw new APIError.SerializedErrorException(JSON.parseFile(errorFile, SerializedError.class));
        }

        if (!isSuccess(current.state)) {
			String possibleCause = "";
			    // If no application id was sniffed but the log showed a ClassNotFoundException for
			    // the job's own classes, the job's jars were not found where it ran. A sniffed id
			    // instead points the user to the Yarn logs.
			    if(StringUtils.isBlank(sniffedAppId) && sniffedDssJarsNotFound) {
			    	possibleCause = ". The Livy server may be using a different spark master (yarn-client vs. yarn-cluster)";
			    } else if(StringUtils.isNotBlank(sniffedAppId)) {
			    	possibleCause = " Check Yarn logs";
			    }
            throw new CodedIOException(SparkCodes.ERR_SPARK_LIVY_JOB_FAILED, "Livy batch was not succesful (" + current.state + ")." + possibleCause);
        }
    }

    @Override
    protected boolean isFinished(String state) {
        Set<String> finishedStates = Sets.newHashSet("error", "dead", "success");
        return finishedStates.contains(state);
    }

    private boolean isSuccess(String state) {
        Set<String> successStates = Sets.newHashSet("success");
        return successStates.contains(state);
    }


    /** Called by the creator of the LivyREST object, to interrupt the creation or running of the batch */
    public void cancel() {
        // The log is eaten before the delete so lines written up to the cancel are kept. A failed
        // delete still falls through to the Yarn kill.
        if (!finished) {
            try {
				eatLog(logTo);
                client.delete("/batches/" + batch.id);
            } catch (IOException e) {
                logger.warn("Failed to interrupt batch " + batch.id, e);
            }
            killSniffedAppIdIfNeeded();
            finished = true;
        }
    }

    @Override
    public void close() throws Exception {
        if (!finished) {
            cancel();
        }
    }

    private final Batch batch;

    private boolean finished = false;
	private DKUtils.LineSubscription logTo = null;

    private static Logger logger = Logger.getLogger("dip.livy.rest.batch");
}
