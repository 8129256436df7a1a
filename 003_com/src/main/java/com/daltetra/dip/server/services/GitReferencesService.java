/*
 * Stores a project's external Git library references in a JSON file under the project's lib
 * folder, and pulls or pushes their contents as background futures. Reading that file can decrypt
 * each remote password. Every save encrypts the passwords again, writes the file and publishes a
 * debounced libraries-changed event. Pull and push threads load the references in a short read
 * transaction and clone each remote into a temp folder with no transaction attached. They then
 * sync the cloned trees into the lib folder and record hashes and conflict state in one write
 * transaction. The public set, update and remove methods read and write through the write
 * transaction already attached to the current context.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx.SecretVisibility;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.ProjectLibsChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.FSUtils.OverwriteMode;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.DSSGitModel.ExternalLibraries;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.transactions.git.GitModel.GitReference;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitCommitUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state besides its injected collaborators: project key, user, target
 * reference and commit message travel inside each future thread object.
 */
@Service
public class GitReferencesService {
    /**
     * Public constant; getProjectGitRefsFile places this file as projects/<key>/lib/<FILENAME>.
     */
    public static final String FILENAME = "external-libraries.json";
    /**
     * Folder name under tmp/<projectKey>/. handleConflict snapshots a library here before
     * recording a conflict, and revertLibrary copies that snapshot back.
     */
    private static final String GIT_LIBRARY_PUSH_DIRECTORY = "git-library-push";
    /**
     * Prefixes for progress states and result messages, followed by the reference id.
     */
    private static final String LIBRARY_TEXT = "Library: ";
    private static final String PUSH_LIBRARY_TEXT = "Trying to push the library: ";

    /**
     * Runs the pull and push thread objects as tracked futures and returns their responses.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Encrypts remote passwords before they are written and decrypts them after reading or before
     * building a clone URL.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Receives the debounced ProjectLibsChangedEvent queued by saveProjectGitReferences.
     */
    @Autowired
    private PubSubService pubSubService;

    /**
     * Pull future: refreshes each selected reference from its remote and replaces the matching lib
     * subfolder with the remote tree. The two-argument constructor passes a null gitRefPath, which
     * makes loadGitReferences keep every reference.
     */
    private class PullGitReferencesFutureThread extends GitReferencesFutureThread {
        PullGitReferencesFutureThread(String projectKey, AuthCtx authCtx) {
            this(projectKey, authCtx, null);
        }

        PullGitReferencesFutureThread(String projectKey, AuthCtx authCtx, String gitRefPath) {
            super(projectKey, authCtx, "pull_git_refs", "Pulling Git refs for libraries", gitRefPath);
        }

        /**
         * Clones one reference and returns the pulled subtree and its HEAD hash, or null once a
         * fatal message has been added. Every exception is turned into a message here, so compute
         * moves on to the remaining references. The assertion ensures the network clone runs with
         * no transaction attached to this thread.
         */
        @SuppressWarnings("resource")
        private GitRef pullGitRef_NT(AuthCtx authCtx, Map.Entry<String, GitReference> gitRefEntry,
                                     File contextualTmpDir, InfoMessages messages) {
            TransactionContext.assertNoAttachedTransaction();
            GitReference gitRef = gitRefEntry.getValue();
            try {
                // cloning
                File gitCloneDirectory = new File(contextualTmpDir, SecretKeyGenerator.generate(8));
                // Each reference gets its own randomly named subfolder of the shared temp folder,
                // so clones of several references in one run do not collide.
                DKUFileUtils.mkdirs(gitCloneDirectory);

                GitRemoteCommands git = new GitRemoteCommands(gitCloneDirectory);
                // Shallow clone of gitRef.checkout. The URL comes from mkRemoteURL, which may
                // embed the login and the decrypted password for http or https remotes.
                git.shallowClone(owner, getGitReferenceRemoteURL(authCtx, gitRef), gitRef.checkout);

                // getting Git hash
                String pulledHash = git.getHashFor("HEAD");
                // The hash is read from the clone root before narrowing to remotePath, so a
                // subfolder reference still records the repository's commit.
                File remoteDir = gitCloneDirectory;
                // A blank remotePath maps the library to the whole repository. Otherwise
                // getWithinOrSame resolves the path inside the clone.
                if (StringUtils.isNotBlank(gitRef.remotePath)) {
                    remoteDir = DKUFileUtils.getWithinOrSame(remoteDir, gitRef.remotePath);
                    // A missing subfolder throws ERR_GIT_PATH_INVALID. The generic catch below
                    // reports it as a fatal update failure carrying that text.
                    if (!remoteDir.exists()) {
                        throw new CodedException(GitCodes.ERR_GIT_PATH_INVALID,
                            "Given path does not exist in repository: '" + gitRef.remotePath + "'");
                    }
                }
                // The message shows "/" for a blank remotePath and "main" for a blank checkout.
                // These are display defaults only.
                messages.withSuccess(GitCodes.INFO_GIT_REF_UPDATE_OK, String.format("Successfully updated '%s' (%s: %s @ %s)",
                    gitRefEntry.getKey(), gitRef.getSanitizedRemoteUrl(),
                    StringUtils.defaultIfBlank(gitRef.remotePath, "/"), StringUtils.defaultIfBlank(gitRef.checkout, "main")));
                // The directory lives inside the temp folder. saveGitRefs must therefore hash and
                // sync it before compute's try-with-resources block ends.
                return new GitRef(gitRefEntry, remoteDir, pulledHash);
            } catch (InterruptedException ex) {
                // Re-sets the interrupt flag before reporting, so callers after this method can
                // still observe the interruption.
                Thread.currentThread().interrupt();
                couldNotDoSmthWithGitReferences(gitRefEntry, messages, gitRef, ex, GitCodes.ERR_GIT_REF_UPDATE_FAILED);
                return null;
            } catch (Exception ex) {
                couldNotDoSmthWithGitReferences(gitRefEntry, messages, gitRef, ex, GitCodes.ERR_GIT_REF_UPDATE_FAILED);
                return null;
            }
        }

