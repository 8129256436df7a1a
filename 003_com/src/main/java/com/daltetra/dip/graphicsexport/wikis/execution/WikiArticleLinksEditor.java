/*
 * Rewrites the link annotations of a merged wiki PDF whose URIs point at the instance URL. Regular
 * expressions built from export.instanceUrl sort each URI into one of three cases. A link to an
 * article of the exported project that has a bookmark becomes a jump to that bookmark's page. A
 * link to an attachment listed in attachmentsMap becomes that attachment's path in the export. Any
 * other instance link is rebased on the external URL when one is known. Article names are resolved
 * through WikisService inside a read transaction, and bookmarkMap decides which articles stay
 * inside the document.
 */
package com.daltetra.dip.graphicsexport.wikis.execution;

import com.daltetra.dip.graphicsexport.wikis.model.WikiEnrichedExport;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/**
 * Edit the annotation for internal links, turning them to external links if needed.
 * Attachments links are replaced by the path of the attachment in the export.
 */
public class WikiArticleLinksEditor {
    private final WikiEnrichedExport export;
    /**
     * Attachment smart id to its path inside the export zip; links are only rewritten for ids
     * found here.
     */
    private final Map<String, String> attachmentsMap;
    private final TransactionService transactionService;
    private final WikisService wikisService;
    /**
     * May be null; article links then fall back to instanceUrl, and generic instance links are
     * left untouched.
     */
    private final String externalUrl;
    private final Pattern extractArticleNameOrId;
    private final Pattern extractAttachmentId;
    private final Pattern removeFullScreenMode;
    private final Pattern extractInternalLink;

    public WikiArticleLinksEditor(WikiEnrichedExport export, String externalUrl, Map<String, String> attachmentsMap, WikisService wikisService, TransactionService transactionService) {
        this.export = export;
        this.attachmentsMap = attachmentsMap;
        this.wikisService = wikisService;
        this.transactionService = transactionService;

        this.externalUrl = externalUrl;
        this.extractArticleNameOrId = Pattern.compile(String.format("^%s/projects/(?<project>[\\w]+)/wiki/(?<id>[^?/#]+)(/(?<name>[^?/#]*))?(\\?[^?/#]*)?(#(?<anchor>[^?/#]*))?", export.instanceUrl));
        // The upload id must be exactly 12 word characters, and the projectKey parameter must come
        // before uploadId in the query.
        this.extractAttachmentId = Pattern.compile(String.format("^%s/dip/api/projects/wikis/get-uploaded-file/.*?projectKey=(?<project>[\\w]+)&uploadId=(?<id>[\\w]{%d})", export.instanceUrl, 12));
        // Matches only when "?fullScreen" directly follows the path; the url group keeps the path
        // without the instance prefix.
        this.removeFullScreenMode = Pattern.compile(String.format("^%s(?<url>/.*)\\?fullScreen", export.instanceUrl));
        this.extractInternalLink = Pattern.compile(String.format("^%s(?<url>/.*)", export.instanceUrl));
    }

    /**
     * Visits every page but only its link annotations; a link whose buildInternalLink result is
     * empty keeps its original action.
     */
    public void editInternalLinks(PDDocument document, Map<String, PDOutlineItem> bookmarkMap) throws IOException {
        for (PDPage page : document.getPages()) {
            for (PDAnnotation annotation : page.getAnnotations(o -> o instanceof PDAnnotationLink)) {
                PDAnnotationLink link = (PDAnnotationLink)annotation;
                Optional<PdfLink> newLink = buildInternalLink(link, bookmarkMap);
                if (newLink.isPresent()) {
                    editLink(bookmarkMap, link, newLink.get());
                }
            }
        }
    }

    /**
     * The cast relies on buildInternalLink returning a value only for PDActionURI actions; an
     * internal link with no bookmark entry is left unchanged.
     */
    private void editLink(Map<String, PDOutlineItem> bookmarkMap, PDAnnotationLink link, PdfLink newLink) throws IOException {
        PDActionURI uri = (PDActionURI)link.getAction();
        if (newLink.isInternalLink()) {
            if (bookmarkMap.containsKey(newLink.getArticleId())) {
                PDDestination destination = bookmarkMap.get(newLink.getArticleId()).getDestination();

                link.setDestination(destination);
                // The URI is cleared so that the viewer follows the destination instead of opening
                // the web page.
                uri.setURI(null);
            }
        } else {
            uri.setURI(newLink.getUrl());
        }
    }

