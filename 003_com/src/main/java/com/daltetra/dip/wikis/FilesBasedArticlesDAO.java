/*
 * Stores articles as JSON files under projects/<projectKey>/wiki/articles, each named <id>.json,
 * with an optional markdown payload beside it named <id>.md. Every method works on the transaction
 * already bound to the current context: a read one for lookups and listings, and a write one for
 * save and delete. Saves and deletes also update the article name cache, so the cache follows
 * stored names without a rebuild.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.dao.AbstractStandardDAO;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedArticlesDAO extends AbstractStandardDAO<Article> implements ArticlesDAO {
    @Autowired
    ArticlesCacheService articlesCacheService;

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.ARTICLE.toHumanReadableString();
    }

    @Override
    protected Article getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile articleFile = getDAOFile(projectKey, id);
        if (!t.isFile(articleFile)) return null;
        Article article = unsafe ? t.readObjectUnsafe(articleFile, Article.class) : t.readObject(articleFile, Article.class);
        article.id = id;
        article.projectKey = projectKey;
        return article;
    }

    @Override
    public String getPayloadOrNull(String projectKey, String id) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile payloadFile = getPayloadFile(projectKey, id);
        if (!t.isFile(payloadFile)) return null;
        return t.readStringUTF8(payloadFile);
    }

    @Override
    public void save(Article article, String payload) throws IOException {
        super.save(article);
        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (payload != null) {
            RelFile payloadFile = getPayloadFile(article.projectKey, article.id);
            t.writeStringUTF8(payloadFile, payload);
        }
        articlesCacheService.putNameMapping(article.projectKey, article.id, StringUtils.defaultIfEmpty(article.name, "No article name"));
    }

    @Override
    protected List<Article> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<Article> ret = new ArrayList<Article>();
        RelFile articlesFolder = getArticlesFolder(projectKey);
        if (!t.exists(articlesFolder)) return ret;
        for (RelFile file : t.listFiles(articlesFolder, FileFilter.json())) {
            try {
                String id = StringUtils.removeEnd(file.getLeafName(), ".json");
                Article article = unsafe ? t.readObjectUnsafe(file, Article.class) : t.readObject(file, Article.class);
                article.id = id;
                article.projectKey = projectKey;
                ret.add(article);
            } catch (Exception e) {
                logger.error("Failed to read article file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile articlesFolder = getArticlesFolder(projectKey);
        if (!t.exists(articlesFolder)) return 0;
        return t.listFiles(articlesFolder, FileFilter.json()).size();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) throw new NotFoundException("Article does not exist: " + projectKey + "." + id);
        t.deleteFile(file);
        RelFile payloadFile = getPayloadFile(projectKey, id);
        if (t.isFile(payloadFile)) {
            t.deleteFile(payloadFile);
        }
        articlesCacheService.removeNameMapping(projectKey, id);
    }

    /**
     * A blank id fails Guava's argument check with IllegalArgumentException before any path is
     * built; getDAOFile and getArticlesFolder check their arguments the same way.
     */
    private RelFile getPayloadFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Article id is not specified");
        return new RelFile(getArticlesFolder(projectKey), id + ".md");
    }

    private RelFile getArticlesFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Article project key is not specified");
        return new RelFile("projects", projectKey, "wiki", "articles");
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Article id is not specified");
        return new RelFile(getArticlesFolder(projectKey), id + ".json");
    }

}
