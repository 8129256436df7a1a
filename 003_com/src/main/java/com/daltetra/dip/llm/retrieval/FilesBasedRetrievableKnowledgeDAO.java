/*
 * Stores knowledge bank definitions as one JSON file per id under
 * projects/<projectKey>/knowledge-banks, reading through the current read transaction and deleting
 * through the write transaction. On read, id and projectKey are taken from the file location
 * rather than from its content, and filter capabilities come from the vector store type. For store
 * types with an index, the public getOrNull then resolves index name, catalog and schema against
 * project variables. save blanks those resolved fields while writing and puts them back
 * afterwards, so only the unresolved values reach disk.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedRetrievableKnowledgeDAO extends AbstractStandardDAO<RetrievableKnowledge> implements RetrievableKnowledgeDAO {

	@Autowired
	private VariablesService variablesService;

	@Override
	protected RetrievableKnowledge getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
		TransactionRef tr = TransactionContext.retrieveRead();
		RelFile rf = getDAOFile(projectKey, id);
		// A missing file yields null rather than an exception.
		if (!tr.isFile(rf)) {
			return null;
		}

		RetrievableKnowledge obj;
		if (unsafe) {
			obj = (RetrievableKnowledge) tr.readObjectUnsafe(rf, RetrievableKnowledge.class);
		} else {
			obj = (RetrievableKnowledge) tr.readObject(rf, RetrievableKnowledge.class);
		}
		// The id and project key from the file path overwrite whatever the JSON contains, so a
		// copied or renamed file takes its new location's identity.
		obj.id = id;
		obj.projectKey = projectKey;
		// Capabilities are rebuilt from the store type's operator lists on every read, not loaded
		// from disk.
		obj.filterCapabilities = new RetrievableKnowledge.FilterCapabilities(
				obj.vectorStoreType.supportedFiltersOperators,
				obj.vectorStoreType.supportedBooleanOperators);
		return obj;
	}

	public static boolean looksLikeARetrievableKnowledgeId(String name) {
		// Any string of exactly 8 characters passes, for example "abcd1234"; the content itself is
		// not checked.
		return name.length() == 8;
	}

	@Override
	protected List<RetrievableKnowledge> list_noTag(String projectKey, boolean unsafe) throws IOException {
		RelFile retrievableKnowledgesFolder = retrievableKnowledgesFolder(projectKey);
		TransactionRef tr = TransactionContext.retrieveRead();
		List<RetrievableKnowledge> ret = new ArrayList<>();
		if (tr.isDirectory(retrievableKnowledgesFolder)) {
			for (RelFile f : tr.listFiles(retrievableKnowledgesFolder)) {
				try {
					// For "abcd1234.json" the id is "abcd1234"; a name without that suffix is used
					// unchanged.
					String id = StringUtils.removeEnd(f.getLeafName(), ".json");
					RetrievableKnowledge obj = getMandatory(projectKey, id, unsafe);
					ret.add(obj);
				} catch (Exception e) {
					// One unreadable file is logged and skipped, so the list still holds every
					// bank that loaded.
					logger.error("Failed to read knowledge bank file: " + f, e);
				}
			}
		}
		return ret;
	}

	@Override
	public void save(RetrievableKnowledge rk) throws IOException {
		String resolvedIndexName = rk.resolvedIndexName;
		String resolvedCatalog = rk.resolvedCatalog;
		String resolvedSchema = rk.resolvedSchema;
		// The finally block restores the resolved values even when the write throws, so the
		// caller's object keeps them either way.
		try {
			rk.resolvedIndexName = null;
			rk.resolvedCatalog = null;
			rk.resolvedSchema = null;
			super.save(rk);
		} finally {
			rk.resolvedIndexName = resolvedIndexName;
			rk.resolvedCatalog = resolvedCatalog;
			rk.resolvedSchema = resolvedSchema;
		}
	}

	@Override
	protected RetrievableKnowledge getOrNull(String projectKey, String id, boolean unsafe) throws IOException {
		RetrievableKnowledge rk = super.getOrNull(projectKey, id, unsafe);
		// Resolution runs only when the store type declares an index; other banks keep null
		// resolved fields.
		if (rk != null && rk.vectorStoreType != null && rk.vectorStoreType.hasIndex) {
			try {
				VariablesContext variablesContext = variablesService.getForProject(rk.projectKey);
				rk.resolvedIndexName = RetrievableKnowledge.resolveIndexName(variablesContext, rk);
				rk.resolvedCatalog = RetrievableKnowledge.resolveIdentifierPart(variablesContext, rk.catalog);
				rk.resolvedSchema = RetrievableKnowledge.resolveIdentifierPart(variablesContext, rk.schema);
			} catch (IllegalArgumentException e) {
				rk.resolvedIndexName = null;
				logger.error("Failed to resolve indexName: " + rk.indexName, e);
			}
		}
		return rk;
	}

	@Override
	protected RelFile getDAOFile(String projectKey, String id) {
		// Blank keys are rejected with IllegalArgumentException before any path is built.
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		Preconditions.checkArgument(StringUtils.isNotBlank(id), "Knowledge bank is not specified");
		return new RelFile(retrievableKnowledgesFolder(projectKey), id + ".json");
	}

	@Override
	protected String getHumanReadableType() {
		return ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE.toHumanReadableString();
	}

	@Override
	public void delete(String projectKey, String id) throws IOException {
		RWTransactionRef t = TransactionContext.retrieveWrite();
		RelFile retrievableKnowledgeFile = getDAOFile(projectKey, id);
		t.deleteFile(retrievableKnowledgeFile);
	}

	@Override
	public int approximateCount(String projectKey) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		RelFile retrievableKnowledgesFolder = retrievableKnowledgesFolder(projectKey);
		// Counts folder entries without reading them, so files that would fail to load are still
		// counted.
		if (!t.exists(retrievableKnowledgesFolder)) {
			return 0;
		}
		return t.listFiles(retrievableKnowledgesFolder).size();
	}

	private RelFile retrievableKnowledgesFolder(String projectKey) {
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		return new RelFile("projects", projectKey, "knowledge-banks");
	}
}
