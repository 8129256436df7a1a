/*
 * Owns one on-disk Lucene index: an IndexWriter whose adds and deletes go through a
 * LuceneBufferedIndexer that commits in batches, and a SearcherManager opened on that writer that
 * hands out searchers. The writer and every searcher share one BM25 similarity built from
 * application parameters. Searchers see new writes only after a refresh, either requested
 * explicitly or done by the optional background thread that startRefreshThread creates. close
 * stops that thread, then closes the searcher manager, the writer and its directory.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.DirectoryReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriterConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.search.ControlledRealTimeReopenThread;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.SearcherFactory;
import com.daltetra.dss.shadelib.org.apache.lucene.search.SearcherManager;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TotalHitCountCollectorManager;
import com.daltetra.dss.shadelib.org.apache.lucene.search.similarities.BM25Similarity;
import com.daltetra.dss.shadelib.org.apache.lucene.search.similarities.Similarity;
import com.daltetra.dss.shadelib.org.apache.lucene.store.Directory;
import com.daltetra.dss.shadelib.org.apache.lucene.store.FSDirectory;

import java.io.IOException;
import java.nio.file.Path;

public class LuceneSingleIndexManager implements LuceneIndexManager, AutoCloseable {

	private final String indexName;
	private final Path indexPath;
	private final LuceneMappingsAnalyzer luceneMappingsAnalyzer;
	private final IndexWriter indexWriter;
	private final LuceneBufferedIndexer bufferedIndexer;
	private final SearcherManager searcherManager;
	/**
	 * Stays null until startRefreshThread runs, and close sets it back to null; it is not final
	 * for that reason.
	 */
	private ControlledRealTimeReopenThread<IndexSearcher> refreshThread;
	/**
	 * Null in this field and the next means the value is read from application parameters when the
	 * refresh thread starts, not at construction.
	 */
	private final Double periodicRefreshMaxTimeInSec;
	private final Double specificRefreshMinTimeInSec;

	public LuceneSingleIndexManager(
			String indexName,
			Path indexPath,
			LuceneMappingsAnalyzer luceneMappingsAnalyzer
	) throws IOException {
		this(indexName, indexPath, luceneMappingsAnalyzer, null, null);
	}
	
	public LuceneSingleIndexManager(
			String indexName,
			Path indexPath,
			LuceneMappingsAnalyzer luceneMappingsAnalyzer,
			Double periodicRefreshMaxTimeInSec,
			Double specificRefreshMinTimeInSec
	) throws IOException {
		// BM25 parameters come from application parameters, with defaults k1 = 1.2, b = 0.75 and
		// overlap discounting on. The same instance goes to the writer config and to the searcher
		// factory, so indexing and scoring use identical settings.
		Similarity similarity = new BM25Similarity(
				DKUApp.getParams().getFloatParam("dku.catalog.BM25ParameterK1", 1.2f),
				DKUApp.getParams().getFloatParam("dku.catalog.BM25ParameterB", 0.75f),
				DKUApp.getParams().getBoolParam("dku.catalog.BM25DiscountOverlaps", true));
		this.indexName = indexName;
		this.indexPath = indexPath;
		this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
		this.indexWriter = buildIndexWriter(indexPath, luceneMappingsAnalyzer, similarity);
		// Opening the SearcherManager on the writer rather than on the directory lets a refresh
		// expose changes the writer has flushed but not yet committed.
		this.searcherManager = new SearcherManager(indexWriter, new IndexSearcherFactory(similarity));
		// Commit thresholds are read once here, with defaults of 50000 documents and 300 seconds.
		// The queue of pending writes is not bounded.
		this.bufferedIndexer = new LuceneBufferedIndexer(
				indexWriter,
				this.luceneMappingsAnalyzer,
				indexName,
				DKUApp.getParams().getIntParam("dku.catalog.commitMaxDocumentCount", 50000),
				DKUApp.getParams().getIntParam("dku.catalog.commitMaxTimeInSec", 300),
				Integer.MAX_VALUE);
		this.periodicRefreshMaxTimeInSec = periodicRefreshMaxTimeInSec;
		this.specificRefreshMinTimeInSec = specificRefreshMinTimeInSec;
	}

	@Override
	public LuceneMappingsAnalyzer getMappingsAnalyzer() {
		return luceneMappingsAnalyzer;
	}

	@Override
	public void commitIndexWriter() throws IOException {
		bufferedIndexer.commit(true);
	}

	@Override
	public void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException {
		// Commits first and then refreshes with blocking, so a searcher acquired after this
		// returns reflects the committed writes.
		commitIndexWriter();
		refreshIndexSearcherOrWait();
	}

	@Override
	public void clearIndex() throws IOException {
		// deleteAll acts on the writer directly; the commit that follows writes the empty state to
		// disk.
		indexWriter.deleteAll();
		bufferedIndexer.commit(true);
	}

	@Override
	public IndexSearcher acquireIndexSearcher() throws IOException {
		// Each acquire must be matched by exactly one release; a held searcher stays usable even
		// after a refresh swaps in a newer one.
		return searcherManager.acquire();
	}

	@Override
	public void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException {
		searcherManager.release(indexSearcher);
	}

	@Override
	public boolean refreshIndexSearcher() throws IOException {
		// Returns false without waiting when another thread is already refreshing;
		// refreshIndexSearcherOrWait blocks instead.
		return searcherManager.maybeRefresh();
	}

	@Override
	public void refreshIndexSearcherOrWait() throws IOException {
		searcherManager.maybeRefreshBlocking();
	}

	@Override
	public LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher) {
		return LuceneSecureIndexReader.fromIndexSearcher(luceneMappingsAnalyzer, indexSearcher);
	}

	@Override
	public boolean indexExists() throws IOException {
		// Opens a separate directory handle on the same path just to look for a commit, closed by
		// try-with-resources and independent of the writer's own directory.
		try (Directory directory = FSDirectory.open(indexPath)) {
			return DirectoryReader.indexExists(directory);
		}
	}
	
	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public void addDocument(Document doc) throws IOException {
		bufferedIndexer.add(doc, null);
	}
	
	@Override
	public void addDocument(LuceneDocBuilder doc) throws InterruptedException {
		// The builder variant declares InterruptedException rather than IOException, so queueing
		// it may block.
		bufferedIndexer.add(doc);
	}

	@Override
	public void addDocument(Document doc, String docId) throws IOException {
		bufferedIndexer.add(doc, docId);
	}
	
	@Override
	public void deleteDocuments(Query query) throws IOException {
		// Counts matches first with a freshly acquired searcher, released in finally, and queues a
		// delete only when something matches. The count comes from the last refreshed searcher, so
		// it covers only documents visible at that point; it is passed along with the query.
		int totalHitCount = 0;
		IndexSearcher indexSearcher = acquireIndexSearcher();
		try {
			TotalHitCountCollectorManager collectorManager = new TotalHitCountCollectorManager();
			totalHitCount = indexSearcher.search(query, collectorManager);
		} finally {
			releaseIndexSearcher(indexSearcher);
			indexSearcher = null;
		}
		if(totalHitCount > 0) {
			try {
				bufferedIndexer.delete(query, totalHitCount);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, so the interruption stays visible
				// to code further up the stack while the method keeps its IOException signature.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while queueing a delete", e);
			}
		}
	}
	
	/**
	 * Closes in dependency order: buffered work first while the writer is still open, then the
	 * refresh thread before the SearcherManager it drives, then the writer.
	 */
	@Override
	public void close() throws IOException {
		// Buffered work is closed while the writer is still open. The refresh thread stops before
		// the SearcherManager it drives is closed, and the writer closes last, then its directory.
		bufferedIndexer.close();
		// The thread exists only if startRefreshThread was called.
		if(refreshThread != null) {
			refreshThread.close();
			refreshThread = null;
		}
		searcherManager.close();
		try {
			indexWriter.close();
		} finally {
			// Runs even when closing the writer throws, because IndexWriter.close leaves its
			// directory open and this class opened it.
			indexWriter.getDirectory().close();
		}
	}

	@Override
	public void startRefreshThread() {
		// Makes repeated calls harmless: a second call returns without starting another thread.
		if(refreshThread != null) {
			return;
		}
		// Constructor values take precedence; otherwise parameters are read now, defaulting to a
		// refresh at least every 10 seconds and waited-for refreshes no sooner than 0.1 seconds
		// apart.
		refreshThread = startRefreshThread(
				periodicRefreshMaxTimeInSec == null ? DKUApp.getParams().getDoubleParam("dku.catalog.periodicRefreshMaxTimeInSec", 10.0d) : periodicRefreshMaxTimeInSec.doubleValue(),
				specificRefreshMinTimeInSec == null ? DKUApp.getParams().getDoubleParam("dku.catalog.specificRefreshMinTimeInSec", 0.1d) : specificRefreshMinTimeInSec.doubleValue());
	}
	
	private ControlledRealTimeReopenThread<IndexSearcher> startRefreshThread(
			double periodicRefreshMaxTimeInSec,
			double specificRefreshMinTimeInSec) {
		if(refreshThread != null) {
			throw new IllegalStateException("An indexing thread is already started");
		}
		// The thread reopens the SearcherManager on its own at most the first interval apart, and
		// sooner, down to the second interval, when some caller waits for a specific writer
		// generation.
		ControlledRealTimeReopenThread<IndexSearcher> indexThread = new ControlledRealTimeReopenThread<IndexSearcher>(indexWriter, searcherManager, periodicRefreshMaxTimeInSec, specificRefreshMinTimeInSec);
		indexThread.setName("catalog-refresh-" + getIndexName());
		// One step below the caller's priority, floored at 1: a caller at 5 gives 4, a caller at 1
		// stays at 1.
		indexThread.setPriority(Math.max(1, Thread.currentThread().getPriority()-1));
		// Daemon, so an unclosed manager does not keep the JVM running.
		indexThread.setDaemon(true);
		indexThread.start();
		return indexThread;
	}

	private static IndexWriter buildIndexWriter(
			Path indexPath,
			LuceneMappingsAnalyzer luceneMappingsAnalyzer,
			Similarity similarity) throws IOException {
		// If building the config or writer fails, the directory is closed before rethrowing; on
		// success it belongs to the writer and is closed in close.
		Directory directory = FSDirectory.open(indexPath);
		try {
			// Each field is analyzed with the analyzer the mappings analyzer assigns to it.
			IndexWriterConfig indexWriterConfig =  new IndexWriterConfig(luceneMappingsAnalyzer.getPerFieldAnalyzerWrapper());
			indexWriterConfig.setSimilarity(similarity);
			return new IndexWriter(directory, indexWriterConfig);
		} catch (IOException | RuntimeException e) {
			directory.close();
			throw e;
		}
	}
	
	/**
	 * Applies the shared similarity to every searcher the SearcherManager opens; without it,
	 * searchers would score with IndexSearcher's default similarity instead of the configured BM25
	 * settings.
	 */
	private static class IndexSearcherFactory extends SearcherFactory {	

		private final Similarity similarity;

		public IndexSearcherFactory(Similarity similarity) {
			this.similarity = similarity;
		}

		@Override
		public IndexSearcher newSearcher(IndexReader indexReader, IndexReader previousIndexReader) {
			// The previous reader is ignored, so no warm-up from the old searcher takes place.
			IndexSearcher indexSearcher = new IndexSearcher(indexReader);
			indexSearcher.setSimilarity(similarity);
			return indexSearcher;
		}
		
	}
}
