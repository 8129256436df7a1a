/*
 * Records the history of install and upgrade actions, each with a timestamp and user, in a list
 * that starts empty.
 */
package com.daltetra.dip.businessapps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored as `state.json`
 *
 */
public class BusinessAppState {
    public static final String FILENAME = "state.json";

    public static enum BusinessAppActionType {
        INSTALL, UPGRADE;
    }
    
    public static class BusinessAppActionRecord {
        public long ts;
        public BusinessAppActionType action;
        public String user;
    }
    
    /**
     * Scanned by BusinessApp for its latest timestamp.
     */
    public List<BusinessAppActionRecord> actions = new ArrayList<>();
}
