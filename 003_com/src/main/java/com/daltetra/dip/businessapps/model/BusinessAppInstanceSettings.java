package com.daltetra.dip.businessapps.model;

/**
 * Per-instance settings; holds only the login the instance runs as.
 */
public class BusinessAppInstanceSettings {
    /**
     * The login to use in which to run the Business App.
     */
    public String runAsLogin;
}
