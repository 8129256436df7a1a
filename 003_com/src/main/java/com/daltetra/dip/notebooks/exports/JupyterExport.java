/*
 * Holds one notebook's exported HTML with its project key, notebook and a time in epoch
 * milliseconds, in public mutable fields.
 */
package com.daltetra.dip.notebooks.exports;

public class JupyterExport {

    public String projectKey;
    public String notebook;
    public long timestamp;
    public String html;

    public JupyterExport(String projectKey, String notebook) {
        this.projectKey = projectKey;
        this.notebook = notebook;
        // Stamps creation time; html stays null until assigned.
        timestamp = System.currentTimeMillis();
    }

    /**
     * Takes every value as given, including a stored timestamp.
     */
    public JupyterExport(String projectKey, String notebook, long timestamp, String html) {
        this.projectKey = projectKey;
        this.notebook = notebook;
        this.html = html;
        this.timestamp = timestamp;
    }
}
