/*
 * Creates a new view for every request and drops it when the returned handle is closed, so views
 * are never shared or kept. It keeps the interface's default cleanup strategy, which is empty.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.pivot.backend.sql.queries.EphemeralView;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SQLNotebooksDataService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/** Non-persisted, don't cache SQL view */
public class TransientViewProvider implements ViewProvider {

    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.pivot.view.transient");

    @Override
    public ViewHandle getViewHandle(String sql, SQLNotebooksDataService.QueryFullIdentifier qfi, SQLConnectionProvider.SQLConnectionData sqlConnectionData, AuthCtx authCtx) throws Exception {
        logger.info("Creating new SQL view for qfi: " + JSON.log(qfi));
        // The view is created before the handle exists, so a creation failure propagates out of
        // getViewHandle and no handle is returned.
        EphemeralView view = EphemeralView.createViewFromSQLQuery(sql, qfi, sqlConnectionData, authCtx);
        return new ViewHandle() {
            @Override
            public EphemeralView getView() {
                return view;
            }

            @Override
            public void close() throws Exception {
                logger.info("Dropping SQL view for qfi: " + JSON.log(qfi));
                view.dropView();
            }
        };
    }

}
