/*
 * Declares the operations callers use on a catalog search index: adding and deleting documents,
 * committing, clearing, refreshing searchers, and checking whether the index exists. A searcher
 * obtained from acquireIndexSearcher must be handed back through releaseIndexSearcher on the same
 * manager. getSecureIndexReader builds a reader over such a searcher together with the manager's
 * mappings analyzer.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;

public interface LuceneIndexManager {

	LuceneMappingsAnalyzer getMappingsAnalyzer();

	void commitIndexWriter() throws IOException;

	void commitIndexWriterAndRefreshIndexSearcherOrWait() throws IOException;

	void clearIndex() throws IOException;

	IndexSearcher acquireIndexSearcher() throws IOException;

	void releaseIndexSearcher(IndexSearcher indexSearcher) throws IOException;

	boolean refreshIndexSearcher() throws IOException;

	void refreshIndexSearcherOrWait() throws IOException;

	LuceneSecureIndexReader getSecureIndexReader(IndexSearcher indexSearcher);

	void startRefreshThread();

	boolean indexExists() throws IOException;

	String getIndexName();

	void addDocument(Document doc) throws IOException;

	void addDocument(LuceneDocBuilder doc) throws InterruptedException;

	void addDocument(Document doc, String docId) throws IOException;

	void deleteDocuments(Query query) throws IOException;
}
