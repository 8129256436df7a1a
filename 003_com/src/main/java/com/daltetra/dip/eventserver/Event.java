/*
 * Carries one received event with its routing data and the client's JSON payload.
 */
package com.daltetra.dip.eventserver;

import com.google.gson.JsonObject;

public class Event {
    /**
     * Milliseconds since the epoch, taken when the object is constructed.
     */
    public long serverTS = System.currentTimeMillis();
    public String referer;
    public String origAddress;
    public String topic;
    public String routingKey;
    public JsonObject clientEvent;
    
    /**
     * Transient, so Java serialization and Gson's default output skip it.
     */
    public transient String usedAuthKey;
}
