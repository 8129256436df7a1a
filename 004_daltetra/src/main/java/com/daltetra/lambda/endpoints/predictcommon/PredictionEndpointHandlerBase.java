/*
 * Shared base for prediction endpoints: init sets up the pipeline pool, the metrics and a subclass
 * hook. The two public predict overloads turn a single or batch query into a feature table and a
 * PipelineMessage. Both pass the message to predictAndLog, which applies the demo-mode query cap,
 * times the subclass predict, stamps the response with service context and, when configured, emits
 * one audit record per result. Subclasses supply pipeline creation and the prediction itself.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.endpoints.pool.PoolCallbacks;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PoolablePipelineWithEnrich>
        extends LambdaEndpointHandler<C> implements PoolCallbacks<P> {


    @Autowired private AuditTrailService auditTrailService;
    @Autowired protected LambdaContext lmContext;

    /**
     * Appended to log lines in the form " (serviceId/endpointId)".
     */
    protected String loggerSuffix;

    protected PipelinePool<P> pool;

    protected Meter requestsMeter;
    protected Meter successRequestMeter;
    protected Timer enrichTimer;
    protected Timer predictTimer;
    protected Timer totalTimer;
    protected boolean demoMode;

    protected boolean destroying = false;

    public PredictionEndpointHandlerBase(C config) {
        super(config);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);
        assert lmContext != null;


        pool = new PipelinePool<P>(this, context.getServiceId(), config.id,
                serverEndpointConfig.pool);

        demoMode = lmContext.isDemoMode();

        loggerSuffix = " (" + context.getServiceId() + "/" + config.id + ")";

        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
        enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
        predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
        totalTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "totalProcessing");

        // Runs after the metrics and logger suffix are set and before pool.init, so any subclass
        // setup done here is in place when the pool is initialised.
        _init(context);

        pool.init();
    }

    protected void _init(ServiceGenContext context) throws Exception {
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint" + loggerSuffix);
        pool.destroy();
    }

    @Override
    public abstract P instantiatePipeline() throws Exception;

    protected abstract PredictionResponse predict(long startTimeN, PipelineMessage message) throws Exception;

    /**
     * Counts every call on this handler since it was created, whether or not demo mode is on.
     */
    private AtomicInteger totalNbQueries = new AtomicInteger();

    private PredictionResponse predictAndLog(long startTimeN, PipelineMessage message) throws Exception {

        // Example: in demo mode the first 20 calls proceed, and the 21st and every later call
        // throws. The counter still increments on the refused calls.
        if (totalNbQueries.incrementAndGet() > 20 && demoMode) {
            throw new SecurityException("Your license does not cover usage of the API node. Please contact Daltetra");
        }

        PredictionResponse resp;
        // The timer covers only the subclass predict, not the context stamping or the audit
        // logging that follow.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(totalTimer)) {
            resp = predict(startTimeN, message);
        }
        resp.apiContext = new ResponseElements.Context();
        resp.apiContext.endpointId = config.id;
        resp.apiContext.serviceId = context.getServiceId();
        resp.apiContext.serviceGeneration = context.getGenerationId();

        LambdaServerConfig.AuditLog auditLog = lmContext.getAuditConfig();
        if (auditLog.logQueries ) {
            try {
                // Checked only when assertions are enabled. The loop also pairs results with
                // itemsToPredict by index, so both lists must be at least as long as the results.
                assert(resp.results.size() == message.prePredictIgnoreReasons.size());
                for (int i = 0; i < resp.results.size(); i++) {
                    MultiplePredictionQuery.Item item =  message.itemsToPredict.get(i);
                    PredictionResponse.PredictionResponseItem result = resp.results.get(i);
                    // Emits one audit record per batch entry, repeating the batch-wide timing and
                    // context on each. Features and results are added only when their own flags
                    // are set.
                    AuditTrailService.EmittableAuditObj geo = auditTrailService.generic("prediction-query")
                            .with("serviceId", context.getServiceId())
                            .with("endpointId", config.id)
                            .with("batchSize", "" + resp.results.size())
                            .with("batchIdx", "" + i)
                            .with("timing", JSON.parse(JSON.json(resp.timing), JsonObject.class))
                            .with("apiContext", JSON.parse(JSON.json(resp.apiContext), JsonObject.class))
                            .with("userContext", item.context);
                    if (auditLog.logInputs) {
                        geo.with("features", item.features);
                    }
                    if (auditLog.logOutputs) {
                        geo.with("result", JSON.parse(JSON.json(result), JsonObject.class));
                    }

                    geo.emit();
                }

            } catch (Exception e) {
                // Audit failures are logged and swallowed, so the caller still gets the
                // prediction.
                logger.warn("failed to log queries", e);
            }
        }

        return resp;
    }


    public PredictionResponse predict(long startTimeN, SinglePredictionQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItems(Lists.newArrayList(query));

        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        message.itemsToPredict.add(query);
        message.table = table;
        // Starts with every row marked for prediction; the list length equals the row count, which
        // toResponse and the audit loop depend on.
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }


        return predictAndLog(startTimeN, message);
    }

    public PredictionResponse predict(long startTimeN, MultiplePredictionQuery query, QueryAPIKey apiKey) throws Exception {
        MemTable table = tableFromItems(query.items);

        PipelineMessage message = new PipelineMessage();
        message.apiKey = apiKey;
        // The batch overload fills the message the same way as the single-item one, keeping items,
        // rows and ignore reasons in the same order.
        message.itemsToPredict.addAll(query.items);
        message.table = table;
        for (int i = 0; i < table.rows.size(); i++) {
            message.prePredictIgnoreReasons.add(null);
        }


        return predictAndLog(startTimeN, message);
    }

    /**
     * Builds one row per query item, in item order, so row i corresponds to item i. Columns are
     * requested by feature name through table.column.
     */
    private MemTable tableFromItems(List<MultiplePredictionQuery.Item> queryItems) {
        MemTable table = new MemTable();
        for (MultiplePredictionQuery.Item item : queryItems) {
            Row row = table.row();
            for (Map.Entry<String, JsonElement> feat : item.features.entrySet()) {
                // JSON null features get no value, so that cell stays unset instead of holding a
                // string.
                if (! feat.getValue().isJsonNull()) {
                    row.with(table.column(feat.getKey()), feat.getValue().getAsString());
                }
            }
            table.appendRow(row);
        }

        // Avoid a table without columns: add a placeholder column filled on every row
        if (table.columns.size() == 0) {
            // Example: a batch of two items whose features are empty or all null yields two rows
            // holding only the placeholder column.
            MemColumn mc = table.column("__dku_no_data_col__");
            for (MemRow row : table.rows) {
                row.put(mc, "__no_data__");
            }
        }

        return table;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.handler");
}
