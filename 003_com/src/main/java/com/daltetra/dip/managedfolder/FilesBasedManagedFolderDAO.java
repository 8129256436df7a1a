/*
 * Stores each managed folder of a project as one JSON file at
 * projects/<projectKey>/managed_folders/<id>.json, read and written through the transaction bound
 * to the current thread by TransactionContext. Listing walks that directory and loads each file
 * through getOrNull_noTag, and the loaded object takes its id and project key from the file path,
 * not from the file content. Save and delete both invalidate the flow graph cache before touching
 * storage, so the graph is rebuilt with the change.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedManagedFolderDAO extends AbstractStandardDAO<ManagedFolder> implements ManagedFolderDAO {

	@Autowired
	private FlowGraphService graphService;
	
	@Override
	public String getHumanReadableType() {
		return ITaggingService.TaggableType.MANAGED_FOLDER.toHumanReadableString();
	}
	
	public static boolean looksLikeAManagedFolderId(String id) {
    // True for an id of exactly 8 characters or one starting with "v17conversion_", false for
    // null: "abcd1234" gives true, "abc" gives false.
    return id != null && (id.length() == 8 || id.startsWith("v17conversion_"));
	}
	
	@Override
	protected List<ManagedFolder> list_noTag(String projectKey, boolean unsafe) throws IOException {
    TransactionRef tr = TransactionContext.retrieveRead();
    RelFile managedFoldersFolder = managedFoldersFolder(projectKey);
		List<ManagedFolder> ret = new ArrayList<ManagedFolder>();

		if (tr.isDirectory(managedFoldersFolder)) {
			for (RelFile f : tr.listFiles(managedFoldersFolder)) {
				try {
					// The leaf name minus ".json" is the id; a file like "notes.txt" keeps its
					// full name, so the lookup targets "notes.txt.json" and the file is skipped
					// unless that also exists.
					String id = StringUtils.removeEnd(f.getLeafName(), ".json");
					ManagedFolder mf = getOrNull_noTag(projectKey, id, unsafe);
					if (mf != null) {
						ret.add(mf);
					}
				} catch (Exception e) {
					// A file that fails to load is logged and skipped, so one broken folder does
					// not fail the whole listing.
					logger.warn("Error in managed folder file:" + f, e);
				}
			}
		}

		return ret;
	}
	
	@Override
	public int approximateCount(String projectKey) throws IOException {
	  TransactionRef tr = TransactionContext.retrieveRead();
		RelFile rf = managedFoldersFolder(projectKey);
		// A project without a managed_folders directory has no folders, so 0 rather than an error.
		if (!tr.isDirectory(rf)) return 0;
		// Counts .json files without parsing them, so files that would fail to load in list_noTag
		// are still counted.
		return tr.listFiles(rf, FileFilter.json()).size();
	}
	
	@Override
	protected ManagedFolder getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
	  TransactionRef tr = TransactionContext.retrieveRead();
		RelFile rf = getDAOFile(projectKey, id);
		// An absent file means no such folder; callers get null, not an exception.
		if (!tr.isFile(rf)) return null;
		ManagedFolder ret;
		if (unsafe) {
		  ret = tr.readObjectUnsafe(rf, ManagedFolder.class);
		} else {
			ret = tr.readObject(rf, ManagedFolder.class);
		}
		// Set from the path the object was read from, overriding whatever the deserializer
		// produced.
		ret.id = id;
		ret.projectKey = projectKey;
		return ret;
	}
	
	@Override
	public void save(ManagedFolder f) throws IOException {
		// The cache is invalidated before the parent save writes the file.
		graphService.invalidateCache();
		super.save(f);
	}

	@Override
	public void delete(String projectKey, String id) throws IOException {
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		graphService.invalidateCache();
		tr.deleteFile(getDAOFile(projectKey, id));
	}
	
	private RelFile managedFoldersFolder(String projectKey) {
		// A null or blank project key throws IllegalArgumentException before any path is built.
		Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
		return new RelFile("projects", projectKey, "managed_folders");	
	}
	
	@Override
	protected RelFile getDAOFile(String projectKey, String id) {
		// A null or blank id is rejected the same way, and the project key is checked next by
		// managedFoldersFolder.
		Preconditions.checkArgument(StringUtils.isNotBlank(id), "Managed folder id is not specified");
		return new RelFile(managedFoldersFolder(projectKey), id + ".json");
	}

}
