/*
 * Drives a request and response exchange with a Python kernel over a link: it feeds the kernel
 * input chunks from a RowsSplittingHandler and returns the kernel's output rows to that handler.
 * run keeps a fixed order. It waits for the process, then sends start with the code, schemas,
 * windows and replica data. Next it sends init and waits for the push threads, then sends the
 * output schemas. After that it loops on kernel messages typed data, processed or window. Only one
 * chunk is in flight at a time. On failure, run logs the error, calls notifyError, returns any
 * held chunk to the handler and closes the link through stopHandling.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ContinuousPythonFunctionRunnerThread extends Thread {
    /**
     * Serialized as the first request. Its schemas and window definitions are copied from the
     * handler just before sending.
     */
    public static class StartCommand {
        public int nbReplicas;
        public int replicaIndex;
        public int restartCount;
        public String projectKey;
        public String code;
        public Map<String, Schema> inputSchemas = Maps.newHashMap();
        public Map<String, Long> windowDefinitions = Maps.newHashMap();
    }

    public static class StartResponse {
        public boolean ok;
    }

    public static class InitCommand {
        public boolean doInit;
    }

    public static class InitResponse {
        public boolean ok;
    }

    public static class InitDoneCommand {
        public Map<String, Schema> outputSchemas = Maps.newHashMap();
    }

    public static class InitDoneResponse {
        public boolean ok;
    }

    /**
     * Parsed from a window message. It maps each window name to the index range the kernel wants.
     */
    public static class MoreWorkRequest {
        public String type;
        public Map<String, RowsPullingHandler.IndexRange> windows;
    }

    /**
     * Used for both data and window replies. isPing means no chunk is available yet, and done
     * means the handler produced a chunk without a checkpoint, which ends the loop. inputs and
     * checkpoint are filled only for real data, and windows only for window replies.
     */
    public static class MoreWorkResponse {
        public boolean isPing;
        public boolean done;
        public Map<String, RowsSplittingHandler.InputRowsElement> inputs;
        public Map<String, RowsSplittingHandler.InputWindowElement> windows;
        public FunctionCheckpoint checkpoint;
    }

    public static class WorkDoneRequest {
        public Map<String, List<List<Object>>> outputRows = Maps.newHashMap();
    }

    private final SecretProtectedKernelLink link;
    private final RowsSplittingHandler rowsSplittingHandler;
    private final String code;
    private final String projectKey;
    private final int nbReplicas;
    private final int replicaIndex;
    private final int restartCount;
    private final Runnable notifyError;

    /**
     * Volatile because stopHandling can be reached from run's finally block and from other
     * threads; once it is set, later calls return without closing the link again.
     */
    private volatile boolean closed;

    public ContinuousPythonFunctionRunnerThread(String projectKey, SecretProtectedKernelLink link, String code, RowsSplittingHandler rowsSplittingHandler, int nbReplicas, int replicaIndex, int restartCount, Runnable notifyError) {
        super("cpython-runner-thread");
        this.projectKey = projectKey;
        this.link = link;
        this.code = code;
        this.rowsSplittingHandler = rowsSplittingHandler;
        this.nbReplicas = nbReplicas;
        this.replicaIndex = replicaIndex;
        this.restartCount = restartCount;
        this.notifyError = notifyError;
    }

    @Override
    public void run() {
        // Holds the chunk sent to the kernel but not yet answered by a processed message. It is
        // declared outside the try so that the finally block can return it.
        RowsSplittingHandler.InputRowsBatch current = null;
        try {
            // wait for kernel to have started
            link.waitForProcess(5 * 60 * 1000);

            StartCommand startCommand = new StartCommand();
            startCommand.projectKey = this.projectKey;
            startCommand.code = this.code;
            startCommand.inputSchemas = rowsSplittingHandler.getInputSchemas();
            startCommand.windowDefinitions = rowsSplittingHandler.getWindowDefinitions();
            startCommand.nbReplicas = this.nbReplicas;
            startCommand.replicaIndex = this.replicaIndex;
            startCommand.restartCount = this.restartCount;
            link.sendRequest(startCommand);
            StartResponse started = link.receiveJsonResponse(StartResponse.class);
            if(!started.ok) {
                throw new Exception("Kernel started didn't return ok status");
            }

            {
                InitCommand initCommand = new InitCommand();
                InitResponse inited = null;
                try {
                    // The handler decides whether this thread performs init. The finally block
                    // reports the outcome only in that case. Success is reported only when a
                    // response arrived with ok, so an exception before the response counts as
                    // failure.
                    initCommand.doInit = rowsSplittingHandler.startInitIfNeeded();
                    link.sendRequest(initCommand);
                    inited = link.receiveJsonResponse(InitResponse.class);
                    if(!inited.ok) {
                        throw new Exception("Kernel init didn't return ok status");
                    }
                } finally {
                    if(initCommand.doInit) {
                        rowsSplittingHandler.notifyInit(inited != null && inited.ok);
                    }
                }
            }

            // Waits for the push threads before sending output schemas, so the kernel is told the
            // init phase is over only once they are running.
            rowsSplittingHandler.waitForAllPushThreadsStarted();

            InitDoneCommand initDoneCommand = new InitDoneCommand();
            initDoneCommand.outputSchemas = rowsSplittingHandler.getOutputSchemas();
            link.sendRequest(initDoneCommand);
            InitDoneResponse initDoneResponse = link.receiveJsonResponse(InitDoneResponse.class);
            if(!initDoneResponse.ok) {
                throw new Exception("Kernel init acknoledgment didn't return ok status");
            }

            // notify and communicate
            while(true) {
                JsonObject c = (JsonObject)link.receiveJsonResponse(JsonObject.class);
                // A missing or JSON-null type becomes null. It falls through to the last branch
                // and fails as an unhandled work request of null.
                String type = c.has("type") && !c.get("type").isJsonNull() ? c.get("type").getAsString() : null;
                if("data".equals(type)) {
                    // The protocol allows one chunk in flight, so a second data message before a
                    // processed message is an error.
                    if(current != null) {
                        throw new IllegalStateException("Previous chunk wasn't processed");
                    }

                    MoreWorkResponse workResponse = new MoreWorkResponse();

                    // getChunk has three outcomes. Null gives a ping, a chunk without a checkpoint
                    // gives done, and any other chunk is sent with its inputs and checkpoint.
                    current = rowsSplittingHandler.getChunk();
                    if(current == null) {
                        workResponse.isPing = true;
                    } else if(current.checkpoint == null) {
                        workResponse.done = true;
                    } else {
                        workResponse.inputs = current.inputs;
                        workResponse.checkpoint = current.checkpoint;
                        if(logger.isTraceEnabled()) {
                            logger.trace("  > " + workResponse.inputs.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().rows.size()).collect(Collectors.joining(", ")));
                        }
                    }
                    link.sendRequest(workResponse);
                    // After a done reply, current still holds the chunk that had no checkpoint, so
                    // the finally block passes it back through returnChunk.
                    if(workResponse.done) {
                        break;
                    }
                } else if("processed".equals(type)) {
                    if(current == null) {
                        throw new IllegalStateException("Current chunk hasn't been initialized");
                    }
                    WorkDoneRequest workDone = JSON.parse(c, WorkDoneRequest.class);
                    if(logger.isTraceEnabled()) {
                        logger.trace("  < " + workDone.outputRows.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue().size()).collect(Collectors.joining(", ")));
                    }
                    RowsSplittingHandler.OutputRowsBatch outputBatch = new RowsSplittingHandler.OutputRowsBatch();
                    outputBatch.rows = workDone.outputRows;
                    // Split and index are copied from the chunk being answered, so the handler can
                    // match the output to its input.
                    outputBatch.split = current.split;
                    outputBatch.index = current.index;
                    rowsSplittingHandler.giveProcessed(outputBatch);
                    current = null;
                    // An empty JSON object acknowledges the processed rows before the kernel sends
                    // its next message.
                    link.sendRequest(new JsonObject()); // ok
                } else if("window".equals(type)) {
                    MoreWorkRequest request = JSON.parse(c, MoreWorkRequest.class);
                    MoreWorkResponse workResponse = new MoreWorkResponse();
                    // Window requests leave current untouched, so they may arrive between a data
                    // message and its processed reply.
                    workResponse.windows = rowsSplittingHandler.getWindowForRanges(request.windows);
                    link.sendRequest(workResponse);
                } else {
                    throw new Exception("Unhandled work request " + type);
                }
            }
        } catch(Exception e) {
            logger.error("Failed to communicate with sub-process", e);
            // notifyError is optional; a null callback only skips the notification.
            if(this.notifyError != null) {
                notifyError.run();
            }
        } finally {
            // Do we have a chunk that hasn't been handled properly?
            if(current != null) {
                try {
                    rowsSplittingHandler.returnChunk(current);
                } catch(InterruptedException e) {
                    logger.error("Failed to return last chunk", e);
                    throw new RuntimeException("Failed to return last chunk", e);
                }
            }
            stopHandling();
        }
    }

    /**
     * The closed check makes repeated calls skip closing the link again. A failure to close is
     * only logged.
     */
    public void stopHandling() {
        logger.info("Stop handling closed=" + closed + " on " + this);
        if(this.closed) {
            return;
        }
        this.closed = true;
        try {
            link.close();
        } catch(IOException e) {
            logger.warn("Failed to close link to sub-process", e);
        }
    }

    /**
     * At trace level, the data loop logs per-input row counts sent (">") and per-output row counts
     * received ("<").
     */
    private static final Logger logger = Logger.getLogger("dip.streaming.function.rows.process");
}
