// Stand-in for the SPNEGO library's principal, which is not served by the registries of this build (see the class comment).
package net.sourceforge.spnego;

import java.security.Principal;

/**
 * Stand-in for the Kerberos principal type of the net.sourceforge.spnego library, which is not
 * served by the registries of this build: a name of the form "user@REALM", split at its last '@'.
 */
public class SpnegoPrincipal implements Principal {
    private final String name;
    private final String realm;

    public SpnegoPrincipal(String fullName) {
        int at = fullName.lastIndexOf('@');
        this.name = at < 0 ? fullName : fullName.substring(0, at);
        this.realm = at < 0 ? "" : fullName.substring(at + 1);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }
}
