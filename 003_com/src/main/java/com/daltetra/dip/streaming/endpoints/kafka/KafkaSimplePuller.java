/*
 * Reads rows from every partition of one Kafka topic and keeps a per-partition position so that a
 * run can be resumed, bounded and replayed. init builds a consumer from the connection and
 * endpoint settings, assigns all partitions, snapshots the end and committed offsets, then seeks
 * to a saved state or leaves positions to the consumer settings. Each next() call either replays
 * held-back rows or polls once, decodes key and value into one row, and records offset + 1 for
 * that partition. Records at or past the limit from setLimit are stashed and are offered again
 * when the limit changes. Consumer access is synchronized with close().
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.Replayable;
import com.daltetra.dip.streaming.endpoints.RowWithTimestamp;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.springframework.beans.factory.annotation.Autowired;

public class KafkaSimplePuller implements StreamingEndpointSimplePuller, Replayable {
    /**
     * Filled by the autowire call in the constructor, not by a container creating this object;
     * init reads it, so construction must finish first.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    private final AuthCtx authCtx;
    private final KafkaStreamingEndpointParams params;

    public KafkaSimplePuller(AuthCtx authCtx, KafkaStreamingEndpointParams params) {
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.params = params;
    }

    /**
     * Set once by close() and read outside the lock right after a poll, hence volatile.
     */
    private volatile boolean closed;
    private RowFactory rf;
    private KafkaConsumer<?, ?> kconsumer;
    private Column timestampColumn;

    /**
     * Next offset to read per partition (last delivered offset + 1), or null while a partition has
     * no known position; this is the state handed out with each pull and by getCurrentOffsets.
     */
    private KafkaRecordedState currentState;
    /**
     * Exclusive upper bound per partition, set by setLimit; null means unbounded, and a partition
     * missing from the map is not bounded either.
     */
    private HashMap<Integer, Long> maxOffsets;

    private KafkaFormatDeserializer valueDeserializer;
    private KafkaFormatDeserializer keyDeserializer;

    /**
     * Every partition of the topic, fixed at init; seekTo and the offset snapshots all work on
     * this set.
     */
    private Set<TopicPartition> assigned;
    // Corresponds to the offsets just after the last message per partition
    private Map<Integer, Long> endOffsets;
    // Corresponds to the last committed offsets (hence last processed offsets)
    // per partition
    private Map<Integer, Long> committedOffsets;

    /**
     * A decoded row held back because its offset was at or past the limit, kept with its origin so
     * it can be checked again against a later limit.
     */
    private class StashedRow {
        public Row row;
        public int partition;
        public long offset;
    }

    /**
     * Both flags only ever go from false to true, and are updated at the end of each next().
     */
    private boolean hasPassedEndOffsets = false;
    private boolean hasPassedCommittedOffsets = false;

    /**
     * stashed holds rows read past the limit; setLimit moves them to rewind, and next() offers
     * rewind before polling again.
     */
    private List<StashedRow> stashed = Lists.newArrayList();
    private List<StashedRow> rewind = Lists.newArrayList();

    @Override
    public void init(ColumnFactory cf, RowFactory rf, Schema readSchema, JsonElement previousState)
            throws IOException, DKUSecurityException {
        this.rf = rf;
        // The cast requires the named connection to be a Kafka connection.
        KafkaConnection conn = (KafkaConnection) connectionsDAO.getConnection(authCtx, params.connection);

        valueDeserializer = KafkaFormatsFactory.getDeserializer(params.formatType, params.formatParams);
        keyDeserializer = KafkaFormatsFactory.getDeserializer(params.keyFormatType, params.keyFormatParams);

        assert valueDeserializer != null;

        Properties props = conn.buildBasicProperties(authCtx, null);

        // Endpoint consumer properties are put over the connection's basic ones, so they override
        // them; a blank key is skipped and a null value becomes an empty string.
        for (SimpleKeyValue prop : params.consumerParams.properties) {
            if (StringUtils.isNotBlank(prop.key)) {
                props.put(prop.key, StringUtils.defaultIfEmpty(prop.value, ""));
            }
        }

        timestampColumn = null;
        if (StringUtils.isNotBlank(params.timestampColumn)) {
            timestampColumn = cf.column(params.timestampColumn);
        }

        // Set after the user properties, so the format's deserializer classes replace any user
        // value for these keys.
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, keyDeserializer.getKafkaDeserializer());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, valueDeserializer.getKafkaDeserializer());

        // A new group id on every init: the group.id.prefix property (default dss_consumer-)
        // followed by the current time in milliseconds, so the committed offsets read below belong
        // to this new group.
        props.put(ConsumerConfig.GROUP_ID_CONFIG,
                props.getProperty("group.id.prefix", "dss_consumer-") + System.currentTimeMillis());
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");

        kconsumer = new KafkaConsumer<>(props);

        assigned = Sets.newHashSet();
        // Partitions are assigned by hand rather than through group subscription, so this one
        // consumer reads the whole topic.
        for (PartitionInfo partitionInfo : kconsumer.partitionsFor(params.topic)) {
            assigned.add(new TopicPartition(params.topic, partitionInfo.partition()));
        }

        kconsumer.assign(assigned);
        logger.info("Consumer was assigned partitions "
                + assigned.stream().map(t -> Integer.toString(t.partition())).collect(Collectors.joining(", ")));

        endOffsets = Maps.newHashMap();
        committedOffsets = Maps.newHashMap();

        // Snapshot of the offsets just past the last message at init; it is not refreshed, so
        // setLimit(EOS) and hasPassedEndOffsets refer to the end as it was at this point.
        for (Entry<TopicPartition, Long> e : kconsumer.endOffsets(assigned).entrySet()) {
            endOffsets.put(e.getKey().partition(), e.getValue());
        }

        for (TopicPartition topicPartition : assigned) {
            OffsetAndMetadata committed = kconsumer.committed(topicPartition);
            // A partition with no committed offset counts as committed at 0, so it is passed as
            // soon as it has any recorded offset.
            committedOffsets.put(topicPartition.partition(), committed != null ? committed.offset() : 0);
        }

        logger.info("Current end offsets are " + endOffsets.entrySet().stream()
                .map(entry -> String.format("%d -> %d", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", ")));

        logger.info("Current committed offsets are " + committedOffsets.entrySet().stream()
                .map(entry -> String.format("%d -> %d", entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(", ")));

        keyDeserializer.init(cf, rf, readSchema);
        // Both formats write into the same rows, and next() calls the key format before the value
        // format.
        valueDeserializer.init(cf, rf, readSchema);

        logger.info("Setting up state");

        // With a saved state, the consumer is moved to it; without one, each partition gets a null
        // entry and next() fills it from the consumer's position once a limit is set.
        if (previousState != null) {
            logger.info("Seek to previous state " + JSON.log(previousState));
            seekTo(previousState);
        } else {
            logger.info("Don't seek (let consumer settings kick in)");
            currentState = new KafkaRecordedState();
            for (int k : endOffsets.keySet()) {
                currentState.recordedOffsets.put(k, null);
            }
        }

        logger.info("Current state " + JSON.log(currentState));
        logger.info("Ready to dequeue");
    }

    @Override
    public void setLimit(JsonElement limit) {
        // EOS is matched by identity as a sentinel; the limit then becomes the end offsets
        // captured at init, not the live end of the topic.
        if (limit == Replayable.EOS) {
            logger.info("Set max offset to endOffsets");
            maxOffsets = Maps.newHashMap(endOffsets);
        } else if (limit != null) {
            logger.info("Set max offset to " + JSON.log(limit));
            maxOffsets = Maps.newHashMap(((KafkaRecordedState) JSON.parse(limit, KafkaRecordedState.class)).recordedOffsets);
        } else {
            logger.info("Unset max offset");
            maxOffsets = null;
        }

        // Rows held back under the old limit may be deliverable under the new one, so they are
        // queued for replay; next() stashes again any that are still at or past the limit.
        rewind.addAll(stashed);
        stashed.clear();
    }

    public boolean hasPassedEndOffsets() {
        return hasPassedEndOffsets;
    }

    public boolean hasPassedCommittedOffsets() {
        return hasPassedCommittedOffsets;
    }

    @Override
    public JsonElement getCurrentOffsets() {
        return JSON.toJsonElement(currentState);
    }

    @Override
    public void seekTo(JsonElement offsets) {
        // BOS and EOS are sentinels matched by identity; after the seek, position() turns each
        // partition's position into a concrete offset so the state never stores a marker.
        if (offsets == Replayable.BOS || offsets == Replayable.EOS) {
            if (offsets == Replayable.BOS) {
                kconsumer.seekToBeginning(assigned);
            } else {
                kconsumer.seekToEnd(assigned);
            }

            currentState = new KafkaRecordedState();
            for (TopicPartition topicPartition : assigned) {
                logger.info("Initialized partition: " + topicPartition.partition());
                currentState.recordedOffsets.put(topicPartition.partition(), kconsumer.position(topicPartition));
            }
        } else {
            // A saved state is applied one partition at a time; partitions absent from it keep the
            // consumer's current position.
            currentState = (KafkaRecordedState) JSON.parse(offsets, KafkaRecordedState.class);

            for (Entry<Integer, Long> krps : currentState.recordedOffsets.entrySet()) {
                logger.info("Initializing partition: " + krps.getKey() + " offset " + krps.getValue());
                kconsumer.seek(new TopicPartition(params.topic, krps.getKey()), krps.getValue());
            }
        }
    }

    /**
     * A second call returns immediately, so both the pusher's interrupt and its finally block can
     * call it.
     */
    @Override
    public synchronized void close() throws Exception {
        // Sets a flag and closes the consumer. A poll in progress finishes first, and next() then throws.
        if (closed)
            return;
        closed = true;
        if (kconsumer != null) {
            kconsumer.close();
        }
    }

    @Override
    public RowsPulled next() throws Exception {
        // With a limit, the pull ends (null) once the recorded state is not behind the limit:
        // current {0:5,1:3} against limit {0:5,1:7} compares as -1 and pulling goes on, and when
        // partition 1 reaches 7 it compares as 0 and null is returned.
        if (maxOffsets != null && !maxOffsets.isEmpty()) {
            synchronized (this) {
                if (closed)
                    throw new Exception("Producer closed");
                // A partition not yet positioned takes the consumer's position, so that a partition
                // that yields no record still reaches the limit.
                for (Entry<Integer, Long> e : currentState.recordedOffsets.entrySet()) {
                    if (e.getValue() == null) {
                        e.setValue(kconsumer.position(new TopicPartition(params.topic, e.getKey())));
                    }
                }
            }
            logger.trace(() -> "compare " + JSON.log(currentState.recordedOffsets) + " to " + JSON.log(maxOffsets));
            if (compareOffsetsMap(currentState.recordedOffsets, maxOffsets) >= 0) {
                logger.info("Reached limit");
                return null;
            }
        }

        RowsPulled pulled = new RowsPulled();
        pulled.rows = Lists.newArrayList();

        // Replayed rows are served in place of a poll for this call; each one delivered moves its
        // partition to offset + 1, exactly as a fresh record would.
        if (!rewind.isEmpty()) {
            logger.info("Replaying " + rewind.size() + " already pulled records");
            for (StashedRow stashedRow : rewind) {

                int partition = stashedRow.partition;
                long offset = stashedRow.offset;
                Row row = stashedRow.row;

                if (maxOffsets != null && maxOffsets.containsKey(partition) && offset >= maxOffsets.get(partition)) {
                    stashed.add(stashedRow);
                    continue;
                }

                pulled.rows.add(row);
                currentState.recordedOffsets.put(partition, offset + 1);
            }
            rewind.clear();
        }

        // A poll happens only when the replay gave no rows, so one call never mixes replayed and
        // newly polled rows.
        if (pulled.rows.isEmpty()) {
            ConsumerRecords<?, ?> records;
            synchronized (this) {
                if (closed)
                    throw new Exception("Producer closed");
                // Holding the lock while polling keeps close() from shutting the consumer in the
                // middle of a poll; the poll waits up to 1000 ms and may return no records.
                records = kconsumer.poll(1000);
            }
            // close() may have run as soon as the lock was released; the polled batch is then not
            // processed.
            if (closed)
                throw new Exception("Producer closed");

            for (ConsumerRecord<?, ?> record : records) {
                // Skipped tombstones below the limit still advance the recorded offset.
                if (params.consumerParams.ignoreTombstones && record.value() == null) {
                    logger.infoV("Ignoring tombstone record, offset %s", record.offset());
                    if (maxOffsets == null || !maxOffsets.containsKey(record.partition())
                            || record.offset() < maxOffsets.get(record.partition())) {
                        currentState.recordedOffsets.put(record.partition(), record.offset() + 1);
                    }
                    continue;
                }

                int partition = record.partition();
                long offset = record.offset();

                // Each record gets a new row, filled first by the key format and then by the value
                // format.
                Row row = rf.row();
                keyDeserializer.deserialize(record.key(), row);
                valueDeserializer.deserialize(record.value(), row);

                if (timestampColumn != null) {
                    // The record timestamp is written as an ISO UTC string into the configured
                    // column, and also stored on rows that can carry a timestamp.
                    row.put(timestampColumn, DKUDateUtils.isoFormatUTC(record.timestamp()));
                }

                if (row instanceof RowWithTimestamp) {
                    ((RowWithTimestamp) row).putTimestamp(record.timestamp());
                }

                if (logger.isTraceEnabled()) {
                    logger.traceV("Process record p=%s offset=%d key=%s", partition, offset, record.key());
                }

                // A record at or past its partition's limit is decoded but held back, and its
                // offset is not recorded, so the state never moves beyond the limit; with limit 7
                // on partition 1, offsets 7 and above are stashed.
                if (maxOffsets != null && maxOffsets.containsKey(partition) && offset >= maxOffsets.get(partition)) {
                    StashedRow stashedRow = new StashedRow();

                    stashedRow.offset = offset;
                    stashedRow.partition = partition;
                    stashedRow.row = row;

                    stashed.add(stashedRow);
                    continue;
                }

                pulled.rows.add(row);
                // Storing the next offset to read means that seeking to this state later resumes
                // right after this record.
                currentState.recordedOffsets.put(partition, offset + 1);
            }
        }

        // Set once every partition's recorded offset is at or past its end offset from init: end
        // {0:10,1:4} with recorded {0:10,1:4} counts 2, which equals the map size.
        if (!hasPassedEndOffsets) {
            int passedOffsets = countOffsetsAfter(currentState.recordedOffsets, endOffsets);
            logger.trace(() -> "passed " + passedOffsets + " end offsets "
                    + currentState.recordedOffsets.entrySet().stream()
                            .map(e -> String.format("%d -> %d", e.getKey(), e.getValue()))
                            .collect(Collectors.joining(", ")));
            if (passedOffsets == endOffsets.size()) {
                hasPassedEndOffsets = true;
            }
        }

        // The same test against the offsets committed at init; the 0 used for a partition without
        // a commit is passed by any recorded offset.
        if (!hasPassedCommittedOffsets) {
            int passedOffsets = countOffsetsAfter(currentState.recordedOffsets, committedOffsets);
            logger.trace(() -> "passed " + passedOffsets + " committed offsets "
                    + currentState.recordedOffsets.entrySet().stream()
                            .map(e -> String.format("%d -> %d", e.getKey(), e.getValue()))
                            .collect(Collectors.joining(", ")));
            if (passedOffsets == committedOffsets.size()) {
                hasPassedCommittedOffsets = true;
            }
        }

        // The state is a serialized copy, so later updates to currentState do not change rows
        // already handed out.
        pulled.state = JSON.toJsonElement(currentState);
        pulled.ack = null;
        return pulled;
    }

    @Override
    public int compareOffsets(JsonElement a, JsonElement b) {
        if (a == null && b == null)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        Map<Integer, Long> aS = ((KafkaRecordedState) JSON.parse(a, KafkaRecordedState.class)).recordedOffsets;
        Map<Integer, Long> bS = ((KafkaRecordedState) JSON.parse(b, KafkaRecordedState.class)).recordedOffsets;
        return compareOffsetsMap(aS, bS);
    }

    /**
     * Gives a partial order: -1 only when a is behind on some partition and ahead on none, 1 for
     * the reverse, and 0 when the two are equal or each is ahead somewhere; a partition present in
     * only one map counts as that map being ahead. Example: a {0:5,1:3} against b {0:5,1:7} gives
     * -1, and a {0:6,1:3} against the same b gives 0.
     */
    private int compareOffsetsMap(Map<Integer, Long> aS, Map<Integer, Long> bS) {
        int aBeforeB = 0;
        int bBeforeA = 0;

        Set<Integer> partitions = Sets.union(aS.keySet(), bS.keySet());

        for (final int p : partitions) {
            if (!aS.containsKey(p)) {
                if (bS.containsKey(p)) {
                    aBeforeB++;
                }
                continue;
            }

            if (!bS.containsKey(p)) {
                bBeforeA++;
                continue;
            }

            Long aOffset = aS.get(p);
            Long bOffset = bS.get(p);
            // A null (not yet positioned) offset sorts before any non-null offset.
            long cmp = (aOffset == null || bOffset == null) ? (aOffset == null ? (bOffset == null ? 0 : -1) : 1) : aOffset - bOffset;
            if (cmp < 0) {
                aBeforeB++;
            } else if (cmp > 0) {
                bBeforeA++;
            }
        }

        if (aBeforeB > 0 && bBeforeA == 0) {
            return -1;
        } else if (aBeforeB == 0 && bBeforeA > 0) {
            return 1;
        } else if (aBeforeB > 0 && bBeforeA > 0) {
            // cannot be compared
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Counts the limit partitions that are passed, meaning the limit is null or the recorded
     * offset is at least the limit; a recorded offset that is missing or null never counts.
     * Example: limit {0:10,1:4} with offsets {0:12,1:null} gives 1.
     */
    private int countOffsetsAfter(Map<Integer, Long> offsets, Map<Integer, Long> limit) {
        int passedOffsets = 0;
        for (Entry<Integer, Long> e : limit.entrySet()) {
            Long o = offsets.get(e.getKey());
            if (e.getValue() == null || (o != null && o >= e.getValue())) {
                passedOffsets++;
            }
        }
        return passedOffsets;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.kafka.puller");
}