        @Override
        protected InfoMessages compute() throws Exception {
            // Collects a success or fatal entry per reference. The future returns these messages
            // instead of failing when a single reference fails.
            InfoMessages messages = new InfoMessages();
            final Map<String, GitReference> gitReferences = loadGitReferences();
            // Pull all the references to a temp file
            List<GitRef> pulledGitRefs = new ArrayList<>();
            // saveGitRefs runs inside this block, before the temp folder resource is closed, so it
            // reads clones that are still on disk.
            try (AutoDelete tempDir = DSSTempUtils.getTempFolder("lib-pulls")) {
                for (Map.Entry<String, GitReference> gitRefEntry : gitReferences.entrySet()) {
                    // Passes owner, the future's auth context, which is used both for the clone
                    // URL and for the git commands.
                    final GitRef pullGitRef = pullGitRef_NT(owner, gitRefEntry, tempDir, messages);
                    if (pullGitRef != null) {
                        pulledGitRefs.add(pullGitRef);
                    }
                }
                // Only successful pulls are passed on. A failed reference keeps its previous
                // lastHash and lib files, although the whole map is still rewritten with encrypted
                // passwords.
                saveGitRefs(owner, pulledGitRefs);

            }
            return messages;
        }

    }

    private void couldNotDoSmthWithGitReferences(Map.Entry<String, GitReference> gitRefEntry, InfoMessages messages, GitReference gitRef, final Exception ex, GitCodes gitCodes) {
        String loggerMessage = "";
        String infoMessage = "";
        if (gitCodes == GitCodes.ERR_GIT_REF_UPDATE_FAILED) {
            loggerMessage = "Could not update this git reference: %s %s";
            infoMessage = "Could not import from the following repository: '%s' (%s: %s @ %s). Error is %s";
        }
        if (gitCodes == GitCodes.ERR_GIT_PUSH_FAILED) {
            loggerMessage = "Could not push to this git reference: %s %s";
            infoMessage = "Could not push to the following repository: '%s' (%s: %s @ %s). Error is %s";
        }
        logger.errorV(ex, loggerMessage, gitRef.getSanitizedRemoteUrl(), gitRef.checkout);
        messages.withFatalV(
                gitCodes,
                infoMessage,
            gitRefEntry.getKey(), gitRef.getSanitizedRemoteUrl(), StringUtils.defaultIfBlank(gitRef.remotePath, "/"),
            StringUtils.defaultIfBlank(gitRef.checkout, "main"), UrlRedactionUtils.sanitizeHttpUrls(
                ExceptionUtils.getMessageWithCauses(ex)));
    }


    /**
     * Push future: for each selected reference without open conflicts, it clones the remote and
     * resets to the last recorded hash. It then overlays the local library files, commits, rebases
     * onto the remote branch and pushes. The same commitMessage is used for every reference in one
     * run.
     */
    private class PushGitReferencesFutureThread extends GitReferencesFutureThread {
        private final String commitMessage;

        PushGitReferencesFutureThread(final String projectKey, final String commitMessage, final AuthCtx authCtx) {
            this(projectKey, commitMessage, authCtx, null);
        }

        PushGitReferencesFutureThread(final String projectKey, final String commitMessage, final AuthCtx authCtx,
                                      final String gitRefPath) {
            super(projectKey, authCtx, "push_git_refs", "Pushing Git refs for libraries", gitRefPath);
            this.commitMessage = commitMessage;
        }

        @Override
        protected InfoMessages compute() throws Exception {
            // Messages gather up-to-date, success, conflict and failure entries for every
            // reference handled in this run.
            InfoMessages messages = new InfoMessages();
            final Map<String, GitReference> gitReferences = loadGitReferences();
            // Push all the references to a temp file
            List<GitRef> pushedGitRefs = new ArrayList<>();
            try (AutoDelete tempDir = DSSTempUtils.getTempFolder("lib-pushs")) {
                for (Map.Entry<String, GitReference> gitRefEntry : gitReferences.entrySet()) {
                    // A reference that still lists conflicting files from an earlier push is
                    // reported and skipped. It stays blocked until markAsResolved has emptied that
                    // set, and it is not passed to saveGitRefs.
                    if (gitRefEntry.getValue().conflictingFiles != null && !gitRefEntry.getValue().conflictingFiles.isEmpty()) {
                        messages.withErrorV(GitCodes.INFO_GIT_LIBRARY_STILL_HAVE_CONFLICT,
                                "%s is in conflict. Please resolve conflicts before. Files in conflict: %s", gitRefEntry.getKey(),
                                String.join("; ", gitRefEntry.getValue().conflictingFiles));
                        continue;
                    }
                    // Returns a GitRef for pushed, conflicting, or unchanged-but-resolved
                    // references, and null when there is nothing to save.
                    final GitRef pushGitRef = pushGitRef_NT(gitRefEntry, tempDir, messages);
                    if (pushGitRef != null) {
                        pushedGitRefs.add(pushGitRef);
                    }
                }
                // Saves both pushed and conflicting results. For a conflict, the synced directory
                // is the clone's working tree after the failed rebase, so that tree is written
                // into the lib folder.
                saveGitRefs(owner, pushedGitRefs);
            }
            return messages;
        }

