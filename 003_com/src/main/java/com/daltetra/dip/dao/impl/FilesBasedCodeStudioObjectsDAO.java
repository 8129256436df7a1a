/*
 * Stores code studio objects as one JSON file each at
 * projects/<projectKey>/code_studios/<id>.json. Reads, listing, counting and deletion all go
 * through the transaction held by TransactionContext. Loaded objects get their id from the file
 * name or argument and their project key from the argument, never from the JSON.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedCodeStudioObjectsDAO extends AbstractStandardDAO<CodeStudioObject> implements CodeStudioObjectsDAO {


    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.CODE_STUDIO.toHumanReadableString();
    }

    @Override
    protected CodeStudioObject getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioObjectFile = getDAOFile(projectKey, id);
        // The guard means the message string is only built when trace logging is on.
        if(logger.isTraceEnabled()) {
            logger.trace("Reading codeStudioObject file " + codeStudioObjectFile);
        }
        // An absent file gives null here, while delete throws for the same case.
        if (!t.isFile(codeStudioObjectFile)) {
            return null;
        }
        // unsafe selects readObjectUnsafe, otherwise readObject.
        CodeStudioObject codeStudioObject = unsafe ? t.readObjectUnsafe(codeStudioObjectFile, CodeStudioObject.class)  : t.readObject(codeStudioObjectFile, CodeStudioObject.class);
        codeStudioObject.id = id;
        codeStudioObject.projectKey = projectKey;
        return codeStudioObject;
    }

    @Override
    protected List<CodeStudioObject> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<CodeStudioObject>  ret = new ArrayList<>();
        RelFile codeStudioObjectsFolder = getDAOFolder(projectKey);
        // Uses exists rather than isDirectory, so an empty list comes back early only when nothing
        // is at that path.
        if(!t.exists(codeStudioObjectsFolder)){
            return ret;
        }
        // Only files accepted by FileFilter.json() are read.
        for(RelFile file : t.listFiles(codeStudioObjectsFolder, FileFilter.json())) {
            try {
                // removeEnd strips the suffix only if it is present: "nb1.json" gives "nb1".
                String codeStudioObjectId = StringUtils.removeEnd(file.getLeafName(), ".json");
                CodeStudioObject codeStudioObject = unsafe ? t.readObjectUnsafe(file, CodeStudioObject.class) : t.readObject(file, CodeStudioObject.class);
                codeStudioObject.id = codeStudioObjectId;
                codeStudioObject.projectKey = projectKey;
                ret.add(codeStudioObject);
            } catch (Exception e){
                logger.error("Failed to read codeStudioObject file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile codeStudioObjectsFolder = getDAOFolder(projectKey);
        if(!t.exists(codeStudioObjectsFolder)){
            return 0;
        }
        // Counts matching files without parsing them, so unreadable files are counted even though
        // list_noTag drops them.
        return t.listFiles(codeStudioObjectsFolder, FileFilter.json()).size();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile codeStudioObjectFile = getDAOFile(projectKey, id);
        // Deleting a missing object fails with NotFoundException rather than doing nothing.
        if (!t.isFile(codeStudioObjectFile)) {
            throw new NotFoundException("CodeStudioObject does not exist: " + projectKey + "." + id);
        }
        t.deleteFile(codeStudioObjectFile);
    }

    private RelFile getDAOFolder(String projectKey) {
        // A blank project key raises IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "CodeStudioObject project key is not specified");
        return new RelFile("projects", projectKey, "code_studios");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "CodeStudioObject id is not specified");
        // Example: project "P" and id "cs1" map to projects/P/code_studios/cs1.json; the id is
        // checked before the project key.
        return new RelFile(getDAOFolder(projectKey), id + ".json");
    }
}
