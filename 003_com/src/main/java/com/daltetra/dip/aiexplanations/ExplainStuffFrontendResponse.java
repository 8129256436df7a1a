/*
 * Result of an AI explanation as returned to the frontend.
 */
package com.daltetra.dip.aiexplanations;

public class ExplainStuffFrontendResponse {
    public boolean ok;
    public String reason;
    public String requestId;
    public String explanation;
}
