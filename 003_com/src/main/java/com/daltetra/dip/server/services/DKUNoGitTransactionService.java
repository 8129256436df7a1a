package com.daltetra.dip.server.services;

import java.io.IOException;

/**
 * Transactions on the configuration folder without git support, for the processes and commands
 * that must not commit the configuration (event server, git tag setup, merge requests).
 */
public class DKUNoGitTransactionService extends DKUTransactionService {
    public DKUNoGitTransactionService() throws IOException {
        super(false);
    }
}
