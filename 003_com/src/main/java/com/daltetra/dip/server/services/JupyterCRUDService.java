/*
 * Reads a project's Jupyter notebook files in the current read transaction and builds list entries
 * from them. Each entry carries the linked recipe and dataset, kernel language, creator and
 * version tags, tag metadata and, on request, a decrypted git reference. Single lookups all go
 * through get, whose flags choose readObjectUnsafe over readObject, null over NotFoundException
 * for an unreadable file, and git enrichment. Listing goes through the private list, which leaves
 * out any notebook that fails. Paths come from getNotebookFile, and every read needs a transaction
 * that TransactionContext.retrieveRead can return.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.JupyterUtils.DisplayKernelSpec;
import com.daltetra.dip.server.services.JupyterUtils.JupyterKernelSpecInNotebook;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.JupyterUtils.NotebookSafeForWritingNew;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectMetadata;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JupyterCRUDService {

    /**
     * Used only by enrichWithGitInformation to decrypt the git reference stored in a notebook's
     * metadata.
     */
    @Autowired
    GitReferencesService gitReferencesService;

    /**
     * Reads with readObjectUnsafe, skips git information, and returns null instead of throwing
     * when the file cannot be read.
     */
    public JupyterNotebookListEntry getOrNullUnsafe(String projectKey, String notebookName) throws IOException {
        return get(projectKey, notebookName, getNotebookFile(projectKey, notebookName), true, true, false);
    }

    public JupyterNotebookListEntry getOrNull(String projectKey, String notebookName) throws IOException {
        return get(projectKey, notebookName, getNotebookFile(projectKey, notebookName), false, true, false);
    }

    public JupyterNotebookListEntry getOrNullWithGitInformation(String projectKey, String notebookName) throws IOException {
        return get(projectKey, notebookName, getNotebookFile(projectKey, notebookName), false, true, true);
    }

    /**
     * Unlike the getOrNull variants, a file that cannot be read raises NotFoundException here.
     */
    public JupyterNotebookListEntry getMandatoryUnsafe(String projectKey, String notebookName, boolean withGitInformation) throws IOException {
        return get(projectKey, notebookName, getNotebookFile(projectKey, notebookName), true, false, withGitInformation);
    }

    public JupyterNotebookListEntry getMandatory(String projectKey, String notebookName, boolean withGitInformation) throws IOException {
        return get(projectKey, notebookName, getNotebookFile(projectKey, notebookName), false, false, withGitInformation);
    }

    /**
     * notebookName is used only in the not-found message and the metadata lookup; the entry's name
     * comes from the file's leaf name. An IOException during the read means not found, while one
     * raised after loading is logged and rethrown.
     */
    public JupyterNotebookListEntry get(String projectKey, String notebookName, RelFile notebookFile, boolean unsafe, boolean supportNull, boolean withGitInformation) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();

        JupyterNotebookListEntry jupyterNbk = new JupyterNotebookListEntry();
        jupyterNbk.projectKey = projectKey;
        // For example, leaf "analysis.ipynb" gives the name "analysis"; a leaf without that suffix
        // is kept as is.
        jupyterNbk.name = StringUtils.removeEnd(notebookFile.getLeafName(), ".ipynb");
        logger.trace(() -> "Loading notebook file: " + jupyterNbk.name);
        NotebookSafeForWritingNew nb;
        try {
            if (unsafe) {
                nb = t.readObjectUnsafe(notebookFile, NotebookSafeForWritingNew.class);
            } else {
                nb = t.readObject(notebookFile, NotebookSafeForWritingNew.class);
            }
        } catch (IOException e) {
            if (supportNull) {
                return null;
            } else {
                throw new NotFoundException(ITaggingService.TaggableType.JUPYTER_NOTEBOOK.name() + " does not exist: " + projectKey + "." + notebookName, e);
            }
        }

        try
        {
            jupyterNbk.associatedRecipe = JupyterUtils.getAssociatedRecipe(nb);
            jupyterNbk.analyzedDataset = JupyterUtils.getAssociatedDataset(nb);
            JupyterKernelSpecInNotebook specInfo = JupyterUtils.getKernelSpecInfo(nb);
            // A notebook without kernel spec info gets the language "unknown" and no display
            // kernel spec.
            if (specInfo == null) {
                jupyterNbk.language = "unknown";
                jupyterNbk.displayKernelSpec = null;
            } else {
                DisplayKernelSpec ks = new DisplayKernelSpec();
                ks.name = specInfo.name;
        		// A blank kernel name is looked up as "unknown", so the language lookup never
        		// receives a blank name.
        		jupyterNbk.language = JupyterCodeEnvUtils.getLanguageFromKernelName(StringUtils.defaultIfBlank(specInfo.name, "unknown"));
        		jupyterNbk.displayKernelSpec = ks;
            }

            jupyterNbk.creator = JupyterUtils.getCreator(nb);
    		// The creation tag is built from the creator, the "createdOn" metadata value and 0,
    		// and only when a creator is found.
    		if (jupyterNbk.creator != null) {
    			jupyterNbk.creationTag = new VersionTag(jupyterNbk.creator, JupyterUtils.safeGetMetadataLong(nb, "createdOn"), 0L);
    		}

    		jupyterNbk.lastModifiedOn = t.getLastModified(notebookFile);
    		jupyterNbk.lastGitInteraction = JupyterUtils.getLastGitInteraction(nb);

    		JupyterUtils.setCreationTag(nb, jupyterNbk);
    		JupyterUtils.setVersionTag(nb, jupyterNbk);
    		JupyterUtils.setCobuildTags(nb, jupyterNbk);

            // getMetadata reads the notebook file again on its own, and getTags reads it once
            // more, so each entry costs several reads of the same file.
            TaggableObjectMetadata md = getMetadata(projectKey, notebookName);
            jupyterNbk.description = md.description;
            jupyterNbk.tags = md.tags;
            jupyterNbk.shortDesc = md.shortDesc;
            jupyterNbk.automationLocal = JupyterUtils.isAutomationLocal(nb);
            jupyterNbk.customFields = md.customFields;

            if (withGitInformation) {
                enrichWithGitInformation(jupyterNbk, nb);
            }

    		return jupyterNbk;
        } catch (IOException e) {
            logger.error("Failed to read notebook: " + jupyterNbk.name, e);
            // The caught exception is logged above with its stack; the exception thrown here
            // carries only the message.
            throw new IOException("Failed to read notebook: " + jupyterNbk.name);
        }
    }

	private void enrichWithGitInformation(JupyterNotebookListEntry jupyterNbk, NotebookSafeForWritingNew nb) {
		// Returns without setting a git reference unless the metadata holds a "dkuGit" JSON
		// object.
		if (nb.metadata == null || !nb.metadata.has("dkuGit") || nb.metadata.get("dkuGit") == null || !nb.metadata.get("dkuGit").isJsonObject()) {
			return;
		}
		JsonObject dkuMetadata = nb.metadata.getAsJsonObject("dkuGit");
		// The "dkuGit" object must also hold a "gitReference" JSON object, otherwise the entry
		// keeps no git reference.
		if (!dkuMetadata.has("gitReference") || dkuMetadata.get("gitReference") == null || !dkuMetadata.get("gitReference").isJsonObject()) {
			return;
		}
		// The stored reference is parsed into GitModel.GitReference and decrypted under the
		// internal admin auth context, not the caller's.
		jupyterNbk.gitReference = gitReferencesService.decryptProjectGitReference(DSSAuthCtx.internalAdminAuth(), JSON.parse(dkuMetadata.getAsJsonObject("gitReference"), GitModel.GitReference.class));
	}

	public List<JupyterNotebookListEntry> list(String projectKey) throws IOException {
		return list(projectKey, false, false);
	}

	public List<JupyterNotebookListEntry> listWithGitInformation(String projectKey) throws IOException {
		return list(projectKey, false, true);
	}

	/**
	 * Uses the same flags as list(projectKey), so the two return the same result.
	 */
	public List<JupyterNotebookListEntry> listSimple(String projectKey) throws IOException {
		return list(projectKey, false, false);
	}

	/**
	 * Reads each file with readObjectUnsafe and adds no git information.
	 */
	public List<JupyterNotebookListEntry> listUnsafe(String projectKey) throws IOException {
		return list(projectKey, true, false);
	}

	public List<JupyterNotebookListEntry> listUnsafeWithGitInformation(String projectKey) throws IOException {
		return list(projectKey, true, true);
	}

	/**
	 * Builds each entry the same way get does, but a notebook that fails is logged and left out,
	 * so the result may hold fewer entries than there are files.
	 */
	private List<JupyterNotebookListEntry> list(String projectKey, boolean unsafe, boolean withGitInformation) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		List<JupyterNotebookListEntry> ret = new ArrayList<>();

		RelFile notebooksFolder = getNotebooksDir(projectKey);
		// A project without a notebooks folder gives an empty list, not an error.
		if (!t.exists(notebooksFolder)) {
			return ret;
		}
		// Only files accepted by FileFilter("ipynb") are loaded; other files in the folder are
		// ignored.
		for(RelFile notebookFile : t.listFiles(notebooksFolder, new FileFilter("ipynb"))) {
			JupyterNotebookListEntry jupyterNbk = new JupyterNotebookListEntry();
			jupyterNbk.projectKey = projectKey;
			jupyterNbk.name = StringUtils.removeEnd(notebookFile.getLeafName(), ".ipynb");
			NotebookSafeForWritingNew nb;
			try {
				logger.trace(() -> "Loading notebook file: " + jupyterNbk.name);
				if (unsafe) {
					nb = t.readObjectUnsafe(notebookFile, NotebookSafeForWritingNew.class);
				} else {
					nb = t.readObject(notebookFile, NotebookSafeForWritingNew.class);
				}
				jupyterNbk.associatedRecipe = JupyterUtils.getAssociatedRecipe(nb);
				jupyterNbk.analyzedDataset = JupyterUtils.getAssociatedDataset(nb);
				JupyterKernelSpecInNotebook specInfo = JupyterUtils.getKernelSpecInfo(nb);
				if (specInfo == null) {
					jupyterNbk.language = "unknown";
					jupyterNbk.displayKernelSpec = null;
				} else {
					DisplayKernelSpec ks = new DisplayKernelSpec();
					ks.name = specInfo.name;
            		jupyterNbk.language = JupyterCodeEnvUtils.getLanguageFromKernelName(StringUtils.defaultIfBlank(specInfo.name, "unknown"));
            		jupyterNbk.displayKernelSpec = ks;
				}

				jupyterNbk.creator = JupyterUtils.getCreator(nb);
	    		if (jupyterNbk.creator != null) {
	    			jupyterNbk.creationTag = new VersionTag(jupyterNbk.creator, JupyterUtils.safeGetMetadataLong(nb, "createdOn"), 0L);
	    		}

				jupyterNbk.lastModifiedOn = t.getLastModified(notebookFile);
				jupyterNbk.lastGitInteraction = JupyterUtils.getLastGitInteraction(nb);

	    		JupyterUtils.setCreationTag(nb, jupyterNbk);
	    		JupyterUtils.setVersionTag(nb, jupyterNbk);
	    		JupyterUtils.setCobuildTags(nb, jupyterNbk);

				// The metadata is looked up by the name taken from the leaf, which getNotebookFile
				// maps back to the same file as long as the name has no slash.
				TaggableObjectMetadata md = getMetadata(jupyterNbk.projectKey, jupyterNbk.name);
				jupyterNbk.tags = md.tags;
	            jupyterNbk.description = md.description;
	            jupyterNbk.shortDesc = md.shortDesc;
	            jupyterNbk.automationLocal = JupyterUtils.isAutomationLocal(nb);
	            jupyterNbk.customFields = md.customFields;

	            if (withGitInformation) {
	                enrichWithGitInformation(jupyterNbk, nb);
	            }

				ret.add(jupyterNbk);
			} catch (Exception e) {
				logger.error("Failed to read notebook: " + jupyterNbk.name, e);
			}
		}
		return ret;
	}

	/**
	 * Checks only that a file exists at the computed path; the notebook is not parsed.
	 */
	public boolean exists(String projectKey, String id) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
		return t.isFile(getNotebookFile(projectKey, id));
	}

	public RelFile getNotebooksDir(String projectKey) {
		return JupyterUtils.getNotebooksDir(JupyterUtils.getProjectRootDir(projectKey));
	}


	/**
	 * Tags come from getTags on the same file; shortDesc, description and customFields are read
	 * from the notebook metadata keys "shortdesc", "description" and "customFields".
	 */
	public TaggableObjectMetadata getMetadata(String projectKey, String name) throws IOException {
		TransactionRef t = TransactionContext.retrieveRead();
        RelFile f = getNotebookFile(projectKey, name);
        NotebookSafeForWritingNew nb = t.readObjectUnsafe(f, NotebookSafeForWritingNew.class);
        TaggableObjectMetadata md = new TaggableObjectMetadata();
        md.tags = getTags(f);
        md.shortDesc = JupyterUtils.safeGetMetadataStr(nb, "shortdesc");
        md.description = JupyterUtils.safeGetMetadataStr(nb, "description");
        md.customFields = JupyterUtils.safeGetMetadataJsonObject(nb, "customFields");
        return md;
	}

	public List<String> getTags(String projectKey, String name) throws IOException {
        RelFile f = getNotebookFile(projectKey, name);
        return getTags(f);
	}

    /**
     * The empty list is passed to readTagMetadata, and whatever that call returns is the result.
     */
    public List<String> getTags(RelFile nbkFile) throws IOException {
    	TransactionRef t = TransactionContext.retrieveRead();
    	List <String> tags = new ArrayList<>();
    	NotebookSafeForWritingNew nb = t.readObjectUnsafe(nbkFile, NotebookSafeForWritingNew.class);
		return JupyterUtils.readTagMetadata(nb, tags);
	}

    public RelFile getNotebookFile(String projectKey, String name) {
        return getNotebookFile(JupyterUtils.getProjectRootDir(projectKey), name);
	}

    /**
     * The name is split on "/" into nested folders under the notebooks dir, with ".ipynb" added to
     * the last part: "team/study/nb" becomes team, study, nb.ipynb.
     */
    public static RelFile getNotebookFile(RelFile projectRootDir, String name) {
		// Arrays.asList gives a fixed-size list, but set below does not change its size.
		// String.split drops trailing empty parts, so "team/" becomes "team.ipynb".
		List<String> path = Arrays.asList(name.split("/"));
		int last = path.size() - 1;
		path.set(last, path.get(last) + ".ipynb");
		return JupyterUtils.getNotebooksDir(projectRootDir).append(path.toArray(new String[0]));
	}

	/**
	 * Shared by get and list to trace each file load and to log notebooks that fail to read.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.jupyterCrudService");
}
