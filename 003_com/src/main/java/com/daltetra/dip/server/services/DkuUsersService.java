/*
 * Declares the user and group operations that the authentication layer needs from a node: creating
 * users that come from an external source, listing users and groups, checking passwords and login
 * rules, sending welcome emails, and updating or disabling users.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The users and groups of a node, as the authentication layer sees them: the backend's
 * UsersService, or the fleet manager's own.
 */
public interface DkuUsersService {
    /**
     * Like updateUser and disableDkuUser, this is declared to throw LicenseLimitException, so a
     * caller that adds or changes users must handle a licensing limit as well as I/O and coded
     * errors.
     */
    DkuUser createForeignUser(AuthCtx authCtx, UserSourceType sourceType, String login, String displayName, String email,
                              Set<String> groups, String userProfile, Map<String, String> secrets) throws CodedException, IOException, LimitsStatusComputer.LicenseLimitException;

    List<? extends DkuGroup> listGroups() throws IOException;

    List<? extends DkuUser> listUsers() throws IOException;

    boolean checkPassword(String login, String password) throws IOException, CodedException;

    boolean areLoginsCaseSensitive();

    boolean isValidLogin(String login);

    void sendWelcomeEmail(DkuUser user);

    void sendWelcomeEmailWhenProfileChange(DkuUser oldUser);

    UserDiff updateUser(DkuUser user) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;

    void disableDkuUser(String userLogin) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;

    DkuUser getUserWithCaseSensitiveRule(String login) throws IOException;
}
