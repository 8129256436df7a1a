/*
 * Ties a validation failure to the id of the field it came from.
 */
package com.daltetra.gh.core.services.relationships.handlers;

public record InvalidRelationship(String fieldId, Exception exception) {
}
