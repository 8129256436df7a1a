/*
 * Reads and writes project definitions, each stored as a params.json file in its own folder under
 * "projects", through the transaction attached to the current thread by TransactionContext. A
 * project's key is its folder's leaf name, and it is set on every object read back. Version and
 * cobuild tags are kept outside params.json: getOrNull and getMandatory merge them in from
 * ProjectVersionTagsDAO, the _NoTag readers skip them, and save removes them before writing and
 * stores them separately. The listing methods log and skip projects whose params.json fails to
 * read. The "unsafe" variants call readObjectUnsafe instead of readObject.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.ProjectVersionTagsDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectsDAO {
    @Autowired
    private ProjectVersionTagsDAO versionTagsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Root folder for project lookups; projectDirectory builds project paths from the literal
     * "projects" rather than from this field, so both must change together.
     */
    public static final RelFile projectsFolder = new RelFile("projects");

    /**
     * Only the presence of params.json counts, matching the containingFile filter used by the
     * listings. The key is appended directly, so a blank key is not rejected here as it is in
     * getProjectFile.
     */
    public boolean projectExists(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return t.exists(projectsFolder.append(projectKey, "params.json"));
    }

    public List<String> listProjectKeys() throws IOException {
        // Keys of folders that hold a params.json; the file itself is not read, so keys whose file
        // fails to parse are still returned (compare listValidProjectKeys).
        return listProjectDirectoriesName(DirectoryFilter.containingFile("./params.json"));
    }

    public List<String> listDirectoriesInsideProjectsFolder() throws IOException {
        // Every subdirectory, including ones without params.json.
        return listProjectDirectoriesName(DirectoryFilter.all());
    }

    private List<String> listProjectDirectoriesName(RelFileFilter filter) throws IOException {
        // Both public listing callers are timed under the same metric name, whatever filter they
        // pass.
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.projects.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<String>();
            // Each matching folder's leaf name is taken as its key, in the order listFiles returns
            // them.
            for (RelFile projectFolder : t.listFiles(projectsFolder, filter)) {
                String projectKey = projectFolder.getLeafName();
                ret.add(projectKey);
            }
            return ret;
        }
    }

    public List<String> listValidProjectKeys() throws IOException {
        // Unlike the other readers, this one obtains its transaction with retrieveOrBeginRead, so
        // it can be called without an open one; try-with-resources closes it at the end.
        try (Transaction t = transactionService.retrieveOrBeginRead(); DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.projects.listNames")) {
            List<String> ret = new ArrayList<String>();
            for (RelFile projectFolder : t.listFiles(projectsFolder,
                    DirectoryFilter.containingFile("./params.json"))) {
                String projectKey = projectFolder.getLeafName();
                try {
                    // The result is thrown away: the read only proves the file deserializes. A key
                    // whose file fails is logged and left out, and the rest of the listing carries
                    // on.
                    t.readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
                    ret.add(projectKey);
                } catch (Exception e) {
                    logger.error("Failed to read params.json file for project " + projectKey, e);
                }
            }
            return ret;
        }
    }


    private RelFile projectDirectory(String projectKey) {
        // A null, empty or whitespace-only key is rejected with IllegalArgumentException before
        // any path is built.
        if (StringUtils.isBlank(projectKey)) {
            throw new IllegalArgumentException("Project key is not specified");
        }
        return new RelFile("projects", projectKey);
    }

    public RelFile getProjectFile(String projectKey) {
        return new RelFile(projectDirectory(projectKey), "params.json");
    }

    /**
     * Returns null when params.json is absent. It also returns null, after logging, when reading
     * the file or fetching the tags throws, so callers cannot tell a missing project from an
     * unreadable one.
     */
    protected SerializedProject getOrNull(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile f = getProjectFile(projectKey);
        if (!t.isFile(f)) {
            return null;
        }
        try {
            SerializedProject sp = unsafe ? t.readObjectUnsafe(f, SerializedProject.class) : t.readObject(f, SerializedProject.class);
            // The key comes from the folder name, so the returned object always names the folder
            // it was read from.
            sp.projectKey = projectKey;
            // Tags live in a separate store; they are fetched with the same unsafe flag and copied
            // onto sp, and a failure here also makes the method return null.
            versionTagsDAO.getTagsForSingleObject(projectKey, sp, unsafe).copyTo(sp);
            return sp;
        } catch (Exception e) {
            logger.error("Failed to read project " + projectKey, e);
            return null;
        }
    }

    /**
     * Same as getOrNull but without the tag merge. versionTag and cobuildTags are left as
     * params.json holds them, which is null for files written by save.
     */
    protected SerializedProject getOrNull_NoTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile f = getProjectFile(projectKey);
        if (!t.isFile(f)) {
            return null;
        }
        try {
            SerializedProject sp = unsafe ? t.readObjectUnsafe(f, SerializedProject.class) : t.readObject(f, SerializedProject.class);
            sp.projectKey = projectKey;
            return sp;
        } catch (Exception e) {
            logger.error("Failed to read project " + projectKey, e);
            return null;
        }
    }

    /**
     * Turns getOrNull's null into NotFoundException, so a project whose file exists but cannot be
     * read is reported as not existing.
     */
    protected SerializedProject getMandatory(String projectKey, boolean unsafe) throws IOException {
        SerializedProject sp = getOrNull(projectKey, unsafe);
        if (sp == null) {
            throw new NotFoundException( "Project does not exist: " + projectKey);
        }
        return sp;
    }

    /**
     * Same as getMandatory, built on getOrNull_NoTag, so the result carries no externalized tags.
     */
    protected SerializedProject getMandatory_NoTag(String projectKey, boolean unsafe) throws IOException {
        SerializedProject sp = getOrNull_NoTag(projectKey, unsafe);
        if (sp == null) {
            throw new NotFoundException( "Project does not exist: " + projectKey);
        }
        return sp;
    }

    /**
     * The public wrappers only fix the unsafe flag: true for the ...Unsafe names, false otherwise.
     */
    public SerializedProject getMandatoryUnsafe(String projectKey) throws IOException {
        return getMandatory(projectKey, true);
    }

    public SerializedProject getMandatoryUnsafe_NoTag(String projectKey) throws IOException {
        return getMandatory_NoTag(projectKey, true);
    }

    public SerializedProject getMandatory(String projectKey) throws IOException {
        return getMandatory(projectKey, false);
    }

    public SerializedProject getOrNullUnsafe(String projectKey) throws IOException {
        return getOrNull(projectKey, true);
    }

    public SerializedProject getOrNull(String projectKey) throws IOException {
        return getOrNull(projectKey, false);
    }

    public void save(SerializedProject project) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile projectFile = getProjectFile(project.projectKey);
        // Only an existing project is checked; a new one may be saved with any creationOrigin. The
        // stored copy is read with readObject, not readObjectUnsafe.
        if (t.isFile(projectFile)) {
            SerializedProject existingProject = t.readObject(projectFile, SerializedProject.class);
            // Throws before anything is written, so a rejected save leaves both params.json and
            // the tags untouched.
            checkCreationOriginIsImmutable(existingProject.creationOrigin, project.creationOrigin);
        }
        // The tags are kept in locals so they can be written separately and put back on the
        // caller's object.
        VersionTag versionTag = project.versionTag;
        TaggableObjectsService.CobuildTags cobuildTags = project.cobuildTags;
        try {
            // Clearing the tags before writeObject keeps them out of params.json; they are stored
            // only through versionTagsDAO.
            project.versionTag = null;
            project.cobuildTags = null;
            t.writeObject(projectFile, project);
            // When both tags are null the tag store is not touched, so tags saved earlier stay as
            // they are.
            if (versionTag != null || cobuildTags != null) {
                // Loads the project's current tag record, replaces this object's externalized tags
                // in it and saves it back.
                ProjectVersionTags versionTags = versionTagsDAO.get(project.getProjectKey(), false);
                versionTags.setExternalizedTags(project, versionTag, cobuildTags);
                versionTagsDAO.save(versionTags);
            }
        } finally {
            // Runs even if the write or the tag save throws, so the caller's object always gets
            // its tags back.
            project.versionTag = versionTag;
            project.cobuildTags = cobuildTags;
        }
    }

    /**
     * Objects.equals treats two nulls as equal and null versus non-null as different, so a
     * creationOrigin can be neither added to a project saved without one nor removed.
     */
    static void checkCreationOriginIsImmutable(SerializedProject.@Nullable ProjectCreationOrigin existing, SerializedProject.@Nullable ProjectCreationOrigin updated) {
        if (!Objects.equals(existing, updated)) {
            throw new IllegalArgumentException("Project creationOrigin is immutable");
        }
    }

    /**
     * Uses readObject, not readObjectUnsafe, and does not merge tags; each key is reset from its
     * folder name, and unreadable projects are logged and skipped.
     */
    public List<SerializedProject> listAll() throws IOException {
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.projects.listAll")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<SerializedProject> ret = new ArrayList<SerializedProject>();
            for (RelFile projectFolder : t.listFiles(projectsFolder,
                    DirectoryFilter.containingFile("./params.json"))) {
                String projectKey = projectFolder.getLeafName();
                try {
                    SerializedProject sp = t.readObject(getProjectFile(projectKey), SerializedProject.class);
                    sp.projectKey = projectKey;
                    ret.add(sp);
                } catch (Exception e) {
                    logger.error("Failed to read params.json file for project " + projectKey, e);
                }
            }
            return ret;
        }
    }


    /**
     * Groups the objects exposed by every project under each target project key. For example, if
     * project A exposes dataset d to B and C, the result maps B to [A/d] and C to [A/d]. A null
     * type keeps all types.
     */
    public Map<String, List<ProjectsService.AnyLocWithType>> getAllExposedObjectsByTargetProject(ITaggingService.@Nullable TaggableType type) throws IOException {
        Map<String, List<ProjectsService.AnyLocWithType>> ret = new HashMap<>();
        streamAllUnsafe().forEach(sp -> {
            for (ExposedObject eo : sp.exposedObjects.objects) {
                // Null entries and entries with a blank localName are logged as warnings and
                // skipped, not returned.
                if (eo == null || StringUtils.isBlank(eo.localName)) {
                    logger.warn("Invalid shared object in " + sp.projectKey);
                    continue;
                }
                if (type != null && eo.type != type) continue;

                eo.getTargetProjectKeys().forEach(projectKey -> {
                    // getOrDefault followed by put creates a target's list the first time its key
                    // appears and reuses it after that.
                    List<ProjectsService.AnyLocWithType> exposedObjectForProject = ret.getOrDefault(projectKey, new ArrayList<>());
                    exposedObjectForProject.add(new ProjectsService.AnyLocWithType(sp.projectKey, eo.localName, eo.type));

                    ret.put(projectKey, exposedObjectForProject);
                });
            }
        });
        return ret;
    }

    /**
     * A null type turns off type filtering in getExposedObjects.
     */
    public List<ProjectsService.AnyLocWithType> getAllExposedObjects(String projectKey) throws IOException {
        return getExposedObjects(projectKey, null);
    }

    /**
     * Scans every project and keeps the objects whose canAccess accepts projectKey, rather than
     * reading their target keys; type may be null to keep all types.
     */
    public List<ProjectsService.AnyLocWithType> getExposedObjects(String projectKey, ITaggingService.TaggableType type) throws IOException {
        List<ProjectsService.AnyLocWithType> ret = new ArrayList<>();
        streamAllUnsafe().forEach(sp -> {
            for (ExposedObject dp : sp.exposedObjects.objects) {
                if (dp == null || StringUtils.isBlank(dp.localName)) {
                    logger.warn("Invalid shared object in " + sp.projectKey);
                    continue;
                }
                if (type != null && dp.type != type) continue;
                if (!dp.canAccess(projectKey)) continue;
                ret.add(new ProjectsService.AnyLocWithType(sp.projectKey, dp.localName, dp.type));
            }
        });
        return ret;
    }

    /**
     * Stream.toList collects the whole stream here, so each params.json is read before the method
     * returns; the list cannot be modified.
     */
    public List<SerializedProject> listAllUnsafe() throws IOException {
        return streamAllUnsafe().toList();
    }

    /**
     * Folders are listed when the method is called, but each params.json is read only as the
     * stream is consumed, so the stream must be used while the transaction t is still open. A file
     * that fails to read becomes an empty element and is logged.
     */
    public Stream<SerializedProject> streamAllUnsafe() throws IOException{
        TransactionRef t = TransactionContext.retrieveRead();
        return t.listFiles(projectsFolder,
                    DirectoryFilter.containingFile("./params.json")).stream()
                .flatMap(projectFolder -> {
                    String projectKey = projectFolder.getLeafName();
                    Stream<SerializedProject> spStream;
                    try {
                        SerializedProject sp = t.readObjectUnsafe(getProjectFile(projectKey), SerializedProject.class);
                        sp.projectKey = projectKey;
                        spStream = Stream.of(sp);
                    } catch (Exception e) {
                        spStream = Stream.empty();
                        logger.error("Failed to read params.json file for project " + projectKey, e);
                    }
                    return spStream;
                });
    }

    /**
     * Shared by every method above for read failures and invalid exposed objects.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projects");
}
