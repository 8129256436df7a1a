/*
 * Combines several named index managers into one read-only view. Lifecycle calls such as commit,
 * refresh, clear and starting refresh threads are forwarded to every sub-manager in index-name
 * order. Acquiring a searcher takes one searcher from each sub-manager and joins their readers in
 * a single MultiReader, so one query runs across all indexes. Such a searcher must come back
 * through releaseIndexSearcher here, which splits it and returns each part to the sub-manager that
 * issued it. All four write methods throw, so documents must be written through a sub-manager.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.MultiReader;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LuceneMultiIndexManager implements LuceneIndexManager {

	private final String indexName;
	private final LuceneMultiMappingsAnalyzer luceneMappingsAnalyzer;
	/**
	 * The TreeMap keeps sub-managers sorted by index name, so forwarded calls always run in the
	 * same order, e.g. "alpha" before "beta".
	 */
	private final SortedMap<String, LuceneIndexManager> indexManagers;

	public LuceneMultiIndexManager(
			String indexName,
			LuceneMultiMappingsAnalyzer luceneMappingsAnalyzer,
			LuceneIndexManager... indexManagers) {
		this.indexName = indexName;
		this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
		// The merge function runs only on a key clash, so two managers reporting the same
		// getIndexName make the constructor throw instead of one silently replacing the other.
		// With no managers given, the map is empty.
		this.indexManagers = Arrays.stream(indexManagers)
				.collect(Collectors.toMap(LuceneIndexManager::getIndexName, Function.identity(), new LuceneIndexManagerThrowMerger(), TreeMap::new));
	}
	
	@Override
	public LuceneMappingsAnalyzer getMappingsAnalyzer() {
		return luceneMappingsAnalyzer;
	}

	@Override
	public void commitIndexWriter() throws IOException {
		// Forwarding stops at the first IOException, so managers earlier in name order have
		// committed and later ones have not.
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			indexManager.commitIndexWriter();
		}
	}

	@Override
	public void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException {
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			indexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
		}
	}

	@Override
	public void clearIndex() throws IOException {
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			indexManager.clearIndex();
		}
	}

	@Override
	public IndexSearcher acquireIndexSearcher() throws IOException {
		// Acquire one index searcher per sub-index (i.e. lucene index) to make a multi index searcher
		Map<String, IndexSearcher> subIndexSearchers = new HashMap<>(indexManagers.size());
		for(String indexName : indexManagers.keySet()) {
			subIndexSearchers.put(indexName, indexManagers.get(indexName).acquireIndexSearcher());
		}
		// With sub-managers "a" and "b", the result searches a MultiReader over a's and b's
		// current readers and remembers both original searchers for release.
		return new LuceneMultiIndexSearcher(subIndexSearchers);
	}

	@Override
	public void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException {
		// Check indexSearcher is a LuceneMultiIndexSearcher that matches the current multi index manager
		if(!(indexSearcher instanceof LuceneMultiIndexSearcher)
				|| !indexManagers.keySet().equals(((LuceneMultiIndexSearcher) indexSearcher).getSubIndexSearchers().keySet())) {
			throw new IllegalStateException("Provided index searcher does not match the multi index manager");
		}
		// Release one index searcher per sub-index (i.e. lucene index)
		for(String indexName : indexManagers.keySet()) {
			indexManagers.get(indexName).releaseIndexSearcher(((LuceneMultiIndexSearcher) indexSearcher).getSubIndexSearchers().get(indexName));
		}
	}

	@Override
	public boolean refreshIndexSearcher() throws IOException {
		boolean refreshed = true;
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			// The non-short-circuit &= makes every sub-manager attempt a refresh even after one
			// returns false. For results true, false, true the loop calls all three and returns
			// false; with no sub-managers it returns true.
			refreshed &= indexManager.refreshIndexSearcher();
		}
		return refreshed;
	}

	@Override
	public void refreshIndexSearcherOrWait() throws IOException {
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			indexManager.refreshIndexSearcherOrWait();
		}
	}

	@Override
	public LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher) {
		// The combined mappings analyzer is used, so fields from any sub-index can be interpreted
		// on the joined reader.
		return LuceneSecureIndexReader.fromIndexSearcher(luceneMappingsAnalyzer, indexSearcher);
	}

	@Override
	public void startRefreshThread() {
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			indexManager.startRefreshThread();
		}
	}

	@Override
	public boolean indexExists() throws IOException {
		// Returns false at the first missing sub-index without checking the rest; with no
		// sub-managers the answer is true.
		for(LuceneIndexManager indexManager : indexManagers.values()) {
			if(!indexManager.indexExists()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}
	
	@Override
	public void addDocument(Document doc) throws IOException {
		// Every write entry point throws UnsupportedOperationException, because this class holds
		// no writer of its own.
		throw new UnsupportedOperationException("Multi index manager does not own an index writer");
	}

	@Override
	public void addDocument(LuceneDocBuilder doc) throws InterruptedException {
		throw new UnsupportedOperationException("Multi index manager does not own an index writer");
	}

	@Override
	public void addDocument(Document doc, String docId) throws IOException {
		throw new UnsupportedOperationException("Multi index manager does not own an index writer");
	}

	@Override
	public void deleteDocuments(Query query) throws IOException {
		throw new UnsupportedOperationException("Multi index manager does not own an index writer");
	}

	/**
	 * An IndexSearcher over all sub-readers that also keeps the searchers they came from, keyed by
	 * index name, so they can be released individually.
	 */
	private static class LuceneMultiIndexSearcher extends IndexSearcher {

		private final Map<String, IndexSearcher> subIndexSearchers;

		public LuceneMultiIndexSearcher(Map<String, IndexSearcher> subIndexSearchers) throws IOException {
			// Reader order inside the MultiReader follows the HashMap's value order, not the name
			// order used elsewhere.
			super(new MultiReader(subIndexSearchers.values().stream().map(IndexSearcher::getIndexReader).toArray(IndexReader[]::new)));
			this.subIndexSearchers = subIndexSearchers;
		}

		public Map<String, IndexSearcher> getSubIndexSearchers() {
			return subIndexSearchers;
		}

	}

	private static class LuceneIndexManagerThrowMerger implements BinaryOperator<LuceneIndexManager> {

		@Override
		public LuceneIndexManager apply(LuceneIndexManager im1, LuceneIndexManager im2) {
			// Called by Collectors.toMap only when two managers map to the same name; the name is
			// reported from the first of them.
			throw new IllegalStateException("Indexes cannot share the same name: " + im1.getIndexName());
		}

	}
}
