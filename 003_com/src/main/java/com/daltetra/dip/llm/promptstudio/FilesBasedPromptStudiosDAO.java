/*
 * Stores prompt studios as one JSON file per studio under projects/<projectKey>/prompt-studios,
 * reading and writing through the transaction from TransactionContext. Saving sanitizes each
 * prompt's chat context on a deep copy before passing it to the standard DAO save. Reads set id
 * and projectKey from the file location, and listing turns each file name back into an id and
 * loads it through getMandatory. Deletion also removes a per-studio folder obtained from
 * ApplicationConfigurator, outside the transaction.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedPromptStudiosDAO extends AbstractStandardDAO<PromptStudio> implements PromptStudioDAO {

    @Override
    public void save(PromptStudio prompt) throws IOException {
        // remove transient values
        PromptStudio sanitizedPromptStudio = JSON.deepCopy(prompt);
        // The checks let a null studio or one with no prompts pass unchanged to super.save.
        if (sanitizedPromptStudio != null && sanitizedPromptStudio.prompts != null) {
            for (PromptStudio.PromptStudioPrompt promptStudioPrompt : sanitizedPromptStudio.prompts) {
                if (promptStudioPrompt.prompt != null) {
                    // Only the copy is sanitized and saved, so the chat context passed in by the
                    // caller is not written to the file.
                    promptStudioPrompt.prompt.chatContext = promptStudioPrompt.prompt.sanitizeChatContext(promptStudioPrompt.prompt.chatContext); 
                }
            }
        }

        super.save(sanitizedPromptStudio);
    }

    @Override
    protected PromptStudio getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        // A missing file gives null rather than an exception, so callers can tell "absent" from
        // "unreadable".
        if (!tr.isFile(rf))
            return null;

        PromptStudio lt;
        if (unsafe) {
            lt = tr.readObjectUnsafe(rf, PromptStudio.class);
        } else {
            lt = tr.readObject(rf, PromptStudio.class);
        }
        // id and projectKey come from the arguments, that is from the file path, not from the JSON
        // content.
        lt.id = id;
        lt.projectKey = projectKey;
        return lt;
    }

    @Override
    protected List<PromptStudio> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile promptStudiosFolder = promptStudiosFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();

        List<PromptStudio> ret = new ArrayList<>();
        if (tr.isDirectory(promptStudiosFolder)) {
            for (RelFile f : tr.listFiles(promptStudiosFolder)) {
                try {
                    // The id is the leaf name without a trailing ".json", e.g. "abc.json" gives
                    // "abc"; a name without that suffix is kept whole.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    PromptStudio task = getMandatory(projectKey, id, unsafe);
                    ret.add(task);
                } catch (Exception e) {
                    // A file that fails to load is logged and skipped, so one bad file does not
                    // stop the rest of the list.
                    logger.error("Failed to read prompt studio file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        // Blank arguments raise IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Prompt studio id is not specified");
        return new RelFile(promptStudiosFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.PROMPT_STUDIO.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // delete prompt studio file
        RelFile promptStudioFile = getDAOFile(projectKey, id);
        // The JSON file is deleted through the write transaction, while the folder below is
        // removed directly on disk.
        t.deleteFile(promptStudioFile);

        // delete folder
        File promptStudioFolder = promptStudioBaseFolder(projectKey, id);
        // The folder may not exist, so deletion is only attempted when it is there.
        if (promptStudioFolder.exists()) {
            DKUFileUtils.forceDelete(promptStudioFolder);
        }
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile promptStudiosFolder = promptStudiosFolder(projectKey);
        // A project with no prompt-studios folder counts as 0.
        if (!t.exists(promptStudiosFolder)) {
            return 0;
        }
        // Every file in the folder is counted, whether or not it loads or ends in ".json", which
        // is why the count is approximate.
        return t.listFiles(promptStudiosFolder).size();
    }

    private RelFile promptStudiosFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "prompt-studios");
    }

    private File promptStudioBaseFolder(String projectKey, String psId) {
        return ApplicationConfigurator.getFile("prompt-studios", projectKey, psId);
    }
}
