/*
 * Writes rows to a Kafka topic, one producer record per row. The constructor expands the endpoint
 * params and builds the key and value format serializers. init opens the producer with Kafka
 * serializer classes taken from those formats. processRow turns each row into a key, a value and
 * an optional timestamp. postProcess or cancel then closes the producer. Calling withTransactional
 * before init switches the producer to transactions: init opens the first transaction,
 * commitAndRenewTransaction commits and reopens, postProcess commits the last one and cancel
 * aborts it. The expected order is constructor, optional withTransactional, init, processRow
 * calls, then postProcess or cancel.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;

public class ToKafkaStreamer implements StreamingEndpointSimpleWriter {

    private final AuthCtx authCtx;
    private final KafkaStreamingEndpointParams seParams;
    private final StreamingEndpoint streamingEndpoint;
    private final ColumnFactory cf;

    private KafkaFormatSerializer serializer;
    private KafkaFormatSerializer keySerializer;

    private Column timestampColumn;
    /**
     * Parses the text of the timestamp column into epoch milliseconds for the record timestamp.
     */
    private DateTimeFormatter timestampParser = DKUtils.getISODateFormatter();

    private KafkaProducer<Object, Object> producer;
    private KafkaConnection conn;

    private String transactionalId;
    private String transactionCheckpointTopic;

    /**
     * Injected by the autowire call at the end of the constructor; init needs it to look up the
     * connection.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    public ToKafkaStreamer(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, ColumnFactory cf, WarningsContext warningsContext) throws Exception {
        this.authCtx = authCtx;
        this.streamingEndpoint = streamingEndpoint;
        this.cf = cf;
        this.seParams = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(
                authCtx, streamingEndpoint.projectKey, streamingEndpoint, KafkaStreamingEndpointParams.class);

        this.serializer = KafkaFormatsFactory.getSerializer(seParams.formatType, seParams.formatParams);
        this.keySerializer = KafkaFormatsFactory.getSerializer(seParams.keyFormatType, seParams.keyFormatParams);

        assert serializer != null;

        // Runs after all final fields are set and fills connectionsDAO, which is still null before
        // this call.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Has effect only if called before init, since init reads both fields. A blank id leaves the
     * producer non-transactional. Returns this so it can be chained after the constructor.
     */
    public ToKafkaStreamer withTransactional(String transactionalId, String checkpointTopic) {
        this.transactionalId = transactionalId;
        this.transactionCheckpointTopic = checkpointTopic;
        return this;
    }

    @Override
    public void init() throws Exception {
        // The timestamp column is resolved only when provideTimestamp is on and a column name is
        // set. Otherwise every record gets a null timestamp.
        if (seParams.producerParams.provideTimestamp && StringUtils.isNotBlank(seParams.timestampColumn)) {
            timestampColumn = cf.column(seParams.timestampColumn);
        }

        serializer.init(cf, streamingEndpoint.schema);
        keySerializer.init(cf, streamingEndpoint.schema);

        conn = (KafkaConnection)connectionsDAO.getConnection(authCtx, seParams.connection);
        Properties props = conn.buildBasicProperties(authCtx, streamingEndpoint.projectKey);

        final String keyKafkaSerializer = keySerializer.getKafkaSerializer();
        final String valueKafkaSerializer = serializer.getKafkaSerializer();
        // Kafka requires idempotence for a transactional producer. The producer itself is given
        // CompositeSerializer for both key and value. The serializer names chosen by the formats
        // go under "dku."-prefixed keys, together with String serializers for the checkpoint
        // topic.
        if (StringUtils.isNotBlank(transactionalId)) {
            logger.info("Setup Kafka producer as transactional with id : " + transactionalId);
            props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, true);
            props.put(ProducerConfig.TRANSACTIONAL_ID_CONFIG, transactionalId);
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, CompositeSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, CompositeSerializer.class.getName());

            props.put("dku." + ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keyKafkaSerializer);
            props.put("dku." + ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueKafkaSerializer);

            props.put("dku." + transactionCheckpointTopic + ".key.serializer", StringSerializer.class.getCanonicalName());
            props.put("dku." + transactionCheckpointTopic + ".value.serializer", StringSerializer.class.getCanonicalName());
        } else {
            props.put("key.serializer", keyKafkaSerializer);
            props.put("value.serializer", valueKafkaSerializer);
        }
        producer = new KafkaProducer<>(props);
        // initTransactions has to come before the first beginTransaction. Opening a transaction
        // here means the records sent by processRow go into it.
        if (StringUtils.isNotBlank(transactionalId)) {
            producer.initTransactions();
            producer.beginTransaction();
        }
    }

    /**
     * Sends a String key and value to the checkpoint topic. In transactional mode the record joins
     * the open transaction together with the data records. Requires init to have run.
     */
    public void addToCurrentTransaction(String key, String value) {
        producer.send(new ProducerRecord<>(transactionCheckpointTopic, key, value));
    }

    /**
     * Commits everything sent since the last beginTransaction and opens the next transaction right
     * away, so later sends are never outside a transaction.
     */
    public void commitAndRenewTransaction() {
        producer.commitTransaction();
        producer.beginTransaction();
    }

    @Override
    public void processRow(Row row) throws Exception {
        Object key = keySerializer.serialize(row);
        Object value = serializer.serialize(row);

        if (logger.isTraceEnabled()) {
            logger.infoV("Serializing record topic=%s data=%s k=%s v=%s", seParams.topic, row, key, value);
        }

        // A blank or missing timestamp text leaves the timestamp null rather than failing the row.
        Long timestamp = null;
        if (timestampColumn != null) {
            String timestampStr = row.get(timestampColumn);
            if (StringUtils.isNotBlank(timestampStr)) {
                timestamp = timestampParser.parseMillis(timestampStr);
            }
        }
        // The partition is left null, so the producer picks it.
        ProducerRecord<Object, Object> record = new ProducerRecord<>(seParams.topic, null, timestamp, key, value);
        producer.send(record);
    }

    @Override
    public void postProcess() throws Exception {
        // The close sits in finally, so the producer is released even if the final commit throws.
        // Setting the field to null makes a second call do nothing.
        if (producer != null) {
            try {
                if (StringUtils.isNotBlank(transactionalId)) {
                    logger.info("Commit final transaction");
                    producer.commitTransaction();
                }
            } finally {
                producer.close();
                producer = null;
            }
        }
    }

    /**
     * The factories passed here are ignored; the ColumnFactory given to the constructor is the one
     * that init uses.
     */
    @Override
    public void setFactories(ColumnFactory cf, RowFactory rf) {
    }

    @Override
    public void cancel() throws Exception {
        // In transactional mode the open transaction is aborted before closing, which discards
        // records sent since the last commit. Setting the field to null makes later calls do
        // nothing.
        if (producer != null) {
            if (StringUtils.isNotBlank(transactionalId)) {
                logger.info("Abort final transaction");
                producer.abortTransaction();
            }
            producer.close();
            producer = null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.kafka.writer");
}
