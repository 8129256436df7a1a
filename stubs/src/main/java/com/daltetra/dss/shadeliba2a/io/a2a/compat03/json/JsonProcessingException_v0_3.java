// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 JSON that can't be read or written.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.json;

public class JsonProcessingException_v0_3 extends Exception {
    public JsonProcessingException_v0_3(String message) {
        super(message);
    }

    public JsonProcessingException_v0_3(String message, Throwable cause) {
        super(message, cause);
    }
}
