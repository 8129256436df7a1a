/*
 * Runs a configured Python module through a single-command kernel link, passing the link, ticket,
 * project key and auth context to the superclass. The stored module name is what getPythonModule
 * returns to the superclass. abort sets a flag under the instance lock and then calls
 * killWithoutMercy.
 */
package com.daltetra.dip.analysis.docgen;

import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

public class ModelDocumentGenerationKernel extends AbstractImpersonableSecretProtectedPythonKernel<SingleCommandKernelLink> {
    /**
     * Set only by abort, while holding this object's monitor; no shown code resets it to false.
     */
    protected boolean abort = false;
    private String pythonModule;

    public ModelDocumentGenerationKernel(String pythonModule,
                                         SingleCommandKernelLink link,
                                         APITicketService.Ticket ticket,
                                         AuthCtx authCtx,
                                         String projectKey) {
        // Every argument not given to this constructor is passed as null or false.
        super(link, null, ticket, null, false, null, null, false, projectKey, authCtx, null);
        this.pythonModule = pythonModule;
    }

    @Override
    protected String getPythonModule() {
        return pythonModule;
    }

    public void abort() throws IOException, InterruptedException {
        logger.info("Aborting kernel");
        // The flag is set before killWithoutMercy runs.
        synchronized(this) {
            abort = true;
        }
        killWithoutMercy();
    }

    protected DKULogger logger = DKULogger.getLogger("dku.ml.kernel");
}
