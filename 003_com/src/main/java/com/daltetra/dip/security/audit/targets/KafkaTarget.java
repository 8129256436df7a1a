/*
 * Publishes each audit object as a JSON string to a Kafka topic. The constructor looks up the
 * configured Kafka connection and builds a producer from its properties with string serializers;
 * handle stamps a copy of the object and sends it, and shutdown closes the producer.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.beans.factory.annotation.Autowired;

public class KafkaTarget extends AuditTarget {
    private DKULogger logger = DKULogger.getLogger("dku.auditmechanism.event");

    @Autowired private ConnectionsDAO connectionsDAO;

    private KafkaTargetSettings settings;
    private KafkaProducer<Object, Object> producer;

    public KafkaTarget(KafkaTargetSettings settings) throws IOException, DKUSecurityException {
        // The object is created with new, so this call fills the @Autowired connectionsDAO before
        // it is used below.
        SpringUtils.getInstance().autowire(this);

        logger.info("Building a Kafka target");

        this.baseSettings = settings;
        this.settings = settings;

        // The connection is looked up and its properties built with a new none auth context, not
        // with the auth context of any user.
        KafkaConnection conn = (KafkaConnection) connectionsDAO.getConnection(DSSAuthCtx.newNone(), settings.connection);
        Properties props = conn.buildBasicProperties(DSSAuthCtx.newNone(), null);
        // Both serializers are StringSerializer, which matches the record below: no key and a JSON
        // string value.
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        this.producer = new KafkaProducer<>(props);
    }

    @Override
    public void handle(AuditObj auditObj) {
        AuditObj copy = JSON.deepCopy(auditObj);
        copy.get().addProperty("auditTopic", auditObj.topic);
        if (auditObj.routingKey != null) {
            copy.get().addProperty("auditRoutingKey", copy.routingKey);
        }
        copy.get().addProperty("timestamp", DKUDateUtils.isoFormatLocal(System.currentTimeMillis()));

        String value = JSON.json(copy.get());
        ProducerRecord<Object, Object> record = new ProducerRecord<>(settings.topic, value);
        // send is asynchronous in the Kafka client, and its result is not checked here, so a
        // failed delivery is not reported to the caller.
        this.producer.send(record);
    }

    @Override
    public void shutdown() throws InterruptedException {
        // KafkaProducer.close waits for records that were already sent to finish before it
        // releases the producer.
        this.producer.close();
    }

}
