/*
 * Keeps each project's version tags in projects/<projectKey>/.dss-meta/version-tags.json through
 * the transaction from TransactionContext. get returns a new empty ProjectVersionTags when the
 * file is missing. Safe and unsafe reads are timed under separate metric names, and every result
 * is passed through withProjectKey with the requested key. save picks the target file from the
 * projectKey carried by the tags object.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.dao.ProjectVersionTagsDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedProjectVersionTagsDAO implements ProjectVersionTagsDAO {

    public static final String VERSION_TAGS_FILENAME = "version-tags.json";

    private RelFile getTagsFile(String projectKey) {
        // Does no key validation itself; get and save check for a blank key before calling it.
        return new RelFile("projects", projectKey, ".dss-meta", VERSION_TAGS_FILENAME);
    }

    @Override
    public ProjectVersionTags get(String projectKey, boolean unsafe) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");

        TransactionRef t = TransactionContext.retrieveRead();
        RelFile tagsFile = getTagsFile(projectKey);

        ProjectVersionTags tags;
        // With no file, an empty object is used instead of null, and it still goes through
        // withProjectKey below.
        if (!t.isFile(tagsFile)) {
            tags = new ProjectVersionTags();
        } else if (unsafe) {
            // try-with-resources closes the timer even when the read throws, so failed reads are
            // timed too.
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("dku.dao.versionTags.readFileUnsafe")) {
                tags = (ProjectVersionTags) t.readObjectUnsafe(tagsFile, ProjectVersionTags.class);
            }
        } else {
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("dku.dao.versionTags.readFileSafe")) {
                tags = (ProjectVersionTags) t.readObject(tagsFile, ProjectVersionTags.class);
            }
        }
        // The project key comes from the argument, not from the file.
        return tags.withProjectKey(projectKey);
    }

    @Override
    public void save(ProjectVersionTags tags) throws IOException {
        // The key is read from the tags object, so the object alone decides which project's file
        // is overwritten.
        Preconditions.checkArgument(StringUtils.isNotBlank(tags.projectKey), "Project key is not specified");

        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile tagsFile = getTagsFile(tags.projectKey);
        t.writeObject(tagsFile, tags);
    }

    static DKULogger logger = DKULogger.getLogger("dku.versiontags.dao");
}
