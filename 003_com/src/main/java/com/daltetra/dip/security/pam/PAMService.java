package com.daltetra.dip.security.pam;

import java.util.Set;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;
import org.springframework.stereotype.Service;

/**
 * Checks passwords through the PAM stack of this machine (libpam, as the backend's own user).
 */
@Service
public class PAMService {
    /**
     * The Unix groups of the user, when the PAM service accepts the password. A refused password
     * or an unknown user is a PAMException.
     */
    public Set<String> authenticate(String serviceName, String login, String password) throws PAMException {
        PAM pam = new PAM(serviceName);
        try {
            return pam.authenticate(login, password).getGroups();
        } finally {
            pam.dispose();
        }
    }

    /**
     * Whether the system knows this user.
     */
    public boolean userExists(String login) {
        return UnixUser.exists(login);
    }
}
