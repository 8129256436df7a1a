package com.daltetra.dip.plugin;

import com.google.gson.JsonElement;

/**
 * Client for backend API calls. Java prefers fixed-arity overloads, so a GET with only a path
 * binds to executeGet(path). A POST with a path and one non-array argument binds to
 * executePost(path, payload), and that argument is always the payload, never a path parameter.
 * With the varargs POST, the last element must be the payload.
 */
public interface BackendClient {

    /**
     * The API ticket of the call. Some ticket information may be used when invoking some APIs (public or not)
     * 
     * @return the ticket
     */
    String getTicket();

    /**
     * The Auth context of the call. You should not use this directly.
     * 
     * @return the auth context
     */
    Object getAuthCtx();

    /**
     * Perform an API call using GET verb.
     * 
     * @param path
     *            the path including any query parameter
     * @return the response in JSON format
     * @throws Exception
     *             in case of error
     */
    JsonElement executeGet(String path) throws Exception;

    /**
     * Perform an API call using GET verb.
     * 
     * @param path
     *            the path, with one or more path parameter in between curly braces, e.g. {@code /public/api/prj/f4mxF/recipes/{}/details}
     * @param pathParams
     *            the path parameters
     * @return the response in JSON format
     * @throws Exception
     *             in case of error
     */
    JsonElement executeGet(String path, Object... pathParams) throws Exception;

    /**
     * Perform an API call using POST verb.
     * 
     * @param path
     *            the path including any query parameter
     * @param payload
     *            the payload to post
     * @return the response in JSON format
     * @throws Exception
     *             in case of error
     */
    JsonElement executePost(String path, Object payload) throws Exception;

    /**
     * Perform an API call using POST verb.
     * 
     * @param path
     *            the path with one or more path parameter in between curly braces
     * @param pathParams
     *            the path parameters, and the last parameter MUST be the payload to post
     * @return the response in JSON format
     * @throws Exception
     *             in case of error
     */
    JsonElement executePost(String path, Object... pathParams) throws Exception;
}
