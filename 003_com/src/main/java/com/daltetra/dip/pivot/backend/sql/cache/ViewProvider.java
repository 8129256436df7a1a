/*
 * Defines how callers get a view for a query: as a closable handle whose close releases it. A
 * provider may also offer a cleanup routine that runs in graceful or immediate mode. The default
 * offers none.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.pivot.backend.sql.queries.EphemeralView;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SQLNotebooksDataService;

import java.util.Optional;

public interface ViewProvider {

    interface ViewHandle extends AutoCloseable {
        EphemeralView getView();
    }

    interface ViewCleanupStrategy {
        void cleanup(CleanupMode mode);

        enum CleanupMode {
            GRACEFUL,
            IMMEDIATE
        }
    }

    ViewHandle getViewHandle(String sql, SQLNotebooksDataService.QueryFullIdentifier qfi, SQLConnectionProvider.SQLConnectionData sqlConnectionData, AuthCtx authCtx) throws Exception;

    /**
     * An empty result means the provider has no cleanup routine to call.
     */
    default Optional<ViewCleanupStrategy> getCleanupStrategy() {
        return Optional.empty();
    }
}