        /**
         * Pushes one library and returns what saveGitRefs should record, or null on failure or
         * when nothing changed. A progress state is pushed once, then popped and replaced by one
         * describing the outcome. Exceptions become fatal push messages, as in the pull path.
         */
        @SuppressWarnings("resource")
        private GitRef pushGitRef_NT(Map.Entry<String, GitReference> gitRefEntry,
                                     File contextualTmpDir, InfoMessages messages) {
            // The clone, rebase and push are network calls made with no transaction attached. Only
            // the short read transactions in handleConflict and copyLocalLibsToTmpGit are opened
            // inside.
            TransactionContext.assertNoAttachedTransaction();
            GitReference gitRef = gitRefEntry.getValue();
            try {
                // cloning
                File gitCloneTmpDirectory = new File(contextualTmpDir, SecretKeyGenerator.generate(8));
                DKUFileUtils.mkdirs(gitCloneTmpDirectory);

                FutureProgress.pushState(PUSH_LIBRARY_TEXT + gitRefEntry.getKey());

                GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(gitCloneTmpDirectory);
                // Uses clone rather than shallowClone, because the reset below needs the commit at
                // lastHash in the local history.
                gitRemoteCommands.clone(owner, getGitReferenceRemoteURL(owner, gitRef), gitRef.checkout, ".", true);

                try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(gitCloneTmpDirectory)) {
                    GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
                    gitLocalCommands.disableSymlinksIfNeeded();
                    gitLocalCommands.disableHooksIfNeeded();
                    // Resetting to lastHash makes the staged diff hold only local changes since
                    // the last pull or push. Newer remote commits are brought in afterwards by the
                    // rebase.
                    gitLocalCommands.hardResetTo(gitRef.lastHash);

                    // With a remotePath the library maps to that repository subfolder, otherwise
                    // to the clone root. mkdirs creates the folder when the remote does not have
                    // it yet.
                    File subFolder = StringUtils.isNotBlank(gitRef.remotePath)
                            ? DKUFileUtils.getWithinOrSame(gitCloneTmpDirectory, gitRef.remotePath)
                            : new File(gitCloneTmpDirectory, gitRef.remotePath);
                    DKUFileUtils.mkdirs(subFolder);

                    // copy local libs to tmp git to be able to add these changes
                    copyLocalLibsToTmpGit(gitRefEntry, subFolder);

                    // add & commit changes if needed
                    if (!addModificationsToGit(git)) {
                        // Nothing to commit, so the reference is reported as up to date. If files
                        // were marked resolved after a conflict, a GitRef with no directory is
                        // still returned. saveGitRefs then clears the conflict state and stores
                        // HEAD without touching the lib folder.
                        FutureProgress.popState();
                        FutureProgress.pushState(LIBRARY_TEXT + gitRefEntry.getKey() + ", already up to date.");
                        messages.withInfo(GitCodes.INFO_GIT_ALREADY_UP_TO_DATE,
                                LIBRARY_TEXT + gitRefEntry.getKey() + ". No modifications detected");
                        if (gitRef.resolvedFiles != null && !gitRef.resolvedFiles.isEmpty()) {
                            return new GitRef(gitRefEntry, null, gitRemoteCommands.getHashFor("HEAD"));
                        }
                        return null;
                    }
                    // The same builder is passed to the rebase and to the push, so output from
                    // both commands goes into one tail.
                    DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
                    GitRemoteCommands.GitCommandResult commandResult = commitAndRebase(git, gitRemoteCommands, gitRef,
                            smartLogTailBuilder);
                    // A failed rebase is treated as a conflict. The local copy is snapshotted and
                    // the unmerged files are recorded, and nothing is pushed.
                    if (!commandResult.commandSucceeded) {
                        FutureProgress.popState();
                        FutureProgress.pushState(PUSH_LIBRARY_TEXT + gitRefEntry.getKey() + ". Conflict detected.");
                        return handleConflict(gitRefEntry, messages, gitCloneTmpDirectory);
                    }

                    // push
                    commandResult = gitRemoteCommands.pushWithLogTail(owner, "origin", gitRef.checkout, false, smartLogTailBuilder);
                    // On push failure the command's own messages are merged in and null is
                    // returned, so the stored hash and files stay as they were.
                    if (!commandResult.commandSucceeded) {
                        FutureProgress.popState();
                        FutureProgress.pushState("Failed to push the library: " + gitRefEntry.getKey());
                        messages.mergeFrom(commandResult.messages);
                        return null;
                    }

                    // Successful push. The subfolder is synced back, so the lib folder also
                    // receives remote changes picked up by the rebase, and the recorded hash is
                    // the rebased HEAD.
                    FutureProgress.popState();
                    FutureProgress.pushState("Pushed the library: " + gitRefEntry.getKey());
                    messages.withSuccess(GitCodes.INFO_GIT_PUSH_OK, LIBRARY_TEXT + gitRefEntry.getKey());
                    return new GitRef(gitRefEntry, subFolder, gitRemoteCommands.getHashFor("HEAD"));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                couldNotDoSmthWithGitReferences(gitRefEntry, messages, gitRef, ex, GitCodes.ERR_GIT_PUSH_FAILED);
                return null;
            } catch (Exception ex) {
                couldNotDoSmthWithGitReferences(gitRefEntry, messages, gitRef, ex, GitCodes.ERR_GIT_PUSH_FAILED);
                return null;
            }
        }

