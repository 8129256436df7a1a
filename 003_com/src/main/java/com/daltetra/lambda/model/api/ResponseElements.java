/*
 * Identifies the service, endpoint and generation that produced a response.
 */
package com.daltetra.lambda.model.api;

public class ResponseElements {
    public static class Context {
        public String serviceId;
        public String endpointId;
        public String serviceGeneration;
    }
}
