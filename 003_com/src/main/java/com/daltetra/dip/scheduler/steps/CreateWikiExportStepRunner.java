/*
 * Runs a scenario step that exports a whole wiki, one article, or an article with its children to
 * PDF inside a managed folder. run resolves the target folder, forces PDF output, and picks the
 * WikiExport and report item variant from exportType. It then hands the export to
 * exportToManagedFolder with WikiExportService. The step's outcome and exception are copied back
 * from that report item. META registers the "create_wiki_export" type and derives names and ids
 * from articleId.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.wikis.WikiExportService;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportType;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class CreateWikiExportStepRunner extends CreateBaseExportStepRunner implements StepRunner {
    /**
     * Public fields filled when the step definition is deserialized. folderSmartId names the
     * target folder, and exportType selects whole wiki, a single article, or an article with
     * children.
     */
    public static class CreateWikiExportStepParams extends NonFatalStepParams implements StepParams {
        public String articleId;
        public ExportFormat exportFormat;
        public String folderSmartId;
        public WikiExportType exportType;
        public boolean exportAttachments;

        public CreateWikiExportStepParams() {
        }
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public Class<? extends StepParams> paramsClass() {
            return CreateWikiExportStepParams.class;
        }

        @Override
        public String getType() {
            return "create_wiki_export";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new CreateWikiExportStepRunner(scenario, step, step.getParamsAs(CreateWikiExportStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            CreateWikiExportStepParams stepParams = step.getParamsAs(CreateWikiExportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("export");
            // Without params the name is just "export"; otherwise a space and the articleId are
            // appended.
            if (stepParams != null) {
                sb.append(" ");
                sb.append(stepParams.articleId);
            }
            return sb.toString();
        }
        
        @Override
        public String buildId(Step step) {
            CreateWikiExportStepParams stepParams = step.getParamsAs(CreateWikiExportStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("create_wiki_export");
            // StringBuilder appends a null articleId as "null", so a whole-wiki step gives
            // "create_wiki_export_null".
            if (stepParams != null) {
                sb.append("_");
                sb.append(stepParams.articleId);
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step,
                PluginUsagesInspector pluginUsagesInspector) {
            return null;
        }
    };

    public CreateWikiExportStepRunner(Scenario scenario, Step step, CreateWikiExportStepParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }

    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        logger.info("Start step " + step.name);
        final String projectKey = this.scenario.getProjectKey();
        String articleId = this.params.articleId;
        
        String folderId = this.params.folderSmartId;
        // Both the folder id and the resolved folder must be non-null before any export object is
        // built.
        ErrorContext.checkNotNull(folderId, "No managed folder selected. "
                + "Select a managed folder to store the result of the export or remove this step.");
        ManagedFolder mf  = getManagedFolder(projectKey, folderId);
        ErrorContext.checkNotNull(mf, "Unknown managed folder: " + projectKey + "." + folderId);

        // we only export wiki as pdf
        this.params.exportFormat.fileType = ExportFormat.FileType.PDF;

        WikiExport export;
        ReportItem reportItem;
        // A whole-wiki export ignores articleId. Every other exportType requires an existing
        // article and produces an article-level report item.
        if (this.params.exportType == WikiExportType.WHOLE_WIKI) {
            export = new WikiExport(projectKey, this.params.exportFormat, this.params.exportAttachments);
            
            final ReportTargetItem.WikiExportItem target = new ReportTargetItem.WikiExportItem(projectKey, folderId, mf.name);
            reportItem = new ReportItem.CreatedWikiExport(target);
        } else {
            ErrorContext.checkNotNull(articleId, "No article selected. Select an article to export or remove the step.");
            Article article = getArticle(projectKey, articleId);
            ErrorContext.checkNotNull(article, "Unknown article: " + projectKey + "." + articleId);

            final ReportTargetItem.WikiArticleExportItem target = new ReportTargetItem.WikiArticleExportItem(projectKey, 
                    articleId, article.name, folderId, mf.name);
    
            reportItem = new ReportItem.CreatedWikiArticleExport(target);
            // Children are included only for ARTICLE_AND_CHILDREN; any other non-whole-wiki type
            // exports the single article.
            boolean includeChildren = this.params.exportType == WikiExportType.ARTICLE_AND_CHILDREN;
            export = new WikiExport(projectKey, this.params.exportFormat, articleId, includeChildren, 
                    this.params.exportAttachments);
        }
        
        // The start time is stamped at hand-off. articleId is passed even for whole-wiki exports,
        // where it may be null.
        exportToManagedFolder(projectKey, articleId, folderId, export, wikiExportService, stepRun, 
                reportItem.withStart(System.currentTimeMillis()));
        
        // The outcome and exception come from reportItem, which the export helper is passed and
        // fills in.
        stepReportItem.outcome = reportItem.getOutcome();
        stepReportItem.thrown = reportItem.getThrown();

        logger.info("Done step " + step.name);
    }

    /**
     * Returns null without opening a transaction when either key is null; otherwise it reads the
     * article inside a read transaction that is closed on return.
     */
    private Article getArticle(String projectKey, String articleId) throws IOException {
        if (projectKey != null && articleId != null) {
            try (Transaction t = this.transactionService.beginRead()) {
                return wikisService.getArticleMandatory(projectKey, articleId);
            }
        }
        return null;
    }
    
    /**
     * These services are injected by Spring rather than by the constructor, so they must be set
     * before run executes.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    
    @Autowired
    private WikiExportService wikiExportService; 
    
    @Autowired
    private WikisService wikisService;
    
    @Autowired
    private ManagedFoldersService managedFoldersService;

    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;
    
    private final CreateWikiExportStepParams params;
    private final Scenario scenario;
    private final Step step;
    
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.step.wikiExportStepRunner");
}
