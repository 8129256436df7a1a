/*
 * Builds HuggingFaceClient instances, either from an API key directly or from the credentials of a
 * named connection. The connection path looks up the connection and checks usage rights inside a
 * read transaction, then resolves credentials after that transaction closes.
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

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class HuggingFaceClientFactory {

    /**
     * No lookup or permission check happens here; a null key is passed through unchanged.
     */
    public HuggingFaceClient getClient(@Nullable String hfApiKey) {
        return new HuggingFaceClient(hfApiKey);
    }

    public HuggingFaceClient getClient(AuthCtx authCtx, String connection) throws DKUSecurityException, IOException {

        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        DSSConnection conn;

        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connection);
            // Finding the connection is not enough: the caller must also be allowed to use it
            // freely, or UnauthorizedException is thrown.
            if (!conn.isFreelyUsableBy(authCtx))
                throw new UnauthorizedException("You may not use this connection", "denied");
        }

        ICredentialsService.BasicCredential creds = conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);

        // The password of the resolved basic credential serves as the API key.
        return new HuggingFaceClient(creds.password);
    }
}
