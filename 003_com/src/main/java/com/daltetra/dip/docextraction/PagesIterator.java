package com.daltetra.dip.docextraction;

import java.util.Iterator;

/**
 * Yields the pages from paginationOffset up to paginationSize pages, cut off at the document's
 * last page. A page is drawn only when its draw method is called.
 */
public class PagesIterator implements Iterator<Page>{

	IDocumentScreenshotsDrawer document;
	Screenshotter.ScreenshotterSettings settings;
	int pageCount;
	boolean hasNextPaginationResults;

	int currentIndex;
	int endIndex;
	
	public PagesIterator(IDocumentScreenshotsDrawer document, Screenshotter.ScreenshotterSettings settings) {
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
	public Page next() {
		// hasNext is not checked here.
		return new Page(this.document, this.currentIndex++);
	}
}
