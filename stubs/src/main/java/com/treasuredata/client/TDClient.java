// Stand-in for the Treasure Data client class TDClient, which is not served by the registries of this build (see the class comment).
package com.treasuredata.client;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;

import com.treasuredata.client.model.TDBulkImportSession;

/**
 * Stand-in for the Treasure Data client class TDClient, which is not served by the registries of
 * this build. The Treasure Data service is a remote server that can't be reached from this build,
 * so every remote call is refused with a TDClientException naming the endpoint; close() has
 * nothing to release.
 */
public class TDClient implements AutoCloseable {
    private final String endpoint;
    private final ProxyConfig proxy;

    TDClient(String endpoint, ProxyConfig proxy) {
        this.endpoint = endpoint;
        this.proxy = proxy;
    }

    public void createBulkImportSession(String sessionName, String databaseName, String tableName) {
        throw refused("create bulk import session " + sessionName);
    }

    public void uploadBulkImportPart(String sessionName, String uniquePartName, File path) {
        throw refused("upload part " + uniquePartName + " of bulk import session " + sessionName);
    }

    public void performBulkImportSession(String sessionName) {
        throw refused("perform bulk import session " + sessionName);
    }

    public TDBulkImportSession getBulkImportSession(String sessionName) {
        throw refused("get bulk import session " + sessionName);
    }

    public <Result> Result getBulkImportErrorRecords(String sessionName, Function<InputStream, Result> resultStreamHandler) {
        throw refused("get error records of bulk import session " + sessionName);
    }

    public void commitBulkImportSession(String sessionName) {
        throw refused("commit bulk import session " + sessionName);
    }

    public void deleteBulkImportSession(String sessionName) {
        throw refused("delete bulk import session " + sessionName);
    }

    @Override
    public void close() {
    }

    private TDClientException refused(String call) {
        return new TDClientException("The Treasure Data service at " + endpoint + (proxy != null ? " through proxy " + proxy : "")
                + " is not available to this build: can't " + call);
    }
}
