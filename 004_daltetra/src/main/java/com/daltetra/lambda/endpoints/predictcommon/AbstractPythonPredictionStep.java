/*
 * Turns a pipeline message into a column-oriented JSON payload for a prediction step, and maps
 * that step's answers back onto the original rows. toRecords skips rows that already carry an
 * ignore reason. toResponse puts those rows back as ignored items, so both methods rely on
 * prePredictIgnoreReasons staying aligned with the table rows.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class  AbstractPythonPredictionStep  implements PredictionStep {
    /**
     * Raw output of a prediction step. toResponse reads all regression items first, then all
     * classification items, as one sequence covering the non-ignored rows in order.
     */
    public static class InternalPredictionResponse {
        public List<PredictionResponse.RegressionResponseItem> regression = new ArrayList<>();
        public List<PredictionResponse.ClassificationResponseItem> classification = new ArrayList<>();
        public long execTimeUS;
    }

    public static class PreparedRecords {
        public JsonObject obj;
        /**
         * Number of cells written, counted once per column for each non-ignored row.
         */
        public int serialized;
        /**
         * Stays null when the message has no API key.
         */
        public String usedAPIKey;
    }

    protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> schemaMap) {
        PreparedRecords out = new PreparedRecords();
        JsonObject obj = new JsonObject();

        JsonObject columns = new JsonObject();

        int serializedCells = 0;

        // Builds one array per column. The ignore check runs inside the column loop, so every
        // column skips the same rows and all arrays end up the same length.
        for ( MemColumn memCol : message.table.columnsList) {
            JsonArray arr = new JsonArray();

            int rowIdx = 0;
            for (MemRow row : message.table.rows) {

                if (message.prePredictIgnoreReasons.get(rowIdx) != null) {
                    logger.info("Not serializing row " + rowIdx);
                    rowIdx += 1;
                    continue;
                }
                SchemaColumn sc = schemaMap == null ? null : schemaMap.get(memCol.getName());
                String v = row.get(memCol);

                if (v == null) {
                    // Casting null to Boolean selects Gson's add(Boolean), which stores a JSON
                    // null.
                    arr.add((Boolean)null);
                } else if (StringUtils.isNotBlank(v) && (sc != null && sc.getType().isFloatingPoint())) {
                    Double d = DKUDoubles.tryParse(v);
                    if (d == null) {
                        arr.add((Boolean)null);
                    } else {
                        // The parsed double is re-printed with Double.toString, so a value that
                        // parses to 2 is sent as "2.0".
                        arr.add(new JsonPrimitive(d.toString()));
                    }
                } else {
                    arr.add(new JsonPrimitive(v));
                }
                // Example: 3 columns and 4 rows, one of them ignored, give 9 serialized cells.
                serializedCells++;

                rowIdx += 1;
            }

            columns.add(memCol.getName(), arr);
        }

        obj.add("records", columns);

        out.obj = obj;
        out.serialized = serializedCells;
        if (message.apiKey != null) {
            out.usedAPIKey = message.apiKey.key;
        }
        return out;
    }

    protected PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
        PredictionResponse ret = new PredictionResponse();
        List<PredictionResponse.PredictionResponseItem> resultItems = new ArrayList<>();
        resultItems.addAll(iret.regression);
        resultItems.addAll(iret.classification);

        int idxInResultItems = 0;
        // Walks the original row positions and takes the next predicted item for each non-ignored
        // row. Example: reasons [null, R, null] with items [a, b] give [a, ignored R, b]. If there
        // are fewer items than non-ignored rows, ArrayList.get throws IndexOutOfBoundsException.
        for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
            if (message.prePredictIgnoreReasons.get(i) != null) {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                ret.results.add(item);
            } else {
                ret.results.add(resultItems.get(idxInResultItems));
                idxInResultItems++;
            }
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
