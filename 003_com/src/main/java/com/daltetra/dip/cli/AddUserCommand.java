/*
 * Adds a user account from the command line: either a local user with a password, or a
 * password-less LDAP or no-auth local user. execute validates the arguments, then checks inside a
 * write transaction that every requested group exists. It builds the user, applies the profile and
 * admin membership, then saves and commits. The login is kept in a field so that onPostExecute,
 * after the inherited cache invalidation, can publish a user-created event for it.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.services.PubSubPrivilegedClient;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class AddUserCommand extends CLICommandWithInvalidateCommonFilesCache {

	@Override
	public String usageString() {
		return "add-user [options] LOGIN";
	}

	@Override
	public String description() {
		return "Adds a user to the DSS database";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		DKU.addGlobalOptions(options);
		options.addOption("admin", false, "Add user to default administrators group");
		options.addOption("displayName", true, "User full name (e.g. \"FIRST_NAME LAST_NAME\")");
		options.addOption("email", true, "User email");
		options.addOption("group", true, "Add user to group <arg> (may be specified multiple times)");
		options.addOption("ldap", false, "Add LDAP user (default: add local user)");
		options.addOption("password", true, "Set user password");
		options.addOption("profile", true, "Set user profile");
		return options;
	}

	/**
	 * Set by execute and read by onPostExecute; it stays null if execute returns before the login
	 * is read from the arguments.
	 */
	public String login;
	
	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmdLine = parseAndMiniSetup(args, "add-user");
		
		// Argument 0 is the command name itself, so the login is argument 1; for example,
		// 'add-user u1' gives two arguments and the login 'u1'.
		if(cmdLine.getArgs().length < 2) {
			return usage(1, "Missing login argument");
		}

		// LDAP and a password are rejected together because a password switches to the local
		// addUser path below, which does not look at -ldap.
		if (cmdLine.hasOption("ldap") && cmdLine.hasOption("password")) {
			return usage(1, "Cannot set password for LDAP users");
		}

		login = cmdLine.getArgs()[1];

		String displayName = cmdLine.getOptionValue("displayName", login);
		String email = cmdLine.getOptionValue("email");
		String password = cmdLine.getOptionValue("password");

		List<String> groups = new ArrayList<String>();
		if (cmdLine.hasOption("group")) {
			Collections.addAll(groups, cmdLine.getOptionValues("group"));
		}

		CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
		try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {
			
			UsersDAO ud = new FilesBasedUsersDAO();

			// A missing group aborts with usage code 1 before any user is written, and the
			// transaction is closed without commit.
			for (String g : groups) {
				if (ud.getGroup(g) == null) {
					return usage(1, "Group " + g + " does not exist");
				}
			}

			String profile = null;
			if (cmdLine.hasOption("profile")) {
				profile = cmdLine.getOptionValue("profile");
			}


			UsersDAO.User user;
			// Without a password the user is built directly, with the requested list as its
			// groups. With one, addUser creates the user and the requested groups are appended to
			// whatever groups it already holds.
			if (password == null) {
				UserSourceType sourceType = cmdLine.hasOption("ldap") ? UserSourceType.LDAP : UserSourceType.LOCAL_NO_AUTH;
				user = new UsersDAO.User(login, sourceType);
				user.displayName = displayName;
				user.email = email;
				user.groups = groups;
				user.userProfile = profile;
				ud.addForeignUser(user);
			} else {
				user = ud.addUser(login, password);
				user.displayName = displayName;
				user.email = email;
				user.groups.addAll(groups);

			}

			if (profile != null) {
				user.userProfile = profile;
			}

			// The admin group name is added after the group list is set, so -admin combines with
			// any -group values.
			if (cmdLine.hasOption("admin")) {
				user.groups.add(ud.getDefaultAdminGroup(true).name);
			}
			ud.saveUser(user);


			t.commit("CLI: Added a new user: " + user.login + " (" + user.displayName + ")");
			return 0;
		}
    }

	@Override
	void onPostExecute() {
		super.onPostExecute();

		// Publishing runs after the parent hook, so the cache invalidation request is attempted
		// first.
		PubSubPrivilegedClient client = new PubSubPrivilegedClient();
		client.publish(new UserChangedEvent(login, UserChangedEvent.ActionType.CREATED));
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.cli.add-user");
}
