/*
 * Wraps a SnippetsDAO with the rules callers need: listing filters the DAO's results by category,
 * saving stamps creation and edition metadata before handing the snippet to the DAO, and two check
 * methods turn the DAO's per-user Permission into a DKUSecurityException. Save calls the update
 * check itself, but only for a snippet that already exists in storage. Each method reads or writes
 * through the injected DAO and keeps no state of its own.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.samples.SnippetsDAO.Permission;
import com.daltetra.dip.server.samples.SnippetsDAO.Snippet;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class SnippetsCRUDService {

    /**
     * Injected by Spring; every operation here delegates its storage to this DAO.
     */
    @Autowired
    private SnippetsDAO dao;

    /**
     * An empty categories array means no filtering; otherwise a snippet is kept only if its
     * category equals one of the entries, so with {"a","b"} a snippet in "a" is kept while one in
     * "c", or one with a null category, is dropped.
     */
    public List<Snippet> list(String snippetType, final String[] categories, AuthCtx user) throws IOException {
        Validate.notNull(snippetType);
        Validate.notNull(categories);

        logger.infoV("Returning snippets of type '%s' with %s categories '%s'", snippetType, categories.length,
                StringUtils.join(categories, ","));
        // The filtered result comes back as Guava's immutable list, so callers cannot add to or
        // remove from it.
        List<Snippet> list = FluentIterable.from(dao.list(snippetType, user)).filter(new Predicate<Snippet>() {
            @Override
            public boolean apply(Snippet arg0) {
                return categories.length == 0 || ArrayUtils.contains(categories, arg0.category);
            }
        }).toList();
        return list;
    }

    public void delete(String snippetId, String snippetType) throws IOException {
        // Spring's Assert throws IllegalArgumentException carrying this message when either
        // argument is null.
        Assert.notNull(snippetId, "An error occurred during the deletion process");
        Assert.notNull(snippetType, "An error occurred during the deletion process");
        dao.delete(snippetId, snippetType);
    }

    /**
     * A snippet without id is new: it gets one, and the user as its creator. An existing one may
     * only be saved by a user who can update it, and keeps its creator.
     */
    public void save(Snippet snippet, String snippetType, String category, AuthCtx user)
            throws IOException, DKUSecurityException {
        Validate.notNull(snippetType);
        // One timestamp serves both creation and edition, so a brand-new snippet gets equal
        // creationDate and editionDate.
        long now = System.currentTimeMillis();
        // A blank id skips the lookup and marks the snippet as new.
        Snippet existing = StringUtils.isBlank(snippet.id) ? null : dao.getCustomSnippetOrNull(snippetType, snippet.id);
        if (existing == null) {
            // A non-blank id that is not found in storage is kept as given, and the snippet is
            // saved as a new one under that id.
            if (StringUtils.isBlank(snippet.id)) {
                snippet.id = SecretKeyGenerator.generateSmall();
            }
            snippet.userCreation = user.getIdentifier();
            snippet.creationDate = now;
        } else {
            // Runs before any field of the snippet is changed, so a refused update throws with the
            // snippet untouched and nothing saved.
            checkCanUpdateSnippet(snippet.id, snippetType, user);
            // Creator and creation date always come from the stored copy, whatever the incoming
            // snippet carried.
            snippet.userCreation = existing.userCreation;
            snippet.creationDate = existing.creationDate;
        }
        // The category parameter always overwrites the one set on the snippet.
        snippet.category = category;
        snippet.userEdition = user.getIdentifier();
        snippet.editionDate = now;
        dao.save(snippet, snippetType);
    }

    public Permission getSnippetPermissionForUser(String snippetId, String snippetType, AuthCtx user)
            throws DKUSecurityException, IOException {
        return dao.getSnippetPermissionForUser(snippetId, snippetType, user);
    }

    /**
     * Passes when the permission grants canUpdate or the user is a global admin; a null permission
     * counts as no right.
     */
    public void checkCanUpdateSnippet(String snippetId, String snippetType, AuthCtx user)
            throws IOException, DKUSecurityException {
        Permission currentUserSnippetPermission = getSnippetPermissionForUser(snippetId, snippetType, user);
        if ((currentUserSnippetPermission == null || !currentUserSnippetPermission.canUpdate) && !user.isAdmin()) {
            throw new DKUSecurityException("You don't have update permission on this snippet");
        }
    }

    /**
     * Same rule as the update check, but on the isAdmin flag of the snippet permission.
     */
    public void checkIsSnippetAdmin(String snippetId, String snippetType, AuthCtx user)
            throws IOException, DKUSecurityException {
        Permission currentUserSnippetPermission = getSnippetPermissionForUser(snippetId, snippetType, user);
        if ((currentUserSnippetPermission == null || !currentUserSnippetPermission.isAdmin) && !user.isAdmin()) {
            throw new DKUSecurityException("You don't have admin permission on this snippet");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.snippets");
}
