/*
 * Holds the settings of a Kafka streaming endpoint: the connection and topic, the value and key
 * formats with their params kept as generic JSON objects, an optional timestamp column, consumer
 * properties, producer options and ksql settings. Secret consumer properties are rewritten in
 * place by the PasswordEncryptionService bean, with a secret context built from the "kafka"
 * connection name and the property key. mergeDetectedSettings first folds detected ksql settings
 * into ksqlParams. When the key format is "single", it then parses keyFormatParams into typed
 * params, adjusts the key column type and name, and serializes them back. It reports whether
 * anything changed.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KafkaStreamingEndpointParams extends StreamingEndpoint.StreamingEndpointParams {

    public String connection;
    public String topic;

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public void setConnection(String connection) {
        this.connection = connection;
    }

    public String formatType = "json";
    /**
     * Kept as a JsonObject so that the params of any format type fit the field. Callers parse it
     * into the typed params class of formatType when they need it, as mergeDetectedSettings does
     * for the key.
     */
    public JsonObject formatParams = JSON.toJsonObject(new JSONKafkaFormat.JSONKafkaFormatParams());

    public String keyFormatType = "single";
    /**
     * The default key params come from SingleValueKafkaFormatParams: no column name and columnType
     * BYTEARRAY.
     */
    public JsonObject keyFormatParams = JSON.toJsonObject(new SingleValueKafkaFormat.SingleValueKafkaFormatParams());

    public String timestampColumn;


    public static class ConsumerParams {
        public List<SimpleKeyValue> properties = new ArrayList<>();
        public boolean ignoreTombstones = true;
    }
    public ConsumerParams consumerParams = new ConsumerParams();

    /**
     * Only properties flagged secret are touched, and their value is replaced by the service
     * result. The secret context carries VISIBLE visibility, the auth context, the "kafka"
     * connection and the property key as the field.
     */
    public void decryptProperties(AuthCtx authCtx){
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        consumerParams.properties.forEach( prop -> {
            if(prop.secret){
                prop.value = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
                        .authCtx(authCtx)
                        .connection("kafka", connection)
                        .field(prop.key)
                        .build(), prop.value);

            }
        });
    }

    /**
     * Counterpart of decryptProperties. It builds the same kind of context, for encryption, and
     * applies it to the same secret-flagged properties.
     */
    public void encryptProperties(AuthCtx authCtx) {
        PasswordEncryptionService cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        consumerParams.properties.forEach( prop -> {
            if(prop.secret){
                prop.value = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx
                        .forEncryption()
                        .authCtx(authCtx)
                        .connection("kafka", connection)
                        .field(prop.key)
                        .build(), prop.value);
            }
        });
    }

    public static class ProducerParams {
        public boolean provideTimestamp;
    }
    public ProducerParams producerParams = new ProducerParams();

    public static enum KsqlSyncType{
        STREAM, TABLE
    }

    public static enum KsqlWindowType{
        NONE, TUMBLING, HOPPING, SESSION
    }

    public static class KsqlParamsChanges {
        public KsqlSyncType syncAs;
        public SingleValueKafkaFormat.KeyType keyType;
        public KsqlWindowType windowType;
        public String keyName;
    }

    public static class KsqlParams {

        public KsqlSyncType syncAs = KsqlSyncType.STREAM;
        public SingleValueKafkaFormat.KeyType keyType;
        public KsqlWindowType windowType = KsqlWindowType.NONE;
        public List<SimpleKeyValue> properties = new ArrayList<>();
        public String timestamp;
        public String timestampFormat;

        /**
         * A property that is present but has a null or empty value still yields defaultValue. A
         * blank value made of spaces is returned as is.
         */
        public String getPropertyValue(String key, String defaultValue) {
            SimpleKeyValue property = getPropertyOrNull(key);
            if (property != null) {
                return StringUtils.defaultIfEmpty(property.value, defaultValue);
            } else {
                return defaultValue;
            }
        }

        /**
         * Keys are matched without regard to case. With duplicate keys, the first one in list
         * order wins. Returns null when nothing matches.
         */
        public SimpleKeyValue getPropertyOrNull(String key) {
            for (SimpleKeyValue property : properties) {
                if (StringUtils.equalsIgnoreCase(key, property.key)) {
                    return property;
                }
            }
            return null;
        }

        /**
         * Removes every entry whose key matches without regard to case, not only the first one.
         * Returns true if at least one entry was removed.
         */
        public boolean removeProperty(String key) {
            Iterator<SimpleKeyValue> it = properties.iterator();
            int removed = 0;
            while (it.hasNext()) {
                SimpleKeyValue property = it.next();
                if (StringUtils.equalsIgnoreCase(key, property.key)) {
                    it.remove();
                    removed++;
                }
            }
            return removed > 0;
        }

        /**
         * A detected field overwrites the current one only when it is non-null and differs, so
         * null means "not detected". keyName is not merged here; the outer mergeDetectedSettings
         * handles it against the key format params.
         */
        public boolean mergeDetectedSettings(KsqlParamsChanges detected) {
            boolean changed = false;
            if (detected.syncAs != null && syncAs != detected.syncAs) {
                syncAs = detected.syncAs;
                changed = true;
            }
            if (detected.keyType != null && keyType != detected.keyType) {
                keyType = detected.keyType;
                changed = true;
            }
            if (detected.windowType != null && windowType != detected.windowType) {
                windowType = detected.windowType;
                changed = true;
            }
            return changed;
        }
    }
    public KsqlParams ksqlParams = new KsqlParams();

    /**
     * The ksql merge runs first, so the checks below see the merged windowType. Each rewrite
     * re-serializes the same keyParams object into keyFormatParams, so later checks build on
     * earlier ones.
     */
    public boolean mergeDetectedSettings(KsqlParamsChanges detected) {
        boolean changed = ksqlParams.mergeDetectedSettings(detected);
        if ("single".equals(keyFormatType)) {
            SingleValueKafkaFormat.SingleValueKafkaFormatParams keyParams = JSON.parse(JSON.json(keyFormatParams), SingleValueKafkaFormat.SingleValueKafkaFormatParams.class);
            // Any windowed key forces BYTEARRAY, even if a different keyType was detected. For
            // example, windowType HOPPING with columnType LONG becomes BYTEARRAY.
            if (ksqlParams.windowType != KsqlWindowType.NONE && keyParams.columnType != SingleValueKafkaFormat.KeyType.BYTEARRAY) {
                keyParams.columnType = SingleValueKafkaFormat.KeyType.BYTEARRAY;
                keyFormatParams = JSON.toJsonObject(keyParams);
                changed = true;
            }
            // Without windowing, the detected keyType is adopted. For example, detected INTEGER
            // over BYTEARRAY sets INTEGER.
            if (ksqlParams.windowType == KsqlWindowType.NONE && detected.keyType != null && detected.keyType != keyParams.columnType) {
                keyParams.columnType = detected.keyType;
                keyFormatParams = JSON.toJsonObject(keyParams);
                changed = true;
            }
            // Both sides treat null or empty as "ROWKEY". A detected null against columnName ""
            // therefore counts as no change, and so does a detected "ROWKEY" against a null
            // columnName. When they differ, the detected name is copied as is. A detected null
            // against "ID" therefore clears columnName.
            if (!StringUtils.defaultIfEmpty(detected.keyName, "ROWKEY").equals(StringUtils.defaultIfEmpty(keyParams.columnName, "ROWKEY"))) {
                keyParams.columnName = detected.keyName;
                keyFormatParams = JSON.toJsonObject(keyParams);
                changed = true;
            }
        }
        return changed;
    }
}
