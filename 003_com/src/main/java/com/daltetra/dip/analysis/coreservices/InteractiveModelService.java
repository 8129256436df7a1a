/*
 * Exposes an interactive model kernel per model: startBackend creates and starts one in a
 * background future, isRunning checks it, and compute_NT sends feature rows to it for scoring.
 * When a preparation script is applied, the incoming JSON rows go into an in-memory table, which
 * is prepared, sent back to the kernel without deleted rows, and the results are then re-expanded
 * to the original row count. One lock on the service instance serializes all kernel compute calls,
 * across every model.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.lambda.endpoints.PreparationStep;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InteractiveModelService {

    @Autowired
    FutureService futureService;

    @Autowired
    InteractiveModelKernelManager kernelManager;

    @Autowired
    MeaningsDAO meaningsDAO;

    @Autowired
    TransactionService transactionService;

    @Autowired
    VariablesService variablesService;

    /**
     * Shared by all models, so only one kernel compute runs at a time in this service; the
     * preparation step in compute_NT runs outside it.
     */
    Lock lock = new ReentrantLock();

    /**
     * Returns at once with a future response; kernel creation and start happen on the future's
     * thread.
     */
    public FutureResponse<Void> startBackend(AuthCtx authCtx, FullModelId fmi) throws Exception {
        return futureService.runFuture(new SimpleFutureThread<Void>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("start_interactive_model_kernel", "Start interactive model kernel");
            }

            @Override
            protected Void compute() throws Exception {
                // Exceptions from createKernel propagate as they are, while failures in start are
                // wrapped below.
                InteractiveModelKernel kernel = kernelManager.createKernel(authCtx, fmi);
                try {
                    kernel.start();
                    return null;
                } catch (Exception e) {
                    throw new RuntimeException("Could not start Python kernel", e);
                }
            }
        }, 0, new TypeToken<FutureResponse<Void>>() {
        });
    }

    /**
     * True only when a kernel exists for this user and model and it has not aborted.
     */
    public boolean isRunning(AuthCtx authCtx, FullModelId fmi) throws Exception {
        InteractiveModelKernel kernel = kernelManager.getKernel(authCtx, fmi);
        return kernel != null && !kernel.isAborted();
    }

    /**
     * Mutates params: with preparation on, its "features" array is replaced by the prepared,
     * undeleted rows before it reaches the kernel. Fails if "features" is missing or not an array
     * of objects.
     */
    public InteractiveKernelResponse.InteractiveKernelResponsePayload compute_NT(AuthCtx authCtx, FullModelId fmi, JsonObject params, boolean applyPreparationScript, InteractiveModelKernel.InteractiveScoreCommandType type) throws Exception {

        MemTable memTable = tableFromJson(params.get("features").getAsJsonArray());

        if (applyPreparationScript) {
            List<UserDefinedMeaning> meaningList;
            // The read transaction is closed before preparation runs, so only the meaning list
            // depends on it.
            try (Transaction transaction = transactionService.beginRead()) {
                meaningList = meaningsDAO.listUnsafe();
            }
            PreparationStep preparationStep = new PreparationStep(fmi.getSessionFolder(), meaningList, variablesService.getContext(fmi.getProjectKey()));
            preparationStep.process(memTable);
            params.add("features", tableToJson(memTable));
        }

        // Looked up after preparation, so a missing kernel is reported only after that work is
        // done.
        InteractiveModelKernel kernel = kernelManager.getKernel(authCtx, fmi);
        if (kernel == null) {
            throw new IllegalStateException("Interactive model kernel is not started for this model");
        }
        // Interruptible, so a waiting caller can be cancelled and gets an InterruptedException
        // instead of blocking.
        lock.lockInterruptibly();
        try {
            InteractiveKernelResponse response = kernel.compute(params, type);

            // The kernel only saw undeleted rows, so its scores and explanations are shifted back
            // to match the input row positions.
            if (applyPreparationScript) {
                if (response.payload.scores != null) {
                    response.payload.scores = addDroppedRows(response.payload.scores, memTable);
                }
                if (response.payload.explanations != null) {
                    response.payload.explanations = addDroppedRows(response.payload.explanations, memTable);
                }
            }

            return response.payload;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Rows flagged deleted are skipped, and each output object has one property per table column
     * in columnsList order.
     */
    private JsonArray tableToJson(MemTable memTable){
        JsonArray result = new JsonArray();
        for (MemRow row : memTable.rows) {
            if (!row.isDeleted()) {
                JsonObject features = new JsonObject();
                for (MemColumn col : memTable.columnsList) {
                    features.addProperty(col.getName(), row.get(col));
                }
                result.add(features);
            }
        }
        return result;
    }

    private static MemTable tableFromJson(JsonArray items) {
        MemTable table = new MemTable();
        for (JsonElement item : items) {
            table.addRowFromJsonObject(item.getAsJsonObject());
        }
        // Runs after all rows are added, so an empty features array still yields a table from
        // addDumbRowsIfEmpty.
        table.addDumbRowsIfEmpty();
        return table;
    }

    /**
     * Walks every input row, putting null where a row is deleted and the next kernel item
     * elsewhere. For rows [kept, deleted, kept] and items [a, b] it gives [a, null, b]. Items must
     * hold exactly one entry per undeleted row; fewer makes get throw.
     */
    private List<JsonElement> addDroppedRows(List<JsonElement> items, MemTable input) {
        List<JsonElement> realignedItems = new ArrayList<>();
        int itemsIdx = 0;
        for (Row row : input.rows) {
            if (row.isDeleted()) {
                realignedItems.add(null);
            } else {
                realignedItems.add(items.get(itemsIdx));
                itemsIdx++;
            }
        }
        return realignedItems;
    }
}
