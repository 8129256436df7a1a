/*
 * Sends a welcome email to each user who has not had one, whose access began fewer than seven
 * local days ago and whose resulting profile is not "NONE". Nothing is sent unless an email
 * channel is configured and welcome emails are enabled in the general settings. The user list is
 * read in a read transaction that closes before any email goes out, and each send failure is
 * logged without stopping the remaining users. countWelcomeEmailsSent counts users already marked
 * as sent.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WelcomeEmailService {
    
    @Autowired private UsersDAO dao;
    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO gsDAO;
    
    public void sendWelcomeEmailToUsersMissingIt(DKULogger logger) throws IOException {
    	GeneralSettingsDAO.GeneralSettings gs = gsDAO.getUnsafeAutoTXN();
    	// A blank email channel id, missing welcome settings, or disabled welcome settings each
    	// stop the run before any user is read.
    	if(StringUtils.isBlank(gs.notifications.emailChannelId) || gs.welcomeEmailSettings == null || !gs.welcomeEmailSettings.enabled) {
    		logger.info("Welcome emails or notification channel not enabled");
    		return;
    	}
    	
    	List<UsersDAO.User> users;
    	// Reuses an attached read transaction or opens one, and scopes it to the listing only, so
    	// the sends below run outside it.
    	try (Transaction t = transactionService.retrieveOrBeginRead()) {
            users = dao.listUsersUnsafe();
        }
    	users.forEach(u -> {
    		// Only users whose welcomeEmailSent flag is still false are considered, so marking the
    		// flag on success keeps reruns from sending twice.
    		if(!u.welcomeEmailSent && userLessThanWeekOldAndNotNONE(gs, u)) {
    			logger.info("Sending Welcome Email: " + u.login);
    			try {
					usersService.sendWelcomeEmail(u);
				} catch (Exception e) {
					logger.error("Error sending Welcome Email to user: " + u.login, e);
				}
    		} 
    	});
    	
    }

    /**
     * Access time is the trial grant time when a trial token exists, otherwise the account
     * creation date, and a null creation date disqualifies the user. Example: access 6 local days
     * ago gives 6 < 7, so true; 7 days ago gives false.
     */
    private boolean userLessThanWeekOldAndNotNONE(GeneralSettingsDAO.GeneralSettings gs, UsersDAO.User user) {
        long now = System.currentTimeMillis();
        Pair<LicenseEnforcementService.TrialTokenStatus, String> trialStatusAndProfile = UsersService.computeTrialStatusAndResultingUserProfile(gs, user);
        LicenseEnforcementService.TrialTokenStatus tokenStatus = trialStatusAndProfile.first;
        
        if ("NONE".equals(trialStatusAndProfile.second)) {
            return false;
        }
        long userAccessTime;
        if (tokenStatus.exists) {
            //There is a trial so the access moment is the time when the trial was granted
            userAccessTime = tokenStatus.grantedOn;
        } else {
            // There is no trial for this user, just look at the account creation time
            if (user.creationDate == null) return false;
            userAccessTime = user.creationDate;
        }

        int days = DKUDateUtils.daysBetweenLocal(userAccessTime, now);
        return days < 7;
    }
    
    public int countWelcomeEmailsSent() {
    	List<UsersDAO.User> users;
    	// A failed listing returns 0 rather than an error, so a count of 0 can also mean the users
    	// could not be read.
    	try (Transaction t = transactionService.retrieveOrBeginRead()) {
            users = dao.listUsersUnsafe();
        } catch (IOException e) {
			return 0;
		}
    	return (int) users.stream().filter(u -> u.welcomeEmailSent).count();
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.welcomeEmails");
}
