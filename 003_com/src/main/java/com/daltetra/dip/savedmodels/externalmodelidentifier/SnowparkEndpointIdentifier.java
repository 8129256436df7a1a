/*
 * Identifies an endpoint by database, schema, service and endpoint name, and can build one by
 * parsing a dotted full id; equality and hashing use all four parts.
 */
package com.daltetra.dip.savedmodels.externalmodelidentifier;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class SnowparkEndpointIdentifier extends ExternalEndpointIdentifier {
    public static final String NAME = "snowpark";

    public String database;
    public String schema;
    public String service;
    public String endpoint;

    /**
     * Private, so code outside the class builds instances through the four-argument constructor or
     * from.
     */
    private SnowparkEndpointIdentifier() {
    }

    public SnowparkEndpointIdentifier(String database, String schema, String service, String endpoint) {
        this.database = database;
        this.schema = schema;
        this.service = service;
        this.endpoint = endpoint;
    }

    /**
     * Splits on every dot and needs exactly four parts: "\"DB\".\"SCH\".\"SVC\".ep" gives DB, SCH,
     * SVC and ep, while "a.b.c", or a quoted part that itself holds a dot, is rejected.
     */
    public static SnowparkEndpointIdentifier from(String fullId) {
        String[] elems = fullId.split("\\.");
        if (elems.length != 4)
            throw new IllegalArgumentException("Snowpark endpoint fullId should be in the format '\"db\".\"schema\".\"service\".endpoint'");
        String database = removeQuotes(elems[0]);
        String schema = removeQuotes(elems[1]);
        String service = removeQuotes(elems[2]);
        // The last part keeps any quotes, unlike the first three.
        String endpoint = elems[3];
        return new SnowparkEndpointIdentifier(database, schema, service, endpoint);
    }

    /**
     * Strips only leading and trailing double quotes; quotes inside the value stay.
     */
    private static String removeQuotes(String value) {
        return StringUtils.strip(value, "\"");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SnowparkEndpointIdentifier that = (SnowparkEndpointIdentifier) o;
        return Objects.equals(database, that.database) &&
                Objects.equals(schema, that.schema) &&
                Objects.equals(service, that.service) &&
                Objects.equals(endpoint, that.endpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(database, schema, service, endpoint);
    }
}