        /**
         * Commits the staged changes, authored from owner, with the run's commit message, then
         * pulls the remote checkout with rebase. Commit errors throw GitAPIException, while a
         * failed rebase is only reported in the returned result.
         */
        private GitRemoteCommands.GitCommandResult commitAndRebase(Git git, GitRemoteCommands gitRemoteCommands, GitReference gitRef, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws GitAPIException {
            GitAuthor gitAuthor = new GitAuthor(owner);
            CommitCommand commit = JGitCommitUtils.prepareCommit(git, gitAuthor, commitMessage);
            commit.call();
            return gitRemoteCommands.pullRebase(owner, "origin", gitRef.checkout, null, smartLogTailBuilder, false);
        }

        /**
         * Lists unmerged files under remotePath and copies the current lib version into the
         * per-project conflict folder, replacing any earlier snapshot for this id. It reports one
         * error per file plus a summary. For id utils with a.py and b.py the summary reads:
         * Library: utils. Conflict detected: 'a.py'; 'b.py'.
         */
        private GitRef handleConflict(Map.Entry<String, GitReference> gitRefEntry, InfoMessages messages, File gitCloneTmpDirectory) throws InterruptedException, CodedException, IOException {
            GitReference gitRef = gitRefEntry.getValue();
            GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(gitCloneTmpDirectory);
            Set<String> conflictFiles = gitRemoteCommands.listFilesUnmerged(gitRef.remotePath);

            //save local version
            String gitRefEntryId = gitRefEntry.getKey();
            // This snapshot is the only copy revertLibrary can restore from, so it is taken before
            // saveGitRefs overwrites the lib folder with the conflicted tree.
            NativeFS conflictTempFolder = getConflictTempFolder(projectKey);
            RelFile libRootFile = GlobalCodeZone.LIB.getPath(projectKey).appendStrictChildPath(gitRefEntryId);
            conflictTempFolder.deleteDirectory(gitRefEntryId);
            // The read transaction only covers reading the library as the copy source. The
            // destination is a plain native folder.
            try (Transaction t = transactionService.beginRead()) {
                FSUtils.newRecursiveCopy().from(t, libRootFile).to(conflictTempFolder, gitRefEntryId).run();
            }
            StringJoiner joiner = new StringJoiner("'; '", LIBRARY_TEXT + gitRefEntry.getKey() + ". Conflict detected: '", "'");
            for (String conflictFile : conflictFiles) {
                messages.withError(GitCodes.INFO_GIT_PUSH_CONFLICTING_FILE, conflictFile);
                joiner.add(conflictFile);
            }
            messages.withError(GitCodes.ERR_GIT_REBASE_FAILED, joiner.toString());
            // This GitRef constructor also copies lastHash into faultyHash on the stored
            // reference, which gives revertLibrary the hash to go back to.
            return new GitRef(gitRefEntry, new File(gitCloneTmpDirectory, gitRef.remotePath), conflictFiles, gitRemoteCommands.getHashFor("HEAD"));
        }

        /**
         * @return true if modification are detected
         */
        private boolean addModificationsToGit(Git git) throws GitAPIException {
            // Status is taken before anything is staged, so isClean reflects the modified,
            // untracked and missing files left by the copy just made.
            Status status = git.status().call();
            // handle removed file in local
            final Set<String> missing = status.getMissing();
            // Files deleted locally show up as missing. JGit's add of "." stages new and changed
            // files but not deletions, so those are removed with rm first.
            if (!missing.isEmpty()) {
                RmCommand rmCommand = git.rm();
                for (String missingFile : missing) {
                    rmCommand = rmCommand.addFilepattern(missingFile);
                }
                rmCommand.call();
            }
            git.add().addFilepattern(".").call();
            return !status.isClean();
        }

        /**
         * Mirrors the lib folder into the clone subfolder, which the caller passes under the
         * parameter named gitCloneTmpDirectory. It deletes every top-level entry except .git and
         * .gitignore, then copies the library with the same filter. Files removed locally
         * therefore appear as missing, and the remote's .gitignore is kept.
         */
        private void copyLocalLibsToTmpGit(Map.Entry<String, GitReference> gitRefEntry, File gitCloneTmpDirectory) throws IOException {
            String gitRefEntryId = gitRefEntry.getKey();
            RelFile src = GlobalCodeZone.LIB.getPath(projectKey).appendStrictChildPath(gitRefEntryId);
            NativeFS dest = NativeFS.from(gitCloneTmpDirectory).build();

            // delete everything
            final List<RelFile> gitRoot = dest.listFiles("", new NoGitRelFileFilter());
            for (RelFile relFile : gitRoot) {
                if (dest.isDirectory(relFile)) {
                    dest.deleteDirectory(relFile);
                } else if (dest.isFile(relFile)) {
                    dest.deleteFile(relFile);
                }
            }
            // copy
            try (Transaction t = transactionService.beginRead()) {
                FSUtils.newRecursiveCopy().from(t, src).to(dest).filter(new NoGitRelFileFilter()).run();
            }
        }
    }

    /**
     * Shared base for pull and push futures. It holds the project key, an optional single
     * reference id, and the payload describing the future, then loads and saves references around
     * the per-reference work done by subclasses.
     */
    private abstract class GitReferencesFutureThread extends SimpleFutureThread<InfoMessages> {
        protected String projectKey;
        protected String gitRefPath;
        protected final FuturePayload futurePayload;

        /**
         * gitRefPath stays null with this constructor, which means every reference of the project
         * is processed.
         */
        GitReferencesFutureThread(String projectKey, AuthCtx authCtx, String payloadAction, String payloadDisplayName) {
            super(authCtx);
            this.projectKey = projectKey;
            futurePayload = buildFuturePayload(projectKey, payloadAction, payloadDisplayName);
        }

        GitReferencesFutureThread(String projectKey, AuthCtx authCtx, String payloadAction, String payloadDisplayName,
                                  String gitRefPath) {
            this(projectKey, authCtx, payloadAction, payloadDisplayName);
            this.gitRefPath = gitRefPath;
        }

        private FuturePayload buildFuturePayload(String projectKey, String action, String displayName) {
            FuturePayload fp = new FuturePayload();
            fp.action = action;
            // A blank project key is shown as instance libs in the payload target, with target
            // type GIT_REF.
            fp.targets.add(new FuturePayloadTarget(StringUtils.defaultIfBlank(projectKey, "instance libs"), "GIT_REF"));
            fp.displayName = displayName;
            return fp;
        }

        /**
         * Returns a map from ID of the git references to git reference definitions. If <code>gitRefPath</code> is set,
         * only the git references that match <code>gitRefPath</code> are returned (<b>With at most 1 element</b>)
         *
         * @return the git references that matter for the current operation
         */
        protected Map<String, GitReference> loadGitReferences() throws IOException, CodedException {
            Map<String, GitReference> gitReferences;
            // The read transaction spans only the file read and is closed before any clone, as the
            // _NT methods assert.
            try (Transaction t = transactionService.beginRead()) {
                gitReferences = getProjectGitReferences(owner, projectKey);
            }
            if (StringUtils.isNotBlank(gitRefPath)) {
                // filterKeys returns a filtered view, and since map keys are unique at most one
                // entry survives. An unknown id throws IllegalArgumentException before any clone
                // starts.
                gitReferences = Maps.filterKeys(gitReferences, Predicates.equalTo(gitRefPath));
                if (gitReferences.isEmpty())
                    throw new IllegalArgumentException(String.format("No Git reference was found with the id '%s'", gitRefPath));
            }
            return gitReferences;
        }

