/*
 * Links project Jupyter notebooks to files in remote git repositories: it lists notebooks in a
 * repository, imports them, checks them for conflicts, pushes local content and pulls remote
 * content. Each remote operation shallow-clones into a temporary folder that is deleted when its
 * try block exits. It then reads or writes notebook files there and records the remote hash and
 * commit time on the notebook through IJupyterService inside write transactions. The async methods
 * wrap the synchronous ones in SimpleFutureThread jobs run by FutureService. Push compares the
 * remote hash against the one captured by checkConflicts, so the conflict check must come first,
 * and per-notebook outcomes are collected in NotebooksReportsDTO and turned into InfoMessages.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.JupyterUtils.NotebookSafeForWritingNew;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.transactions.git.GitModel.GitReference;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands.GitCommandResult;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitCommitUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.gson.annotations.Expose;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.security.UrlRedactionUtils.sanitizeHttpUrls;
import static com.daltetra.dip.server.services.JupyterUtils.safeGetMetadataJsonObject;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PULL_NOTEBOOK_ERROR;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PULL_NOTEBOOK_NO_MODIFICATION;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PULL_NOTEBOOK_OK;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PUSH_NOTEBOOK_ERROR;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PUSH_NOTEBOOK_NO_MODIFICATION;
import static com.daltetra.dip.transactions.git.GitCodes.INFO_GIT_PUSH_NOTEBOOK_OK;

@Service
public class JupyterGitService {
    /**
     * Notebook store used for every read and write of notebooks: loading entries, installing or
     * overwriting content, licence checks and updating or removing the stored git reference.
     */
    @Autowired private IJupyterService service;
    /**
     * Every notebook read or write here runs inside one of its transactions; resolve also maps a
     * notebook file to its location on disk before it is copied into a clone.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    /**
     * Builds remote URLs with credentials for cloning and encrypts git references before they are
     * written into notebook metadata.
     */
    @Autowired private GitReferencesService gitReferencesService;

    private static DKULogger logger = DKULogger.getLogger("dku.jupyter.git.service");

    /**
     * Appended by getFullPath when missing and stripped by getName when deriving the remote
     * notebook name.
     */
    public static final String NOTEBOOK_EXTENSION = ".ipynb";

    /**
     * Collects %token% keys and their replacement text; commitToGit fills it with the file name
     * and author and applies it to the user's commit message.
     */
    public static class CommitMessagePlaceholders {
        Map<String, String> placeholders = new HashMap<>();

        /**
         * Normalises the key by adding a '%' at whichever end lacks one, so "filename" and
         * "%filename" both become "%filename%"; adding the same key twice keeps only the last
         * replacement.
         */
        public CommitMessagePlaceholders withPlaceHolder(String placeHolder, String replacement) {
            String pattern = placeHolder;
            if (!pattern.endsWith("%")) {
                pattern += "%";
            }
            if (!pattern.startsWith("%")) {
                pattern = "%" + pattern;
            }
            placeholders.put(pattern, replacement);
            return this;
        }

        /**
         * Applies each stored token in HashMap iteration order, which is unspecified, so a
         * replacement that itself contains another token may or may not be expanded. Tokens absent
         * from the message are skipped and unknown tokens stay as written; e.g. "Update
         * %filename%" with %filename% set to "a.ipynb" gives "Update a.ipynb".
         */
        public String getCommitMessage(String messageWithPlaceholder) {
            String commitMessage = messageWithPlaceholder;
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // literal substitution: replacements such as file names may contain '$' or '\'
                if (commitMessage.contains(entry.getKey())) {
                    commitMessage = commitMessage.replace(entry.getKey(), entry.getValue());
                }
            }
            return commitMessage;
        }
    }

    /**
     * One notebook found in a cloned repository. path is "" for the repository root, otherwise the
     * parent directory prefixed with File.separator; isValid stays false, with language null and
     * both format numbers 0, when the file could not be parsed.
     */
    public static class NotebookImportGitDTO {
        String path;
        String name;
        String language;
        int nbFormat;
        int nbFormatMinor;
        boolean isValid;

        /**
         * Rebuilds the repository-relative file path used to find the notebook again in a clone.
         * With '/' as separator, path "/nb/sub" and name "a" give "nb/sub/a.ipynb", while path ""
         * and name "a.ipynb" give "a.ipynb". Both fields must be non-null.
         */
        public String getFullPath() {
            String nameWithExtension = name;
            String pathWithoutSep = path;
            if (!name.endsWith(NOTEBOOK_EXTENSION)) {
                nameWithExtension += NOTEBOOK_EXTENSION;
            }
            if (pathWithoutSep.startsWith(File.separator)) {
                pathWithoutSep = pathWithoutSep.substring(File.separator.length());
            }
            // After one leading separator has been stripped, an empty or lone-separator path means
            // the root, so only the file name is returned.
            if ((File.separator.equals(pathWithoutSep)) || ("".equals(pathWithoutSep))) {
                return nameWithExtension;
            }
            return pathWithoutSep + File.separator + nameWithExtension;
        }
    }

    /**
     * One notebook as classified by checkConflicts. gitUrl is passed through sanitizeHttpUrls
     * before storage, and remoteHashFileDuringConflict keeps the remote hash seen at check time.
     * commitBeforePush later compares that hash with the file's hash at push time.
     */
    public static class NotebookPushGitDTO {
        String notebookName;
        String gitUrl;
        String gitBranch;
        String language;
        String remoteNotebookName;
        /**
         * Set to true only for notebooks placed in nonConflictingNotebooks.
         */
        boolean selected;
        String remoteHashFileDuringConflict;

        public NotebookPushGitDTO(String notebookName, String remoteNotebookName, String gitUrl, String gitBranch, String language, String remoteHashFileDuringConflict) {
            this.notebookName = notebookName;
            this.remoteNotebookName = remoteNotebookName;
            this.gitUrl = UrlRedactionUtils.sanitizeHttpUrls(gitUrl);
            this.gitBranch = gitBranch;
            this.language = language;
            this.remoteHashFileDuringConflict = remoteHashFileDuringConflict;
        }
    }

    /**
     * Result of checkConflicts: each checked notebook is added to exactly one of these three
     * lists.
     */
    public static class NotebooksPushGitDTO {
        List<NotebookPushGitDTO> nonConflictingNotebooks = new ArrayList<>();
        List<NotebookPushGitDTO> conflictingNotebooks = new ArrayList<>();
        List<NotebookPushGitDTO> noLongerOnRemoteNotebooks = new ArrayList<>();
    }

    /**
     * Notebook ready to install. Its name already has '#', '.', '*', '/' and '\' replaced by '_',
     * and its metadata carries the dkuGit reference.
     */
    public static class PreparedNotebookToImport {
        String name;
        NotebookSafeForWritingNew notebook;

        public PreparedNotebookToImport(String name, NotebookSafeForWritingNew notebookObj) {
            this.name = name;
            this.notebook = notebookObj;
        }
    }

    /**
     * Outcome of one notebook in a push or pull. gitId is the "sanitisedUrl-branch" label built by
     * the push and pull methods.
     */
    public static class NotebooksReportDTO {
        /**
         * The message is set only in ERROR and WARNING cases
         */
        String message;
        String gitId;
        String notebookName;

        /** These fields are transient, set only so we can persist them in the JupyterNotebookListEntry
         */
        @Expose(serialize = false, deserialize = false)
        String commitHash;
        @Expose(serialize = false, deserialize = false)
        Long commitTimestamp;

        public NotebooksReportDTO(){}
        public NotebooksReportDTO(String gitId, String notebookName) {
            this(gitId, notebookName, null,null);
        }
        /**
         * Full form used by commitBeforePush for successful commits, where commitTimestamp is in
         * milliseconds; the other constructors leave hash and time null.
         */
        public NotebooksReportDTO(String gitId, String notebookName,String commitHash,Long commitTimestamp) {
            this.gitId = gitId;
            this.notebookName = notebookName;
            this.commitHash = commitHash;
            this.commitTimestamp = commitTimestamp;
        }
        
        /**
         * Returns this so a report can be built and given its error text in one expression.
         */
        public NotebooksReportDTO withMessage(String message) {
            this.message = message;
            return this;
        }
    }

    /**
     * Per-notebook outcomes bucketed by severity; the push and pull flows fill it, merge the
     * buckets across repositories and convert them into InfoMessages.
     */
    public static class NotebooksReportsDTO {
        List<NotebooksReportDTO> successNotebooks = new ArrayList<>();
        List<NotebooksReportDTO> infoNotebooks = new ArrayList<>();
        List<NotebooksReportDTO> warningNotebooks = new ArrayList<>();
        List<NotebooksReportDTO> errorNotebooks = new ArrayList<>();

        /**
         * Used when the push itself fails after local commits were made. Every report gets the
         * same message, overwriting any earlier warning text, and because successNotebooks ends up
         * empty, no new hash is recorded for those notebooks afterwards.
         */
        public void setNotebooksAsInvalid(String errorMessage) {
            // an error has occurred so all the notebooks not already in error are now in error
            for (NotebooksReportDTO reportToConvert : successNotebooks) {
                reportToConvert.message = errorMessage;
                errorNotebooks.add(reportToConvert);
            }
            for (NotebooksReportDTO reportToConvert : infoNotebooks) {
                reportToConvert.message = errorMessage;
                errorNotebooks.add(reportToConvert);
            }
            for (NotebooksReportDTO reportToConvert : warningNotebooks) {
                reportToConvert.message = errorMessage;
                errorNotebooks.add(reportToConvert);
            }
            successNotebooks.clear();
            infoNotebooks.clear();
            warningNotebooks.clear();
        }

        /**
         * Appends the other report's lists without removing duplicates; the other report is left
         * unchanged.
         */
        public void merge(NotebooksReportsDTO otherRapport) {
            successNotebooks.addAll(otherRapport.successNotebooks);
            infoNotebooks.addAll(otherRapport.infoNotebooks);
            warningNotebooks.addAll(otherRapport.warningNotebooks);
            errorNotebooks.addAll(otherRapport.errorNotebooks);
        }

        /**
         * Emits messages in the order error, warning, info, success. Errors and warnings carry the
         * report message as "name\n(gitId):\nmessage"; warnings reuse the push-error code at
         * warning level, while info and success lines show only name and gitId.
         */
        public InfoMessages toPushInfoMessages() {
            InfoMessages infoMessages = new InfoMessages();
            for (NotebooksReportDTO report : errorNotebooks) {
                InfoMessage message = InfoMessage.error(INFO_GIT_PUSH_NOTEBOOK_ERROR, report.notebookName + "\n(" + report.gitId + "):\n" + report.message);
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : warningNotebooks) {
                InfoMessage message = InfoMessage.warning(INFO_GIT_PUSH_NOTEBOOK_ERROR, report.notebookName + "\n(" + report.gitId + "):\n" + report.message);
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : infoNotebooks) {
                InfoMessage message = InfoMessage.info(INFO_GIT_PUSH_NOTEBOOK_NO_MODIFICATION, report.notebookName + "\n(" + report.gitId + ")");
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : successNotebooks) {
                InfoMessage message = InfoMessage.success(INFO_GIT_PUSH_NOTEBOOK_OK, report.notebookName + "\n(" + report.gitId + ")");
                infoMessages.addMessage(message);
            }
            return infoMessages;
        }

        /**
         * Same layout and ordering as toPushInfoMessages, but with the pull message codes.
         */
        public InfoMessages toPullInfoMessages() {
            InfoMessages infoMessages = new InfoMessages();
            for (NotebooksReportDTO report : errorNotebooks) {
                InfoMessage message = InfoMessage.error(INFO_GIT_PULL_NOTEBOOK_ERROR, report.notebookName + "\n(" + report.gitId + "):\n" + report.message);
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : warningNotebooks) {
                InfoMessage message = InfoMessage.warning(INFO_GIT_PULL_NOTEBOOK_ERROR, report.notebookName + "\n(" + report.gitId + "):\n" + report.message);
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : infoNotebooks) {
                InfoMessage message = InfoMessage.info(INFO_GIT_PULL_NOTEBOOK_NO_MODIFICATION, report.notebookName + "\n(" + report.gitId + ")");
                infoMessages.addMessage(message);
            }
            for (NotebooksReportDTO report : successNotebooks) {
                InfoMessage message = InfoMessage.success(INFO_GIT_PULL_NOTEBOOK_OK, report.notebookName + "\n(" + report.gitId + ")");
                infoMessages.addMessage(message);
            }
            return infoMessages;
        }

    }

    /**
     * Pairs a loaded notebook entry with the remote hash the caller saw during the conflict check,
     * so commitBeforePush can detect remote changes made since then.
     */
    public static class NotebookWithRemoteHashFromConflict {
        public JupyterNotebookListEntry notebook;
        public String remoteHashFileDuringConflict;

        public NotebookWithRemoteHashFromConflict(JupyterNotebookListEntry notebook, String remoteHashFileDuringConflict) {
            this.notebook = notebook;
            this.remoteHashFileDuringConflict = remoteHashFileDuringConflict;
        }

    }

    /**
     * Caller-supplied input for a push: a notebook name plus the hash it received from
     * checkConflicts.
     */
    public static class NotebookNameWithRemoteHashFromConflictDTO {
        public String notebookName;
        public String remoteHashFileDuringConflict;

        public NotebookNameWithRemoteHashFromConflictDTO(String notebookName, String remoteHashFileDuringConflict) {
            this.notebookName = notebookName;
            this.remoteHashFileDuringConflict = remoteHashFileDuringConflict;
        }

    }

    /**
     * Reads the given notebook files from a cloned git dir and extracts their metadata.
     * This method is to be called after a {@link GitRemoteCommands#listFiles(String)} otherwise, file to retrieve
     * may not be present.
     * @param gitDir the git dir
     * @param ipynbPaths the list of files to retrieve
     * @return the list of notebooks retrieved
     * @throws IOException in case of any problem
     */
    public List<NotebookImportGitDTO> retrieveNotebooksFromGit(File gitDir, List<String> ipynbPaths) throws IOException {
        // Callers pass the paths listed from the same clone as gitDir (see the javadoc
        // precondition).
        List<NotebookImportGitDTO> notebooks = new ArrayList<>(ipynbPaths.size());

        for (String ipynbPath:ipynbPaths) {
            // Any path containing ".ipynb_checkpoints" is left out of the result entirely.
            if (ipynbPath.contains(".ipynb_checkpoints")) {
                continue;
            }
            // Throws IllegalArgumentException for a path that resolves outside gitDir, which
            // aborts the whole listing.
            File ipynbFile = getFileInGit(gitDir, ipynbPath);
            NotebookSafeForWritingNew notebookObj = null;
            NotebookImportGitDTO notebookImportGitDTO = new NotebookImportGitDTO();
            notebookImportGitDTO.name = FilenameUtils.removeExtension(ipynbFile.getName());

            // The parent directory is taken relative to the clone root, so gitDir/a/b/x.ipynb
            // gives "a/b" (stored as "/a/b") and a root-level file gives "" (stored as "").
            String path = gitDir.toPath().relativize(ipynbFile.getParentFile().toPath()).toString();
            notebookImportGitDTO.path = (path != null && path.length() > 0) ? File.separator + path : "";

            // A read or parse failure is only logged, so the notebook is still returned but stays
            // flagged invalid.
            try(Reader reader = new InputStreamReader(new FileInputStream(ipynbFile), StandardCharsets.UTF_8)) {
                notebookObj = JSON.gson().fromJson(reader, NotebookSafeForWritingNew.class);
            } catch (Exception e) {
                logger.warn("Failed to read Jupyter notebook from file " + ipynbPath);
            }
            if (notebookObj != null) {
                notebookImportGitDTO.isValid = true;
                notebookImportGitDTO.nbFormat = notebookObj.nbformat;
                notebookImportGitDTO.nbFormatMinor = notebookObj.nbformat_minor;
                // Language comes from metadata.kernelspec.language. When that is missing, the
                // notebook is still valid but its language stays null.
                JsonObject kernelSpec = safeGetMetadataJsonObject(notebookObj, "kernelspec");
                if (kernelSpec != null && kernelSpec.has("language")) {
                    notebookImportGitDTO.language = kernelSpec.get("language").getAsString();
                } else {
                    logger.warn("Unable to detect language of notebook " + ipynbPath);
                }
            } else {
                logger.warn("Unable to parse notebook " + ipynbPath + ". It will be flagged as invalid.");
            }
            notebooks.add(notebookImportGitDTO);
        }
        return notebooks;
    }

    /**
     * Resolves a repository-relative path inside the clone and rejects it when its canonical form,
     * with ".." and symlinks resolved, is not under the canonical clone root. Path.startsWith
     * compares whole name elements, so "../x.ipynb" or a sibling folder sharing a name prefix is
     * rejected. A failure to canonicalise is rethrown as UncheckedIOException.
     */
    static File getFileInGit(File gitDir, String ipynbPath) {
        File file = new File(gitDir, ipynbPath);
        try {
            if (!file.getCanonicalFile().toPath().startsWith(gitDir.getCanonicalFile().toPath())) {
                throw new IllegalArgumentException("Path is outside of the git folder: " + ipynbPath);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * Requires that git has already cloned the repository into gitDir. For each requested
     * notebook, a licence check failure throws and stops the batch; a missing file or one with
     * nbformat below 4 is logged and skipped; everything else is returned with a dkuGit reference
     * added. Unlike retrieveNotebooksFromGit, read and parse errors here are not caught.
     */
    public List<PreparedNotebookToImport> prepareImportNotebooks(AuthCtx user, String repository, String login, String password, String ref, File gitDir, List<NotebookImportGitDTO> notebooksToPrepare, GitRemoteCommands git) throws IOException, DKUSecurityException, CodedException {
        List<PreparedNotebookToImport> notebooks = new ArrayList<>(notebooksToPrepare.size());
        for (NotebookImportGitDTO notebook : notebooksToPrepare) {
            service.checkLicenceForLanguage(user, notebook.language);
            File file = getFileInGit(gitDir, notebook.getFullPath());
            if (!file.exists()) {
                logger.warnV("Trying to import a non existing notebook:%s", file.toString());
                continue;
            }
            NotebookSafeForWritingNew notebookObj;

            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                notebookObj = JSON.gson().fromJson(reader, NotebookSafeForWritingNew.class);
            }
            if (notebookObj.nbformat < 4) {
                logger.warn(
                        String.format("Trying to import a notebook:%s with a format: %d not supported", notebook.getFullPath(), notebookObj.nbformat));
                continue;
            }

            GitReference gitReference = new GitReference();
            gitReference.remote = repository;
            gitReference.remoteLogin = login;
            gitReference.remotePassword = password;
            // A blank ref means the clone's current branch is recorded as the checkout.
            gitReference.checkout = StringUtils.isNotBlank(ref) ? ref : git.getCurrentBranch();
            gitReference.remotePath = notebook.getFullPath();
            // Records the hash and last commit time of the file in this clone as the baseline that
            // later conflict checks and pulls compare against.
            if (getFileInGit(gitDir, gitReference.remotePath).exists()) {
                gitReference.lastHash = git.getHashOfFile(notebook.getFullPath());
                gitReference.lastTimestamp = git.getLastCommitTimestamp(notebook.getFullPath());
            }

            JsonObject dkuMetadata = new JsonObject();
            // The reference, including the login and password given here, is stored in notebook
            // metadata only after encryptProjectGitReference has processed it.
            dkuMetadata.add("gitReference", JSON.toJsonObject(gitReferencesService.encryptProjectGitReference(user, gitReference)));
            notebookObj.metadata.add("dkuGit", dkuMetadata);

            // Replaces characters not usable in notebook names; e.g. "my.nb#1" becomes "my_nb_1".
            notebooks.add(new PreparedNotebookToImport(notebook.name.replaceAll("[#\\.\\*/\\\\]", "_"), notebookObj));
        }
        return notebooks;
    }



    /**
     * Each notebook is installed in its own write transaction, so a failure stops the remaining
     * imports while those already committed stay. A null list does nothing.
     */
    public void importNotebooks(AuthCtx user, String projectKey, List<PreparedNotebookToImport> prepareImportNotebooks) throws IOException {
        if (prepareImportNotebooks == null) {
            return;
        }
        StringTransmogrifier st = null;
        for (PreparedNotebookToImport prepareImportNotebook : prepareImportNotebooks) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                // Built once, inside the first transaction, and seeded with the project's existing
                // notebook names (listed with a none auth context). The same instance is then
                // reused for every later name in the loop.
                if (st==null) {
                    st = new StringTransmogrifier();
                    for (JupyterNotebookListEntry e : service.listUnsafe(DSSAuthCtx.newNone(), projectKey)) {
                        st.addAlreadyTransmogrified(e.name);
                    }
                }
                String nbName = st.transmogrify(prepareImportNotebook.name);

                // The notebook is installed and then updated from the same content object, both
                // inside this transaction, before one commit.
                service.installNotebookFromFile(user, projectKey, nbName, null, prepareImportNotebook.notebook);
                service.updateNotebookFromFile(user, projectKey, nbName, prepareImportNotebook.notebook, null);
                t.commitV("Uploaded Jupyter notebook: '%s'", nbName);
            }
        }
    }


    public Map<String, List<JupyterNotebookListEntry>> groupNotebooksByRepository(String projectKey, Collection<String> notebooks) throws IOException {
        HashMap<String, List<JupyterNotebookListEntry>> notebooksPerRepo = new HashMap<>();
        for (String notebookName : notebooks) {
            JupyterNotebookListEntry notebook;
            try (Transaction ignored = transactionService.beginRead()) {
                notebook = service.getMandatory(projectKey, notebookName, true);
            }
            if (notebook.gitReference == null) {
                logger.warn("Trying to push a non git notebook:" + notebookName);
                continue;
            }
            String key = notebook.gitReference.remote + notebook.gitReference.checkout;
            notebooksPerRepo.computeIfAbsent(key, k -> new ArrayList<>()).add(notebook);
        }
        return notebooksPerRepo;
    }

    /**
     * Same grouping as the overload above, but each entry keeps the remote hash the caller
     * received from the conflict check.
     */
    public Map<String, List<NotebookWithRemoteHashFromConflict>> groupNotebooksByRepository(String projectKey, List<NotebookNameWithRemoteHashFromConflictDTO> notebooksWithHash) throws IOException {
        HashMap<String, List<NotebookWithRemoteHashFromConflict>> notebooksWithHashPerRepo = new HashMap<>();
        for (NotebookNameWithRemoteHashFromConflictDTO entry : notebooksWithHash) {
            JupyterNotebookListEntry notebook;
            try (Transaction ignored = transactionService.beginRead()) {
                notebook = service.getMandatory(projectKey, entry.notebookName, true);
            }
            if (notebook.gitReference == null) {
                logger.warn("Trying to push a non git notebook:" + entry.notebookName);
                continue;
            }
            String key = notebook.gitReference.remote + notebook.gitReference.checkout;
            notebooksWithHashPerRepo.computeIfAbsent(key, k -> new ArrayList<>()).add(new NotebookWithRemoteHashFromConflict(notebook, entry.remoteHashFileDuringConflict));
        }
        return notebooksWithHashPerRepo;
    }

    /**
     * @param notebooksPerRepo
     *            the list of notebooks grouped by URL + branch name in a Map<String(URL + branch name), List<JupyterNotebookListEntry>>
     * @param checkForPull if we use to check conflict for pull {@link #pullNotebooks(AuthCtx, String, Map)} or for push {@link #pushNotebooks(AuthCtx, String, Map, String, DKUtils.SmartLogTailBuilder)}
     * @return the notebooks split into non-conflicting, conflicting and no longer on remote
     */
    public NotebooksPushGitDTO checkConflicts(AuthCtx user, Map<String, List<JupyterNotebookListEntry>> notebooksPerRepo, boolean checkForPull) throws CodedException, InterruptedException, UnauthorizedException, IOException, URISyntaxException {
        // Each group is shallow-cloned into its own temporary folder.
        NotebooksPushGitDTO notebookStatus = new NotebooksPushGitDTO();
        for (Entry<String, List<JupyterNotebookListEntry>> entry : notebooksPerRepo.entrySet()) {
            List<JupyterNotebookListEntry> notebookListEntries = entry.getValue();
            if ((notebookListEntries == null) || notebookListEntries.isEmpty()) {
                continue;
            }
            // The temporary folder name combines the URL passed through sanitizeHttpUrls with the
            // branch, plus a timestamp suffix. The folder is deleted when the try block exits.
            String tmpGitFolderName = "jupyter-git-exports-" + sanitizeHttpUrls(entry.getKey());
            try (AutoDelete gitDir = DSSTempUtils.getTempFolder(tmpGitFolderName, String.valueOf(System.currentTimeMillis()))) {
                GitRemoteCommands gitRemote = createGitRemote(gitDir);
                // The first entry's reference supplies the URL, credentials and branch for the
                // whole group, which is valid because every entry shares the same remote +
                // checkout key.
                GitModel.GitReference gitReference = notebookListEntries.get(0).gitReference;
                // The clone only needs history back to the oldest recorded commit time in the
                // group; with no recorded times, getOldestDate returns null.
                gitRemote.shallowClone(user, gitReferencesService.getGitReferenceRemoteURL(user, gitReference), gitReference.checkout,
                        getOldestDate(notebookListEntries));

                // A blank remote hash means noLongerOnRemote. Otherwise, in push mode, a notebook
                // does not conflict when areHashesCorrectForPush accepts its hash. In pull mode it
                // does not conflict when hasNotBeenModifiedAfterGitInteraction holds, whatever the
                // remote hash is, and everything else is conflicting.
                for (JupyterNotebookListEntry listEntry : notebookListEntries) {
                    String remoteHash = gitRemote.getHashOfFile(listEntry.gitReference.remotePath);
                    // The remote name is the last segment of remotePath without ".ipynb"; the hash
                    // seen here is what the caller later passes back for the push.
                    NotebookPushGitDTO notebookToPush = new NotebookPushGitDTO(listEntry.name, getName(listEntry.gitReference.remotePath), listEntry.gitReference.remote, listEntry.gitReference.checkout, listEntry.language, remoteHash);
                    if (StringUtils.isBlank(remoteHash)) {
                        // this occurs when a previously tracked file has been deleted, therefore its hash is blank
                        notebookStatus.noLongerOnRemoteNotebooks.add(notebookToPush);
                    }
                    // note that here we check that hashes are equal or hashes are different but related
                    else if (!checkForPull && areHashesCorrectForPush(gitRemote, listEntry, remoteHash) || (checkForPull && hasNotBeenModifiedAfterGitInteraction(listEntry))) {
                        notebookToPush.selected = true;
                        notebookStatus.nonConflictingNotebooks.add(notebookToPush);
                    } else {
                        notebookStatus.conflictingNotebooks.add(notebookToPush);
                    }
                }
            }
        }
        return notebookStatus;
    }

    /**
     * Single place where git remote command objects are created; being package-private and
     * non-final, it can be overridden in the same package.
     */
    GitRemoteCommands createGitRemote(AutoDelete gitDir) {
        return new GitRemoteCommands(gitDir);
    }

    private boolean areHashesCorrectForPush(GitRemoteCommands gitRemote, JupyterNotebookListEntry listEntry, String remoteHash) throws CodedException {
        // when the hashes differ, accept only if the first commit listed since the last known timestamp
        // is the last known hash
        if (!Objects.equals(listEntry.gitReference.lastHash, remoteHash)) {
            // Example: if the commits listed since the last known time are [A, C] and lastHash is
            // A, the push is accepted. A list with a single commit, or none, is rejected.
            List<String> commits = gitRemote.listCommits(new Date(getLastTimestamp(listEntry)));
            if (commits.size() > 1) {
                return Objects.equals(commits.get(0), listEntry.gitReference.lastHash);
            }
            return false;
        }
        return true;
    }

    /**
     * Finds the earliest known lastTimestamp as the shallow-clone cutoff. Entries without one map
     * to Long.MAX_VALUE and so drop out of the minimum; e.g. times 1000, 5000 and unknown give
     * Date(1000). An empty list, or one where no time is known, gives null.
     */
    private Date getOldestDateForNotebooksWithHash(List<NotebookWithRemoteHashFromConflict> notebookListEntries) {
        Long oldestTimestamp = Long.MAX_VALUE;
        if (!notebookListEntries.isEmpty()) {
            oldestTimestamp = notebookListEntries.stream().map(n -> getLastTimestamp(n.notebook)).min(Long::compareTo).orElse(Long.MAX_VALUE);
        }
        if (oldestTimestamp != Long.MAX_VALUE) {
            return new Date(oldestTimestamp);
        }
        return null;
    }

    /**
     * Same computation as getOldestDateForNotebooksWithHash, for plain notebook entries.
     */
    private Date getOldestDate(List<JupyterNotebookListEntry> notebookListEntries) {
        Long oldestTimestamp = Long.MAX_VALUE;
        if (!notebookListEntries.isEmpty()) {
            oldestTimestamp = notebookListEntries.stream().map(this::getLastTimestamp).min(Long::compareTo).orElse(Long.MAX_VALUE);
        }
        if (oldestTimestamp != Long.MAX_VALUE) {
            return new Date(oldestTimestamp);
        }
        return null;
    }

    /**
     * Long.MAX_VALUE stands for "no recorded commit time" for a null entry, reference or
     * timestamp.
     */
    private Long getLastTimestamp(JupyterNotebookListEntry entry) {
        if (entry != null && entry.gitReference != null && entry.gitReference.lastTimestamp != null) {
            return entry.gitReference.lastTimestamp;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Pushes each repository group separately and merges their reports; the map keys are not used,
     * since each group's first entry supplies the reference.
     */
    public InfoMessages pushNotebooks(AuthCtx user, String projectKey,
            Map<String, List<NotebookWithRemoteHashFromConflict>> notebooksPerRepoWithHash, String commitMessage,
            SmartLogTailBuilder logTailBuilder)
            throws CodedException, InterruptedException, UnauthorizedException, IOException, GitAPIException, URISyntaxException {
        NotebooksReportsDTO outputs = new NotebooksReportsDTO();
        for (List<NotebookWithRemoteHashFromConflict> notebookListEntries : notebooksPerRepoWithHash.values()) {
            if (notebookListEntries == null || notebookListEntries.isEmpty()) {
                continue;
            }

            GitReference gitReference = notebookListEntries.get(0).notebook.gitReference;
            NotebooksReportsDTO pushReport = pushAllNotebooksIntoAGit(user, notebookListEntries, gitReference, projectKey, commitMessage, logTailBuilder);
            outputs.merge(pushReport);
        }
        return outputs.toPushInfoMessages();
    }

    private NotebooksReportsDTO pushAllNotebooksIntoAGit(AuthCtx user, List<NotebookWithRemoteHashFromConflict> notebookListEntries,
            GitReference gitReference, String projectKey, String commitMessage, SmartLogTailBuilder logTailBuilder) throws CodedException,
                InterruptedException, UnauthorizedException, IOException, GitAPIException, URISyntaxException {
        // Unlike checkConflicts, this folder name joins the sanitised remote and the checkout
        // directly.
        String tmpGitFolderName = "jupyter-git-exports-" + sanitizeHttpUrls(gitReference.remote) + gitReference.checkout;
        try (AutoDelete gitDir = DSSTempUtils.getTempFolder(tmpGitFolderName, String.valueOf(System.currentTimeMillis()))) {
            GitRemoteCommands gitRemote = createGitRemote(gitDir);
            gitRemote.shallowClone(user, gitReferencesService.getGitReferenceRemoteURL(user, gitReference), gitReference.checkout,
                    getOldestDateForNotebooksWithHash(notebookListEntries));
            // Label used as gitId in every report from this push.
            String gitName = sanitizeHttpUrls(gitReference.remote) + "-" + gitReference.checkout;

            // Each notebook gets its own local commit in the clone; the push below runs only if at
            // least one notebook produced a commit.
            NotebooksReportsDTO notebooksPushReportsDTO = commitBeforePush(notebookListEntries, projectKey, gitDir, user, gitName, commitMessage,
                    gitRemote);
            if (!notebooksPushReportsDTO.successNotebooks.isEmpty()) {
                GitCommandResult pushResult = gitRemote.pushWithLogTail(user, "origin", gitReference.checkout, false, logTailBuilder);
                if (!pushResult.commandSucceeded) {
                    // A failed push turns every report into an error carrying the command's report
                    // text, which also empties successNotebooks.
                    notebooksPushReportsDTO.setNotebooksAsInvalid(pushResult.messages.report());
                }
                // Collectors.toMap throws IllegalStateException if two entries in the group share
                // a notebook name.
                Map<String, JupyterNotebookListEntry> notebooksMap = notebookListEntries.stream()
                        .collect(Collectors.toMap(n -> n.notebook.name, n -> n.notebook));
                // Stores the new commit hash and time for each notebook that is still marked
                // successful, all in one transaction. After a failed push the list is empty, so
                // the transaction commits with no updates.
                try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(user)) {
                    for (NotebooksReportDTO successNotebook : notebooksPushReportsDTO.successNotebooks) {
                        JupyterNotebookListEntry listEntry = notebooksMap.getOrDefault(successNotebook.notebookName, null);
                        if (listEntry != null) {
                            service.updateGitInformation(user, listEntry, successNotebook.commitHash, successNotebook.commitTimestamp);
                        }
                    }
                    rwTransaction.commit("Updated hashes after push to remote");
                }
            }
            return notebooksPushReportsDTO;
        }
    }

    /**
     * For each repository group, this makes a full shallow clone of the branch with no date cutoff
     * and overwrites each local notebook with the remote file. It also records the remote hash and
     * last commit time. The merged per-notebook results are returned as pull messages.
     */
    public InfoMessages pullNotebooks(AuthCtx user, String projectKey, Map<String, List<JupyterNotebookListEntry>> notebooksPerRepo) throws IOException, InterruptedException, CodedException, UnauthorizedException, URISyntaxException {
        NotebooksReportsDTO outputs = new NotebooksReportsDTO();
        for (Entry<String, List<JupyterNotebookListEntry>> entry : notebooksPerRepo.entrySet()) {
            List<JupyterNotebookListEntry> notebookListEntries = entry.getValue();
            if (notebookListEntries == null || notebookListEntries.isEmpty()) {
                continue;
            }

            GitReference gitReference = notebookListEntries.get(0).gitReference;
            NotebooksReportsDTO gitOutputs = new NotebooksReportsDTO();
            String tmpGitFolderName = "jupyter-git-pull-" + sanitizeHttpUrls(entry.getKey());
            try (AutoDelete gitDir = DSSTempUtils.getTempFolder(tmpGitFolderName, String.valueOf(System.currentTimeMillis()))) {
                GitRemoteCommands gitRemote = createGitRemote(gitDir);
                gitRemote.shallowClone(user, gitReferencesService.getGitReferenceRemoteURL(user, gitReference), gitReference.checkout);
                String gitName = sanitizeHttpUrls(gitReference.remote) + "-" + gitReference.checkout;

                for (JupyterNotebookListEntry listEntry : notebookListEntries) {
                    File fileInGit = getFileInGit(gitDir, listEntry.gitReference.remotePath);
                    // A notebook whose file is gone from the remote becomes a warning, and the
                    // local notebook is left untouched.
                    if (!fileInGit.exists()) {
                        logger.warnV("Trying to pull:%s that does not exist anymore on the remote", listEntry.gitReference.remotePath);
                        gitOutputs.warningNotebooks.add(createMessageNotebookNotExists(listEntry.name, gitName));
                        continue;
                    }

                    // Parsing and hash lookups run outside the per-notebook try, so an exception
                    // here propagates and aborts this and all later groups.
                    NotebookSafeForWritingNew notebookSafeForWritingNew = JSON.parseFile(fileInGit,
                            NotebookSafeForWritingNew.class);
                    String remoteHash = gitRemote.getHashOfFile(listEntry.gitReference.remotePath);
                    Long commitTimestamp = gitRemote.getLastCommitTimestamp(listEntry.gitReference.remotePath);
                    // Content and git information are updated in one transaction per notebook; any
                    // exception inside becomes an error report for that notebook only.
                    try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(user)) {
                        service.updateNotebookFromFile(user, projectKey, listEntry.name, notebookSafeForWritingNew, null);
                        service.updateGitInformation(user, listEntry, remoteHash, commitTimestamp);
                        rwTransaction.commitV("%s updated from:%s to:%s", listEntry.name, listEntry.gitReference.lastHash, remoteHash);
                        gitOutputs.successNotebooks.add(new NotebooksReportDTO(gitName, listEntry.name));
                    } catch (Exception e) {
                        // A failure is reported as an error for this notebook only, using this
                        // exception's message. The loop then continues with the next notebook.
                        gitOutputs.errorNotebooks.add(new NotebooksReportDTO(gitName, listEntry.name).withMessage(e.getMessage()));
                    }
                }
            }
            outputs.merge(gitOutputs);
        }
        return outputs.toPullInfoMessages();
    }

    public void editGitNotebookReference(AuthCtx user, String projectKey, String notebook, GitReference gitReference) throws IOException, InterruptedException, CodedException, UnauthorizedException {
        // The remote path must name the notebook file itself; other paths are rejected through
        // ErrorContext.check before anything is stored.
        ErrorContext.check(gitReference.remotePath.endsWith(".ipynb"), "remotePath must contains the name of the notebook ending with .ipynb");
        if (StringUtils.isBlank(gitReference.checkout)) {
            // A blank checkout defaults to "master".
            gitReference.checkout = "master";
        }
        // Only one leading '/' is removed, so the stored path stays relative to the repository
        // root, as getFileInGit expects.
        if (gitReference.remotePath.startsWith("/")) {
            gitReference.remotePath = gitReference.remotePath.substring(1);
        }

        // Clearing the baseline means the reference no longer records any previous hash or commit
        // time; getOldestDate then treats this notebook's time as unknown.
        gitReference.lastTimestamp = null;
        gitReference.lastHash = null;
        try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(user)) {
            JupyterNotebookListEntry listEntry = service.getMandatory(projectKey, notebook, true);
            service.updateGitInformation(user, listEntry, gitReference);
            rwTransaction.commitV("Update git reference of the notebook:%s", notebook);
        }
    }

    public void unlinkGitNotebookReference(AuthCtx user, String projectKey, String notebook) throws IOException {
        try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(user)) {
            // The entry is loaded together with its git information, and that information is
            // removed inside this write transaction.
            JupyterNotebookListEntry listEntry = service.getOrNullWithGitInformation(projectKey, notebook);
            service.unlinkGitInformation(user, listEntry);
            rwTransaction.commitV("Remove git reference of the notebook:%s", notebook);
        }
    }

    /**
     * Runs grouping and then checkConflicts on a future thread owned by the given user and returns
     * the future's response handle; checkForPull selects the pull or push criteria.
     */
    public FutureResponse<NotebooksPushGitDTO> checkConflictsAsync(AuthCtx user, String projectKey, List<String> notebooks, boolean checkForPull)
            throws Exception {
        SimpleFutureThread<JupyterGitService.NotebooksPushGitDTO> futureConflictsChecksThread = new SimpleFutureThread<JupyterGitService.NotebooksPushGitDTO>(
                user) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("check_conflicts_notebooks", "Checks conflicts for notebooks");
            }

            @Override
            protected JupyterGitService.NotebooksPushGitDTO compute() throws Exception {
                Map<String, List<JupyterNotebookListEntry>> notebooksByRepository = groupNotebooksByRepository(projectKey, notebooks);
                return checkConflicts(owner, notebooksByRepository, checkForPull);
            }
        };
        return futureService.runFuture(futureConflictsChecksThread, 50, new TypeToken<FutureResponse<JupyterGitService.NotebooksPushGitDTO>>() {
        });
    }

    /**
     * Clones ref of the given repository into a temporary folder, lists "*.ipynb" files and parses
     * their metadata. The folder is deleted when compute returns, so the result holds only paths
     * and metadata, not file contents.
     */
    public FutureResponse<List<NotebookImportGitDTO>> listNotebooksFromGitAsync(AuthCtx user, String repository, String login, String password, String ref) throws Exception {
        SimpleFutureThread<List<JupyterGitService.NotebookImportGitDTO>> futureListNotebooksThread = new SimpleFutureThread<List<JupyterGitService.NotebookImportGitDTO>>(
                user) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("list_git_notebooks", "List notebooks on remote git");
            }

            @Override
            protected List<JupyterGitService.NotebookImportGitDTO> compute() throws Exception {
                try (AutoDelete gitDir = DSSTempUtils.getTempFolder("jupyter-git-list", Long.toString(System.currentTimeMillis()))) {
                    GitRemoteCommands git = createGitRemote(gitDir);
                    String repositoryUrl = gitReferencesService.mkRemoteURL(user, repository, login, password);
                    git.shallowClone(owner, repositoryUrl, ref);
                    List<String> ipynbFiles;
                    ipynbFiles = git.listFiles("*.ipynb");
                    return retrieveNotebooksFromGit(gitDir, ipynbFiles);
                }
            }
        };
        return futureService.runFuture(futureListNotebooksThread, 50, new TypeToken<FutureResponse<List<JupyterGitService.NotebookImportGitDTO>>>() {
        });
    }

    /**
     * Cloning, preparing and importing all happen while the temporary clone exists, because
     * prepareImportNotebooks reads the notebook files from that folder.
     */
    public FutureResponse<Void> importNotebooksAsync(AuthCtx user, String projectKey, String repository, String login, String password, String ref, List<NotebookImportGitDTO> notebooks) throws Exception {
        SimpleFutureThread<Void> futureImportNotebooksThread = new SimpleFutureThread<Void>(user) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("import_git_notebooks", "Import notebooks from a remote git");
            }

            @Override
            protected Void compute() throws Exception {
                try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("jupyter-git-imports", Long.toString(System.currentTimeMillis()))) {
                    GitRemoteCommands git = createGitRemote(tmpDir);
                    git.shallowClone(owner, gitReferencesService.mkRemoteURL(user, repository, login, password), ref);
                    List<PreparedNotebookToImport> preparedNotebookToImports = prepareImportNotebooks(owner, repository, login, password, ref, tmpDir, notebooks, git);
                    importNotebooks(owner, projectKey, preparedNotebookToImports);
                }
                return null;
            }
        };
        return futureService.runFuture(futureImportNotebooksThread, 50, new TypeToken<FutureResponse<Void>>() {
        });
    }

    /**
     * Groups notebooks by repository and pushes them on a future thread; the caller should pass
     * hashes obtained from checkConflictsAsync for the same notebooks.
     */
    public FutureResponse<InfoMessages> pushNotebooksAsync(AuthCtx user, String projectKey, List<NotebookNameWithRemoteHashFromConflictDTO> notebooksWithHash, String message) throws Exception {

        SimpleFutureThread<InfoMessages> futurePushNotebooksThread = new SimpleFutureThread<InfoMessages>(user) {
            // Filled by pushWithLogTail during the push; getLog returns whatever tail it has
            // collected so far for this job.
            SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("push_git_notebooks", "Push notebooks to a remote git");
            }

            @Override
            protected InfoMessages compute() throws Exception {
                Map<String, List<NotebookWithRemoteHashFromConflict>> notebooksPerRepoWithHash = groupNotebooksByRepository(projectKey, notebooksWithHash);
                return pushNotebooks(owner, projectKey, notebooksPerRepoWithHash, message, logTailBuilder);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        };
        return futureService.runFuture(futurePushNotebooksThread, 50, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    public FutureResponse<InfoMessages> pullNotebooksAsync(AuthCtx user, String projectKey, List<String> notebooks) throws Exception {
        SimpleFutureThread<InfoMessages> futurePullNotebooksThread = new SimpleFutureThread<InfoMessages>(user) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("pull_git_notebooks", "Pull notebooks from a remote git");
            }

            @Override
            protected InfoMessages compute() throws Exception {
                Map<String, List<JupyterNotebookListEntry>> notebooksPerRepo = groupNotebooksByRepository(projectKey, notebooks);
                return pullNotebooks(owner, projectKey, notebooksPerRepo);
            }
        };
        return futureService.runFuture(futurePullNotebooksThread, 50, new TypeToken<FutureResponse<InfoMessages>>() {
        });
    }

    /**
     * Writes each local notebook into the clone and commits it separately, without pushing. If the
     * file already exists remotely, its current hash must equal the hash captured during the
     * conflict check, otherwise that notebook is reported as an error and skipped. A file absent
     * from the clone is created and committed with no hash check.
     */
    @VisibleForTesting
    NotebooksReportsDTO commitBeforePush(List<NotebookWithRemoteHashFromConflict> notebookListEntries, String projectKey, File gitDir, AuthCtx user, String gitName, String commitMessage, GitRemoteCommands gitRemoteCommands) throws IOException, GitAPIException, CodedException {
        NotebooksReportsDTO notebooksPushReportsDTO = new NotebooksReportsDTO();
        GitAuthor gitAuthor = new GitAuthor(user);
        for (NotebookWithRemoteHashFromConflict listEntry : notebookListEntries) {
            File fileInGit = getFileInGit(gitDir, listEntry.notebook.gitReference.remotePath);
            if (fileInGit.exists()) {
                String hashOfFile = gitRemoteCommands.getHashOfFile(fileInGit.getPath());
                if (!Objects.equals(hashOfFile, listEntry.remoteHashFileDuringConflict)) {
                    notebooksPushReportsDTO.errorNotebooks.add(new NotebooksReportDTO(gitName, listEntry.notebook.name).withMessage("The remote file has changed since you have checked the conflict, please try again"));
                    continue;
                }
            }
            // The notebook file is resolved through the transaction service, copied over the
            // clone's file, and then has its git information removed so the dkuGit reference is
            // not committed.
            File file = transactionService.resolve(service.getNotebookFile(projectKey, listEntry.notebook.name));
            FileUtils.copyFile(file, fileInGit);
            service.removeGitInformation(fileInGit);
            // A null commit means the file matched the committed content, so the notebook is
            // reported as info instead of success.
            RevCommit commit = commitToGit(gitAuthor, fileInGit, gitDir, commitMessage);
            if (commit != null) {
                // Commit time is in seconds and is widened unsigned, then converted to
                // milliseconds; e.g. 1234 becomes 1234000.
                notebooksPushReportsDTO.successNotebooks.add(new NotebooksReportDTO(gitName, listEntry.notebook.name, commit.getName(), Integer.toUnsignedLong(commit.getCommitTime()) * 1000L));
            } else {
                notebooksPushReportsDTO.infoNotebooks.add(createMessageNotebookWithoutChanges(listEntry.notebook.name, gitName));
            }
        }
        return notebooksPushReportsDTO;
    }

    /**
     * Warning report for a notebook whose remote file is missing; its message is shown by the
     * InfoMessages conversion.
     */
    private NotebooksReportDTO createMessageNotebookNotExists(String notebookName, String gitName) {
        NotebooksReportDTO notebooksReportDTO = new NotebooksReportDTO();
        notebooksReportDTO.notebookName = notebookName;
        notebooksReportDTO.message = "File does not exist anymore on the remote git";
        notebooksReportDTO.gitId = gitName;
        return notebooksReportDTO;
    }

    /**
     * Info report with no message; the InfoMessages conversion prints only name and gitId for info
     * entries.
     */
    private NotebooksReportDTO createMessageNotebookWithoutChanges(String notebookName, String gitName) {
        NotebooksReportDTO notebooksReportDTO = new NotebooksReportDTO();
        notebooksReportDTO.notebookName = notebookName;
        notebooksReportDTO.gitId = gitName;
        return notebooksReportDTO;
    }

    /**
     * Commits one file in the clone at gitDir. A blank message becomes "Update %filename%", and
     * %filename% (file name with extension) and %author% (author.name) are substituted; e.g. "Push
     * %filename%" for a.ipynb gives "Push a.ipynb". Returns null and commits nothing when the file
     * has no staged change.
     */
    @VisibleForTesting
    static RevCommit commitToGit(GitAuthor author, File fileInGit, File gitDir, String message) throws GitAPIException, IOException {
        CommitMessagePlaceholders commitMessagePlaceholders = new CommitMessagePlaceholders()
                .withPlaceHolder("%filename%", fileInGit.getName())
                .withPlaceHolder("%author%", author.name);
        String commitMessage = commitMessagePlaceholders.getCommitMessage(StringUtils.isBlank(message) ? "Update %filename%" : message);

        try (
                Git git = Git.open(gitDir);
        ) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
            // Symlinks and hooks are disabled through GitLocalCommands before any add or commit
            // runs in the cloned repository.
            gitLocalCommands.disableSymlinksIfNeeded();
            gitLocalCommands.disableHooksIfNeeded();
            // JGit expects a path relative to the repository root, so the file is relativised
            // against gitDir.
            String pattern = gitDir.toPath().relativize(fileInGit.toPath()).toString();
            git.add().addFilepattern(pattern).call();
            Status status = git.status().addPath(pattern).call();
            // Only this path is examined: no modification and no new file means its content equals
            // the committed version.
            if (status.getChanged().isEmpty() && status.getAdded().isEmpty()) {
                return null;
            }
            CommitCommand commit = JGitCommitUtils.prepareCommit(git, author, commitMessage);
            return commit.call();
        }
    }

    /**
     * A notebook counts as unmodified when its last modification is at most 1000 ms after the last
     * git interaction; e.g. 5500 against 5000 is true, while 6200 against 5000 is false. A
     * modification time earlier than the interaction also counts as unmodified.
     */
    private static boolean hasNotBeenModifiedAfterGitInteraction(JupyterNotebookListEntry listEntry) {
        return (listEntry.lastModifiedOn - listEntry.lastGitInteraction) <= 1000;
    }

    /**
     * Returns the file name with every ".ipynb" occurrence removed, not just the suffix; e.g.
     * "dir/nb.ipynb" gives "nb".
     */
    private static String getName(String remotePath) {
        File file = new File(remotePath);
        return file.getName().replace(NOTEBOOK_EXTENSION, "");
    }

}
