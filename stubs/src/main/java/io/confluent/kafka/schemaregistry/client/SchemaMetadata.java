package io.confluent.kafka.schemaregistry.client;

/**
 * Stand-in for the schema registry client's schema metadata (not served by the registries of
 * this build): the id, version and text of one registered schema.
 */
public class SchemaMetadata {
    private final int id;
    private final int version;
    private final String schema;

    public SchemaMetadata(int id, int version, String schema) {
        this.id = id;
        this.version = version;
        this.schema = schema;
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getSchema() {
        return schema;
    }
}
