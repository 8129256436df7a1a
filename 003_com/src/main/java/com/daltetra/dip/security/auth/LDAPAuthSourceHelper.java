/*
 * Matches a login against LDAP and keeps the local user store in step with it.
 * matchAndUpdateLDAPUser_NT refuses users owned by another authentication source, imports unknown
 * users when auto-import is on, and refreshes known LDAP users from the directory. Each write runs
 * inside its own write transaction. The result is a MatchedLDAPUser saying whether a match was
 * found and which local login it maps to.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LDAPAuthSourceHelper {	
	@Autowired private TransactionService txnService;
	@Autowired private UsersService usersService;
	@Autowired private PasswordEncryptionService symetricCryptoService;
	
	/**
	 * Fields are injected by SpringUtils at construction, so instances created with new still
	 * receive the transaction, users and crypto services.
	 */
	public LDAPAuthSourceHelper() {
		SpringUtils.getInstance().autowire(this);
	}
	
	/**
	 * nok leaves found false and matchedLogin null by Java defaults; only ok sets both.
	 */
	public static class MatchedLDAPUser {
		public boolean found;
		public String matchedLogin;
		
		public static MatchedLDAPUser nok() {
			return new MatchedLDAPUser();
		}
		
		public static MatchedLDAPUser ok(String matchedLogin) {
			MatchedLDAPUser mu = new MatchedLDAPUser();
			mu.found = true;
			mu.matchedLogin = matchedLogin;
			return mu;
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.auth.ldap");
		
	/**
	 * Returns nok when LDAP settings are absent or disabled, when the local user belongs to
	 * another source, when an unknown user cannot be auto-imported, or when LDAP has no such
	 * entry.
	 */
	public MatchedLDAPUser matchAndUpdateLDAPUser_NT(LdapSettings ldapSettings, UsersService.UIUser existingDSSUser, String loginToLookup) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
		if (ldapSettings == null || ldapSettings.enabled == false) {
			logger.warn("LDAP not enabled, could not match user");
			return MatchedLDAPUser.nok();
		}
		
		if (existingDSSUser != null && existingDSSUser.sourceType != UserSourceType.LDAP) {
			// The user exists on a different authentication backend, we refuse to use ldap for him
			return MatchedLDAPUser.nok();
		}

		if (existingDSSUser == null) {
			if (ldapSettings.autoImportUsers) {
				LdapUtils.Connection connection = new LdapUtils.Connection(new LdapUtils.ConnectionParams(ldapSettings, symetricCryptoService));
				try {
					logger.info("Looking up user " + loginToLookup + " in LDAP");
					LdapUtils.LdapUser ldapUser = connection.lookupUser(loginToLookup);
					if (ldapUser != null) {
						logger.debug("User found in LDAP, creating in local database");
						// The commit runs only after importLdapUser returns, so an import that
						// throws is never committed. The login returned afterwards is the
						// looked-up string.
						try(RWTransaction t = txnService.beginWriteAsDSS()) {
							UsersDAO.User u = usersService.importLdapUser(ldapUser);
							t.commit("Imported a new LDAP user: " + u.login + " (" + u.displayName + ")");
						}
						return MatchedLDAPUser.ok(loginToLookup);
					} else {
						logger.warn("User not found in LDAP");
						return MatchedLDAPUser.nok();
					}
				} finally {
					// The finally closes the connection on every path, including a failed lookup
					// or import.
					connection.close();
				}
			} else {
				logger.warn("LDAP users import not enabled, could not match user");
				return MatchedLDAPUser.nok();
			}
		} else {
			LdapUtils.Connection connection = new LdapUtils.Connection(new LdapUtils.ConnectionParams(ldapSettings, symetricCryptoService));
			try {
				logger.info("Looking up user " + loginToLookup + " in LDAP");
				LdapUtils.LdapUser ldapUser = connection.lookupUser(loginToLookup);
				if (ldapUser != null) {
					logger.debug("User found in LDAP");
					try(RWTransaction t = txnService.beginWriteAsDSS()) {
						// The commit happens only when updateLdapUser returns true; otherwise the
						// transaction closes without a commit.
						if(usersService.updateLdapUser(existingDSSUser.login, ldapUser)) {
							t.commit("Updated LDAP user groups: " + existingDSSUser.login + " (" + existingDSSUser.displayName + ")");
						}
					}					
					// The stored DSS login is returned here, not loginToLookup.
					return MatchedLDAPUser.ok(existingDSSUser.login);
				} else {
					// When the directory has no entry, the local record is left as it is.
					logger.debug("User not found in LDAP");
					return MatchedLDAPUser.nok();
				}					
			} finally {
				connection.close();
			}
		}
	}
}
