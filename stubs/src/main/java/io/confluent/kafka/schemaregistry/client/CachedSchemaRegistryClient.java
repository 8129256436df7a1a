package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.client.rest.RestService;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the caching schema registry client (not served by the registries of this build),
 * with only the members the product calls: looks up the latest schema of a subject through the
 * REST client, keeping up to the given number of answers.
 */
public class CachedSchemaRegistryClient implements Closeable {
    private final RestService restService;
    private final Map<String, SchemaMetadata> latest;

    public CachedSchemaRegistryClient(RestService restService, int identityMapCapacity) {
        this.restService = restService;
        this.latest = new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, SchemaMetadata> eldest) {
                return size() > identityMapCapacity;
            }
        };
    }

    public synchronized SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException {
        SchemaMetadata m = latest.get(subject);
        if (m == null) {
            JSONObject o = restService.getLatestVersion(subject);
            m = new SchemaMetadata(o.getInt("id"), o.getInt("version"), o.getString("schema"));
            latest.put(subject, m);
        }
        return m;
    }

    @Override
    public void close() throws IOException {
        latest.clear();
    }
}
