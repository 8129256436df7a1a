/*
 * Builds HuggingFaceClient instances either from an explicit, possibly null, API key or from a
 * named connection. The connection variant looks the connection up inside a read transaction and
 * rejects callers who may not freely use it. Once that transaction has closed, it resolves the
 * connection's basic credential and passes its password to the client as the API key.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class HuggingFaceClientFactory {

    public HuggingFaceClient getClient(@Nullable String hfApiKey) {
        return new HuggingFaceClient(hfApiKey);
    }

    public HuggingFaceClient getClient(@Nullable String hfApiKey, Consumer<String> fileDownloadProgressAppender) {
        return new HuggingFaceClient(hfApiKey, fileDownloadProgressAppender);
    }

    /**
     * The TransactionService bean is fetched from the Spring context on each call rather than
     * injected. The read transaction uses the YOLO isolation level as given. It covers only the
     * lookup and the isFreelyUsableBy check, which throws UnauthorizedException on refusal.
     */
    public HuggingFaceClient getClient(
        AuthCtx authCtx,
        String connection
    ) throws DKUSecurityException, IOException {
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        DSSConnection conn;
        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connection);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use this connection", "denied");
            }
        }

        // Credential resolution runs after the transaction has closed, and only the password of
        // the resolved basic credential reaches the client.
        ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                ICredentialsService.BasicCredential.class);
        return new HuggingFaceClient(creds.password);
    }
}
