/*
 * Switches Wiki article references from names to numeric ids, first in every project's timeline
 * database and then in discussions. A Spring context with the article, discussion and transaction
 * services is built first, and `finally` closes it after both steps. Any failure in a project's
 * timeline is logged and skipped. Discussions about articles get their object id replaced by the
 * id looked up from the article name; when no id is found, the discussion is left unchanged and a
 * warning is logged.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.impl.FilesBasedProjectVersionTagsDAO;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.model.NoopCredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.ProjectTimelineInternalDB;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.FilesBasedArticlesDAO;

import java.util.List;

import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class V6000MigrationCommand extends CLICommand {

    @Override
    public String usageString() {
        return "__migrate_v6000";
    }

    @Override
    public String description() {
        return "Upgrade Wiki articles timeline to use numeric IDs instead of names";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        parseAndMiniSetup(args, usageString(), true);

        final AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        try {
        appContext.register(SpringUtils.class);
        appContext.register(NoopCredentialsService.class);
        appContext.register(DKUTransactionService.class);
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(DSSDBConnectionsManagementService.class);
        // These beans back the article lookups done later through `SpringUtils`.
        appContext.register(FilesBasedProjectVersionTagsDAO.class, ArticlesCacheService.class, FilesBasedArticlesDAO.class, PubSubService.class);
        // Unlike the v23 command, the discussions DB is registered as a bean up front, so
        // `migrateDiscussionReferenceToArticleFromNamesToIds` can fetch it from the context.
        appContext.register(DiscussionsInternalDB.class);
        appContext.register(SQLBaseConnectionService.class);
        appContext.refresh();

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        logger.info("Migrating Wiki article IDs to numeric in timeline");
        for (String projectKey : CLISetup.listProjectKeys()) {
            logger.debug("Migrating Wiki article IDs for project " + projectKey);
            // `Throwable` is caught, so even an `Error` for one project is logged at info level
            // and the loop continues with the next project.
            try {
                ProjectTimelineInternalDB internalDB = new ProjectTimelineInternalDB(projectKey);
                // One connection per project, closed by try-with-resources after the migration
                // call returns or throws.
                try (DSSDBConnection dssdbConnection = internalDB.acquireConnection()) {
                    internalDB.behavior.migrateArticlesToNumericIds(dssdbConnection);
                }
            } catch (Throwable t) {
                logger.info("Failed for project " + projectKey + ", ignoring: " + ExceptionUtils.getMessageWithCauses(t));
            }
        }
        logger.info("Done migrating Wiki article IDs to numeric in timeline");
        // Called inside the `try` because it pulls beans through `SpringUtils`, which needs the
        // context still open.
        migrateDiscussionReferenceToArticleFromNamesToIds();
        } finally {
            appContext.close();
        }

        return 0;
    }

    public void migrateDiscussionReferenceToArticleFromNamesToIds() throws Exception {

        logger.debug("Migrating Wiki article IDs to numeric in discussion DB");
        // All three services come from the Spring context, so this method works only while the
        // context built in `execute` is open.
        ArticlesCacheService articlesCacheService = SpringUtils.getBean(ArticlesCacheService.class);
        DiscussionsInternalDB internalDB = SpringUtils.getBean(DiscussionsInternalDB.class);
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        // Discussions are loaded without their replies and then filtered here. Only those whose
        // object type is `ARTICLE` are touched.
        List<Discussion> discussions = internalDB.getAllDiscussionsNoReplies();

        for (Discussion discussion : discussions) {
            if (discussion.objectType == ITaggingService.TaggableType.ARTICLE) {
                String id;
                // The read transaction covers only the lookup and is closed before the discussion
                // is saved.
                try (Transaction t = transactionService.beginRead()) {
                    id = articlesCacheService.getIdFromName(discussion.projectKey, discussion.objectId);
                }
                // `StringUtils.isBlank` counts null, empty and whitespace-only ids as not found,
                // so such discussions keep their old object id.
                if (StringUtils.isBlank(id)) {
                    logger.warn("Unable to find new ID for article: " + discussion.projectKey + "." + discussion.objectId);
                } else {
                    // On success the object id is replaced by the looked-up id, and the discussion
                    // is saved straight away, one at a time.
                    discussion.objectId = id;
                    internalDB.saveDiscussion(discussion, false);
                }
            }
        }

        logger.debug("Done migrating Wiki article IDs to numeric in discussion DB");

    }

    private static DKULogger logger = DKULogger.getLogger("dku.cli.migration.wiki-articles");

}
