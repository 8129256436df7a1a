/*
 * Gives out read and write transactions over one shared "ai-assistants" directory in the
 * application's file area. Spring calls init at startup, which creates the directory and builds
 * the single transaction provider on it. It calls destroy at shutdown, which closes that provider.
 * beginRead and beginWrite only delegate to the provider, so they need init to have run first.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Service;

@Service
public class AiAssistantTransactionService {
    private static final DKULogger logger = DKULogger.getLogger(AiAssistantTransactionService.class);
    private static final String AI_ASSISTANTS_FILES_ROOT = "ai-assistants";
    public static final String AI_ASSISTANTS_FILES_PROJECTS_ROOT = "projects";
    private TransactionProvider provider;

    /**
     * Returns the per-project folder under the same root without creating it.
     */
    public static File getAiAssistantsFilesRoot(String projectKey) {
        return DKUApp.getFile(AI_ASSISTANTS_FILES_ROOT, projectKey);
    }

    @PostConstruct
    public void init() throws IOException {
        logger.info("Initializing AI Assistants transaction service");
        File aiAssistantsRoot = DKUApp.getFile(AI_ASSISTANTS_FILES_ROOT);
        // The directory must exist before the provider is built on it.
        DKUFileUtils.mkdirs(aiAssistantsRoot);
        provider = new TransactionProvider(
                aiAssistantsRoot,
                new DSSTransactionProviderSettings(true, false, false, true)
        );
        logger.info("AI Assistants transaction service initialized");
    }

    @PreDestroy
    public void destroy() {
        // The provider is still null if init never ran or threw before assigning it.
        if (provider != null) {
            try {
                provider.close();
            } catch (Exception e) {
                logger.warn("Failed to close AI Assistants transaction provider", e);
            }
        }
    }

    public Transaction beginRead() {
        return provider.beginRead();
    }

    /**
     * The caller's AuthCtx is handed straight to the provider for the write transaction.
     */
    public RWTransaction beginWrite(AuthCtx authCtx) {

        return provider.beginWrite(authCtx);
    }

}
