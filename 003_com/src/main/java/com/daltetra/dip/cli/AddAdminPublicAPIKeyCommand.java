/*
 * Creates an administrator-level public API key from the command line and prints the created key's
 * value to standard output. execute parses options, sets up core services, and registers the
 * users, datasets, project version tags, projects and keys beans. It then opens a write
 * transaction and builds either a group-scoped key or a legacy key with global admin permission.
 * The key is created through the keys service and the transaction is committed after printing. The
 * inherited post-execute hook then asks the running backend to invalidate its common-files cache.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.dao.impl.ManualDatasetsDAO;
import com.daltetra.dip.dao.impl.NoopProjectVersionTagsDAO;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.GlobalScopePublicAPIKeyWithGroups;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.NoopProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class AddAdminPublicAPIKeyCommand extends CLICommandWithInvalidateCommonFilesCache {

	@Override
	public String usageString() {
		return "add-admin-api-key";
	}

	@Override
	public String description() {
		return "Adds an administrator-level public API key to DSS";
	}

	@Override
	public Options opts() {
		Options options = new Options();
		options.addOption("group", true, "[Optional] Admin group to add this key to");
		DKU.addGlobalOptions(options);
		return options;
	}

	@Override
	public int execute(String[] args) throws Exception {
		CommandLine cmdLine = parseAndMiniSetup(args, "add-admin-api-key");

		CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
		// These registrations must come before the getBean lookups inside the transaction, which
		// fetch the keys service from the same SpringUtils instance.
		SpringUtils.getInstance().registerAndAutowire(FilesBasedUsersDAO.class);
		SpringUtils.getInstance().registerAndAutowire(NoopProjectVersionTagsDAO.class);
		SpringUtils.getInstance().registerAndAutowire(ManualDatasetsDAO.class);
		SpringUtils.getInstance().registerAndAutowire(NoopProjectsService.class);
		SpringUtils.getInstance().registerAndAutowire(PublicAPIKeysService.class);

		try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsDSS()) {

			PublicAPIKeysService keysService = SpringUtils.getBean(PublicAPIKeysService.class);
			keysService.standalone = true;

			final AbstractGlobalScopePublicAPIKey key;
			// With -group, the group must exist and be an admin group; either failure prints help
			// and returns 1 from inside the try, so the transaction is closed without commit being
			// called.
			if (cmdLine.hasOption("group")) {
				String group = cmdLine.getOptionValue("group");
				UsersDAO ud = new FilesBasedUsersDAO();
				UsersDAO.Group foundGroup = ud.getGroup(group);
				if(foundGroup == null) {
					return usage(1, "Group " + group + " does not exist");
				}
				if (!foundGroup.isAdmin()) {
					return usage(1, "Group " + group + " is not an administrator-level group");
				}
				
				GlobalScopePublicAPIKeyWithGroups groupedKey = new GlobalScopePublicAPIKeyWithGroups(List.of(group));
				key = groupedKey;
			} else {
				// Without -group, the key carries its own global permissions, taken from a fresh
				// GroupPermissions with admin set to true.
				LegacyGlobalScopePublicAPIKey legacyKey = new LegacyGlobalScopePublicAPIKey();
				legacyKey.setGlobalPermissions(new UsersDAO.GroupPermissions().withAdmin(true));
				key = legacyKey;
			}

			key.label = "Added by dku command-line";
			key.createdBy = "CLI";
			key.createdOn = System.currentTimeMillis();

			// createGlobalAPIKey returns an object whose key field is the value printed here; the
			// commit afterwards records the change under the CLI message.
			System.out.println(keysService.createGlobalAPIKey(key).key);
			t.commit("CLI: Added an admin API key");

			return 0;
		}
	}
}
