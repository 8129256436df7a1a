/*
 * Authenticates users against an LDAP directory and collects their groups, display name and email.
 * ConnectionParams turns LdapSettings into host, port, bind credentials and search filters, and
 * throws when the settings are missing or contradict each other. Connection takes those params,
 * opens a network connection, binds with the service credentials and then answers lookups.
 * lookupUser finds the user's entry, fetches groups when groups are enabled, rejects users outside
 * the authorized list, reads attributes and passes the result to a hook service for enrichment.
 * The two-argument lookupUser adds a password check by binding as the user, and the caller must
 * close the Connection.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.LoginProcessExtensionHookService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapURLEncodingException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.filter.FilterParser;
import org.apache.directory.api.ldap.model.message.LdapResult;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.url.LdapUrl;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public class LdapUtils {

	private static DKULogger logger = DKULogger.getLogger("dku.ldap");
	
	/**
	 * Plain holder pairing a group name with a profile name.
	 */
	public static class GroupProfile {
		public String group;
		public String profile;
	}
	
	/**
	 * Fields are package-private and set only by the constructor, so a ConnectionParams is either
	 * fully validated or never created.
	 */
	public static class ConnectionParams {
		String host;
		int port = -1;
		boolean useSsl;
		boolean useTls;
		
		String bindDN;
		String bindPassword;
		
		String userSearchBase;
		/**
		 * Placeholders in a filter are replaced per lookup with the escaped username or user DN
		 * before searching.
		 */
		String userSearchFilter = "(&(objectClass=posixAccount)(uid={USERNAME}))";
		SearchScope userSearchScope = SearchScope.SUBTREE;
		
		String groupSearchBase;
		String groupSearchFilter = "(&(objectClass=posixGroup)(memberUid={USERNAME}))";
		SearchScope groupSearchScope = SearchScope.SUBTREE;
		String groupNameAttribute = "cn";
		
		String displayNameAttribute = "cn";
		String emailAttribute = "mail";
		
		String userProfile;
		
		List<String> authorizedGroups;
		
		public static final String USERNAME_PLACEHOLDER = "{USERNAME}";
		public static final String MAIL_PLACEHOLDER = "{MAIL}";
		public static final String USERDN_PLACEHOLDER = "{USERDN}";
		
		/**
		 * Milliseconds, passed to LdapConnection.setTimeOut for every Connection built from these
		 * params.
		 */
		public final long timeout = 10000;
		
		/**
		 * Checks run in order and the first failure throws an IllegalArgumentException from
		 * ErrorContext.iae, so a partly built object never escapes.
		 */
		public ConnectionParams(LdapSettings settings, PasswordEncryptionService cryptoService) {
			if(!settings.enabled) {
				throw ErrorContext.iae("LDAP authentication not enabled");
			}
			if (StringUtils.isBlank(settings.url)) {
				throw ErrorContext.iae("Missing LDAP url");
			}
			LdapUrl url;
			try {
				url = new LdapUrl(settings.url);
			} catch (LdapURLEncodingException e) {
				throw ErrorContext.iae("Invalid LDAP url", e);
			}
			host = url.getHost();
			// getPort yields -1 when the URL names no port, and Connection then falls back to the
			// scheme's default port.
			port = url.getPort();
			useSsl = url.getScheme().equalsIgnoreCase("ldaps://");
			// The URL's DN becomes the search base for users and groups, so a URL without one
			// cannot be used.
			if (url.getDn() == null) {
				throw ErrorContext.iae("Invalid LDAP url: missing base DN");
			}
			useTls = settings.useTls;
			if (useTls && useSsl) {
				throw ErrorContext.iae("Cannot use TLS on a LDAPS url");
			}
			// A bind DN without a password is accepted, but a password without a DN is rejected.
			if (!StringUtils.isBlank(settings.bindDN)) {
				bindDN = settings.bindDN;
				if (!StringUtils.isBlank(settings.bindPassword)) {
					// The password is read from settings only after decryptFields has run on them.
					settings.decryptFields(cryptoService);
					bindPassword = settings.bindPassword;
				}
			} else if (!StringUtils.isBlank(settings.bindPassword)) {
				throw ErrorContext.iae("bind password without bind DN");
			}
			
			userSearchBase = url.getDn().toString();
			if (StringUtils.isBlank(settings.userFilter)) {
				throw ErrorContext.iae("missing user filter");
			}
			userSearchFilter = settings.userFilter;
			if (!userSearchFilter.contains(USERNAME_PLACEHOLDER)) {
				throw ErrorContext.iae("missing " + USERNAME_PLACEHOLDER + " in user filter");
			}
			// The placeholder is swapped for a sample value so the parser sees a complete filter;
			// a malformed filter fails here rather than at the first login.
			try {
				FilterParser.parse(userSearchFilter.replace(USERNAME_PLACEHOLDER,"dkutest"), true);
			} catch (ParseException e) {
				throw ErrorContext.iae("invalid user filter: " + e.getMessage());
			}
			
			if(StringUtils.isBlank(settings.defaultUserProfile)) {
				throw ErrorContext.iae("No default profile for LDAP users : Please contact your administrator "+settings.defaultUserProfile);
			}
			
			// Blank attribute names become null, which tells lookupUser to neither request nor
			// read that attribute.
			displayNameAttribute = StringUtils.isBlank(settings.displayNameAttribute) ? null : settings.displayNameAttribute;
			emailAttribute = StringUtils.isBlank(settings.emailAttribute) ? null : settings.emailAttribute;

			// groupSearchBase stays null when groups are disabled, and lookupUser checks that null
			// to skip group lookup and the authorized-groups check.
			if (settings.enableGroups) {
				groupSearchBase = url.getDn().toString();
				if (StringUtils.isBlank(settings.groupFilter)) {
					throw ErrorContext.iae("missing group filter");
				}
				groupSearchFilter = settings.groupFilter;
				// Either placeholder is enough, since getUserGroups substitutes both the username
				// and the user DN.
				if (!groupSearchFilter.contains(USERNAME_PLACEHOLDER) && !groupSearchFilter.contains(USERDN_PLACEHOLDER)) {
					throw ErrorContext.iae("missing " + USERNAME_PLACEHOLDER + " or " + USERDN_PLACEHOLDER + " in group filter");
				}
				try {
					// The DN placeholder gets a syntactically valid sample DN so the parsed filter
					// matches what real substitution produces.
					FilterParser.parse(groupSearchFilter.replace(USERNAME_PLACEHOLDER,"dkutest").replace(USERDN_PLACEHOLDER, "cn=dkutest,dc=dkutest"), true);
				} catch (ParseException e) {
					throw ErrorContext.iae("invalid group filter: " + e.getMessage());
				}

				if (StringUtils.isBlank(settings.groupNameAttribute)) {
					throw ErrorContext.iae("missing group name attribute");
				}
				groupNameAttribute = settings.groupNameAttribute;
				
				// authorizedGroups stays null when the list is blank, meaning any found user is
				// allowed.
				if (!StringUtils.isBlank(settings.authorizedGroups)) {
					authorizedGroups = new ArrayList<>();
					// Names are trimmed, so "admins, data" gives ["admins","data"]; "a,,b" throws,
					// while "a," passes because String.split drops trailing empty strings.
					for (String s : settings.authorizedGroups.split(",")) {
						String name = s.trim();
						if (StringUtils.isBlank(name)) {
							throw ErrorContext.iae("empty name in authorized groups list");
						}
						authorizedGroups.add(name);
					}
				}
			}
		}
	}
	
	public static class LdapUser {
		public String username;
		public Dn dn;
		public Set<String> groups;
		public String displayName;
		public String email;
		/**
		 * Starts empty so the hook service can add fields without a null check.
		 */
		public JsonObject arbitraryData = new JsonObject();
	}
	
	/**
	 * Binds with the service credentials when constructed; on a failed bind the connection is
	 * closed before the IOException is thrown, so the caller has nothing to close.
	 */
	public static class Connection implements Closeable {
		ConnectionParams params;
		LdapConnection connection;
		/**
		 * Cleared by validatePassword after the connection binds as a user, so later searches
		 * rebind with the service credentials first.
		 */
		boolean adminLogged;
		
		public Connection(ConnectionParams params) throws IOException {
			this.params = params;
			logger.info("Connecting to server");
			LdapConnectionConfig config = new LdapConnectionConfig();
			config.setLdapHost(params.host);
			config.setUseSsl(params.useSsl);
			config.setUseTls(params.useTls);
			if (params.port != -1) {
				config.setLdapPort(params.port);
			} else {
				// Without an explicit port, an ldaps URL uses the default LDAPS port (636) and any
				// other URL the default LDAP port (389).
				config.setLdapPort(params.useSsl ? config.getDefaultLdapsPort() : config.getDefaultLdapPort());
			}
			if (params.bindDN != null) {
				config.setName(params.bindDN);
				if (params.bindPassword != null) {
					config.setCredentials(params.bindPassword);
				}
			}
			connection = new LdapNetworkConnection(config);
			connection.setTimeOut(params.timeout);
			// The no-argument bind uses the name and credentials set on the config, or binds
			// anonymously when none were set.
			try {
				connection.bind();
			} catch(LdapAuthenticationException e) {
				logger.warn("LDAP authentication failed", e);
				connection.close();
				throw new IOException("LDAP authentication failed: " + e.getMessage(), e);
			} catch (LdapException e) {
				logger.warn("error binding to the LDAP server", e);
				connection.close();
				throw new IOException("error binding to the LDAP server: " + e.getMessage(), e);
			}
			
			adminLogged = true;
		}
		
		@Override
		public void close() throws IOException {
			connection.close();
		}
		
		/**
		 * Inner (non-static) class, so instances can only be created through a Connection.
		 */
		public class LDAPTestResult{
			public String serverInfo = "";
		}
		/**
		 * Reads a few root DSE attributes and concatenates them as "name: value" lines; unreadable
		 * or absent attributes are skipped, so serverInfo may remain empty.
		 */
		public LDAPTestResult test() throws IOException {
			
			//Get the Root DSE to check the status
			String[] attributes = new String[]{"vendorName", "vendorVersion", "dnsHostName", "dsaName"};
			LDAPTestResult result = new LDAPTestResult();
			 try {
				Entry e = connection.getRootDse(attributes);
			    
			    for(String s : attributes){
			    	Attribute attr = e.get(s);
					if(attr!=null && attr.isHumanReadable()){
						result.serverInfo += s+": "+attr.getString()+"\n";
					}
			    }
			    return result;
			    
			} catch (LdapException e) {
				logger.warn("error querying the LDAP server", e);
				throw new IOException(e);
			}
		}

		/**
		 * Returns null both when no entry matches and when the user is outside the authorized
		 * groups; callers cannot distinguish the two.
		 */
		public LdapUser lookupUser(String username) throws IOException {
			try {
				// Restores the service bind if a previous password check left the connection bound
				// as a user.
				if (!adminLogged) {
					connection.bind();
					adminLogged = true;
				}
				LoginProcessExtensionHookService aphs = SpringUtils.getBean(LoginProcessExtensionHookService.class);
				
				logger.info("Searching user " + username);
				ArrayList<String> fields = new ArrayList<>();
				if(params.displayNameAttribute!=null){
					fields.add(params.displayNameAttribute);
				}
				if(params.emailAttribute!=null){
					fields.add(params.emailAttribute);
				}
				// Extra attributes requested by the hook service are fetched in the same search so
				// enrichLdapUser can read them from the entry.
				fields.addAll(aphs.getAdditionalLDAPUserFields());
				
				// The username is escaped before substitution, so "a*b" becomes "a\2ab" in
				// "(uid={USERNAME})" and cannot widen the filter.
				EntryCursor cursor = connection.search(params.userSearchBase, params.userSearchFilter.replace(ConnectionParams.USERNAME_PLACEHOLDER, FilterEncoder.encodeFilterValue(username)), params.userSearchScope, fields.toArray(new String[0]));
				Entry u = null;
				try {
					// Only the first non-referral entry is kept; referrals are skipped and later
					// matches are ignored.
					while (cursor.next()) {
						try {
							u = cursor.get();
							break;
						} catch (CursorLdapReferralException e) {
							logger.debug("Ignoring user referral: " + e.getReferralInfo());
						}
					}
					// A failing result code is only logged; the method still reports the user as
					// not found.
					if (u == null) {
						SearchResultDone resultDone = cursor.getSearchResultDone();
						if (resultDone != null) {
							LdapResult r = resultDone.getLdapResult();
							ResultCodeEnum code = r.getResultCode();
							if (code != ResultCodeEnum.SUCCESS) {
								logger.warn("LDAP search returned code " + code + " message " + r.getDiagnosticMessage() + "\n" + r);
							}
						}
						logger.info("User " + username + " not found");
						return null;
					}
				} catch (CursorException e) {
					logger.warn("Error retrieving user " + username, e);
					throw new IOException(e);
				} finally {
					cursor.close();
				}
				assert u != null;
				LdapUser result = new LdapUser();
				result.username = username;
				result.dn = u.getDn();
				// A user passes when they belong to at least one listed group, matched by exact
				// case-sensitive name against the group name attribute values.
				if (params.groupSearchBase != null) {
					result.groups = getUserGroups(username, u.getDn());
					logger.info("Fetched groups " + JSON.json(result.groups));
					if (params.authorizedGroups != null) {
						boolean authorized = false;
						for (String g : params.authorizedGroups) {
							if (result.groups.contains(g)) {
								authorized = true;
								break;
							}
						}
						if (!authorized) {
							logger.info("User " + username + " is not authorized to connect");
							return null;
						}
					}
				} else {
					// Groups disabled gives an empty set rather than null, so callers can iterate
					// it unconditionally.
					result.groups = new HashSet<>();
				}
				if (params.displayNameAttribute != null) {
					Attribute attr = u.get(params.displayNameAttribute);
					if (attr != null && attr.isHumanReadable()) {
						result.displayName = attr.getString();
					}
				}
				if (params.emailAttribute != null) {
					Attribute attr = u.get(params.emailAttribute);
					if (attr != null && attr.isHumanReadable()) {
						result.email = attr.getString();
					}
				}
				
				// Runs last, after groups and attributes are set, so the hook sees and may
				// override the complete result.
				aphs.enrichLdapUser(connection, u, result);
				
				return result;
			} catch (LdapException e) {
				logger.warn("Error retrieving user " + username, e);
				throw new IOException(e);	
			}
		}
		
		/**
		 * Both placeholders are filled with escaped values, and each matching group contributes
		 * its name attribute value; groups lacking it are skipped.
		 */
		private Set<String> getUserGroups(String username, Dn userDn) throws LdapException, IOException {
			if (!adminLogged) {
				connection.bind();
				adminLogged = true;
			}
			logger.info("Querying groups for " + userDn);
			EntryCursor cursor = connection.search(params.groupSearchBase, 
					params.groupSearchFilter.replace(ConnectionParams.USERNAME_PLACEHOLDER, FilterEncoder.encodeFilterValue(username)).replace(ConnectionParams.USERDN_PLACEHOLDER, FilterEncoder.encodeFilterValue(userDn.toString())), 
					params.groupSearchScope, params.groupNameAttribute);
			try {
				Set<String> groups = new HashSet<>();
				// A HashSet merges duplicate group names returned by several entries.
				while (cursor.next()) {
					try {
						Entry g = cursor.get();
						Attribute attr = g.get(params.groupNameAttribute);
						if (attr != null && attr.isHumanReadable()) {
							groups.add(attr.getString());
						}
					} catch (CursorLdapReferralException e) {
						logger.debug("Ignoring group referral: " + e.getReferralInfo());
					}
				}
				// As in lookupUser, a non-success result is logged while the groups gathered so
				// far are still returned.
				SearchResultDone resultDone = cursor.getSearchResultDone();
				if (resultDone != null) {
					LdapResult r = resultDone.getLdapResult();
					ResultCodeEnum code = r.getResultCode();
					if (code != ResultCodeEnum.SUCCESS) {
						logger.warn("LDAP search returned code " + code + " message " + r.getDiagnosticMessage() + "\n" + r);
					}
				}
				return groups;
			} catch (CursorException e) {
				logger.error("error enumerating groups", e);
				throw new LdapException(e);
			} finally {
				cursor.close();
			}
		}

		/**
		 * Binds as the user to check the password, which leaves the connection authenticated as
		 * that user until the next rebind.
		 */
		private boolean validatePassword(Dn dn, String password) throws IOException {
			logger.info("Validating password for " + dn);
			// An empty password would make an unauthenticated bind, which servers may accept
			if (StringUtils.isEmpty(password)) {
				logger.warn("Password validation failed for " + dn);
				return false;
			}
			try {
				// Cleared before binding, so even a failed attempt forces the next lookup to
				// rebind with the service credentials.
				adminLogged = false;
				connection.bind(dn, password);
				return true;
			} catch(LdapAuthenticationException e) {
				logger.warn("Password validation failed for " + dn);
				return false;
			} catch (LdapException e) {
				logger.warn("Error checking password for user " + dn);
				throw new IOException(e);
			}
		}
		
		/**
		 * The user is searched first, then checked for a password by DN; any failure returns null.
		 */
		public LdapUser lookupUser(String username, String password) throws IOException {
			LdapUser user = lookupUser(username);
			if (user != null) {
				if (validatePassword(user.dn, password)) {
					return user;
				}
			}
			return null;
		}
	}
}
