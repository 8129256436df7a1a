/*
 * Reconciles identities once at startup, after Spring has injected both dependencies. It opens a
 * write transaction as DSS and attaches a governance action context tagged as a users-mapping
 * sync. It then syncs users, then groups, then global API keys. An IOException from any step is
 * logged as a warning instead of rethrown, so bean initialization is not failed by it, but the
 * later sync steps are skipped.
 */
package com.daltetra.gh.core.services.security.mappings;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UsersMappingsInitializer implements InitializingBean {

    private static final DKULogger logger = DKULogger.getLogger("gh.service.user-mapping-init");

    @Autowired
    private IUsersMappingsService usersMappingsService;
    @Autowired
    private TransactionService transactionService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // The three service methods each assert an attached read-write transaction, so they must
        // be called inside this block and its action context.
        try(RWTransaction transaction = transactionService.beginWriteAsDSS()) {
            try(GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(ActionType.USERS_MAPPING_SYNC, null)) {
                usersMappingsService.syncUserMappings();
                usersMappingsService.syncGroupMappings();
                usersMappingsService.syncGlobalAPIKeyMappings();
            }
        } catch (IOException e) {
            logger.warn("Cannot sync users groups and global api keys to artifacts", e);
        }
    }
}
