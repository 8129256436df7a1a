/*
 * Resolves a wiki export request into a tree of articles to render and runs it as a background
 * export future. checkAndEnrichExport picks the starting articles, using every root article when
 * none are listed, and builds each one's subtree recursively through wikisService. It then
 * attaches the instance root URL and the wiki home-article URL. newFutureThread wraps the enriched
 * export in WikiExportFutureThread. That thread's hooks count tree nodes for progress, run
 * WikiExportScriptRunner into the raw export directory and pass the directories to
 * WikiExportPostProcessor, which yields the final file.
 */
package com.daltetra.dip.graphicsexport.wikis;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.wikis.execution.WikiExportPostProcessor;
import com.daltetra.dip.graphicsexport.wikis.execution.WikiExportScriptRunner;
import com.daltetra.dip.graphicsexport.wikis.model.WikiEnrichedExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportTarget;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WikiExportService extends BaseExportService<WikiExport, ExportFormat, WikiEnrichedExport> {

    @Autowired
    private WikisService wikisService;
    @Autowired
    private TransactionService transactionService;

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, WikiExport export) throws IOException, DKUSecurityException {
        // Delegates to the base class's three-argument checkAndEnrichExport and passes READ_CONF
        // as the project-level privilege to require before the export is enriched.
        return new WikiExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_CONF));
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    @Override
    protected WikiEnrichedExport checkAndEnrichExport(WikiExport export, HrefContext hrefContext, boolean browserSandBoxing) throws IOException {
        // A null or empty article id list means the whole wiki is exported.
        final boolean FullWikiExport = export.articleIds == null || export.articleIds.isEmpty();
        List<String> articleIds;
        if (FullWikiExport) {
            // A whole-wiki export starts from the root articles only, so nested articles would be
            // lost without exportChildren. Preconditions throws IllegalArgumentException when this
            // is false.
            Preconditions.checkArgument(export.exportChildren, "Export Children option must be true when exporting the whole wiki.");
            articleIds = wikisService.getRootArticlesIds(export.projectKey);
        } else {
            articleIds = export.articleIds;
        }

        // This is reached only in the whole-wiki case, because an explicit id list is non-empty
        // here. A project with no root articles therefore fails.
        if(articleIds.isEmpty()) {
            throw new IllegalStateException("No wiki article to export in project " + export.projectKey);
        }

        List<WikiExportTarget> exportedArticles = new ArrayList<>();
        // Each listed id becomes one top-level target, in list order. Duplicate ids are not
        // merged, so they yield duplicate targets.
        for (String articleId : articleIds) {
            exportedArticles.add(buildWikiExportTarget(articleId, export.projectKey, export.exportChildren));
        }

        String instanceUrl = hrefContext.root();
        String wikiHomeURL = hrefContext.article(export.projectKey, wikisService.getWiki(export.projectKey).homeArticleId, true);
        return new WikiEnrichedExport(export, exportedArticles, instanceUrl, wikiHomeURL, browserSandBoxing, FullWikiExport);
    }

    /**
     * Builds one target and, when asked, its whole subtree, passing true to every descendant.
     * children is always an empty list rather than null, even without children. Example: A with
     * children B and C, where B has child D, gives A{B{D}, C}.
     */
    private WikiExportTarget buildWikiExportTarget(String articleId, String projectKey, boolean exportChildren) throws IOException {
        Article article = wikisService.getArticleMandatoryUnsafe(projectKey, articleId);
        WikiExportTarget target = new WikiExportTarget();
        target.article = article;
        target.children = new ArrayList<>();

        if (exportChildren) {
            for (String childId : wikisService.getArticleChildrenIds(projectKey, articleId)) {
                target.children.add(buildWikiExportTarget(childId, projectKey, true));
            }
        }
        return target;
    }

    /**
     * Counts a target plus all its descendants and tolerates a null children list. For A{B{D}, C}:
     * 1 + (1 + 1) + 1 = 4.
     */
    private int countArticleAndItsChildren(WikiExportTarget target) {
        int count = 1;
        if (target.children != null) {
            for (WikiExportTarget child : target.children) {
                count += countArticleAndItsChildren(child);
            }
        }
        return count;
    }

    private class WikiExportFutureThread extends ExportFutureThread {
        public WikiExportFutureThread(AuthCtx user, EnrichedExport export) {
            super(user, export);
        }

        @Override
        protected String getTitle() {
            return "Exporting Wiki";
        }

        @Override
        protected int getExportTargetCount() {
            int count = 0;
            // Sums the node counts over the top-level targets. The cast holds because
            // newFutureThread builds this thread from the WikiEnrichedExport that
            // checkAndEnrichExport returns.
            for (WikiExportTarget article : ((WikiEnrichedExport) this.export).articles) {
                count += countArticleAndItsChildren(article);
            }
            return count;
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // Receives the raw, intermediate and final directories and returns the file that the
            // post processor produces.
            return new WikiExportPostProcessor((WikiEnrichedExport) this.export, rawExportDirectory, postProcessDirectory, finalExportDirectory, wikisService, transactionService).execute();
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, FutureProgressState progressState) throws IOException, InterruptedException {
            // The script runner writes into rawExportDirectory, reporting through progressState
            // and using the supplied API key.
            new WikiExportScriptRunner(this.export, rawExportDirectory, key, progressState).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // Labels the future payload as a wiki export in PDF.
            return buildExportFuturePayload("wiki", "PDF");
        }
    }
}