        /**
         * Save the git references
         *
         * @param authCtx The logged user
         * @param gitRefs the git references
         * @throws IOException
         * @throws CodedException
         */
        protected void saveGitRefs(AuthCtx authCtx, List<GitRef> gitRefs) throws IOException, CodedException {
            if (gitRefs == null || gitRefs.isEmpty()) return;
            // Phase one runs outside any transaction. Each cloned directory is wrapped in an
            // in-memory cache and its file hashes are computed, so the write transaction below
            // only compares and copies.
            Map<File, ReadOnlyFS> cachedTempDirs = new HashMap<>();
            NoGitRelFileFilter noGitFilter = new NoGitRelFileFilter();
            for (GitRef gitRef : gitRefs) {
                // Directory-less results, from unchanged pushes with resolved files, skip hashing
                // and only update metadata in phase two.
                if (gitRef.directory == null) continue;
                Stopwatch sw = Stopwatch.createStarted();
                final InMemoryCache cachedTempDir = new InMemoryCache(NativeFS.from(gitRef.directory).build());
                final List<RelFile> files = cachedTempDir.listRecursive(RelFile.root(), noGitFilter);
                // Hashes are computed in a parallel stream. An IOException is rethrown unchecked
                // because the lambda cannot throw checked exceptions, and that aborts the whole
                // save.
                files.parallelStream().forEach((rf) -> {
                    try {
                        if (cachedTempDir.isFile(rf)) {
                            if (noGitFilter.accept(cachedTempDir, rf)) cachedTempDir.getHash(rf);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
                cachedTempDirs.put(gitRef.directory, cachedTempDir);
                logger.info("Computed hashes of " + gitRef.directory + " in " + DKUtils.getElapsed(sw));
            }
            // Phase two uses one write transaction as owner and re-reads the references. Entries
            // not in gitRefs therefore keep any edits made since loadGitReferences, while each
            // processed entry is replaced by its updated value.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                Map<String, GitReference> gitReferences = getProjectGitReferences(authCtx, projectKey);

                for (GitRef gitRef : gitRefs) {
                    final String gitRefEntryId = gitRef.gitRefEntry.getKey();

                    GitReference updatedGitRef = gitRef.gitRefEntry.getValue();
                    if (gitRef.directory != null) {
                        Stopwatch sw = Stopwatch.createStarted();
                        RelFile libRoot = GlobalCodeZone.LIB.getPath(projectKey).appendStrictChildPath(gitRefEntryId);
                        // Syncs the cached clone into lib/<id>, excluding .git and .gitignore.
                        // SKIP_UNLESS_HASH_CHANGED uses the precomputed hashes to leave identical
                        // files untouched.
                        FSUtils.newRecursiveSync().from(cachedTempDirs.get(gitRef.directory)).to(t, libRoot).
                                filter(noGitFilter).
                                overwriteMode(OverwriteMode.SKIP_UNLESS_HASH_CHANGED).run();
                        logger.info("Diffed changes from " + gitRef.directory + " against " + libRoot + " in " + DKUtils.getElapsed(sw));
                    }
                    // Conflict result: faultyHash keeps the previous hash for revertLibrary, and
                    // storing the unmerged files blocks later pushes. Any other result clears both
                    // fields.
                    if (gitRef.conflictingFiles != null && !gitRef.conflictingFiles.isEmpty()) {
                        updatedGitRef.faultyHash = updatedGitRef.lastHash;
                        updatedGitRef.lastHash = gitRef.hash;
                        updatedGitRef.conflictingFiles = gitRef.conflictingFiles;
                    } else {
                        updatedGitRef.conflictingFiles = new HashSet<>();
                        updatedGitRef.faultyHash = "";
                    }
                    // In every case resolved files are cleared, lastHash ends as the new HEAD hash
                    // and the dirty flag is reset.
                    updatedGitRef.resolvedFiles = new HashSet<>();
                    updatedGitRef.lastHash = gitRef.hash;
                    updatedGitRef.isDirty = false;
                    gitReferences.put(gitRefEntryId, updatedGitRef);
                }
                // getProjectGitReferences returned decrypted passwords, so they are encrypted
                // again before the map is handed on.
                for (Map.Entry<String, GitReference> entry : gitReferences.entrySet()) {
                    entry.getValue().remotePassword = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                            DKUSecretAccessCtx.forEncryption().authCtx(authCtx).git(entry.getValue().getSanitizedRemoteUrl()).field("Remote password").build(),
                            entry.getValue().remotePassword);
                }
                // setProjectGitReferences uses the write transaction opened above, which is
                // attached to the context. commitV then commits everything with a message naming
                // the project.
                setProjectGitReferences(owner, projectKey, gitReferences);
                t.commitV("Git references update for %s", projectKey);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * Resolves tmp/<projectKey>/git-library-push through DKUApp.getFile and creates it if absent.
     * Each snapshot is a subfolder named after the reference id.
     */
    private NativeFS getConflictTempFolder(String projectKey) throws IOException {
        File tmpResolutionDir = DKUApp.getFile("tmp", projectKey, GIT_LIBRARY_PUSH_DIRECTORY);
        DKUFileUtils.mkdirs(tmpResolutionDir);
        return NativeFS.from(tmpResolutionDir).build();
    }

    /**
     * Rejects any entry whose leaf name is .git or .gitignore, at any depth, so repository
     * metadata is never copied between clones and the lib folder.
     */
    public static class NoGitRelFileFilter implements RelFileFilter {

        @Override
        public boolean accept(ReadOnlyFS fs, RelFile file) {
            return !".git".equals(file.getLeafName()) && !".gitignore".equals(file.getLeafName());
        }
    }

    /**
     * Result of one pull or push for saveGitRefs. The entry's value is the object that gets
     * updated and stored. directory is the tree to sync, or null for a metadata-only update. hash
     * is the new HEAD, and conflictingFiles is set only after a conflict.
     */
    private class GitRef {
        final File directory;
        final Map.Entry<String, GitReference> gitRefEntry;
        final String hash;
        final Set<String> conflictingFiles;
        final boolean isDirty;

        /**
         * Success constructor: no conflicting files, so saveGitRefs clears conflict state for this
         * reference.
         */
        public GitRef(Map.Entry<String, GitReference> gitRefEntry, File directory, String hash) {
            this.directory = directory;
            this.gitRefEntry = gitRefEntry;
            this.hash = hash;
            this.conflictingFiles = null;
            this.isDirty = false;
        }

        /**
         * Conflict constructor. Besides storing the unmerged files, it writes lastHash into
         * faultyHash on the shared entry value right away.
         */
        public GitRef(Map.Entry<String, GitReference> gitRefEntry, File gitCloneTmpDirectory, Set<String> filesUnmerged, String hash) {
            this.directory = gitCloneTmpDirectory;
            gitRefEntry.getValue().faultyHash = gitRefEntry.getValue().lastHash;
            this.gitRefEntry = gitRefEntry;
            this.hash = hash;
            this.conflictingFiles = filesUnmerged;
            this.isDirty = false;
        }
    }

    /**
     * Reads through the read transaction attached to the context. The returned map is the one in
     * the parsed file, with passwords decrypted in place.
     */
    public Map<String, GitReference> getProjectGitReferences(AuthCtx authCtx, String projectKey)
            throws IOException, CodedException {
        ExternalLibraries ret = getProjectExternalLibraries(authCtx, projectKey);
        return ret.gitReferences;
    }

    /**
     * Same read as getProjectExternalLibraries, but passwords stay as stored.
     */
    public ExternalLibraries getProjectExternalLibrariesForUI(String projectKey)
            throws IOException, CodedException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        return getExternalLibrariesFromRelFileEncrypted(relFile, tr);
    }

    public ExternalLibraries getProjectExternalLibraries(AuthCtx authCtx, String projectKey)
            throws IOException, CodedException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        return getExternalLibrariesFromRelFile(authCtx, relFile, tr);
    }

    /**
     * Updates the given object in place and returns it. A null reference is returned as is. The
     * secret context ties the encryption to the user, the sanitized remote and the password field.
     */
    public GitReference encryptProjectGitReference(AuthCtx authCtx, GitReference gitReference) {
        if (gitReference != null) {
            gitReference.remotePassword = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption().authCtx(authCtx).git(gitReference.getSanitizedRemoteUrl()).field("Remote password").build(),
                    gitReference.remotePassword);
        }
        return gitReference;
    }

    /**
     * A password whose decryption throws IllegalArgumentException is logged with the sanitized URL
     * and left as stored, so one bad entry does not stop reading the others.
     */
    public GitReference decryptProjectGitReference(AuthCtx authCtx, GitReference gitReference) {
        try {
            gitReference.remotePassword = passwordEncryptionService.decryptIfEncrypted(
                    DKUSecretAccessCtx.forDecryption(SecretVisibility.VISIBLE).authCtx(authCtx).git(gitReference.getSanitizedRemoteUrl()).field("Remote password").build(),
                    gitReference.remotePassword);
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage() + " for git reference " + gitReference.getSanitizedRemoteUrl());
        }
        return gitReference;
    }

