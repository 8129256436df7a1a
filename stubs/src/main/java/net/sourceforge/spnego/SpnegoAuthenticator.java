// Stand-in for the SPNEGO library's authenticator, which is not served by the registries of this build (see the class comment).
package net.sourceforge.spnego;

import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import org.ietf.jgss.GSSException;

/**
 * Stand-in for the SPNEGO (Kerberos sign-in) authenticator of the net.sourceforge.spnego library,
 * which is not served by the registries of this build. A sign-in service is not rebuilt here: this
 * stand-in authenticates nobody. It keeps the init parameters it is given, answers every request
 * with no principal and sets no response status, so callers see a failed authentication.
 */
public class SpnegoAuthenticator {
    private final Map<String, String> config;

    public SpnegoAuthenticator(Map<String, String> config) {
        this.config = config;
    }

    /** Always null: no principal is ever authenticated by this stand-in. */
    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse resp) throws GSSException, IOException {
        return null;
    }
}
