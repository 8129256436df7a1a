/*
 * Reacts to login and logout outcomes by updating per-user last-login activity, publishing
 * LoginEvent or LogoutEvent on the pub/sub service and emitting audit-trail entries. Password and
 * SSO successes share one private path; the no-login mode and logout each do a reduced subset of
 * those steps.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.UsersActivityDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.notifications.backend.LoginEvent;
import com.daltetra.dip.server.notifications.backend.LogoutEvent;
import com.daltetra.dip.server.services.PubSubService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSLoginEventService implements DkuLoginEventService {

    private final AuditTrailService auditTrailService;
    private final UsersActivityDAO usersActivityDAO;
    private final PubSubService pubSubService;

    @Autowired
    public DSSLoginEventService(AuditTrailService auditTrailService, UsersActivityDAO usersActivityDAO, PubSubService pubSubService) {
        this.auditTrailService = auditTrailService;
        this.usersActivityDAO = usersActivityDAO;
        this.pubSubService = pubSubService;
    }


    @Override
    public void onLoginError(String dkuUserLoginCandidate) {
        // The candidate login is recorded as given, with false marking the attempt as failed,
        // before the login-failure audit entry is emitted.
        usersActivityDAO.updateUserLastLogin(dkuUserLoginCandidate, false);

        auditTrailService.generic("login-failure")
                .with("login", dkuUserLoginCandidate).emit();
    }

    // login success

    @Override
    public void onPasswordBasedLoginSuccess(HttpServletRequest req, DkuUser dkuUser) throws Exception {
        // The request is not used; password and SSO logins record the same three effects.
        onLoginSuccess(dkuUser);
    }

    @Override
    public void onSSOLoginSuccess(DkuUser dkuUser) {
        onLoginSuccess(dkuUser);
    }

    /**
     * Records a successful last-login, publishes a LoginEvent with login and display name, then
     * audits login-success; an exception in an earlier step stops the later ones.
     */
    private void onLoginSuccess(DkuUser dkuUser) {
        usersActivityDAO.updateUserLastLogin(dkuUser.getLogin(), true);
        pubSubService.publish(LoginEvent.withUsername(dkuUser.getLogin(), dkuUser.getDisplayName()));
        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }

    /**
     * this is for no login mode which has no authentication at all
     */
    @Override
    public void onNoLoginLoginSuccess(DkuUser dkuUser) {
        // Only the audit entry is written here: no last-login update and no LoginEvent.
        auditTrailService.generic("login-success").with("login", dkuUser.getLogin()).emit();
    }


    @Override
    public void onLogout(AuthCtx user) {
        // Publishes the identifier and email from the auth context; logout writes no audit entry
        // and touches no activity record.
        pubSubService.publish(LogoutEvent.withUsername(user.getIdentifier(), user.getUserEmail()));
    }
}