    /**
     * Shared write path: encrypts passwords in place, writes the JSON through the transaction and
     * queues a ProjectLibsChangedEvent keyed by project. Saves within the debounce interval
     * (property value, default 30000 ms) share that key and are debounced into one publication.
     */
    private void saveProjectGitReferences(AuthCtx authCtx, RWTransactionRef tr, String projectKey, RelFile relFile,
                                          ExternalLibraries externalLibraries)
            throws IOException {
        for (Entry<String, GitReference> entry : externalLibraries.gitReferences.entrySet()) {
            encryptProjectGitReference(authCtx, entry.getValue());
        }
        tr.writeObject(relFile, externalLibraries);
        DSSEvent event = new ProjectLibsChangedEvent(projectKey);
        String key = "ProjectLibsChangedEvent-" + projectKey;
        int interval = DKUApp.getProperty("dku.docportal.indexingDebounceIntervalMs", 30000);
        pubSubService.publishAfterTransactionWithDebounce(key, event, interval);
    }

    /**
     * Replaces only the reference map. Other fields of the file, such as pythonPath and rsrcPath,
     * are kept as read inside the attached write transaction.
     */
    public void setProjectGitReferences(AuthCtx authCtx, String projectKey,
                                        Map<String, GitReference> gitReferences) throws IOException, CodedException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFile(authCtx, relFile, tr);
        externalLibraries.gitReferences = gitReferences;

        saveProjectGitReferences(authCtx, tr, projectKey, relFile, externalLibraries);
    }

    /**
     * Adds user info only for http or https remotes (any letter case) when the login is non-empty;
     * any other case returns remote unchanged. A login alone becomes user, and a login with a
     * password becomes user:password after the password is decrypted.
     */
    public String mkRemoteURL(AuthCtx authCtx, String remote, String remoteLogin, String remotePassword) throws URISyntaxException {
        if (!StringUtils.isEmpty(remoteLogin)) {
            URIBuilder uri = new URIBuilder(remote);
            final String scheme = uri.getScheme().toLowerCase();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                if (StringUtils.isEmpty(remotePassword)) {
                    uri.setUserInfo(remoteLogin);
                } else {
                    String decryptedPwd = passwordEncryptionService.decryptIfEncrypted(
                            DKUSecretAccessCtx.forDecryption(SecretVisibility.VISIBLE).authCtx(authCtx).git(remote).field("Remote password").build(),
                            remotePassword);
                    uri.setUserInfo(remoteLogin, decryptedPwd);

                }
                return uri.toString();
            }
        }
        return remote;
    }

    public String getGitReferenceRemoteURL(AuthCtx authCtx, GitReference ref) throws URISyntaxException {
        return mkRemoteURL(authCtx, ref.remote, ref.remoteLogin, ref.remotePassword);
    }


    /**
     * Rejects a blank path, then stores gitRef under its normalized path relative to lib.
     * appendStrictChildPath refuses paths that leave the lib folder, and the substring drops lib's
     * full path plus the separator. The key is returned so callers learn the normalized id.
     */
    public String setProjectGitReference(AuthCtx authCtx, String projectKey, GitReference gitRef, String gitRefPath, boolean addPythonPath)
            throws IOException, CodedException {
        if (StringUtils.isBlank(gitRefPath))
            throw new CodedException(GitCodes.ERR_INVALID_GIT_REF_PATH, "Git reference path should not be blank");
        RelFile relFile = getProjectGitRefsFile(projectKey);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFile(authCtx, relFile, tr);

        // Ensure the destination is a strict sub folder of the lib folder
        RelFile libPath = GlobalCodeZone.LIB.getPath(projectKey);

        String refPath = libPath.appendStrictChildPath(gitRefPath).getFullPath().substring(libPath.getFullPath()
            .length() + 1);
        externalLibraries.gitReferences.put(refPath, gitRef);
        // With addPythonPath the same key is also added to pythonPath, in the same save.
        if (addPythonPath) {
            externalLibraries.pythonPath.add(refPath);
        }
        saveProjectGitReferences(authCtx, tr, projectKey, relFile, externalLibraries);

        return refPath;
    }

