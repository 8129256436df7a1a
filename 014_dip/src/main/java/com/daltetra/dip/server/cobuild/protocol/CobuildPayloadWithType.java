package com.daltetra.dip.server.cobuild.protocol;

/**
 * A payload exchanged between the frontend, the backend and the AI server: its type names the kind
 * of message, and tells how the JSON of the message is read.
 */
public interface CobuildPayloadWithType {
    String getType();
}
