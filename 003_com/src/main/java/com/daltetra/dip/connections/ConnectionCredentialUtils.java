/*
 * Static helpers that look up the `ICredentialsService` bean through Spring on every call and ask
 * it for a connection's decrypted credential. Overloads taking only an `AuthCtx` default the
 * secret visibility to `HIDDEN`. The basic-credential variants cast the returned credential, so
 * they fail with `ClassCastException` if the service returns another credential type. The
 * single-field variant accepts only a non-blank `SingleFieldCredential` value and otherwise throws
 * a security exception carrying an error code and payload.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DKUSecurityRuntimeException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class ConnectionCredentialUtils {

    public static ICredentialsService.BasicCredential getDecryptedBasicCredential_autoTXN(DSSConnection connection, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Secrets resolved through this overload use `HIDDEN` visibility.
        return getDecryptedBasicCredential_autoTXN(connection, authCtx, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    public static ICredentialsService.BasicCredential getDecryptedBasicCredential_autoTXN(DSSConnection connection, AuthCtx authCtx, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws IOException, DKUSecurityException {
        // The cast is unchecked against the connection's actual credential type; a non-basic
        // credential throws here.
        return ((ICredentialsService.BasicCredential) getDecryptedCredential_autoTXN(connection, authCtx, secretVisibility));
    }

    public static ICredentialsService.BasicCredential getDecryptedBasicCredential_autoTXN(DSSConnection connection, ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
        return (ICredentialsService.BasicCredential) getDecryptedCredential_autoTXN(connection, ctx);
    }

    public static ICredentialsService.Credential getDecryptedCredential_autoTXN(DSSConnection connection, AuthCtx authCtx) throws IOException, DKUSecurityException {
        return getDecryptedCredential_autoTXN(connection, authCtx, DKUSecretAccessCtx.SecretVisibility.HIDDEN);
    }

    public static ICredentialsService.Credential getDecryptedCredential_autoTXN(DSSConnection connection, AuthCtx authCtx, DKUSecretAccessCtx.SecretVisibility secretVisibility) throws IOException, DKUSecurityException {
        // The service is fetched per call rather than cached, so these helpers depend on the
        // Spring context being available at call time.
        ICredentialsService ics = SpringUtils.getBean(ICredentialsService.class);
        return ics.getDecryptedCredential_AutoTXN(authCtx, connection, secretVisibility);
    }

    public static ICredentialsService.Credential getDecryptedCredential_autoTXN(DSSConnection connection, ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
        ICredentialsService ics = SpringUtils.getBean(ICredentialsService.class);
        return ics.getDecryptedCredential_AutoTXN(ctx, connection);
    }

    public static String getDecryptedSingleFieldCredential_autoTXN(DSSConnection connection, AuthCtx authCtx) throws IOException, DKUSecurityException {
         // Wraps the auth context in a resolution context whose second argument is null, then
         // defers to the context-based overload.
         return getDecryptedSingleFieldCredential_autoTXN(connection, new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null));
    }

    public static String getDecryptedSingleFieldCredential_autoTXN(DSSConnection connection, ConnectionWithBasicCredential.CredentialResolutionContext ctx) throws IOException, DKUSecurityException {
        ICredentialsService.Credential credential = getDecryptedCredential_autoTXN(connection, ctx);
        // Any other credential type, a null credential or a blank value all fall through to the
        // exception below instead of returning.
        if (credential instanceof ICredentialsService.SingleFieldCredential) {
            ICredentialsService.SingleFieldCredential singleFieldCredential = (ICredentialsService.SingleFieldCredential) credential;
            if (StringUtils.isNotBlank(singleFieldCredential.value)) {
                return singleFieldCredential.value;
            }
        }

        // The message names the connection by `connection.name`, while the payload uses
        // `getNameForCredentials()`. The user comes from the impersonation user of the context,
        // and `sameUser` records whether that user matches the parent.
        throw new DKUSecurityRuntimeException("User '" + ctx.authCtx.getDSSUserForImpersonation()
                + "' does not have credentials for connection '" + connection.name
                + "' to access " + connection.type)
                .withCode(ConnectionCodes.ERR_CONNECTION_NO_CREDENTIALS)
                .withPayload("connectionName", connection.getNameForCredentials())
                .withPayload("user", ctx.authCtx.getDSSUserForImpersonation())
                .withPayload("sameUser", ctx.authCtx.isUserSameAsParent());
    }
}
