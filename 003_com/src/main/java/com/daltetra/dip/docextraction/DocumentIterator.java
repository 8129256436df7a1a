package com.daltetra.dip.docextraction;

import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * Yields page images from paginationOffset up to paginationSize pages, cut off at the document's
 * last page.
 */
public class DocumentIterator implements Iterator<BufferedImage>{

	IDocumentScreenshotsDrawer document;
	Screenshotter.ScreenshotterSettings settings;
	int pageCount;
	boolean hasNextPaginationResults;

	int currentIndex;
	int endIndex;
	
	public DocumentIterator(IDocumentScreenshotsDrawer document, Screenshotter.ScreenshotterSettings settings) {
		this.document = document;
		this.settings = settings;
		
		this.pageCount = document.getPageCount();
		
		// With offset 0, a document with zero pages is rejected here.
		if(settings.paginationOffset >= pageCount) {
			throw new IllegalArgumentException("Cannot start extraction at offset: " 
					+ settings.paginationOffset + ", the document is only " + pageCount + " pages long");
		} else if (settings.paginationOffset + settings.paginationSize < pageCount) {
			this.hasNextPaginationResults = true;
		}
		// Example: 10 pages, offset 8, size 5 gives endIndex 9. Pages 8 and 9 are drawn, and
		// hasNextPaginationResults stays false.
		this.endIndex = Math.min(pageCount, settings.paginationOffset + settings.paginationSize) - 1;
		
		this.currentIndex = settings.paginationOffset;
	}
	
	@Override
	public boolean hasNext() {
		return this.currentIndex <= this.endIndex;
	}

	@Override
	public BufferedImage next() {
		// hasNext is not checked here. If drawing fails, the index does not advance.
		try {
			BufferedImage bufferedImage = this.document.drawImage(this.currentIndex);
			this.currentIndex ++;
			return bufferedImage;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