    /**
     * Cases are tried in a fixed order: article pattern, then attachments (only when the export
     * includes them), then a generic rebase on the external URL; non-URI actions and URLs outside
     * instanceUrl yield empty.
     */
    @VisibleForTesting
    Optional<PdfLink> buildInternalLink(PDAnnotationLink link, Map<String, PDOutlineItem> bookmarkMap) throws IOException {
        PDAction action = link.getAction();
        if (!(action instanceof PDActionURI)) {
            return Optional.empty();
        }
        String url = ((PDActionURI)(action)).getURI();
        if (!url.startsWith(export.instanceUrl)) {
            // not an internal link
            return Optional.empty();
        }

        // can be a link to an article
        Matcher articleNameMatcher = extractArticleNameOrId.matcher(url);
        // An article-shaped URL is settled here and never reaches the attachment or generic
        // handling, even when no bookmark matches.
        if (articleNameMatcher.find()) {
            return buildLinkToArticle(articleNameMatcher, url, bookmarkMap);
        }

        // can be a link to an attachment
        if (export.exportAttachments) {
            Matcher attachmentIdMatcher = extractAttachmentId.matcher(url);
            // attachmentsMap is filled by WikiExportPostProcessor while it zips attachments, which
            // happens before the PDF is generated.
            if (attachmentIdMatcher.find() && attachmentsMap.containsKey(attachmentIdMatcher.group("id"))) {
                return Optional.of(PdfLink.urlLink(attachmentsMap.get(attachmentIdMatcher.group("id"))));
            }
        }

        // create an external link
        return buildLinkWithExternalUrl(url);
    }

    /**
     * Only links into the exported project are looked up; a known article is kept internal only if
     * it got a bookmark during merging, and everything else goes through the fullscreen rewrite.
     */
    private Optional<PdfLink> buildLinkToArticle(Matcher articleNameMatcher, String url, Map<String, PDOutlineItem> bookmarkMap) throws IOException {
        if (articleNameMatcher.group("project").equals(export.projectKey)) {
            // try to retrieve the article by its (smart) name in the export (only possible with internal links)
            String encodedSmartName = articleNameMatcher.group("id");
            Optional<Article> article = getArticleFromName(encodedSmartName);
            if (article.isPresent() && bookmarkMap.containsKey(article.get().id)) {
                return Optional.of(PdfLink.articleLink(article.get().id));
            }
        }
        // the article is not in the exported articles, make sure the link is without fullscreen
        return buildLinkWithoutFullScreen(url);
    }

    /**
     * The id group is URL-decoded as UTF-8 (for example "My%20Page" becomes "My Page") before
     * lookup; NotFoundException is logged and mapped to empty, and other exceptions propagate.
     */
    private Optional<Article> getArticleFromName(String encodedSmartName) throws IOException {
        String smartName = URLDecoder.decode(encodedSmartName, "UTF-8");
        Article article;
        try (Transaction ignored = transactionService.beginRead()) {
            article = wikisService.getSmartArticleMandatoryUnsafe(export.projectKey, smartName);
        } catch (NotFoundException e) {
            logger.warnV("Could not edit internal link to article '%s' as the article cannot be found in project %s", smartName, export.projectKey);
            return Optional.empty();
        }

        return Optional.of(article);
    }

    private Optional<PdfLink> buildLinkWithoutFullScreen(String url) {
        Matcher matcher = removeFullScreenMode.matcher(url);
        if (matcher.find()) {
            return Optional.of(PdfLink.urlLink((externalUrl != null ? externalUrl: export.instanceUrl) + matcher.group("url")));
        }
        return Optional.empty();
    }

    private Optional<PdfLink> buildLinkWithExternalUrl(String url) {
        Matcher matcher = extractInternalLink.matcher(url);
        if (matcher.find() && externalUrl != null) {
            return Optional.of(PdfLink.urlLink(externalUrl + matcher.group("url")));
        }
        return Optional.empty();
    }

    private final DKULogger logger = DKULogger.getLogger("dku.export.wiki.links");
}
