/*
 * Defines a plain message type whose public fields carry a request to run a continuous activity
 * between kernels.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.security.DSSAuthCtx;

/**
 * Class for inter-CA kernel communication
 */
public class RPCModel {
    /**
     * The fields have no defaults, so any field left unset stays null.
     */
    public static class RunQuery {
        public ContinuousActivity definition;
        public String attemptId;
        public String ticketSecret;
        public DSSAuthCtx initiatorAuthContext;
    }
}
