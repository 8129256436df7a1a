/*
 * Base DAO whose subclasses supply the raw reads, the file location and a display name. It adds
 * version tags kept by ProjectVersionTagsDAO. Reads copy those tags onto each loaded object. Save
 * strips versionTag and cobuildTags before writing the object file, then stores them in the
 * project's version tags. The safe and unsafe variants, and the AnyLoc overloads, all route
 * through getOrNull and list with an unsafe flag. Save needs an active write transaction and
 * exists needs a read transaction.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Simple wrapper to avoid duplicating all the details of dao management</p>
 */
public abstract class AbstractStandardDAO<T extends TaggableObjectsService.TaggableObject>
        implements IStandardDAO<T> {

    /**
     * @return the object, or null if there isn't
     */
    protected abstract T getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException;

    /**
     * @return the objects, or null if there aren't
     */
    protected abstract List<T> list_noTag(String projectKey, boolean unsafe) throws IOException;

    /**
     * Used by write and exists to find where an object lives, keyed by project key and id.
     */
    protected abstract RelFile getDAOFile(String projectKey, String id) throws IOException;

    /**
     * Appears in not-found and read-failure messages.
     */
    protected abstract String getHumanReadableType();

    /**
     * Tags are looked up with the same unsafe flag. A null result skips the tag lookup and is
     * returned as null.
     */
    protected T getOrNull(String projectKey, String id, boolean unsafe) throws IOException {
        T object = getOrNull_noTag(projectKey, id, unsafe);
        if (object != null) {
            versionTagsDAO.getTagsForSingleObject(projectKey, object, unsafe).copyTo(object);
        }
        return object;
    }

    /**
     * Each listed object gets its own tag lookup, so cost grows with list size. A null list is
     * passed through unchanged.
     */
    protected List<T> list(String projectKey, boolean unsafe) throws IOException {
        List<T> list = list_noTag(projectKey, unsafe);
        if (list != null) {
            for (T object : list)
                versionTagsDAO.getTagsForSingleObject(projectKey, object, unsafe).copyTo(object);
        }
        return list;
    }

    /**
     * Takes the file location from the object's own project key and id.
     */
    protected void write(RWTransactionRef t, T object) throws IOException {
        RelFile objectFile = getDAOFile(object.getProjectKey(), object.getId());
        t.writeObject(objectFile, object);
    }

    @Override
    public void save(T object) throws IOException {
        Preconditions.checkNotNull(object, "Object is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(object.getProjectKey()), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(object.getId()), "Object id is not specified");
        // Fails if no write transaction is active in the current context.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Do not serialize external identifiers
        VersionTag versionTag = object.versionTag;
        TaggableObjectsService.CobuildTags cobuildTags = object.cobuildTags;
        // The finally block puts the tag fields back even if writing fails, so the caller's object
        // ends as it started.
        try {
            object.versionTag = null;
            object.cobuildTags = null;
            write(t, object);

            // Only save if one of the object has been set
            if (versionTag != null || cobuildTags != null) {
                // Runs only when at least one tag field is set. When both are null, the project
                // version tags are neither read nor saved.
                ProjectVersionTags versionTags = versionTagsDAO.get(object.getProjectKey(), false);
                versionTags.setExternalizedTags(object, versionTag, cobuildTags);
                versionTagsDAO.save(versionTags);
            }
        } finally {
            object.versionTag = versionTag;
            object.cobuildTags = cobuildTags;
        }
    }

    @Override
    public List<T> list(String projectKey) throws IOException {
        return list(projectKey, false);
    }

    @Override
    public List<T> listUnsafe(String projectKey) throws IOException {
        return list(projectKey, true);
    }

    @Override
    public T getOrNull(String projectKey, String id) throws IOException {
        return getOrNull(projectKey, id, false);
    }

    @Override
    public T getOrNullUnsafe(String projectKey, String id) throws IOException {
        return getOrNull(projectKey, id, true);
    }

    /**
     * Any exception during the read is logged and turned into null.
     */
    @Override
    public @Nullable T getOrNullUnsafeNoFail(AnyLoc loc) {
        try {
            return getOrNullUnsafe(loc);
        } catch (Exception e) {
            logger.error("Failed to read " + getHumanReadableType() + " " + loc.getFullName(), e);
            return null;
        }
    }

    @Override
    public T getMandatory(String projectKey, String id) throws IOException {
        return getMandatory(projectKey, id, false);
    }

    @Override
    public T getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return getMandatory(projectKey, id, true);
    }

    /**
     * A missing object raises NotFoundException naming the type, then projectKey.id, for example
     * "... does not exist: PROJ.abc".
     */
    protected T getMandatory(String projectKey, String id, boolean unsafe) throws IOException {

        T obj = getOrNull(projectKey, id, unsafe);
        if (obj == null) {
            throw new NotFoundException(getHumanReadableType() + " does not exist: " + projectKey + "." + id);
        }

        return obj;
    }

    @Override
    public T getOrNull(AnyLoc loc) throws IOException {
        return getOrNull(loc.getProjectKey(), loc.getId());
    }

    @Override
    public T getMandatory(AnyLoc loc) throws IOException {
        return getMandatory(loc.getProjectKey(), loc.getId());
    }

    @Override
    public T getOrNullUnsafe(AnyLoc loc) throws IOException {
        return getOrNullUnsafe(loc.getProjectKey(), loc.getId());
    }

    @Override
    public T getMandatoryUnsafe(AnyLoc loc) throws IOException {
        return getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
    }

    /**
     * Tries at most 10 random candidates, each checked with an unsafe read. Nothing is written
     * here, so an id is free only as of its check.
     */
    @Override
    public String generateUniqueId(String projectKey) throws IOException {
        for (int i = 0; i < 10; i++) {
            String id = SecretKeyGenerator.generateSmall();
            if (getOrNullUnsafe(projectKey, id) == null) {
                return id;
            }
        }
        throw new RuntimeException("Failed to generate a unique id");
    }

    /**
     * Checks only that the file exists in the read transaction. It neither loads nor tags the
     * object.
     */
    @Override
    public boolean exists(String projectKey, String id) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);
        return tr.isFile(rf);
    }

    /**
     * Field-injected, or set through withInjectedDAOs. Every read and save uses it for tags.
     */
    @Autowired
    private ProjectVersionTagsDAO versionTagsDAO;

    protected Logger logger = Logger.getLogger("dku.dao");

    /**
     * Returns this so a test can chain construction and injection.
     */
    @VisibleForTesting
    public AbstractStandardDAO<T> withInjectedDAOs(ProjectVersionTagsDAO versionTagsDAO) {
        this.versionTagsDAO = versionTagsDAO;
        return this;
    }
}
