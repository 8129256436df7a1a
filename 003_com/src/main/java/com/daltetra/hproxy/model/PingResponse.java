package com.daltetra.hproxy.model;

/**
 * Transfer object for the ping response
 */
public class PingResponse {
    /**
     * Defaults to false, so a reply without ok counts as a failed ping.
     */
    public boolean ok = false;
}