    /**
     * Rename a git reference in the libraries for the project
     *
     * @param externalLibraries
     * @param oldPath           old path of the git reference
     * @param newPath           new path of the git reference
     */
    private void renameProjectGitReference(ExternalLibraries externalLibraries, String oldPath, String newPath) {
        // Moves the entry, and its pythonPath and rsrcPath membership, from the old key to the new
        // one. A key missing from either list is not added to it.
        GitReference gitReference = externalLibraries.gitReferences.get(oldPath);
        if (gitReference != null) {
            externalLibraries.gitReferences.remove(oldPath);
            externalLibraries.gitReferences.put(newPath, gitReference);
        }
        if (externalLibraries.pythonPath.remove(oldPath)) {
            externalLibraries.pythonPath.add(newPath);
        }
        if (externalLibraries.rsrcPath.remove(oldPath)) {
            externalLibraries.rsrcPath.add(newPath);
        }
    }

    /**
     * Update the git references when the path of the parent is renamed (recursively)
     *
     * @param projectKey
     * @param oldPath    old path of the parent folder
     * @param newPath    new path of the parent folder
     * @throws CodedException
     * @throws IOException
     */
    public void updateGitReferencesAfterPathUpdate(AuthCtx authCtx, String projectKey, String oldPath, String newPath)
            throws CodedException, IOException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFile(authCtx, relFile, tr);

