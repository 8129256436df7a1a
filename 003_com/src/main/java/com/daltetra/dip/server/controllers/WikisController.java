/*
 * Serves the project wiki over HTTP: reading the wiki and its articles, creating, saving, moving
 * and copying articles, managing attachments and uploaded files, and exporting. Most handlers
 * follow one shape: inside a transaction from transactionService they authenticate the caller and
 * check project privileges, do the work through wikisService or the DAOs, and, for writes, commit
 * with a message. Optional extras such as the timeline and user interest are gathered after the
 * transaction closes, and then the result is written as JSON. Uploads, copies and exports span
 * several steps: a read transaction for checks and preparation, file work outside any transaction,
 * then a write transaction bound to the user already authenticated.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.graphicsexport.wikis.WikiExportService;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.ArticlesTemplatesService;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisDAO;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/api/projects/wikis")
public class WikisController extends DIPInternalControllerBase {

    /**
     * Main entry point for wiki and article reads and writes, attachments, uploaded files and
     * upload metadata; almost every handler below goes through it.
     */
    @Autowired
    private WikisService wikisService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TimelinesService timelinesService;
    @Autowired
    private InterestsService interestsService;
    @Autowired
    private ArticlesTemplatesService articlesTemplatesService;
    /**
     * Supplies the article names mapping that getWiki returns next to the wiki itself.
     */
    @Autowired
    private ArticlesCacheService articlesCacheService;
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Every handler that changes wiki content calls checkWriteWikiAllowed on it right after the
     * WRITE_CONF privilege check, so a user with project rights can still be refused by licensing.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private WikisDAO wikisDAO;
    /**
     * Read directly, bypassing wikisService, by the conflict check and by the article copy.
     */
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private ConflictCheckService conflictCheckService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private WikiExportService wikiExportService;

    /**
     * Returns a WikiSummary: the wiki and the article names mapping are read in one read
     * transaction after a READ_CONF check, and the timeline is added afterwards on a best-effort
     * basis.
     */
    @AuditedCall({"msgType","wiki-get","projectKey","${projectKey}"})
    @RequestMapping("/get-wiki")
    public void getWiki(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String projectKey) throws Exception {
        Wiki.WikiSummary wikiSummary = new Wiki.WikiSummary();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The check runs before any wiki data is read, so a caller without READ_CONF gets an
            // error without any lookup having been done.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            wikiSummary.wiki = wikisService.getWikiUnsafe(projectKey);
            wikiSummary.articleMapping = articlesCacheService.getNamesMapping(projectKey);
        }

        // The timeline is fetched outside the read transaction with the arguments 0 and 100. Any
        // exception is only logged, so the summary is still returned with its timeline unset.
        try{
            wikiSummary.timeline = timelinesService.getWikiTimeline_NT(projectKey, 0, 100);
        } catch (Exception e){
            logger.warn("Failed to get Wiki timeline", e);
        }
        writeJSON(resp, wikiSummary);
    }

    /**
     * Looks an article up by id or by name and returns it with its payload, author and date
     * details, timeline and the caller's interest in it.
     */
    @AuditedCall({"msgType","article-get","projectKey","${projectKey}"})
    @RequestMapping("/get-article-summary")
    public void getArticleSummary(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String articleIdOrName) throws Exception {
        Article.ArticleSummary summary = new Article.ArticleSummary();
        // Declared outside the transaction and assigned inside it, so the interest lookup after
        // the transaction can use the authenticated user; if authentication fails the method
        // throws before reaching that lookup.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            Article article = wikisService.getSmartArticleUnsafe(projectKey, articleIdOrName);

            // For a missing article, READ_CONF is checked before the NotFoundException is thrown.
            // A caller without that privilege gets a permission error rather than learning whether
            // the article exists.
            if (article == null){
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                throw new NotFoundException(
                        String.format("Article %s does not exist in %s", articleIdOrName, projectKey));
            }

            // An existing article is guarded by a dashboard-read check scoped to this article's
            // id, a different check from the READ_CONF one used when the article is missing.
            projectsService.checkReadDashboardPerm(authCtx, projectKey, ITaggingService.TaggableType.ARTICLE, article.id);

            summary.object = article;
            // The payload is read by the resolved article.id, not by articleIdOrName, so a lookup
            // made by name still finds the right payload.
            summary.payload = wikisService.getArticlePayloadOrNull(projectKey, article.id);

            // Either tag may be null; the matching author and date fields of the summary are then
            // left unset, without error.
            if(summary.object.creationTag!=null) {
                summary.createdBy = usersService.getPublicUser(summary.object.creationTag.getLastAuthor());
                summary.createdOn = summary.object.creationTag.getLastModifiedOn();
            }
            if(summary.object.versionTag!=null) {
                summary.lastModifiedBy = usersService.getPublicUser(summary.object.versionTag.getLastAuthor());
                summary.lastModifiedOn = summary.object.versionTag.getLastModifiedOn();
            }
        }

        // Like the wiki timeline, this one is optional: a failure is logged and the summary is
        // sent without it.
        try{
            summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        } catch (Exception e){
            logger.warn("Failed to get Wiki article timeline", e);
        }
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
        writeJSON(resp, summary);
    }

    /**
     * Returns only the article's payload, wrapped as the single "payload" property of a JSON
     * object.
     */
    @AuditedCall({"msgType","article-get-payload","projectKey","${projectKey}"})
    @RequestMapping("/get-article-payload")
    public void getArticlePayload(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String articleId) throws Exception {
        JsonObject ret = new JsonObject();
        // The article id is turned into a smart reference of type ARTICLE so the dashboard-read
        // check can be made against this specific object.
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.ARTICLE, articleId);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            // Gson's addProperty stores a null string as JsonNull, so an article without payload
            // yields a null "payload" property.
            ret.addProperty("payload", wikisService.getArticlePayloadOrNull(projectKey, articleId));
        }
        writeJSON(resp, ret);
    }

    /**
     * Creates an article under the given parent, optionally from a template, and returns the
     * created article as JSON.
     */
    @AuditedCall({"msgType","article-create","projectKey","${projectKey}","articleName","${articleName}"})
    @RequestMapping("/create-article")
    public void createArticle(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String articleName,
                              @RequestParam String parent,
                              @RequestParam(required = false) String templateDesc) throws Exception {
        // The template description is parsed before the write transaction is opened, so malformed
        // JSON fails without starting a write.
        ArticlesTemplatesService.ArticleTemplateDesc template = JSON.parse(templateDesc, ArticlesTemplatesService.ArticleTemplateDesc.class);

        Article article;
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            article = wikisService.createArticle(projectKey, articleName, parent, template);
            // The commit message carries the new article's full id and display name, both known
            // only once createArticle has returned.
            t.commitV("Created article %s (%s)", article.getFullId(), article.getDisplayName());
        }
        writeJSON(resp, article);
    }

    /**
     * Read-only check telling the editor whether its copy of an article can be saved without
     * overwriting a concurrent edit.
     */
    @AuditNotNeeded
    @RequestMapping("/check-save-article-conflict")
    public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String article) throws Exception {
        // The project key and id come from the article JSON sent by the client, so the privilege
        // check below applies to whatever project that JSON names.
        Article art = JSON.parse(article, Article.class);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, art.projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            Article existingArticle = articlesDAO.getOrNullUnsafe(art.projectKey, art.id);
            Article newArticle = JSON.parse(article, Article.class);
            VersionTag.ConflictCheckResult ccr;
            // The stored version tag is compared with the one the client holds. An article not yet
            // stored is compared against a null tag, so a first save is checked too.
            if (existingArticle != null) {
                ccr = conflictCheckService.checkConflict(existingArticle.versionTag, newArticle.versionTag);
            } else {
                ccr = conflictCheckService.checkConflict((VersionTag)null, newArticle.versionTag);
            }
            // When saving is refused, the message from the conflict check is replaced by a fixed
            // text for display to the user.
            if (ccr.canBeSaved == false) {
                ccr.message = "This article is being edited by more than one user.";
            }
            // The result is written while the read transaction is still open, unlike the other
            // handlers, which write after closing it.
            writeJSON(resp, ccr);
        }
    }

    /**
     * Adds an attachment to an article in one write transaction, then returns the same kind of
     * summary as getArticleSummary, built from the updated article.
     */
    @AuditInline
    @RequestMapping(value = "/add-attachment")
    public void addAttachment(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String article, @RequestParam String articleAttachment) throws Exception
    {
        // Parsed before the try so the catch block can read art.projectKey and art.id for the
        // failure audit event. If this parse itself throws, no audit event is emitted.
        Article art = JSON.parse(article, Article.class);
        Article.ArticleSummary summary = new Article.ArticleSummary();
        AuthCtx user;
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, art.projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            // Parsed inside the try, so a malformed attachment is recorded as a failed
            // wiki-article-save.
            Article.ArticleAttachment attachment = JSON.parse(articleAttachment, Article.ArticleAttachment.class);
            summary.object = wikisService.addAttachment(art, attachment);
            // The payload is read again after the change so the response reflects the stored
            // state.
            summary.payload = wikisService.getArticlePayloadOrNull(art.projectKey, art.id);
            if(summary.object.creationTag!=null) {
                summary.createdBy = usersService.getPublicUser(summary.object.creationTag.getLastAuthor());
                summary.createdOn = summary.object.creationTag.getLastModifiedOn();
            }
            if(summary.object.versionTag!=null) {
                summary.lastModifiedBy = usersService.getPublicUser(summary.object.versionTag.getLastAuthor());
                summary.lastModifiedOn = summary.object.versionTag.getLastModifiedOn();
            }
            // The git commit policy is IF_AUTO, unlike saveArticle with an explicit message, which
            // forces YES.
            t.commit(String.format("Added attachment in wiki article %s (%s)", art.getFullId(), art.getDisplayName()),
                    0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            // The success audit event is emitted only after the commit has returned, so a failing
            // commit yields a failure event instead.
            auditTrailService.generic("wiki-article-save")
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();

        } catch (Exception e){
            // Catches everything thrown in the block, including permission and license refusals,
            // so those are audited as failed saves before being rethrown unchanged.
            auditTrailService.failure("wiki-article-save", e)
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();
            throw e;
        }
        try{
            summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        } catch (Exception e){
            logger.warn("Failed to get Wiki article timeline", e);
        }
        // The user is definitely assigned here, because any exception in the transaction block is
        // rethrown.
        summary.interest = interestsService.getObjectAndUserInterest_noFail(user, summary.object);
        writeJSON(resp, summary);
    }

    /**
     * Removes an attachment from an article; the flow, auditing and response mirror addAttachment,
     * with wikisService.deleteAttachment in place of addAttachment.
     */
    @AuditInline
    @RequestMapping(value = "/delete-attachment")
    public void deleteAttachment(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String article, @RequestParam String articleAttachment) throws Exception
    {
        Article art = JSON.parse(article, Article.class);
        Article.ArticleSummary summary = new Article.ArticleSummary();
        AuthCtx user;
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, art.projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            Article.ArticleAttachment attachment = JSON.parse(articleAttachment, Article.ArticleAttachment.class);
            summary.object = wikisService.deleteAttachment(art, attachment);
            summary.payload = wikisService.getArticlePayloadOrNull(art.projectKey, art.id);

            if(summary.object.creationTag!=null) {
                summary.createdBy = usersService.getPublicUser(summary.object.creationTag.getLastAuthor());
                summary.createdOn = summary.object.creationTag.getLastModifiedOn();
            }
            if(summary.object.versionTag!=null) {
                summary.lastModifiedBy = usersService.getPublicUser(summary.object.versionTag.getLastAuthor());
                summary.lastModifiedOn = summary.object.versionTag.getLastModifiedOn();
            }
            t.commit(String.format("Deleted attachment in wiki article %s (%s)", art.getFullId(), art.getDisplayName()),
                    0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            // Emits the same event type as saving and adding attachments, so the audit trail
            // records a deletion as an article save.
            auditTrailService.generic("wiki-article-save")
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();

        } catch (Exception e){
            auditTrailService.failure("wiki-article-save", e)
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();
            throw e;
        }
        try{
            summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        } catch (Exception e){
            logger.warn("Failed to get Wiki article timeline", e);
        }
        summary.interest = interestsService.getObjectAndUserInterest_noFail(user, summary.object);
        writeJSON(resp, summary);
    }

    /**
     * Saves an article and its optional payload, commits with either the caller's message or a
     * generated one, and returns the refreshed article summary.
     */
    @AuditInline
    @RequestMapping(value = "/save-article")
    public void saveArticle(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String article, @RequestParam(required = false) String payload,
            @RequestParam(required = false) String commitMessage) throws Exception {
        // As in the attachment handlers, the article is parsed before the transaction so the
        // failure audit can name it.
        Article art = JSON.parse(article, Article.class);
        Article.ArticleSummary summary = new Article.ArticleSummary();
        AuthCtx user;

        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, art.projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            // The summary holds the article as returned by saveArticle, not the client's parsed
            // copy, so the tags used below come from that returned article.
            summary.object = wikisService.saveArticle(art, payload);
            summary.payload = wikisService.getArticlePayloadOrNull(art.projectKey, art.id);

            if(summary.object.creationTag!=null) {
                summary.createdBy = usersService.getPublicUser(summary.object.creationTag.getLastAuthor());
                summary.createdOn = summary.object.creationTag.getLastModifiedOn();
            }
            if(summary.object.versionTag!=null) {
                summary.lastModifiedBy = usersService.getPublicUser(summary.object.versionTag.getLastAuthor());
                summary.lastModifiedOn = summary.object.versionTag.getLastModifiedOn();
            }
            // A non-blank commit message forces a git commit (policy YES) with that text. A null
            // or whitespace-only message, for example "  ", falls back to the generated "Saved
            // wiki article" message under IF_AUTO.
            if(StringUtils.isNotBlank(commitMessage)) {
                t.commit(commitMessage, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.YES);
            } else {
                t.commit(String.format("Saved wiki article %s (%s)", art.getFullId(), art.getDisplayName()), 0L,
                        MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            }
            auditTrailService.generic("wiki-article-save")
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();
        } catch (Exception e){
            // Failures, including refused permissions, are audited under wiki-article-save and
            // rethrown.
            auditTrailService.failure("wiki-article-save", e)
                    .with("projectKey", art.projectKey)
                    .with("articleId", art.id)
                    .emit();
            throw e;
        }

        try{
            summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        } catch (Exception e){
            logger.warn("Failed to get Wiki article timeline", e);
        }
        summary.interest = interestsService.getObjectAndUserInterest_noFail(user, summary.object);
        writeJSON(resp, summary);
    }

    /**
     * Moves an article under another parent in one write transaction; the response has no body.
     */
    @AuditedCall({"msgType","article-change-parent","projectKey","${projectKey}","id","${id}","parentId","${parentId}"})
    @RequestMapping("/change-article-parent")
    public void changeArticleParent(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String id,
                              @RequestParam String parentId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            wikisService.changeArticleParent(projectKey, id, parentId);
            // The commit message names the article as projectKey.id, for example "Changed article
            // P.a1 parent to b2".
            t.commitV("Changed article %s.%s parent to %s", projectKey, id, parentId);
        }
    }

    /**
     * Replaces only the wiki's home article id, leaving the rest of the stored wiki as it was.
     */
    @AuditedCall({"msgType","wiki-set-home-article","projectKey","${projectKey}"})
    @RequestMapping("/set-home-article")
    public void setHomeArticle(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String homeArticleId) throws Exception
    {
        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            // The wiki is read, modified and written back inside the same write transaction, so
            // the change is committed together with the read it was based on.
            Wiki oldWiki = wikisService.getWiki(projectKey);
            oldWiki.homeArticleId = homeArticleId;
            wikisService.setWiki(oldWiki);
            t.commitV("Set %s's wiki home article", projectKey);
        }
    }

    /**
     * Replaces the wiki's taxonomy with the one sent by the client.
     */
    @AuditedCall({"msgType","wiki-set-taxonomy","projectKey","${projectKey}"})
    @RequestMapping("/edit-taxonomy")
    public void setTaxonomy(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String wiki) throws Exception
    {
        // The client sends a whole wiki, but only its taxonomy is copied onto the stored wiki
        // below; every other field in the request is ignored.
        final Wiki newWiki = JSON.parse(wiki, Wiki.class);

        try(RWTransaction t = transactionService.beginWriteForUI(req)){
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(user, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(user);

            Wiki oldWiki = wikisService.getWiki(projectKey);
            oldWiki.taxonomy = newWiki.taxonomy;
            wikisService.setWiki(oldWiki);
            t.commitV("Edited %s's wiki taxonomy", projectKey);
        }
    }

    /**
     * Lists the available article templates to any authenticated user.
     */
    @AuditNotNeeded
    @RequestMapping("/list-templates")
    public void listTemplates(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The transaction serves only to authenticate; the template list is read after it closes.
        try(Transaction t = transactionService.beginRead()){
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, articlesTemplatesService.list());
    }


    /**
     * Uploads a file and attaches it to an article in three stages: checks and preparation in a
     * read transaction, file handling outside any transaction, then attaching in a write
     * transaction.
     */
    @AuditedCall({"msgType","wiki-upload","projectKey","${projectKey}","articleId","${articleId}"})
    @RequestMapping(value="/upload",method = RequestMethod.POST)
    public void upload(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey,
                       @RequestParam String articleId,
                       @RequestParam MultipartFile file) throws Exception {

        AuthCtx authCtx;
        Callable<Article.ArticleAttachment> callableUploadHandler;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(authCtx);
            // Returns a Callable built from the uploaded stream and original file name; the
            // transaction closes before that callable is invoked.
            callableUploadHandler = wikisService.handleUploadRequest(
                    projectKey,
                    file.getInputStream(),
                    file.getOriginalFilename(),
                    authCtx
            );
        }

        // The extension check runs after the read transaction and before the callable is invoked,
        // so a refused extension throws before the upload handler runs.
        wikisService.checkNewUploadedAttachmentFileExtension(file.getOriginalFilename());

        // The upload handler and the metadata save run outside any transaction and produce the
        // attachment that is added to the article below.
        Article.ArticleAttachment att = callableUploadHandler.call();
        wikisService.saveUploadMeta(projectKey, att, file.getOriginalFilename(), authCtx);

        Article article;
        // The write transaction is opened for the user authenticated earlier instead of re-reading
        // the request.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)){
            // The article must exist; it is looked up only now, after the file has been stored.
            article = wikisService.getArticleMandatory(projectKey, articleId);
            wikisService.addAttachment(article, att);
            t.commitV("Uploaded file to article %s (%s)", article.getFullId(), article.getDisplayName());
        }

        // The response pairs the article with the attachment just created, so the client receives
        // it without searching the attachment list.
        writeJSON(resp, new WikisService.ArticleWithRecentAttachment(article ,att));
    }

    /**
     * Creates a new article from an existing one, optionally duplicating its attachments and
     * pointing payload references to the duplicated files.
     */
    @AuditedCall({"msgType","wiki-copy","projectKey","${projectKey}","articleId","${articleId}"})
    @RequestMapping(value="/copy-article",method = RequestMethod.POST)
    public void copyArticle(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey,
                            @RequestParam String articleName,
                            @RequestParam String parent,
                            @RequestParam String originalArticleId,
                            @RequestParam boolean withAttachments) throws Exception {

        AuthCtx authCtx;
        Article originalArticle;
        String payload;
        // The original article and its payload are read and permissions checked in a read
        // transaction; the copying itself happens afterwards.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, false, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkWriteWikiAllowed(authCtx);

            originalArticle = articlesDAO.getMandatoryUnsafe(projectKey, originalArticleId);
            payload = wikisService.getArticlePayloadOrNull(projectKey, originalArticleId);
        }

        // A JSON round trip makes a deep copy, so changes to the copy's attachment list do not
        // touch the original article.
        Article copyArticle = JSON.parse(JSON.json(originalArticle), Article.class);
        copyArticle.attachments = new ArrayList<>();
        // Without attachments the copy keeps the emptied list. With them, attachments that are not
        // FILE are reused as they are and FILE attachments are duplicated.
        if(withAttachments) {
            for (Article.ArticleAttachment att : originalArticle.attachments) {
                if(att.attachmentType != Article.ArticleAttachmentType.FILE) {
                    copyArticle.attachments.add(att);
                    continue;
                }
                // copyUploadFile gives the duplicate a new smartId, and the payload is rewritten
                // to match. With projectKey P, old id abc and new id xyz: "(P.abc)" becomes
                // "(P.xyz)", "(abc)" becomes "(xyz)", and
                // ".../get-uploaded-file/a.png?projectKey=P&uploadId=abc" ends with uploadId=xyz.
                Article.ArticleAttachment newAtt = wikisService.copyUploadFile(projectKey, att, authCtx);
                copyArticle.attachments.add(newAtt);
                // Point references to the copied upload, both as smart-id links and as download URLs
                payload = payload == null ? null : payload
                        .replaceAll("\\((" + projectKey + "\\.)?" + att.smartId + "\\)", "($1" + newAtt.smartId + ")")
                        .replaceAll("(/dip/api/projects/wikis/get-uploaded-file/([^\\?]*)\\?projectKey=" + projectKey + "&uploadId=)" + att.smartId,
                                    "$1" + newAtt.smartId)
                ;
            }
        }

        // createArticle is called with no template only to obtain a fresh id; the copy then takes
        // that id and the new name and is saved over the empty article with the rewritten payload.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)){
            copyArticle.id = wikisService.createArticle(projectKey, articleName, parent, null).id;
            copyArticle.name = articleName;
            wikisService.saveArticle(copyArticle, payload);
            t.commitV("Copied article %s (%s) %s", originalArticle.getFullId(), originalArticle.getDisplayName(), withAttachments ? "with attachments":"");
        } catch (Exception e){
            logger.warn("Failed to copy article", e);
            wikisService.deleteFileUploads(copyArticle);
            throw e;
        }

        writeJSON(resp, copyArticle);
    }

    /**
     * Streams an uploaded file, answering 304 when the client's copy is current. The {filename:.+}
     * pattern makes the path variable take the whole last segment, dots included.
     */
    @AuditedCall({"msgType","wiki-get","projectKey","${projectKey}","uploadId","${uploadId}"})
    @RequestMapping("/get-uploaded-file/{filename:.+}")
    public void getUploadedFile(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String uploadId,
            @PathVariable String filename) throws IOException, DKUSecurityException {

        WikisService.UploadMeta meta;
        File file;
        try(Transaction t = transactionService.beginRead()){
            // The dashboard-read check, made with getMandatoryUserNoXSRF, runs only when
            // projectKey is non-null.
            if(projectKey != null) {
                permissionsService.checkReadDashboardPermission(authService.getMandatoryUserNoXSRF(req), projectKey, null, null);
            }
            meta = wikisService.getUploadMeta(projectKey, uploadId);
            file = wikisService.getUploadedFile(projectKey, uploadId);
        }

        // getDateHeader returns -1 when the header is missing, so lastModified <= -1 is false and
        // the whole file is sent.
        long ifModifiedSince = req.getDateHeader("If-Modified-Since");
        resp.setDateHeader("Last-Modified", file.lastModified());
        String mimeType = meta.mimeType;
        // The notebook type is a fallback used only when the stored mime type is blank; the name
        // is lowercased, so "Notebook.IPYNB" matches too.
        if(StringUtils.isBlank(mimeType) && file.getName().toLowerCase(Locale.ROOT).endsWith(".ipynb"))
            mimeType = "application/x-ipynb+json";
        resp.setContentType(mimeType);
        // Types that isSafeForInlineContentDisposition rejects are sent with Content-Disposition:
        // attachment, so the browser downloads them instead of rendering them.
        if(!MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType)) {
            resp.setHeader("Content-Disposition", "attachment");
        }
        resp.addDateHeader("Expires", System.currentTimeMillis() + 60*1000); // 1 minute
        // HTTP dates have whole seconds while lastModified has milliseconds: a file changed at
        // 12:00:00.500 against If-Modified-Since 12:00:00 compares 500 > 0 and is sent again.
        if(file.lastModified() <= ifModifiedSince) {
            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        } else {
            try (FileInputStream is = new FileInputStream(file)) {
                IOUtils.copy(is, resp.getOutputStream());
            }
        }
    }

    /**
     * Starts an asynchronous export of the whole wiki or of one article, and returns the future
     * that tracks it.
     */
    @AuditedCall({"msgType","article-export","projectKey","${projectKey}","articleId","${articleId}"})
    @RequestMapping(value="/export" , method = RequestMethod.POST)
    public void export(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey,
                       @RequestParam String exportFormat,
                       @RequestParam(required = false) String articleId,
                       @RequestParam(required = false, defaultValue = "false") Boolean exportChildren,
                       @RequestParam(required = false, defaultValue = "false") Boolean exportAttachments) throws Exception {

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // The format is parsed only after the permission check, so an unauthorized caller is
        // refused before the format is looked at.
        ExportFormat format = JSON.parse(exportFormat, ExportFormat.class);

        WikiExport export;
        // A null or empty articleId selects the whole-wiki export, where exportChildren is not
        // passed on; exportAttachments applies in both cases.
        if (articleId == null || articleId.isEmpty()) {
            export = new WikiExport(projectKey, format, exportAttachments);
        } else {
            export = new WikiExport(projectKey, format, articleId, exportChildren, exportAttachments);
        }

        // The audit event is emitted once export has returned its future, with the export id read
        // from the WikiExport at that point.
        FutureResponse<ExportResult> futureResponse = wikiExportService.export(user, export);
        auditTrailService.generic("wiki-export-create")
                .with("ProjectKey", export.projectKey)
                .with("ExportId", export.exportId)
                .emit();
        writeJSON(resp, futureResponse);
    }

    /**
     * Sends a finished export file as a download and then asks the export service to clean that
     * export.
     */
    @AuditedCall({"msgType","article-download-export","projectKey","${projectKey}","exportId","${exportId}"})
    @RequestMapping(value="/download-export" , method = RequestMethod.GET)
    public void downloadExport(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String exportId) throws Exception {
        File file;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The export file is looked up for the authenticated user inside the read transaction,
            // after the READ_CONF check.
            file = wikiExportService.getExportFile(user, projectKey, exportId);
        }

        auditTrailService.generic("wiki-export-download")
                .with("ProjectKey", projectKey)
                .with("ExportId", exportId).emit();

        // The content type is probed from the file, with the fallback of
        // probeContentTypeWithFallback when probing gives no answer.
        String mimeType = DKUtils.probeContentTypeWithFallback(file);
        writeFileForDownload(resp, file, mimeType, file.getName());
        // clean is called only after the file has been written; if writing throws, it is not
        // reached.
        wikiExportService.clean(projectKey, exportId);
    }

    /**
     * Returns the set of file extensions accepted for wiki uploads, wrapped in
     * AuthorizedExtensionsList; any authenticated user may call it.
     */
    @AuditedCall({"msgType","wikis-list-authorized-extensions"})
    @RequestMapping("/list-authorized-extensions")
    @ResponseBody
    public WikisController.AuthorizedExtensionsList getAuthorizedExtensions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The transaction serves only to authenticate; the extensions are read after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return new WikisController.AuthorizedExtensionsList(wikisService.getAuthorizedExtensions());
    }

    static class AuthorizedExtensionsList {
        Set<String> authorizedExtensionsList;

        public AuthorizedExtensionsList(Set<String> authorizedExtensionsList){
            this.authorizedExtensionsList = authorizedExtensionsList;
        }
    }

    /**
     * Shared by all handlers to log the best-effort failures, such as timelines, and failed copies
     * before rethrowing.
     */
    static DKULogger logger = DKULogger.getLogger("dip.wikis.controller");

}
