package com.daltetra.dip.dao;

import java.io.IOException;

/**
 * A DAO where the JSON object has an additional opaque payload
 */
public interface StandardDAOWithPayload<T> {
    /**
     * Save the object along with a typically larger opaque payload
     */
    public void save(T object, String payload) throws IOException;

    /**
     * Get the opaque payload or null if object does not exist or has no payload
     */
    public String getPayloadOrNull(String projectKey, String id) throws IOException;

}