        // Matches the path itself and anything below it: a matches a and a/x, but not ab.
        List<Entry<String, GitReference>> entriesFound = new ArrayList<>();
        for (Entry<String, GitReference> entry : externalLibraries.gitReferences.entrySet()) {
            // Custom filtering because we can't modify the map while iterating it.
            if (Objects.equals(entry.getKey(), oldPath) || entry.getKey().startsWith(oldPath + '/')) {
                entriesFound.add(entry);
            }
        }
        if (!entriesFound.isEmpty()) {
            for (Entry<String, GitReference> entryFound : entriesFound) {
                // Children keep their suffix, so renaming a to b turns a/x into b/x. Pattern.quote
                // and quoteReplacement make regex characters in either path count literally. The
                // exact match simply becomes newPath.
                renameProjectGitReference(externalLibraries, entryFound.getKey(),
                    entryFound.getKey().startsWith(oldPath + '/')
                        ? entryFound.getKey().replaceFirst(Pattern.quote(oldPath + '/'), Matcher.quoteReplacement(newPath + '/')) : newPath);
            }
            // The file is rewritten, and the event published, only when at least one reference
            // matched.
            saveProjectGitReferences(authCtx, tr, projectKey, relFile, externalLibraries);
        }
    }

    /**
     * Remove the git references when a path is removed (recursively).
     *
     * @param projectKey
     * @param deletedPath              path of the parent folder to remove
     * @throws CodedException
     * @throws IOException
     */
    public void removeGitReferencesAfterPathDeletion(AuthCtx authCtx, String projectKey,
                                                     String deletedPath) throws CodedException, IOException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFile(authCtx, relFile, tr);

        // Same prefix rule as in updateGitReferencesAfterPathUpdate: the deleted path and every
        // reference nested below it.
        List<Entry<String, GitReference>> entriesFound = new ArrayList<>();
        for (Entry<String, GitReference> entry : externalLibraries.gitReferences.entrySet()) {
            // Custom filtering because we can't modify the map while iterating it.
            if (Objects.equals(entry.getKey(), deletedPath) || entry.getKey().startsWith(deletedPath + '/')) {
                entriesFound.add(entry);
            }
        }
        if (!entriesFound.isEmpty()) {
            for (Entry<String, GitReference> entryFound : entriesFound) {
                // Removes each matched key from the map and from both path lists. Only the
                // metadata is changed here; files are left alone.
                externalLibraries.gitReferences.remove(entryFound.getKey());
                externalLibraries.pythonPath.remove(entryFound.getKey());
                externalLibraries.rsrcPath.remove(entryFound.getKey());
            }
            saveProjectGitReferences(authCtx, tr, projectKey, relFile, externalLibraries);
        }
    }

    /**
     * Removing the entry alone leaves the files and the path lists alone. Deleting the folder and
     * cleaning pythonPath and rsrcPath needs deleteDirectory, a non-blank path and a folder
     * strictly inside lib. The file is saved in every case, even when no entry matched.
     */
    public void removeProjectGitReference(AuthCtx authCtx, String projectKey, String gitRefPath, boolean deleteDirectory)
            throws IOException, CodedException {
        RelFile relFile = getProjectGitRefsFile(projectKey);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFile(authCtx, relFile, tr);
        if (externalLibraries.gitReferences.remove(gitRefPath) != null) {
            // we have found an entry
            if (deleteDirectory && StringUtils.isNotBlank(gitRefPath)) {
                RelFile libDir = GlobalCodeZone.LIB.getPath(projectKey);
                // The path is appended without a traversal check. isStrictChildOf below is what
                // keeps the deletion inside lib.
                RelFile gitRefDir = libDir.appendPath_withoutDirectoryTraversalCheck(gitRefPath);
                if (gitRefDir.isStrictChildOf(libDir)) {
                    tr.deleteDirectory(gitRefDir);
                    externalLibraries.pythonPath.remove(gitRefPath);
                    externalLibraries.rsrcPath.remove(gitRefPath);
                }
            }
        }
        saveProjectGitReferences(authCtx, tr, projectKey, relFile, externalLibraries);
    }

    /**
     * Each start method builds a thread object and hands it to the future service. The TypeToken
     * gives the type of the response.
     */
    public FutureResponse<InfoMessages> startPullProjectGitRefs_NT(String projectKey, AuthCtx authCtx) throws Exception {
        PullGitReferencesFutureThread ft = new PullGitReferencesFutureThread(projectKey, authCtx);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    /**
     * Single-reference pull: loadGitReferences throws when gitRefPath matches no stored key.
     */
    public FutureResponse<InfoMessages> startPullProjectGitRef_NT(String projectKey, String gitRefPath, AuthCtx authCtx) throws Exception {
        PullGitReferencesFutureThread ft = new PullGitReferencesFutureThread(projectKey, authCtx, gitRefPath);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    public FutureResponse<InfoMessages> startPushProjectGitRefs_NT(final String projectKey,
                                                                   final String commitMessage, final AuthCtx authCtx) throws Exception {
        PushGitReferencesFutureThread ft = new PushGitReferencesFutureThread(projectKey, commitMessage, authCtx);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    /**
     * Single-reference push with the given commit message. Other references are neither loaded nor
     * changed.
     */
    public FutureResponse<InfoMessages> startPushProjectGitRef_NT(final String projectKey,
                                                                  final String commitMessage, final String gitRefPath, final AuthCtx authCtx) throws Exception {
        PushGitReferencesFutureThread ft = new PushGitReferencesFutureThread(projectKey, commitMessage, authCtx, gitRefPath);
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    /**
     * Restores lib/<gitLib> from the snapshot made by handleConflict, sets lastHash back to
     * faultyHash and clears the conflict, resolved and dirty state. All of this happens in one
     * write transaction, committed at the end.
     */
    public void revertLibrary(String projectKey, String gitLib, AuthCtx authCtx) throws CodedException, IOException {
        NativeFS tempFs = getConflictTempFolder(projectKey);
        RelFile libPath = GlobalCodeZone.LIB.getPath(projectKey).appendStrictChildPath(gitLib);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            GitReference gitReference = getProjectGitReference(authCtx, projectKey, gitLib);
            // Deleting and then recreating the folder makes the copy an exact replacement of the
            // library, not a merge with the conflicted files.
            t.deleteDirectory(libPath);
            t.makeDirectory(libPath);
            FSUtils.newRecursiveCopy().from(tempFs, gitLib).to(t, libPath).run();
            gitReference.conflictingFiles = new HashSet<>();
            gitReference.resolvedFiles = new HashSet<>();
            gitReference.lastHash = gitReference.faultyHash;
            gitReference.isDirty = false;
            // Goes through setProjectGitReference, which uses the write transaction attached above
            // and saves the whole file before the commit.
            setProjectGitReference(authCtx, projectKey, gitReference, gitLib, false);
            t.commitV("Restore %s to the previous version for %s", gitLib, projectKey);
        }
    }

    /**
     * Marks each listed library dirty, skipping those already dirty. The commit happens only if at
     * least one changed, and its message lists their names joined by commas. An unknown name
     * throws and leaves the transaction without a commit.
     */
    public void setDirty(String projectKey, String[] libs, AuthCtx authCtx) throws CodedException, IOException {
        StringJoiner changedLib = new StringJoiner(", ");
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (String lib : libs) {
                GitReference gitReference = getProjectGitReference(authCtx, projectKey, lib);
                if (!gitReference.isDirty) {
                    gitReference.isDirty = true;
                    changedLib.add(lib);
                    setProjectGitReference(authCtx, projectKey, gitReference, lib, false);
                }
            }
            String modifiedLib = changedLib.toString();
            if (!modifiedLib.isEmpty()) {
                t.commitV(" Set %s to dirty state.", modifiedLib);
            }
        }
    }

    /**
     * Returns the decrypted reference for an id. An unknown id throws IllegalArgumentException.
     */
    public GitReference getProjectGitReference(AuthCtx authCtx, String projectKey, String gitLib)
            throws IOException, CodedException {
        Map<String, GitReference> gitReferences = getProjectGitReferences(authCtx, projectKey);
        if (!gitReferences.containsKey(gitLib)) {
            throw new IllegalArgumentException(gitLib + " not found in libraries");
        }
        return gitReferences.get(gitLib);
    }

    public void markAsResolved(String projectKey, String fileName, String gitLibPath, AuthCtx authCtx) throws CodedException, IOException {
        // fileName begins with the library path. The first occurrence of gitLibPath and the
        // separator after it are dropped: utils/pkg/a.py with utils gives pkg/a.py.
        String file = fileName.replaceFirst(Pattern.quote(gitLibPath), "").substring(1);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            GitReference gitReference = getProjectGitReference(authCtx, projectKey, gitLibPath);
            // Moves the file from conflictingFiles to resolvedFiles. Once conflictingFiles is
            // empty, pushes are allowed again, and a non-empty resolvedFiles makes an unchanged
            // push still save.
            gitReference.conflictingFiles.remove(file);
            gitReference.resolvedFiles.add(file);
            setProjectGitReference(authCtx, projectKey, gitReference, gitLibPath, false);
            t.commitV("Git references update for %s", projectKey);
        }
    }

    private ExternalLibraries getExternalLibrariesFromRelFile(AuthCtx authCtx, RelFile relFile, TransactionRef tr)
            throws IOException, CodedException {
        // Decrypts each reference's password in place on the freshly read object, so nothing
        // decrypted stays in the stored file.
        ExternalLibraries externalLibraries = getExternalLibrariesFromRelFileEncrypted(relFile, tr);
        for (Entry<String, GitReference> entry : externalLibraries.gitReferences.entrySet()) {
            decryptProjectGitReference(authCtx, entry.getValue());
        }
        return externalLibraries;
    }

    private ExternalLibraries getExternalLibrariesFromRelFileEncrypted(RelFile relFile, TransactionRef tr)
            throws IOException, CodedException {
        // A missing file reads as a new ExternalLibraries. Malformed JSON becomes
        // ERR_MALFORMED_EXT_LIBS_JSON.
        if (!tr.isFile(relFile)) {
            return new ExternalLibraries();
        }
        try {
            return tr.readObject(relFile, ExternalLibraries.class);
        } catch (JsonSyntaxException ex) {
            throw new CodedException(GitCodes.ERR_MALFORMED_EXT_LIBS_JSON, "Error while parsing external libraries. Make sure that the JSON file is properly formatted.", ex);
        }
    }

    private RelFile getProjectGitRefsFile(String projectKey) {
        // A blank project key fails right away with IllegalArgumentException, before any path is
        // built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "lib", FILENAME);
    }

    protected final static DKULogger logger = DKULogger.getLogger("dip.services.gitrefs");
}
