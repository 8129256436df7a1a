/*
 * Exposes one project's wiki over HTTP: reading and replacing the wiki record, creating, reading,
 * updating and deleting articles, and uploading and serving attachment files. Handlers resolve the
 * caller's AuthCtx, check a project-level privilege inside a transaction, delegate the work to
 * WikisService, and write the response only after the transaction block has closed. Reads of the
 * wiki and of articles open a read transaction and require READ_CONF. Changes open a write
 * transaction as the caller, require WRITE_CONF and commit with a message. JSON bodies are bound
 * with getRequestBodyAs and checked with require before any transaction begins, so a bad body
 * fails without touching the store.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisService;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/wiki")
public class PublicAPIWikisController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private WikisService wikisService;

    @AuditedCall({"msgType", "wiki-get", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method={RequestMethod.GET})
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the try so the value is still available for writeJSON once the read
        // transaction has been released.
        Wiki wiki;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            // Fetched only after the privilege check has passed; the check throws if READ_CONF is
            // missing, so nothing is read for an unauthorised caller.
            wiki = wikisService.getWikiUnsafe(projectKey);
        }
        writeJSON(resp, wiki);
    }

    @AuditedCall({"msgType", "wiki-set", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method={RequestMethod.PUT})
    public void set(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed and validated before authentication is resolved or a transaction is
        // opened.
        Wiki wiki =  getRequestBodyAs(req, Wiki.class);

        // The null check has to come first, because the next line calls equals on projectKey and
        // would throw a NullPointerException otherwise.
        require(wiki.projectKey != null, "Required field 'projectKey' is missing.");
        require(wiki.projectKey.equals(projectKey), "Wiki projectKey does not match the requested URL");

        // The AuthCtx is resolved before the write transaction because beginWriteAsLoggedInUser
        // needs it.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Wiki ret;

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

            wikisService.setWiki(wiki);
            // Re-read after the write so the response shows the stored state rather than echoing
            // the request body.
            ret = wikisService.getWikiUnsafe(projectKey);

            // Commit is the last step inside the block; if anything above throws, the
            // try-with-resources closes the transaction without reaching this commit.
            t.commit("Updated wiki for project " + projectKey);
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "article-create", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method={RequestMethod.POST})
    public void createArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        ArticleCreationInfo articleCreationInfo =  getRequestBodyAs(req, ArticleCreationInfo.class);

        // Validate input
        require(articleCreationInfo.projectKey != null, "Required field 'projectKey' is missing.");
        // Only projectKey and name are required; parent is passed through as given and may be
        // null.
        require(articleCreationInfo.name != null, "Required field 'name' is missing.");
        require(articleCreationInfo.projectKey.equals(projectKey), "Article projectKey does not match the requested URL");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        ArticleAndPayload ret = new ArticleAndPayload();
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

            ret.article = wikisService.createArticle(articleCreationInfo.projectKey, articleCreationInfo.name, articleCreationInfo.parent, null);
            // The payload is looked up by the id of the newly created article and can be null.
            ret.payload = wikisService.getArticlePayloadOrNull(articleCreationInfo.projectKey, ret.article.id);

            // commitV formats its message from the arguments, here the article's full id and
            // display name.
            t.commitV("Created article %s (%s)", ret.article.getFullId(), ret.article.getDisplayName());
        }
        writeJSON(resp, ret);
    }

    /**
     * The .+ pattern on articleId makes the path variable take the whole segment, dots included,
     * instead of stopping at the first dot.
     */
    @AuditedCall({"msgType", "article-get", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value="/{articleId:.+}", method={RequestMethod.GET})
    public void getArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        ArticleAndPayload articleAndPayload = new ArticleAndPayload();

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});

            articleAndPayload.article = wikisService.getSmartArticleMandatoryUnsafe(projectKey, articleId);
            // The payload is fetched by the id of the article actually returned, not by the raw
            // path value.
            articleAndPayload.payload = wikisService.getArticlePayloadOrNull(projectKey, articleAndPayload.article.id);
        }

        writeJSON(resp, articleAndPayload);
    }

    @AuditedCall({"msgType", "article-set", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value="/{articleId:.+}", method={RequestMethod.PUT})
    public void setArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        ArticleAndPayload articleAndPayload =  getRequestBodyAs(req, ArticleAndPayload.class);
        // A fresh object is built for the response so it holds what was stored, not what was sent.
        ArticleAndPayload ret = new ArticleAndPayload();

        // Validate input
        require(articleAndPayload.article != null, "Required field 'article' is missing.");
        // isNotBlank also rejects null, so the equals calls below cannot throw on these fields.
        require(StringUtils.isNotBlank(articleAndPayload.article.projectKey), "Required field 'article.projectKey' is missing.");
        require(StringUtils.isNotBlank(articleAndPayload.article.id), "Required field 'article.id' is missing.");
        require(articleAndPayload.article.projectKey.equals(projectKey), "Article projectKey does not match the requested URL");
        // Because the body id must equal the path id, this endpoint cannot be used to rename an
        // article.
        require(articleAndPayload.article.id.equals(articleId), "Article id does not match the requested URL (renaming forbidden)");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

            // Acts as an upsert: a missing article is first created with articleId in the name
            // argument and no parent, then overwritten by saveArticle below.
            if (wikisService.getArticleOrNullUnsafe(projectKey, articleId) == null) {
                wikisService.createArticle(projectKey, articleId, null, null);
            }

            wikisService.saveArticle(articleAndPayload.article, articleAndPayload.payload);

            // Re-read after saving so the response carries the stored article and payload.
            ret.article = wikisService.getSmartArticleMandatoryUnsafe(projectKey, articleId);
            ret.payload = wikisService.getArticlePayloadOrNull(projectKey, ret.article.id);

            t.commitV("Updated article %s (%s)", ret.article.getFullId(), ret.article.getDisplayName());
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "article-upload", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value="/{articleId:.+}/upload", method={RequestMethod.POST})
    public void upload(final HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId, @RequestParam MultipartFile file) throws Exception {
        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        Callable<Article.ArticleAttachment> callableUploadHandler;
        // This read transaction covers only the privilege check and obtaining the upload handler;
        // the handler itself runs after the transaction has closed.
        try(Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            callableUploadHandler = wikisService.handleUploadRequest(projectKey, file.getInputStream(), file.getOriginalFilename(), authCtx);
        }

        // The returned Callable is run here, outside any transaction; if it throws, no metadata is
        // saved and the article is not changed.
        Article.ArticleAttachment att = callableUploadHandler.call();
        wikisService.saveUploadMeta(projectKey, att, file.getOriginalFilename(), authCtx);

        Article article;
        // A separate write transaction appends the new attachment to the article's list and saves
        // the article; by this point the file and its metadata have already been stored.
        try(RWTransaction saveTransaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            article = wikisService.getArticleMandatory(projectKey, articleId);
            article.attachments.add(att);
            // The payload argument is null here; only the attachment list has changed.
            wikisService.saveArticle(article, null);

            saveTransaction.commit("Uploaded file to article " + article.getFullId());
        }

        writeJSON(resp, article);
    }

    @AuditedCall({"msgType", "article-upload-get", "projectKey", "${projectKey}", "articleId", "${articleId}", "uploadId", "${uploadId}"})
    @RequestMapping(value="/{articleId:.+}/uploads/{uploadId:.+}", method={RequestMethod.GET})
    public void getUploadedFile(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId, @PathVariable String uploadId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (Transaction t = transactionService.beginRead()) {
            // The privilege check runs only when projectKey is non-null.
            if (projectKey != null) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS});
            }
            // getDateHeader returns -1 when the header is absent, so any real modification time is
            // greater and the file is sent in full.
            long ifModifiedSince = req.getDateHeader("If-Modified-Since");
            WikisService.UploadMeta meta = wikisService.getUploadMeta(projectKey, uploadId);
            File file = wikisService.getUploadedFile(projectKey, uploadId);
            resp.setDateHeader("Last-Modified", file.lastModified());
            // The stored MIME type from the upload metadata sets the response Content-Type.
            resp.setContentType(meta.mimeType);
            // Types not approved for inline display get Content-Disposition attachment, so the
            // browser downloads them instead of rendering them.
            if (!MimeTypesSecurity.isSafeForInlineContentDisposition(meta.mimeType)) {
                resp.setHeader("Content-Disposition", "attachment");
            }
            // Expires is set 60000 ms, one minute, ahead of the current time.
            resp.addDateHeader("Expires", System.currentTimeMillis() + 60000);

            // Example: a file modified at time T with If-Modified-Since equal to T gives 304 and
            // no body; a file modified at T+1 is streamed.
            if (file.lastModified() <= ifModifiedSince) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                // The stream is closed in finally so the file handle is released even if copying
                // to the response fails.
                FileInputStream is = new FileInputStream(file);
                try {
                    IOUtils.copy(is, resp.getOutputStream());
                } finally {
                    is.close();
                }
            }
        }
    }

    @AuditedCall({"msgType", "article-delete", "projectKey", "${projectKey}", "articleId", "${articleId}"})
    @RequestMapping(value="/{articleId:.+}", method={RequestMethod.DELETE})
    public void deleteArticle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String articleId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});

            wikisService.deleteArticle(projectKey, articleId, false);

            // The commit message names the article as projectKey.articleId, the same form used in
            // the response message below.
            t.commit("Deleted article " + projectKey + "." + articleId);
        }

        // The plain message is written after the commit has succeeded; if deletion throws, this
        // line is not reached.
        writeMessage(resp, "Deleted article %s.%s", projectKey, articleId);
    }

    /**
     * Request body for createArticle: projectKey must match the URL, name is required, parent is
     * optional.
     */
    public static class ArticleCreationInfo {
        public String projectKey;
        public String name;
        public String parent;
    }

    /**
     * Used both as the request body of setArticle and as the response of the article endpoints;
     * payload is null when the article has none.
     */
    public static class ArticleAndPayload {
        public Article article;
        public String payload;
    }
}
