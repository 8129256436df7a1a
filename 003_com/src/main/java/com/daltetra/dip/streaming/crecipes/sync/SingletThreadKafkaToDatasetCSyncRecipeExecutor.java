/*
 * Reads one Kafka topic on a single thread and appends each record to a dataset as a row,
 * checkpointing per-partition offsets in the dataset's stream writer. `run` builds consumer
 * properties from the connection and the endpoint params, subscribes, and restores offsets from
 * the writer's recorded JSON state if there is one. It then loops: poll, turn key and value into a
 * row, advance the offsets, append the rows, and checkpoint when the time or row threshold is
 * passed. Kafka auto-commit is off, so the checkpointed state is where restored positions come
 * from. `abort` only sets a flag that the loop checks once per poll.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatDeserializer;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaFormatsFactory;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaRecordedState;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.annotation.Autowired;

public class SingletThreadKafkaToDatasetCSyncRecipeExecutor implements CSyncExecutor {

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Maps each partition to the next offset to read; serialized as JSON for each checkpoint.
     */
    private KafkaRecordedState currentState;

    private final String recipeFullId;
    private final Dataset target;
    private final StreamingEndpoint source;
    private final long checkpointInterval;
    private final long checkpointMaxRows;
    /**
     * Expanded in the constructor with the constructor's auth context, so topic, formats and
     * consumer settings are fixed for the life of the executor.
     */
    private final KafkaStreamingEndpointParams params;
    /**
     * Written by abort and read by the poll loop; volatile so the write is visible to the loop's
     * thread.
     */
    private volatile boolean aborted = false;

    public SingletThreadKafkaToDatasetCSyncRecipeExecutor(
                                                          AuthCtx authCtx, String recipeFullId, StreamingEndpoint source, Dataset target,
                                                          long checkpointInterval, long checkpointMaxRows) {
        SpringUtils.getInstance().autowire(this);
        this.checkpointMaxRows = checkpointMaxRows;
        this.checkpointInterval = checkpointInterval;
        this.source = source;
        this.target = target;
        this.recipeFullId = recipeFullId;
        this.params = StreamingEndpointsRegistry.getMeta(source).getExpandedParams(authCtx, source.projectKey, source, KafkaStreamingEndpointParams.class);
    }

    StreamWriter writer;

    @Override
    public void run(AuthCtx authCtx) throws Exception {

        KafkaConnection conn = (KafkaConnection) connectionsDAO.getConnection(authCtx, params.connection);

        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, target)) {
        String sourceId = "dss_csync_" + recipeFullId;
        writer = StreamWriterFactory.build(authCtx, dh, sourceId, 0);

        KafkaFormatDeserializer deserializer = KafkaFormatsFactory.getDeserializer(params.formatType, params.formatParams);
        KafkaFormatDeserializer keyDeserializer = KafkaFormatsFactory.getDeserializer(params.keyFormatType, params.keyFormatParams);
        // Only checked when assertions are enabled.
        assert (deserializer != null);

        Properties props = conn.buildBasicProperties(authCtx, source.getProjectKey());
        for (SimpleKeyValue prop : params.consumerParams.properties) {
            // Entries with a blank key are skipped, and a null or empty value is stored as "".
            if (!StringUtils.isNotBlank(prop.key)) continue;
            props.put(prop.key, StringUtils.defaultIfEmpty(prop.value, ""));
        }
        // Set after the user properties, so these deserializers and the group id below override
        // any user value for the same keys.
        props.put("key.deserializer", keyDeserializer.getKafkaDeserializer());
        props.put("value.deserializer", deserializer.getKafkaDeserializer());
        // Without a group.id.prefix property, recipe id "P.r" gives group "dss_csync_P.r".
        props.put("group.id", props.getProperty("group.id.prefix", "dss_csync_") + recipeFullId);

        // Offsets are not committed to Kafka; a restart takes its positions from the writer's
        // recorded state.
        props.put("enable.auto.commit", "false");

        try (KafkaConsumer<?,?> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Arrays.asList(params.topic));


            String recordedState = writer.getRecordedState();
            if (recordedState != null) {
                // With subscribe(), partitions are assigned during poll, and Kafka's seek throws
                // on a partition not yet assigned. So one poll runs first, and its records are
                // read again after the seeks below.
                ConsumerRecords<?, ?> firstRecords = consumer.poll(1000);
                currentState = JSON.parse(recordedState, KafkaRecordedState.class);

                // Partitions with no recorded offset are moved back to the first record of this
                // poll, so those records are not skipped. For example, if partition 2 is missing
                // and the poll returned offsets 40 to 60, it seeks to 40.
                for (TopicPartition tp : firstRecords.partitions()) {
                    if (!currentState.recordedOffsets.containsKey(tp.partition())) {
                        consumer.seek(tp, firstRecords.records(tp).get(0).offset());
                    }
                }


                // Recorded values are already last offset + 1, so seeking to them resumes just
                // after the last checkpointed record.
                for (Map.Entry<Integer, Long> krps : currentState.recordedOffsets.entrySet()) {
                    logger.info("Initializing partition: " + krps.getKey() + " offset " + krps.getValue());
                    consumer.seek(new TopicPartition(params.topic, krps.getKey()), krps.getValue());
                }
            } else {
                // With no recorded state, the start position is left to the group's committed
                // offsets or to the consumer's offset reset policy.
                currentState = new KafkaRecordedState();
            }

            StreamColumnFactory scf = new StreamColumnFactory();
            StreamRowFactory srf = new StreamRowFactory();
            // Both deserializers share the factories, so key and value fill columns of the same
            // row.
            keyDeserializer.init(scf, srf, source != null ? source.schema : null);
            deserializer.init(scf, srf, source != null ? source.schema : null);

            Column timestampColumn = null;
            if (StringUtils.isNotBlank(params.timestampColumn)) {
                timestampColumn = scf.column(params.timestampColumn);
            }

            writer.setColumnFactory(scf);

            long lastCheckpoint = System.currentTimeMillis();
            long checkpointSize = 0;

            logger.info("Starting to dequeue");
            // Holds the rows of one poll; cleared at the start of each loop.
            List<Row> buffer = new ArrayList<>();
            // Abort is noticed only between polls. Each poll waits up to 1000 ms, so a stop can
            // lag by about one poll plus the processing of its records.
            while (!aborted) {
                buffer.clear();
                ConsumerRecords<?, ?> records = consumer.poll(1000);
                for (ConsumerRecord<?,?> record: records) {
                    // Skipped tombstones produce no row, but the offset loop below still advances
                    // past them.
                    if (params.consumerParams.ignoreTombstones && record.value() == null) {
                        logger.infoV("Ignoring tombstone record, offset %s", record.offset());
                        continue;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.traceV("Process record p=%s offset=%d key=%s", record.partition(), record.offset(), record.key());
                    }
                    Row row = srf.row();
                    keyDeserializer.deserialize(record.key(), row);
                    deserializer.deserialize(record.value(), row);
                    if (timestampColumn != null) {
                        // The record timestamp is written as an ISO-8601 UTC string.
                        row.put(timestampColumn, DKUDateUtils.isoFormatUTC(record.timestamp()));
                    }
                    buffer.add(row);
                }
                // Update offsets
                for (ConsumerRecord<?,?> record: records) {
                    // Offset + 1 is the next offset to read: a record at offset 41 on partition 0
                    // stores 42. Every polled record is covered, including skipped tombstones.
                    currentState.recordedOffsets.put(record.partition(), record.offset() + 1);
                }
                for (Row row : buffer) {
                    if (logger.isTraceEnabled()) {
                        logger.traceV("Got row: %s", row);
                    }
                    writer.append(row);
                }
                // Only appended rows count toward checkpointMaxRows; skipped tombstones do not.
                checkpointSize += buffer.size();

                long elapsed = System.currentTimeMillis() - lastCheckpoint;
                // Checked after every poll, even an empty one, so an idle topic still checkpoints
                // by time. With an interval of 5000, a poll ending 5200 ms after the last
                // checkpoint triggers one.
                if (elapsed > checkpointInterval || checkpointSize > checkpointMaxRows) {
                    logger.info("Checkpoint on timeout or size : checkpointSize=" + checkpointSize + " elapsed=" + elapsed);
                    writer.checkpoint(JSON.json(currentState));
                    lastCheckpoint = System.currentTimeMillis();
                    checkpointSize = 0;
                }
            }

            // If the only records since the last checkpoint were skipped tombstones,
            // checkpointSize is 0 and their offsets are not saved on exit.
            if (checkpointSize > 0) {
                logger.info("Checkpoint exit");
                writer.checkpoint(JSON.json(currentState));
            }
        }
    }
    }

    @Override
    public void abort() {
        // Only sets the flag; the loop finishes its current poll and then writes the exit
        // checkpoint.
        aborted = true;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.setodatasetsync.kafkast");
}
