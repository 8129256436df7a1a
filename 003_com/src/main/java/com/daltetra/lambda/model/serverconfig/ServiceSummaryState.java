package com.daltetra.lambda.model.serverconfig;

/**
 * State captured on a service
 */
public class ServiceSummaryState {
    public String serviceId;
    /**
     * False unless set. It is held apart from activeMapping, which may be null.
     */
    public boolean enabled;
    
    /**
     * Mapping of the service (the status of the service, if any generation is active)
     */
    public GenerationsMapping activeMapping;
}
