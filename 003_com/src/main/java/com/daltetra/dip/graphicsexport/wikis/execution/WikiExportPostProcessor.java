/*
 * Produces the final wiki export file. It is a plain PDF when attachments are not exported or no
 * article has a file attachment, and otherwise a zip holding the attachments and the PDF. In the
 * zip case, attachments are written first and each smart id is recorded in attachmentsMap with its
 * zip path. generatePDF then hands that map to a new links editor, so attachment links point into
 * the zip. The PDF is merged by WikiArticleMerger from the raw export directory. It is written to
 * postProcessDirectory before being copied into the zip, or directly to finalDirectory when there
 * is no zip.
 */
package com.daltetra.dip.graphicsexport.wikis.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.wikis.model.WikiEnrichedExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportTarget;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates the final wiki export, edit links and add attachments when needed.
 */
public class WikiExportPostProcessor {
    private final WikiEnrichedExport export;
    private final File finalDirectory;
    private final File postProcessDirectory;
    private final File rawExportDirectory;
    /**
     * Attachment smart id to its path inside the zip; it must be complete before generatePDF runs.
     */
    private final Map<String, String> attachmentsMap;
    private final WikisService wikisService;
    private final TransactionService transactionService;

    public WikiExportPostProcessor(WikiEnrichedExport export, File rawExportDirectory, File postProcessDirectory, File finalDirectory, WikisService wikisService, TransactionService transactionService) {
        this.export = export;
        this.rawExportDirectory = rawExportDirectory;
        this.postProcessDirectory = postProcessDirectory;
        this.finalDirectory = finalDirectory;
        this.transactionService = transactionService;
        this.wikisService = wikisService;
        this.attachmentsMap = new HashMap<>();
    }

    public File execute() throws IOException {
        // Both conditions are needed to produce a zip; otherwise the PDF alone is the result.
        if (export.exportAttachments && exportContainsAttachment()) {
            File exportedFile = new File(finalDirectory, getExportedFileName() + ".zip");
            try (ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(exportedFile))) {
                for (WikiExportTarget target : export.articles) {
                    addArticleAttachments(zOut, target, "attachments");
                }
                // Must follow the attachment loop, since the links editor reads attachmentsMap
                // while the PDF is generated.
                File pdf = generatePDF(postProcessDirectory);
                addFileToZip(zOut, pdf, getExportedFileName() + ".pdf");
            }
            return exportedFile;
        } else {
            return generatePDF(finalDirectory);
        }
    }

    private void addArticleAttachments(ZipOutputStream zOut, WikiExportTarget target, String path) throws IOException {
        // Paths nest like the article tree under "attachments", for example
        // "attachments/Intro/Setup" for a child article Setup under Intro, using sanitized names.
        path += "/" + GraphicsExportUtils.sanitizeFilename(target.article.name);

        for (Article.ArticleAttachment attachment : target.article.attachments) {
            // Only FILE attachments are zipped and mapped; other attachment types are skipped.
            if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                // The entry name is "<smartId>-<uploaded file name>", under the article's folder.
                String filePath = path + "/" + getAttachmentFileName(attachment);

                // keep a reference to the attachment so that links can be edited
                attachmentsMap.put(attachment.smartId, filePath);
                addFileToZip(zOut, getAttachmentFile(attachment), filePath);
            }
        }

        for (WikiExportTarget child : target.children) {
            addArticleAttachments(zOut, child, path);
        }
    }

    /**
     * Writes one zip entry and copies the whole file into it before closing the entry.
     */
    private void addFileToZip(ZipOutputStream zout, File file, String filePath) throws IOException {
        zout.putNextEntry(new ZipEntry(filePath));
        FileUtils.copyFile(file, zout);
        zout.closeEntry();
    }

    /**
     * A full wiki export is named "<projectKey>-wiki"; otherwise the sanitized name of the first
     * article is used, which requires a non-empty article list.
     */
    private String getExportedFileName() {
        return export.fullWikiExport ? export.projectKey + "-wiki" : GraphicsExportUtils.sanitizeFilename(export.articles.get(0).article.name);
    }

    /**
     * Builds a new links editor and merger on each call, reading the external root URL from the
     * general settings.
     */
    private File generatePDF(File directory) throws IOException {
        assert export.articles.size() > 0;

        String externalUrl = UrlUtil.getDSSExternalRootUrl(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());
        WikiArticleLinksEditor linksEditor = new WikiArticleLinksEditor(export, externalUrl, attachmentsMap, wikisService, transactionService);
        WikiArticleMerger merger = new WikiArticleMerger(rawExportDirectory, linksEditor);
        File exportedFile = new File(directory, getExportedFileName() + ".pdf");
        merger.mergeFullPDFs(export.articles, exportedFile);
        return exportedFile;
    }

    private File getAttachmentFile(Article.ArticleAttachment attachment) throws IOException {
        return wikisService.getUploadedFile(export.projectKey, attachment.smartId);
    }

    private String getAttachmentFileName(Article.ArticleAttachment attachment) throws IOException {
        return attachment.smartId + "-" + wikisService.getUploadMeta(export.projectKey, attachment.smartId).fileName;
    }

    private boolean exportContainsAttachment() {
        for (WikiExportTarget target : export.articles) {
            if (articleOrChildrenHasAttachment(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Children are searched only when the export includes children; the recursion stops at the
     * first FILE attachment found.
     */
    private boolean articleOrChildrenHasAttachment(WikiExportTarget target) {
        if (articleHasAttachment(target.article)) {
            return true;
        }

        if (export.exportChildren) {
            for (WikiExportTarget child : target.children) {
                if (articleOrChildrenHasAttachment(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean articleHasAttachment(Article article) {
        for (Article.ArticleAttachment attachment : article.attachments) {
            if (attachment.attachmentType == Article.ArticleAttachmentType.FILE) {
                return true;
            }
        }

        return false;
    }
}
