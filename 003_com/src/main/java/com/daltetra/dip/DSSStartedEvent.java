package com.daltetra.dip;

import org.springframework.context.ApplicationEvent;

/**
 * Published once on the application context when the backend has started and is serving requests.
 */
public class DSSStartedEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public DSSStartedEvent(Object source) {
        super(source);
    }
}
