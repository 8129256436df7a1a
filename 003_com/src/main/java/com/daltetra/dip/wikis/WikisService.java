/*
 * Manages a project's wiki. The wiki has three stores: a tree of article ids (the taxonomy) held
 * in a Wiki record, article records and payloads saved through the articles DAO, and uploaded
 * files kept under a per-project "wiki-attachments" folder with one sub-folder per upload id. Read
 * methods load articles and enrich each attachment that has an object smart id, only logging
 * enrichment failures. Edits validate the tree and attachments, reread the stored article as the
 * previous state, delete dropped uploads, stamp new attachments with the user and time, run the
 * pre-save policy hook, save, and, for creates, saves and deletes, queue a change event for after
 * the transaction. Methods that read the current user call TransactionContext.retrieveWrite, so
 * they need a write transaction. Uploads take two steps: handleUploadRequest writes the file and
 * builds a FILE attachment, and a separate saveUploadMeta call writes meta.json beside it, which
 * later file lookups read.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.files.MimeTypeUtils.MimeType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.timelines.EnrichmentService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.Article.ArticleAttachment;
import com.daltetra.dip.wikis.Article.ArticleAttachmentType;
import com.daltetra.dip.wikis.Article.ArticleLayout;
import com.daltetra.dip.wikis.ArticlesTemplatesService.ArticleTemplateDesc;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WikisService {
    @Autowired
    private WikisDAO wikisDAO;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private ArticlesTemplatesService articlesTemplatesService;
    @Autowired
    private EnrichmentService enrichmentService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private ArticlesCacheService articlesCacheService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Upper bound on the article payload, counted in Java chars by checkSizeLimit; a null payload
     * is never checked against it.
     */
    private static final int MAX_PAYLOAD_LENGTH = 16_000_000;
    /**
     * Length of the random upload ids; each id names its own folder under the project's
     * wiki-attachments directory, which holds the file and its meta.json.
     */
    public static final int ATTACHMENT_ID_LENGTH = 12;
    /**
     * Property holding a comma-separated list of allowed upload extensions, compared lowercased,
     * e.g. "PDF,png" allows a.pdf and b.PNG; when the property is unset, no filtering is done.
     * Entries are split on commas only and not trimmed, so a space after a comma becomes part of
     * the following entry.
     */
    public static final String ATTACHMENT_EXTENSIONS_WHITELIST_DIP_PROPERTY = "dku.wikis.authorizedUploadExtensions";

    public Wiki getWikiUnsafe(String projectKey) throws IOException {
        return wikisDAO.getUnsafe(projectKey);
    }

    public Wiki getWiki(String projectKey) throws IOException {
        return wikisDAO.get(projectKey);
    }

    /**
     * Loads every article through the DAO's checked list and enriches each attachment that carries
     * an object smart id; if enrichment throws, a warning is logged and the article is still
     * returned with that attachment left as stored.
     */
    public List<Article> listArticles(String projectKey) throws IOException {
        List<Article> articles = articlesDAO.list(projectKey);
        for (Article article: articles) {
            for (ArticleAttachment attachment : article.attachments) {
                if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                    try {
                        enrichmentService.enrich(attachment, projectKey);
                    } catch (Exception e) {
                        logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                    }
                }
            }
        }
        return articles;
    }

    /**
     * Defaults to enriching attachments, same as listArticles.
     */
    public List<Article> listArticlesUnsafe(String projectKey) throws IOException {
        return listArticlesUnsafe(projectKey, true);
    }

    /**
     * With withAttachmentEnrichment false, the articles come back exactly as the DAO loaded them,
     * with no enrichment calls at all.
     */
    public List<Article> listArticlesUnsafe(String projectKey, boolean withAttachmentEnrichment) throws IOException {
        List<Article> articles = articlesDAO.listUnsafe(projectKey);
        if (withAttachmentEnrichment) {
            for (Article article: articles) {
                for (ArticleAttachment attachment : article.attachments) {
                    if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                        try {
                            enrichmentService.enrich(attachment, projectKey);
                        } catch (Exception e) {
                            logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                        }
                    }
                }
            }
        }
        return articles;
    }

    /**
     * Returns null with no enrichment when the DAO finds no article; otherwise enriches
     * attachments, logging and skipping any that fail.
     */
    public Article getArticleOrNull(String projectKey, String articleId) throws IOException {
        Article article = articlesDAO.getOrNull(projectKey, articleId);
        if (article != null) {
            for (ArticleAttachment attachment : article.attachments) {
                if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                    try {
                        enrichmentService.enrich(attachment, projectKey);
                    } catch (Exception e) {
                        logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                    }
                }
            }
        }
        return article;
    }

    /**
     * Same null handling and forgiving enrichment as getArticleOrNull, but loads through the DAO's
     * getOrNullUnsafe.
     */
    public Article getArticleOrNullUnsafe(String projectKey, String articleId) throws IOException {
        Article article = articlesDAO.getOrNullUnsafe(projectKey, articleId);
        if (article != null) {
            for (ArticleAttachment attachment : article.attachments) {
                if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                    try {
                        enrichmentService.enrich(attachment, projectKey);
                    } catch (Exception e) {
                        logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                    }
                }
            }
        }
        return article;
    }

    /**
     * The DAO result is iterated directly with no null branch; as on the other read paths,
     * enrichment failures are only logged.
     */
    public Article getArticleMandatory(String projectKey, String articleId)  throws IOException {
        Article article = articlesDAO.getMandatory(projectKey, articleId);
        for (ArticleAttachment attachment: article.attachments) {
            if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                try {
                    enrichmentService.enrich(attachment, projectKey);
                } catch (Exception e) {
                    logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                }
            }
        }
        return article;
    }

    /**
     * Mandatory lookup through the DAO's getMandatoryUnsafe, with the same forgiving enrichment
     * loop.
     */
    public Article getArticleMandatoryUnsafe(String projectKey, String articleId)  throws IOException {
        Article article = articlesDAO.getMandatoryUnsafe(projectKey, articleId);
        for (ArticleAttachment attachment : article.attachments) {
            if (StringUtils.isNotBlank(attachment.getObjectSmartId())) {
                try {
                    enrichmentService.enrich(attachment, projectKey);
                } catch (Exception e) {
                    logger.warn("Failed to enrich wiki article pkey=" + projectKey + " article=" + article.id + " attachement=" + attachment.getObjectSmartId(), e);
                }
            }
        }
        return article;
    }

    /**
     * Resolves the name to an id through the articles cache and throws NotFoundException for an
     * unknown name; a known id is then loaded and enriched by getArticleMandatoryUnsafe.
     */
    public Article getArticleFromNameMandatoryUnsafe(String projectKey, String articleName) throws IOException {
        String articleId = articlesCacheService.getIdFromName(projectKey, articleName);
        if(articleId == null) {
            throw new NotFoundException(String.format("Article %s does not exist in %s", articleName, projectKey));
        }
        return getArticleMandatoryUnsafe(projectKey, articleId);
    }

    /**
     * Returns null when the cache has no id for the name, and also when the id resolves but
     * getArticleOrNullUnsafe finds no article.
     */
    public Article getArticleFromNameOrNullUnsafe(String projectKey, String articleName) throws IOException {
        String articleId = articlesCacheService.getIdFromName(projectKey, articleName);
        if(articleId == null) {
            return null;
        }
        return getArticleOrNullUnsafe(projectKey, articleId);
    }

    /**
     * Used when we're not sure whether an article is identified by its article id or by its article name.
     * A numeric value is first tried as an article id; if no article is found that way, it is looked up by name.
     */
    public Article getSmartArticleMandatoryUnsafe(String projectKey, String articleIdOrName) throws IOException {
        // StringUtils.isNumeric is false for null, empty, signed or decimal input, so "12" tries
        // the id path first while "-12" or "1.5" go straight to lookup by name; a numeric name
        // such as "42" whose id lookup fails still falls through to the name lookup.
        if(StringUtils.isNumeric(articleIdOrName)) {
            Article retrievedArticle = getArticleOrNullUnsafe(projectKey, articleIdOrName); // try by article id
            if(retrievedArticle != null) {
                return retrievedArticle; // retrieved it successfully using article id
            }
        }
        return getArticleFromNameMandatoryUnsafe(projectKey, articleIdOrName); // by article name
    }

    /**
     * Same id-then-name resolution as getSmartArticleMandatoryUnsafe, but returns null instead of
     * throwing when neither lookup finds an article.
     */
    public @Nullable Article getSmartArticleUnsafe(String projectKey, String articleIdOrName) throws IOException {
        if(StringUtils.isNumeric(articleIdOrName)) {
            Article retrievedArticle = getArticleOrNullUnsafe(projectKey, articleIdOrName); // try by article id
            if(retrievedArticle != null) {
                return retrievedArticle; // retrieved it successfully using article id
            }
        }
        return getArticleFromNameOrNullUnsafe(projectKey, articleIdOrName); // by article name
    }

    public String getArticlePayloadOrNull(String projectKey, String articleId) throws IOException {
        return articlesDAO.getPayloadOrNull(projectKey, articleId);
    }

    /**
     * Finds the node anywhere in the tree with a depth-first search and returns the ids of its
     * direct children in stored order; an id missing from the taxonomy yields an empty list, not
     * an error.
     */
    public List<String> getArticleChildrenIds(String projectKey, String articleId) throws IOException {
        Wiki wiki = wikisDAO.get(projectKey);
        Wiki.WikiTaxonomyNode node = getNodeById(wiki.taxonomy, articleId);
        List<String> childrenIds = Lists.newArrayList();
        if (node != null) {
            for (Wiki.WikiTaxonomyNode child : node.children) {
                childrenIds.add(child.id);
            }
        }
        return childrenIds;
    }

    /**
     * Only top-level nodes are returned, not their descendants; a null taxonomy gives an empty
     * list.
     */
    public List<String> getRootArticlesIds(String projectKey) throws IOException {
        List<String> articles = Lists.newArrayList();
        List<Wiki.WikiTaxonomyNode> taxonomy = wikisDAO.get(projectKey).taxonomy;
        if (taxonomy != null) {
            for (Wiki.WikiTaxonomyNode child : taxonomy) {
                articles.add(child.id);
            }
        }
        return articles;
    }

    /**
     * Validates the parent and the name, builds the article with the next id and default custom
     * fields, optionally fills its layout and payload from a template, saves the article, appends
     * its node to the tree, saves the wiki, then updates tag counts and queues a create event.
     */
    public Article createArticle(String projectKey, String articleName, String parent, ArticleTemplateDesc templateDesc) throws Exception {
        // check
        Wiki wiki = wikisDAO.get(projectKey);
        // With one argument, isNoneBlank only tests that parent is not null, empty or whitespace;
        // a blank parent makes the article a root node.
        if (StringUtils.isNoneBlank(parent)) {
            checkExists(wiki, parent);
        }
        // The id is null because the new article has none yet; a blank, ".", ".." or already used
        // name is rejected here before anything is built.
        checkHasUniqueName(wiki, null, articleName);

        // prepare
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        Article article = new Article();
        article.projectKey = projectKey;
        article.name = articleName;
        // The id is taken from the cache's per-project counter before anything is saved.
        article.id = articlesCacheService.computeNextId(projectKey);
        article.layout = ArticleLayout.WIKI_ARTICLE;
        taggableObjectsService.handleCreate(article);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(article);
        // Stays null when no template is given or when the template folder has no template.md.
        String payload = null;

        // read template file from disk and update article layout
        if (templateDesc != null) {
            // The template's layout replaces WIKI_ARTICLE even when its template.md is missing and
            // the payload stays empty.
            article.layout = templateDesc.layout;
            File templateFolder = articlesTemplatesService.getTemplateDir(templateDesc);
            File scriptFile = new File(templateFolder, "template.md");
            if (scriptFile.exists()) {
                payload = DKUFileUtils.readFileToStringUTF8(scriptFile);
            } else {
                logger.info("Empty report template: " + templateDesc.id);
            }
        }

        // save changes
        customPolicyHooksRegistry.onPreObjectSave(authCtx, null, article);
        articlesDAO.save(article, payload);
        // The node is added to the in-memory tree, and the following save writes the Wiki record
        // so the tree holds the new id.
        addToTaxonomy(wiki, article.id , parent);
        wikisDAO.save(wiki);

        // send event
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", article.name);
        ActionType action = ActionType.ARTICLE_CREATE;
        // Tag counters learn the new article's tags; the create event carries the display name and
        // is queued to publish after the transaction.
        taggingService.onObjectSaved(article.projectKey, article.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.ARTICLE, article.projectKey, article.id, authCtx, action).withDetails(details));

        // enrich most recent objects attached
        for (ArticleAttachment attachment : article.attachments) {
            // Unlike the read paths, an enrichment failure here is not caught and propagates to
            // the caller.
            enrichmentService.enrich(attachment, projectKey);
        }

        // return
        return article;
    }

    /**
     * Adds one attachment on top of the stored article's attachments, not on top of the list the
     * caller sent, then runs the same reconcile, hook, extension check and save steps as
     * saveArticle, without publishing an event.
     */
    public Article addAttachment(Article article, ArticleAttachment articleAttachment) throws IOException, CodedException, UnauthorizedException {
        // The caller's copy is validated first: the article must be in the taxonomy, and its
        // attachments must be well formed with no repeated taggable type and smart id pair.
        Wiki wiki = wikisDAO.get(article.projectKey);
        checkExists(wiki, article.id);
        checkNoAttachmentsDuplicates(article);

        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        // The stored article is the baseline; the caller's attachment list is cleared and refilled
        // from it, so only the one new attachment is added to what is actually stored.
        Article preExisting = articlesDAO.getOrNullUnsafe(article.projectKey, article.id);

        // start from the attachments currently stored
        article.attachments.clear();
        article.attachments.addAll(preExisting.attachments);

        // DSS_OBJECT attachments are de-duplicated by taggable type plus smart id, e.g. a stored
        // (T, x) and a new (T, x) leave the list unchanged, while attachments of any other type
        // are appended unconditionally.
        if (articleAttachment.attachmentType.equals(ArticleAttachmentType.DSS_OBJECT)) {
            // do not add twice the same attachment if it is already in the list
            boolean newAttachment = true;
            for (ArticleAttachment attachment : article.attachments) {
                // Each stored attachment is validated while scanning; a blank id, a missing type,
                // or a DSS_OBJECT without a taggable type aborts the add.
                checkAttachment(attachment);
                // The null test skips stored attachments without a taggable type, such as files,
                // so they never count as duplicates of an object.
                if (attachment.taggableType != null
                        && attachment.taggableType.equals(articleAttachment.taggableType)
                        && attachment.smartId.equals(articleAttachment.smartId)) {
                    // there is a duplicate
                    newAttachment = false;
                }
            }
            if(newAttachment) {
                article.attachments.add(articleAttachment);
            }
        } else {
            article.attachments.add(articleAttachment);
        }

        // All three steps compare with the stored article. Since the new list holds every stored
        // attachment plus at most one more, deleteUnusedUploads removes nothing here, and
        // addUploadedOnAndBy stamps only the added attachment with the current user and time,
        // replacing whatever it carried.
        taggableObjectsService.handleUpdate(article, preExisting);
        deleteUnusedUploads(article);
        addUploadedOnAndBy(article);

        // The hook receives the stored article, read again through the checked getOrNull, as the
        // previous state.
        customPolicyHooksRegistry.onPreObjectSave(authCtx, articlesDAO.getOrNull(article.projectKey, article.id), article);
        // Stored FILE attachments whose display name is unchanged are exempt, so only the newly
        // added file must match the allowed extensions.
        checkUploadedAttachmentFileExtensions(preExisting, article);
        articlesDAO.save(article, null);

        // Enrichment failures here propagate instead of being logged.
        for (ArticleAttachment attachment : article.attachments) {
            enrichmentService.enrich(attachment, article.projectKey);
        }

        return article;
    }

    /**
     * Removes one attachment from the stored article's list, ignoring the caller's list after
     * validating it; the removed file's upload folder is deleted during reconciliation, and no
     * extension check or event follows.
     */
    public Article deleteAttachment(Article article, ArticleAttachment articleAttachment) throws IOException, CodedException {
        Wiki wiki = wikisDAO.get(article.projectKey);
        checkExists(wiki, article.id);
        checkNoAttachmentsDuplicates(article);

        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        Article preExisting = articlesDAO.getOrNullUnsafe(article.projectKey, article.id);

        // start from the attachments currently stored
        article.attachments.clear();
        article.attachments.addAll(preExisting.attachments);

        // find the attachment to remove
        int removeAttachmentIndex = -1;
        // Matches the first stored attachment that has the same smart id and either the same
        // non-null taggable type or, when both sides are FILE, no type comparison at all; e.g. a
        // FILE request with id x matches a stored FILE with id x.
        for (ArticleAttachment attachment : article.attachments) {
            checkAttachment(attachment);
            if (attachment.smartId.equals(articleAttachment.smartId)
                    && ((attachment.taggableType != null && attachment.taggableType.equals(articleAttachment.taggableType))
                            || (ArticleAttachmentType.FILE.equals(attachment.attachmentType) && ArticleAttachmentType.FILE.equals(articleAttachment.attachmentType)))) {
                removeAttachmentIndex = article.attachments.indexOf(attachment);
                break;
            }
        }
        // A request that matches nothing is not an error; the article is still saved with its
        // stored attachments.
        if (removeAttachmentIndex != -1) {
            article.attachments.remove(removeAttachmentIndex);
        }

        taggableObjectsService.handleUpdate(article, preExisting);
        // With the attachment gone from the list, deleteUnusedUploads deletes its upload folder
        // when it was a FILE; failures there are only logged.
        deleteUnusedUploads(article);
        addUploadedOnAndBy(article);

        customPolicyHooksRegistry.onPreObjectSave(authCtx, articlesDAO.getOrNull(article.projectKey, article.id), article);
        articlesDAO.save(article, null);

        for (ArticleAttachment attachment : article.attachments) {
            enrichmentService.enrich(attachment, article.projectKey);
        }

        return article;
    }

    /**
     * Saves the article and payload as sent by the caller after checking that it exists, that its
     * name is valid and unique, and that the payload fits within the size limit, then queues a
     * rename or edit event.
     */
    public Article saveArticle(Article article, String payload) throws IOException, CodedException, UnauthorizedException {
        Wiki wiki = wikisDAO.get(article.projectKey);
        checkExists(wiki, article.id);
        // Unlike createArticle, the article's own id is passed to the uniqueness check together
        // with its name.
        checkHasUniqueName(wiki, article.id, article.name);
        // Runs before any write; a null payload always passes.
        checkSizeLimit(payload);

        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        // Read before saving so that the taggable diff, upload cleanup, attachment stamping,
        // extension check and rename detection all compare against the stored version.
        Article preExisting = articlesDAO.getOrNullUnsafe(article.projectKey, article.id);

        // The caller's attachment list is kept as sent, so any stored attachment missing from it
        // counts as removed and, for a FILE, its upload folder is deleted.
        taggableObjectsService.handleUpdate(article, preExisting);
        deleteUnusedUploads(article);
        // Stored attachments must keep their attachedBy and attachedOn, or an
        // IllegalArgumentException aborts the save before the hook runs.
        addUploadedOnAndBy(article);
        customPolicyHooksRegistry.onPreObjectSave(authCtx, articlesDAO.getOrNull(article.projectKey, article.id), article);
        checkUploadedAttachmentFileExtensions(preExisting, article);
        articlesDAO.save(article, payload);

        // A rename is reported only when a stored version exists and its name differs; otherwise
        // the event is an edit, and tag changes are added to its details when needed.
        boolean rename = preExisting != null && !StringUtils.equals(preExisting.name, article.name);
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", article.name);
        ActionType action;

        if (rename) {
            details.addProperty("oldName", preExisting.name);
            details.addProperty("newName", article.name);
            action = ActionType.ARTICLE_RENAME;
        } else {
            action = ActionType.ARTICLE_EDIT;
            TaggableObjectDiffService.addTagEditInfoIfNeeded(preExisting, article, details);
        }
        taggingService.onObjectSaved(article.projectKey, article.tags);
        DSSEvent event = new TaggableObjectChangedEvent(ITaggingService.TaggableType.ARTICLE, article.projectKey, article.id, authCtx, action).withDetails(details);

        // When the property is set, the event is queued without delay; otherwise it is queued
        // under a key built from user, project and article id, with the delay read from general
        // settings on each save.
        if (DKUApp.getProperty("dku.wikis.noDebounceDelayForWikiArticleSave", false)) {
            pubSub.publishAfterTransaction(event);
        } else {
            // debounce key de-dupes successive quick edits made by the same user on the same article
            String debounceKey = "WikiArticleEdition." + authCtx.getIdentifier() + "." + article.projectKey + "." + article.id;
            pubSub.publishAfterTransactionWithDebounce(debounceKey, event, generalSettingsDAO.read().debounceDelayForWikiArticleSave);
        }

        // Enrichment failures propagate here as well.
        for (ArticleAttachment attachment : article.attachments) {
            enrichmentService.enrich(attachment, article.projectKey);
        }

        return article;
    }

    /**
     * Moves an article and its whole subtree under a new parent, or to the top level when parentId
     * is blank, then saves the wiki.
     */
    public void changeArticleParent(String projectKey, String id, String parentId) throws IOException {
        Wiki wiki = wikisDAO.get(projectKey);
        checkExists(wiki, id);
        // The node is located by id, and then getSiblings finds, by contains, the list that holds
        // it, which is the list it is removed from.
        Wiki.WikiTaxonomyNode articleNode = getNodeById(wiki.taxonomy, id);
        List<Wiki.WikiTaxonomyNode> oldSiblings = getSiblings(wiki.taxonomy, articleNode);;
        if (oldSiblings == null) {
            throw ErrorContext.iaef("Cannot find siblings of article (%s.%s)", projectKey, id);
        }

        List<Wiki.WikiTaxonomyNode> newSiblings;
        if (StringUtils.isBlank(parentId)) {
            newSiblings = wiki.taxonomy;
        } else {
            // Rejects a parent equal to the article or below it; e.g. in a tree A>B>C, moving A
            // under C fails because C's ascendant list [A, B] contains A.
            checkANotAscendantOfBOrSelf(wiki, id, parentId);
            Wiki.WikiTaxonomyNode newParentNode = getNodeById(wiki.taxonomy, parentId);
            if (newParentNode == null) {
                throw ErrorContext.iaef("Parent article (%s.%s) does not exist", projectKey, parentId);
            }
            newSiblings = newParentNode.children;
        }

        // The node keeps its children, so the whole subtree moves; it is appended at the end of
        // the new list, so choosing the current parent moves it to the last position.
        oldSiblings.remove(articleNode);
        newSiblings.add(articleNode);

        wikisDAO.save(wiki);
    }

    /**
     * Replaces the whole wiki record after checking it: the tree must list each stored article
     * exactly once and no other ids, and a non-null home article must be in the tree. The asserts
     * run only when assertions are enabled.
     */
    public void setWiki(Wiki wiki) throws IOException {
        assert wiki != null;
        assert wiki.projectKey != null;
        checkTaxonomy(wiki);

        if (wiki.homeArticleId != null) {
            checkExists(wiki, wiki.homeArticleId);
        }

        wikisDAO.save(wiki);
    }

    public void deleteArticle(String projectKey, String articleId, boolean deleteChildren) throws IOException, CodedException {
        Wiki wiki = wikisDAO.get(projectKey);
        // Loaded before deletion so its name and FILE attachments are still available for the
        // event and for upload cleanup after the record is gone.
        Article article = articlesDAO.getMandatoryUnsafe(projectKey, articleId);
        boolean deleted = deleteArticleAndUpdateTaxonomy(projectKey, wiki.taxonomy, articleId, deleteChildren);

        // The home article id is cleared only when the node actually deleted was the home article
        // itself.
        if (deleted && articleId.equals(wiki.homeArticleId)) {
            wiki.homeArticleId = null;
        }

        wikisDAO.save(wiki);
        // Deletes the upload folders of this article's FILE attachments; each failure is logged,
        // not thrown.
        deleteFileUploads(article);

        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", article.name);
        ActionType action = ActionType.ARTICLE_DELETE;
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.ARTICLE, projectKey, articleId, authCtx, action).withDetails(details));
    }

    /**
     * Removes the project's whole wiki-attachments folder in one go; any error is logged and
     * swallowed rather than thrown.
     */
    public void deleteForProject(String projectKey) {
        try {
            File wikiUploads = ApplicationConfigurator.getFile("wiki-attachments", projectKey);
            if (wikiUploads.exists()) {
                DKUFileUtils.forceDelete(wikiUploads);
            }
        } catch (Exception e) {
            logger.error("Failed to delete wiki uploads for project "+ projectKey, e);
        }
    }

    /**
     * Contents of meta.json in an upload folder, written by saveUploadMeta and read by
     * getUploadMeta; uploadedOn holds epoch milliseconds.
     */
    public static class UploadMeta {
        public String mimeType;
        public String fileName;
        public String uploadedBy;
        public long uploadedOn;
    }

    /**
     * Pairs an article with one of its attachments.
     */
    public static class ArticleWithRecentAttachment {
        public Article article;
        public ArticleAttachment articleAttachment;

        public ArticleWithRecentAttachment(Article article, ArticleAttachment articleAttachment) {
            this.article = article;
            this.articleAttachment = articleAttachment;
        }
    }

    /**
     * Reads meta.json to get the stored file name, then resolves the file path with the same path
     * checks as an upload; meta.json must therefore exist for the upload.
     */
    public File getUploadedFile(String projectKey, String uploadId) throws IOException {
        UploadMeta meta = getUploadMeta(projectKey, uploadId);
        return getUploadedFile(projectKey, uploadId, meta.fileName);
    }

    /**
     * Tries up to 10 random ids and returns the first whose folder does not exist yet; the folder
     * itself is created later by the caller, not here.
     */
    public String generateUniqueAttachmentId(String projectKey) {
        for (int i = 0; i < 10; i++) {
            String newUploadId = SecretKeyGenerator.generate(ATTACHMENT_ID_LENGTH);
            if (!getUploadFolder(projectKey, newUploadId).exists()) {
                return newUploadId;
            }
        }

        throw new RuntimeException("Failed to generate a unique id for attachment");
    }

    /**
     * Copies the whole upload folder, meta.json included, under a fresh id and returns a new FILE
     * attachment pointing to the copy. The details object is shared with the source attachment,
     * not copied, while attachedOn and attachedBy are set to now and the given user.
     */
    public ArticleAttachment copyUploadFile(String projectKey, ArticleAttachment att, AuthCtx authCtx) throws IOException {
        String newUploadId = generateUniqueAttachmentId(projectKey);

        File parentDir = getUploadFolder(projectKey, att.smartId);
        File targetDir = getUploadFolder(projectKey, newUploadId);

        DKUFileUtils.copyDirectory(parentDir, targetDir);

        ArticleAttachment newAtt = new ArticleAttachment();
        newAtt.attachmentType = ArticleAttachmentType.FILE;
        newAtt.smartId = newUploadId;
        newAtt.details = att.details;
        newAtt.attachedOn = System.currentTimeMillis();
        newAtt.attachedBy = authCtx.getIdentifier();

        return newAtt;
    }

    public UploadMeta getUploadMeta(String projectKey, String uploadId) throws IOException {
        File f = getUploadMetaFile(projectKey, uploadId);
        return JSON.parseFile(f, UploadMeta.class);
    }

    /**
     * The id is fixed when the Callable is built, but the stream is read and the file written only
     * when call() runs; the stream is not closed here, so the caller owns it.
     */
    public Callable<ArticleAttachment> handleUploadRequest(final String projectKey, final InputStream is, final String fileName, final AuthCtx authCtx) {
        String uploadId = SecretKeyGenerator.generate(ATTACHMENT_ID_LENGTH);
        return new Callable<ArticleAttachment>() {
            @Override
            public ArticleAttachment call() throws Exception {
                // getUploadedFile rejects a file name that resolves outside the upload folder or
                // to the folder itself.
                File outFile = getUploadedFile(projectKey, uploadId, fileName);
                outFile.getParentFile().mkdirs();
                // createNewFile returns false for an existing file, so a clash on the random id
                // throws instead of overwriting another upload.
                if (!outFile.createNewFile()) {
                    throw new IllegalArgumentException("Uploaded file already exists");
                }

                try (OutputStream os = new FileOutputStream(outFile)) {
                    IOUtils.copy(is, os);
                }

                String ext = FilenameUtils.getExtension(fileName);
                ArticleAttachment att = new ArticleAttachment();
                att.attachmentType = ArticleAttachmentType.FILE;
                att.smartId = uploadId;
                att.details.addProperty("objectDisplayName", fileName);
                // Size in bytes of the file as written.
                att.details.addProperty("size", outFile.length());
                att.attachedOn = System.currentTimeMillis();
                att.attachedBy = authCtx.getIdentifier();

                // A mime type is recorded only when MimeTypeUtils knows the extension;
                // saveUploadMeta later copies it from these details.
                MimeType mt = MimeTypeUtils.fromExtension(ext);
                if (mt != null) {
                    att.details.addProperty("mimeType", mt.mimeType);
                }

                return att;
            }
        };
    }

    /**
     * Builds wiki-attachments/<project>/<uploadId>/<fileName> and requires the normalized path to
     * lie strictly inside the upload folder; e.g. "../../x" normalizes outside the folder and "."
     * normalizes to the folder itself, and both are rejected.
     */
    private File getUploadedFile(String projectKey, String uploadId, String fileName) {
        Preconditions.checkArgument(StringUtils.isNoneBlank(projectKey), "Project key not specified");
        Preconditions.checkArgument(StringUtils.isNoneBlank(uploadId), "Upload id not specified");
        Preconditions.checkArgument(StringUtils.isNoneBlank(fileName), "File name not specified");

        File uploadedFile = ApplicationConfigurator.getFile("wiki-attachments", projectKey, uploadId, fileName);
        Path folderPath = getUploadFolder(projectKey, uploadId).toPath().toAbsolutePath().normalize();
        Path filePath = uploadedFile.toPath().toAbsolutePath().normalize();
        Preconditions.checkArgument(filePath.startsWith(folderPath) && !filePath.equals(folderPath), "Invalid file name");
        return uploadedFile;
    }

    private File getUploadFolder(String projectKey, String uploadId) {
        return ApplicationConfigurator.getFile("wiki-attachments",
                                                  projectKey,
                                                  uploadId);
    }

    private File getUploadMetaFile(String projectKey, String uploadId) {
        Preconditions.checkArgument(StringUtils.isNoneBlank(projectKey), "Project key not specified");
        Preconditions.checkArgument(StringUtils.isNoneBlank(uploadId), "Upload id not specified");

        return ApplicationConfigurator.getFile("wiki-attachments",
                                                  projectKey,
                                                  uploadId,
                                                  "meta.json");
    }

    /**
     * With a parent, the tree must be non-empty and contain that parent, and the new node goes at
     * the end of its children; without a parent, it becomes the last root, and a null or empty
     * tree is replaced by a new list.
     */
    private void addToTaxonomy(Wiki wiki, String articleId, String parentId) throws NotFoundException {
        if (StringUtils.isNotBlank(parentId)) {
            if (wiki.taxonomy == null || wiki.taxonomy.isEmpty()) {
                throw new IllegalArgumentException("Empty wiki, cannot add an article with a parent");
            }
            Wiki.WikiTaxonomyNode parentNode = getNodeById(wiki.taxonomy, parentId);
            if (parentNode == null) {
                throw new NotFoundException("Article does not exist: " + parentId);
            }
            parentNode.children.add(new Wiki.WikiTaxonomyNode(articleId));
        } else {
            if (wiki.taxonomy == null || wiki.taxonomy.isEmpty()) {
                wiki.taxonomy = Lists.newArrayList(new Wiki.WikiTaxonomyNode(articleId));
            } else {
                wiki.taxonomy.add(new Wiki.WikiTaxonomyNode(articleId));
            }
        }
    }

    /**
     * Depth-first search for articleId. On a match it removes the node, runs the delete hook,
     * deletes the stored record, then either moves the node's children into the same list or
     * deletes them recursively. Returns true once something is deleted, so outer levels stop
     * searching.
     */
    private boolean deleteArticleAndUpdateTaxonomy(String projectKey, List<Wiki.WikiTaxonomyNode> nodes, String articleId, boolean deleteChildren) throws IOException, CodedException {
        RWTransactionRef t  = TransactionContext.retrieveWrite();
        Iterator<Wiki.WikiTaxonomyNode> iter = nodes.iterator();
        while (iter.hasNext()) {
            Wiki.WikiTaxonomyNode node = iter.next();
            if (node.id.equals(articleId)) {
                // Delete the node
                List<Wiki.WikiTaxonomyNode> children = node.children;
                // The list is changed after iter.remove, which is only workable because the method
                // returns right after and never uses the iterator again.
                iter.remove();
                customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), articlesDAO.getOrNull(projectKey, node.id));
                articlesDAO.delete(projectKey, node.id);
                if (!deleteChildren) {
                    // Move the children up to the level of the deleted node
                    nodes.addAll(children);
                } else {
                    // Each recursive call removes children.get(0) from this same list, so every
                    // pass shrinks it by one; e.g. children [B, C] deletes B with its subtree,
                    // then C.
                    while (!children.isEmpty()) {
                        deleteArticleAndUpdateTaxonomy(projectKey, children, children.get(0).id, true);
                    }
                }

                return true;
            }

            // Searches this node's subtree before moving on to its next sibling.
            if (deleteArticleAndUpdateTaxonomy(projectKey, node.children, articleId, deleteChildren)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order depth-first search that returns the first node whose id equals needle, or null,
     * including when the list is null.
     */
    private Wiki.WikiTaxonomyNode getNodeById(List<Wiki.WikiTaxonomyNode> nodes, String needle) {
        if (nodes == null) {
            return null;
        }

        for (Wiki.WikiTaxonomyNode node : nodes) {
            if (node.id.equals(needle)) {
                return node;
            }

            Wiki.WikiTaxonomyNode found = getNodeById(node.children, needle);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Returns the list that directly contains needle, whether the top-level list or some node's
     * children list, or null when it is absent.
     */
    private List<Wiki.WikiTaxonomyNode> getSiblings(List<Wiki.WikiTaxonomyNode> rootSiblings, Wiki.WikiTaxonomyNode needle) {
        if (rootSiblings == null) {
            return null;
        }

        if (rootSiblings.contains(needle)) {
            return rootSiblings;
        }

        for (Wiki.WikiTaxonomyNode rootSibling: rootSiblings) {
            List<Wiki.WikiTaxonomyNode> foundSiblings = getSiblings(rootSibling.children, needle);
            if (foundSiblings != null) {
                return foundSiblings;
            }
        }

        return null;
    }

    /**
     * Returns the ancestor ids from the root down to needle's parent: empty for a root node, null
     * when needle is absent, e.g. [A, B] for C in a tree A>B>C.
     */
    private List<String> getAscendantList(List<Wiki.WikiTaxonomyNode> rootSiblings, Wiki.WikiTaxonomyNode needle) {
        if (rootSiblings == null) {
            return null;
        }

        if (rootSiblings.contains(needle)) {
            // Found at this level; the callers prepend their own level's ancestor
            return Lists.newArrayList();
        }

        for (Wiki.WikiTaxonomyNode sibling : rootSiblings) {
            List<String> subAscendantList = getAscendantList(sibling.children, needle);
            if (subAscendantList != null) {
                subAscendantList.add(0, sibling.id);
                return subAscendantList;
            }
        }

        return null;
    }

    @VisibleForTesting
    void checkHasUniqueName(Wiki wiki, String articleId, String articleName) throws IOException {
        if (StringUtils.isBlank(articleName) || ".".equals(articleName) || "..".equals(articleName)) {
            throw ErrorContext.iae("Article name is invalid");
        }

        if (!articlesCacheService.isNameUnique(wiki.projectKey, articleId, articleName)) {
            throw ErrorContext.iaef("Article %s already exists in %s", articleName, wiki.projectKey);
        }
    }

    @VisibleForTesting
    void checkExists(Wiki wiki, String articleId) {
        if (StringUtils.isBlank(articleId)) {
            throw ErrorContext.iae("Article id is empty");
        }
        if (getNodeById(wiki.taxonomy, articleId) == null) {
            throw ErrorContext.iaef("Article %s.%s does not exist", wiki.projectKey, articleId);
        }
    }

    /**
     * Validates that articleB can become the parent of articleA: both ids must be non-blank and
     * different, B must be in the tree, and A must not be among B's ancestors.
     */
    private void checkANotAscendantOfBOrSelf(Wiki wiki, String articleA, String articleB) {
        if (StringUtils.isBlank(articleA) || StringUtils.isBlank(articleB)) {
            throw ErrorContext.iae("Article id is empty");
        }
        if (articleA.equals(articleB)) {
            throw ErrorContext.iaef("Article (%s.%s) cannot be its own parent", wiki.projectKey, articleA);
        }

        Wiki.WikiTaxonomyNode articleBNode = getNodeById(wiki.taxonomy, articleB);
        if (articleBNode == null) {
            throw ErrorContext.iaef("Article %s.%s does not exist", wiki.projectKey, articleB);
        }

        List<String> articleBAscendantList = getAscendantList(wiki.taxonomy, articleBNode);
        if (articleBAscendantList != null && articleBAscendantList.contains(articleA)) {
            throw ErrorContext.iaef("Selected parent (%s.%s) cannot be descendant of article (%s.%s)", wiki.projectKey, articleB, wiki.projectKey, articleA);
        }
    }

    /**
     * Flattens the tree in post-order, children before their parent, and throws on any id seen
     * twice; e.g. roots A (child B) and C (child B) fail when C's child list is merged, since B is
     * already listed. Repeats within a single subtree are caught by the recursive call.
     */
    private List<String> buildAndCheckArticleList(String projectKey, List<Wiki.WikiTaxonomyNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            return Lists.newArrayList();
        } else {
            List<String> articleIdList = Lists.newArrayList();
            for (Wiki.WikiTaxonomyNode node : nodes) {
                List<String> childIds = buildAndCheckArticleList(projectKey, node.children);
                for (String childId : childIds) {
                    if (articleIdList.contains(childId)) {
                        throw ErrorContext.iaef("Duplicate article %s.%s", projectKey, childId);
                    }
                }
                articleIdList.addAll(childIds);

                if (articleIdList.contains(node.id)) {
                    throw ErrorContext.iaef("Duplicate article %s.%s", projectKey, node.id);
                }
                articleIdList.add(node.id);
            }
            return articleIdList;
        }
    }

    /**
     * Writes meta.json into the attachment's upload folder with the given file name and the
     * current user and time; the mime type is copied from details only when handleUploadRequest
     * set one.
     */
    public void saveUploadMeta(String projectKey, ArticleAttachment att, String fileName, AuthCtx authCtx) throws IOException {

        UploadMeta meta = new UploadMeta();
        meta.fileName = fileName;
        meta.uploadedBy = authCtx.getIdentifier();
        meta.uploadedOn = System.currentTimeMillis();
        meta.mimeType = att.details.get("mimeType") != null ? att.details.get("mimeType").getAsString() : null;

        DKUFileUtils.writeFileUTF8(getUploadMetaFile(projectKey, att.smartId), JSON.pretty(meta));
    }

    private void checkTaxonomy(Wiki wiki) throws IOException {
        assert wiki != null;
        assert wiki.projectKey != null;
        // Throws on any id repeated in the tree, so the size and containment checks below compare
        // a list without duplicates.
        List<String> taxonomyArticleIdList = buildAndCheckArticleList(wiki.projectKey, wiki.taxonomy);
        List<Article> articleList = articlesDAO.listUnsafe(wiki.projectKey);
        // With no duplicates, equal sizes plus every stored id being present mean the tree and the
        // store hold exactly the same ids.
        if (taxonomyArticleIdList.size() != articleList.size()) {
            throw ErrorContext.iaef("Number of article in taxonomy is not correct (it is %d but should be %d)",
                    taxonomyArticleIdList.size(),
                    articleList.size());
        }

        for (Article article : articleList) {
            if(!taxonomyArticleIdList.contains(article.id)) {
                throw ErrorContext.iaef("Article not present in taxonomy %s.%s", wiki.projectKey, article.id);
            }
        }
    }

    public void deleteFileUploads(Article article) {
        for (Article.ArticleAttachment attachment : article.attachments) {
            logger.warn("Att" + attachment.attachmentType);
            if (attachment.attachmentType == ArticleAttachmentType.FILE) {
                deleteFileUpload(article.projectKey, attachment.smartId);
            }
        }
    }

    /**
     * Deletes the upload folders of stored FILE attachments whose smart id is absent from the new
     * list; matching is by smart id only. Returns early when the article is not stored yet.
     */
    private void deleteUnusedUploads(Article newArticle) throws IOException {
        Article oldArticle = articlesDAO.getOrNullUnsafe(newArticle.projectKey, newArticle.id);
        if (oldArticle == null) {
            return;  // article was being created
        }
        outer:
        for (ArticleAttachment oldAtt : oldArticle.attachments) {
            for (ArticleAttachment newAtt : newArticle.attachments) {
                // This blank-id check runs only while comparing, so it is skipped when the stored
                // article has no attachments.
                Preconditions.checkArgument(StringUtils.isNoneBlank(newAtt.smartId), "Article attachments should have an id");
                if (newAtt.smartId.equals(oldAtt.smartId)) {
                    continue outer;
                }
            }
            if (oldAtt.attachmentType == ArticleAttachmentType.FILE) {
                deleteFileUpload(oldArticle.projectKey, oldAtt.smartId);
            }
        }
    }

    /**
     * Attachments already stored must keep their attachedOn and, when one was set, their
     * attachedBy; attachments new to the list get the current user and time, replacing whatever
     * the caller sent. Nothing happens when the article is not stored yet.
     */
    private void addUploadedOnAndBy(Article newArticle) throws IOException {
        Article oldArticle = articlesDAO.getOrNullUnsafe(newArticle.projectKey, newArticle.id);
        if (oldArticle == null) {
            return;  // article was being created
        }
        outer:
        for (ArticleAttachment newAtt : newArticle.attachments) {
            for (ArticleAttachment oldAtt : oldArticle.attachments) {
                if (newAtt.smartId.equals(oldAtt.smartId)) {
                    if (oldAtt.attachedBy != null && !oldAtt.attachedBy.equals(newAtt.attachedBy)) {
                        throw new IllegalArgumentException("Cannot change attachedBy attribute");
                    }
                    if (oldAtt.attachedOn != newAtt.attachedOn) {
                        throw new IllegalArgumentException("Cannot change attachedOn attribute");
                    }
                    continue outer;
                }
            }
            // The current user is read from the write transaction for each new attachment.
            String login = TransactionContext.retrieveWrite().getUser().getIdentifier();
            newAtt.attachedBy = login;
            newAtt.attachedOn = System.currentTimeMillis();
        }
    }

    /**
     * Deletes the whole upload folder, file and meta.json together; failures are logged, not
     * thrown.
     */
    private void deleteFileUpload(String projectKey, String id) {
        try {
            File dir = getUploadFolder(projectKey, id);
            DKUFileUtils.forceDelete(dir);
        } catch (Exception e) {
            logger.error("Failed to delete uploaded file", e);
        }
    }

    @VisibleForTesting
    void checkSizeLimit(String payload) {
        // Length counts UTF-16 chars, not bytes, so for example 16,000,000 ASCII characters pass
        // and one more fails.
        if (payload != null && payload.length() > MAX_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("The article content is too long, " +
                "maximum length is " + WikisService.MAX_PAYLOAD_LENGTH + " characters");
        }
    }

    /**
     * Pairwise check over all attachments; a pair counts as a duplicate only with equal non-null
     * taggable types and equal smart ids, so attachments without a taggable type are never
     * reported. Each attachment is also validated by checkAttachment.
     */
    private void checkNoAttachmentsDuplicates(Article article) {
        for (int i = 0; i < article.attachments.size(); i++) {
            ArticleAttachment ai = article.attachments.get(i);
            checkAttachment(ai);
            for (int j = i + 1; j < article.attachments.size(); j++) {
                ArticleAttachment aj = article.attachments.get(j);
                checkAttachment(aj);
                if (ai.taggableType != null && ai.taggableType.equals(aj.taggableType) && ai.smartId.equals(aj.smartId)) {
                    throw new IllegalArgumentException("Duplicate attachment: " + ai.taggableType + " " + ai.smartId);
                }
            }
        }
    }

    /**
     * Every attachment needs a non-blank smart id and a type, and a DSS_OBJECT also needs a
     * taggable type.
     */
    private void checkAttachment(ArticleAttachment attachment) {
        if (StringUtils.isBlank(attachment.smartId)) {
            throw new IllegalArgumentException("Invalid attachment: no id specified");
        }
        if (attachment.attachmentType == null) {
            throw new IllegalArgumentException("Invalid attachment: no attachment type specified");
        }
        if ((attachment.attachmentType == ArticleAttachmentType.DSS_OBJECT) && attachment.taggableType == null) {
            throw new IllegalArgumentException("Invalid attachment: no taggable type specified");
        }
    }

    /**
     * Returns the largest last-modified value over all articles, or -1 when the project has no
     * articles.
     */
    public long getLastModifiedOn(String projectKey) throws IOException {
        long lastModified = -1;
        for (Article article : listArticlesUnsafe(projectKey)) {
            long articleLastModified = article.versionTag.getLastModifiedOn();
            if (articleLastModified > lastModified) {
                lastModified = articleLastModified;
            }
        }
        return lastModified;
    }

    public void checkUploadedAttachmentFileExtensions(@Nullable Article existing, Article changed) throws UnauthorizedException {
        // Maps smart id to display name for stored FILE attachments that have one, so a file
        // stored under the same id and name is exempt from the check, while a renamed file is
        // checked again.
        Map<String, String> existingAttachments = existing == null ? null : existing.attachments.stream().filter(att -> att.attachmentType == ArticleAttachmentType.FILE && att.getFileDisplayName() != null).collect(Collectors.toMap(att -> att.smartId, ArticleAttachment::getFileDisplayName));
        List<ArticleAttachment> forbiddenUploadedAttachments = listForbiddenUploadedAttachments(changed, existingAttachments);
        if (!forbiddenUploadedAttachments.isEmpty()) {
            String forbiddenExtensionsFormatted = forbiddenUploadedAttachments.stream()
                    .filter(att -> att.getFileDisplayName() != null)
                    .map(att -> {
                        String extension = FilenameUtils.getExtension(att.getFileDisplayName()).toLowerCase(Locale.ROOT);
                        return "." + extension;
                    })
                    .distinct()
                    .sorted(String::compareTo)
                    .collect(Collectors.joining(", "));
            // The message lists each offending extension once, lowercased, sorted and with a
            // leading dot, e.g. ".exe, .sh".
            throw new UnauthorizedException("Your instance settings doesn't allow this type of files to be added as attachment to wikis: " + forbiddenExtensionsFormatted, "Unauthorized");
        }
    }

    /**
     * Checks a single file name against the allowed list; an unset property allows everything, and
     * the comparison ignores case on both sides.
     */
    public void checkNewUploadedAttachmentFileExtension(String filename) throws UnauthorizedException {
        String authorisedExtensions = DKUApp.getProperty(ATTACHMENT_EXTENSIONS_WHITELIST_DIP_PROPERTY, null);
        if (authorisedExtensions == null) {
            return;
        }
        String extension = FilenameUtils.getExtension(filename).toLowerCase(Locale.ROOT);
        boolean hasUnauthorizedAttachments = Arrays.stream(authorisedExtensions.split(",")).noneMatch(ext -> ext.toLowerCase(Locale.ROOT).equals(extension));
        if (hasUnauthorizedAttachments) {
            throw new UnauthorizedException("Your instance settings doesn't allow this type of files to be added as attachment to wikis: ." + extension, "Unauthorized");
        }
    }

    /**
     * Returns the FILE attachments whose extension, lowercased, is not in the allowed set,
     * skipping any that the authorized map lists with the same smart id and the same display name;
     * the result is empty when no allowed list is configured.
     */
    public List<ArticleAttachment> listForbiddenUploadedAttachments(Article article, @Nullable Map<String, String> authorized) {
        Set<String> authorisedExtensionsSet = getAuthorizedExtensions();
        if (authorisedExtensionsSet == null) {
            return Collections.emptyList();  // no filtering
        }
        Map<String, String> authorizedResolved = authorized == null ? new HashMap<>() : authorized;
        return article.attachments.stream().filter(att -> att.attachmentType == ArticleAttachmentType.FILE)
                .filter(att -> !authorizedResolved.containsKey(att.smartId) || !StringUtils.equals(authorizedResolved.get(att.smartId), att.getFileDisplayName()))
                .filter(att -> {
                    String extension = FilenameUtils.getExtension(att.getFileDisplayName());
                    return extension != null && !authorisedExtensionsSet.contains(extension.toLowerCase(Locale.ROOT));
                })
                .collect(Collectors.toList());
    }

    /**
     * Scans every article of the project, drops attachments with disallowed extensions and deletes
     * their upload folders, then saves changed articles straight through the DAO, without hooks,
     * events or taggable updates. Returns whether any article changed.
     */
    public boolean removeForbiddenAttachments(String projectKey) throws IOException {
        if (getAuthorizedExtensions() == null) {
            return false; // no filtering
        }
        boolean anyChange = false;
        for (Article article : articlesDAO.list(projectKey)) {
            boolean articleChange = false;
            for (ArticleAttachment att : listForbiddenUploadedAttachments(article, null)) {
                // Removal uses List.remove(Object), which takes out the first attachment equal to
                // att.
                article.attachments.remove(att);
                deleteFileUpload(projectKey, att.smartId);
                articleChange = true;
            }
            if (articleChange) {
                articlesDAO.save(article, null);
                anyChange = true;
            }
        }
        return anyChange;
    }

    /**
     * Reads the property on each call and returns its comma-separated entries lowercased as a set,
     * or null when the property is unset, which callers treat as no filtering.
     */
    public @Nullable Set<String> getAuthorizedExtensions() {
        String authorisedExtensions = DKUApp.getProperty(ATTACHMENT_EXTENSIONS_WHITELIST_DIP_PROPERTY, null);
        if (authorisedExtensions == null) {
            return null;  // no filtering
        }
        return Arrays.stream(authorisedExtensions.split(",")).map(ext -> ext.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    static DKULogger logger = DKULogger.getLogger("dku.wikis.service");
}
