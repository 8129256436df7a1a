/*
 * Concatenates the per-article PDFs found in the raw export directory, named by article id, into
 * one document and writes it to the target file. Articles are appended depth-first, each parent
 * before its children, and each gets an outline item pointing at its first page, nested like the
 * article tree. bookmarkMap records article id to outline item while merging and is then handed to
 * the links editor, so link rewriting sees every article placed in the document. Document metadata
 * is set before links are edited and the file is saved.
 */
package com.daltetra.dip.graphicsexport.wikis.execution;

import com.daltetra.dip.graphicsexport.wikis.model.WikiExportTarget;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * Merge the PDF of multiple articles into a single one.
 * Also generate metadata (bookmarks to articles, author...)
 */
public class WikiArticleMerger {
	private final File rawExportDirectory;
	private final PDFMergerUtility pdfMerger;
	/**
	 * Filled by addArticleToPDF and read by WikiArticleLinksEditor to resolve article links to
	 * pages.
	 */
	private final Map<String, PDOutlineItem> bookmarkMap;
	private final WikiArticleLinksEditor wikiArticleLinksEditor;

	public WikiArticleMerger(File rawExportDirectory, WikiArticleLinksEditor wikiArticleLinksEditor) {
		this.rawExportDirectory = rawExportDirectory;
		this.wikiArticleLinksEditor = wikiArticleLinksEditor;

		this.pdfMerger = new PDFMergerUtility();
		this.bookmarkMap = new HashMap<>();
	}

	/**
	 * The outline is attached only after every article is appended, and links are edited just
	 * before saving, once all bookmarks exist.
	 */
	public void mergeFullPDFs(List<WikiExportTarget> articles, File targetFile) throws IOException {
		try (PDDocument finalPDF = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			for (WikiExportTarget article : articles) {
				addArticleToPDF(finalPDF, article, outline);
			}
			finalPDF.getDocumentCatalog().setDocumentOutline(outline);

			PDDocumentInformation pdfInfo = new PDDocumentInformation();
			pdfInfo.setAuthor("Daltetra DSS");
			pdfInfo.setCreator("Daltetra DSS");
			pdfInfo.setCreationDate(Calendar.getInstance());
			pdfInfo.setModificationDate(Calendar.getInstance());
			finalPDF.setDocumentInformation(pdfInfo);

			wikiArticleLinksEditor.editInternalLinks(finalPDF, bookmarkMap);

			finalPDF.save(targetFile);
		}
	}

	private void addArticleToPDF(PDDocument finalPDF, WikiExportTarget target, PDOutlineNode parentBookmark) throws IOException {
		File source = getFileFromId(target.article.id);
		// The page count taken before appending is the index of this article's first page; with 5
		// pages already merged, its bookmark points at index 5, the sixth page.
		int pageCount = finalPDF.getNumberOfPages();
		try (PDDocument currentDocument = Loader.loadPDF(source)) {
			pdfMerger.appendDocument(finalPDF, currentDocument);
		}

		// append bookmarks
		PDOutlineItem bookmark = buildBookmark(target.article.name, finalPDF.getPage(pageCount));
		bookmarkMap.put(target.article.id, bookmark);

		// Children are appended after the parent, so their pages follow the parent's pages and
		// their bookmarks nest under its item.
		for (WikiExportTarget child : target.children) {
			addArticleToPDF(finalPDF, child, bookmark);
		}

		// Attached to the parent after the recursion, so siblings keep the order of the target
		// list.
		parentBookmark.addLast(bookmark);
	}

	private PDOutlineItem buildBookmark(String articleName, PDPage page) {
		PDOutlineItem bookmark = new PDOutlineItem();
		bookmark.setTitle(articleName);
		bookmark.setDestination(page);
		return bookmark;
	}

	/**
	 * Expects the raw PDF of each article to be named after its article id, for example "abc.pdf"
	 * for id "abc".
	 */
	private File getFileFromId(String articleId) {
		return new File(rawExportDirectory, articleId + ".pdf");
	}
}
