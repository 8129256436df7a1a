package com.daltetra.dip.streaming.endpoints.kafka;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.utils.Utils;

/**
 * Kafka serializer that delegates to a different serializer per topic. configure must run first:
 * it builds a default from dku.key.serializer or dku.value.serializer and one serializer per
 * dku.<topic>.key.serializer or dku.<topic>.value.serializer entry; serialize then routes by exact
 * topic name, falling back to the default.
 */
public class CompositeSerializer implements Serializer<Object> {

    private Map<String, Serializer<Object>> serializerByTopic = Maps.newHashMap();
    private Serializer<Object> defaultSerializer;

    @Override
    public void close() {
        defaultSerializer.close();
        for(Serializer<Object> s: serializerByTopic.values()) {
            s.close();
        }
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        final String defaultSerializerKey = "dku." + (isKey ? "key" : "value") + ".serializer";
        try {
            this.defaultSerializer = instantiate(defaultSerializerKey, configs, isKey);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Failed to setup composite serializer", e);
        }
        final String s = isKey ? "key" : "value";
        // The capture is greedy and allows dots, so dku.a.b.value.serializer maps topic a.b, while
        // dku.value.serializer itself does not match because a dot must follow the topic part.
        final Pattern keyByTopic = Pattern.compile("^dku\\.(.*)\\." + s + "\\.serializer$");
        for(String key : configs.keySet()) {
            Matcher matcher = keyByTopic.matcher(key);
            if(matcher.matches()) {
                String topic = matcher.group(1);
                try {
                    serializerByTopic.put(topic, instantiate(key, configs, isKey));
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Failed to setup composite serializer for topic " + topic, e);
                }
            }
        }
    }

    /**
     * Each delegate receives a copy of all configs in which key.serializer or value.serializer is
     * replaced by the class named under key, so it sees the standard setting pointing at itself.
     */
    private Serializer<Object> instantiate(String key, Map<String, ?> configs, boolean isKey) throws ClassNotFoundException {
        Map<String, Object> configsCopy = Maps.newHashMap();
        for(Map.Entry<String, ?> e: configs.entrySet()) {
            configsCopy.put(e.getKey(), e.getValue());
        }
        configsCopy.put((isKey ? "key" : "value") + ".serializer", configs.getOrDefault(key, null));

        Serializer<Object> s = Utils.newInstance((String) configs.get(key), Serializer.class);
        s.configure(configsCopy, isKey);
        return s;
    }

    @Override
    public byte[] serialize(String topic, Object data) {
        return serializerByTopic.getOrDefault(topic, defaultSerializer).serialize(topic, data);
    }
}
