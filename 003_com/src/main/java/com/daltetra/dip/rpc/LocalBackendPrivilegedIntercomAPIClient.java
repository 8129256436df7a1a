/*
 * Creates a local privileged intercom client bound to the port named by the DKU_BACKEND_PORT
 * setting.
 */
package com.daltetra.dip.rpc;

import com.daltetra.dip.remoterun.RemoteRunEnvHelper;

public class LocalBackendPrivilegedIntercomAPIClient extends LocalPrivilegedIntercomAPIClient {
    public LocalBackendPrivilegedIntercomAPIClient() {
        // Integer.parseInt throws NumberFormatException at construction if the value is not a
        // decimal integer.
        super(Integer.parseInt(RemoteRunEnvHelper.getEnv("DKU_BACKEND_PORT")));
    }
}
