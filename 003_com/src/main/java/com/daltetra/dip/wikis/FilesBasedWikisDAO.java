/*
 * Stores each project's wiki as a single taxonomy.json file under projects/<key>/wiki, using the
 * transaction bound to the current context. Both public reads go through one private method that
 * picks readObject or readObjectUnsafe by a flag. A save writes the wiki only when it has taxonomy
 * entries, and otherwise removes the file.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedWikisDAO implements WikisDAO {
    
    @Override
    public Wiki get(String projectKey) throws IOException {
        return get(projectKey, false);
    }
    
    @Override
    public Wiki getUnsafe(String projectKey) throws IOException {
        return get(projectKey, true);
    }
    
    @Override
    public void save(Wiki wiki) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile taxonomyFile = getTaxonomyFile(wiki.projectKey);
        // A null or empty taxonomy counts as no wiki, so the file is deleted instead of written;
        // the isFile check skips the delete when no file exists.
        if (wiki.taxonomy != null && !wiki.taxonomy.isEmpty()) {
            if (StringUtils.isBlank(wiki.homeArticleId)) {
                // Defaults the home article to the first taxonomy entry, which also changes the
                // caller's object before it is written.
                wiki.homeArticleId = wiki.taxonomy.get(0).id;
            }
            t.writeObject(taxonomyFile, wiki);
        } else {
            if (t.isFile(taxonomyFile)) {
                t.deleteFile(taxonomyFile);
            }
        }
    }
    
    private Wiki get(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        Wiki wiki = null;
        RelFile taxonomyFile = getTaxonomyFile(projectKey);
        if (t.isFile(taxonomyFile)) {
            wiki = unsafe ? t.readObjectUnsafe(taxonomyFile, Wiki.class) : t.readObject(taxonomyFile, Wiki.class);
        } else {
            // A missing file yields an empty Wiki rather than null.
            wiki = new Wiki();
        }
        // The key is set after reading, so the returned wiki carries the requested key whatever
        // the file held.
        wiki.projectKey = projectKey;
        return wiki;
    }

    private RelFile getTaxonomyFile(String projectKey) {
        // Rejects null, empty or whitespace-only keys with IllegalArgumentException before any
        // path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Wiki project key is not specified");
        return new RelFile("projects", projectKey, "wiki", "taxonomy.json");
    }
}
