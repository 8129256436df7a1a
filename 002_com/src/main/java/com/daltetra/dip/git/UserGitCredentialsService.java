package com.daltetra.dip.git;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO.GitEnforcedConfigurationRule;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.security.model.ICredentialsService.CredentialType;
import com.daltetra.dip.security.model.ICredentialsService.SSHCredential;
import com.daltetra.dip.security.model.ICredentialsService.StoredCredential;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitRemoteProcess;
import com.daltetra.dip.transactions.git.cli.GitConfigurationRulesHelper;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.JGitWrapper;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.transactions.git.GitCodes.ERR_GIT_SSH_FORMAT;
import static com.daltetra.dip.transactions.git.GitCodes.ERR_GIT_TEST_CREDENTIAL_FAILED;

/**
 * This service resolves the SSH credentials stored for a user and tests them against Git
 * repositories. It checks read access with a shallow clone and write access with a dry-run push.
 */
@Service
public class UserGitCredentialsService implements GitCredentialsService {

    private static final DKULogger logger = DKULogger.getLogger("dku.credentials");

    @FunctionalInterface
    private interface GitCommandExecutor {
        void execute(File tmpDir, List<String> command) throws CodedException;
    }

    @FunctionalInterface
    private interface GitConfigExecutor {
        void executeConfigCommand(String configKey, String configValue) throws CodedException;
    }

    @FunctionalInterface
    private interface GitIdentityConfigurator {
        void configure(File repoDir, GitAccessTestResult result) throws CodedException;
    }

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Autowired
    private TransactionService transactionService;


    @Override
    public List<SSHCredential> getUserGitCredentialsForRepo(AuthCtx user, String repository) throws IOException {
        // An unknown user gets an empty list instead of an error.
        UsersDAO.User currentUser = usersDAO.getUserIgnoreCaseOrNull(user.getIdentifier());
        return currentUser == null
            ? Collections.emptyList()
            : currentUser.credentials.entrySet().stream()
                .filter(e -> e.getValue().type == CredentialType.SSH)
                .filter(e -> matchesRepositoryWhitelist(e.getKey(), e.getValue().gitReposWhitelistRegex, repository))
                .sorted(Comparator.comparingInt(e -> e.getValue().order))
                .map(e -> {
                    // Both secrets are decrypted here, even for keys that a later step may drop.
                    SSHCredential ssh = toSSHCredentials(user, e.getValue());
                    ssh.setKeyname(e.getKey());
                    return ssh;
                })
                .toList();
    }

    /**
     * Decides whether a key may be used for a repository, based on the key's whitelist regex.
     */
    private static boolean matchesRepositoryWhitelist(
        @NonNull String sshKeyName,
        @Nullable String whitelistRegex,
        @NonNull String repository
    ) {
        // A null or empty whitelist accepts every repository.
        if (StringUtils.isEmpty(whitelistRegex)) {
            // No whitelist, allow all repositories
            return true;
        }

        try {
            // String.matches must match the whole URL, not a substring. For example,
            // "git@host:team/.*" accepts "git@host:team/app.git", but "team/.*" does not.
            return repository.matches(whitelistRegex);
        } catch (PatternSyntaxException ignored) {
            logger.warnV("Ignoring SSH key '%s' because its Git repository whitelist is invalid", sshKeyName);
            return false;
        }
    }

    /**
     * The private key and the passphrase are decrypted separately. Each decryption context is
     * tagged with the key fingerprint and the field name.
     */
    public SSHCredential toSSHCredentials(AuthCtx user, StoredCredential storedCredential) {
        String fingerprint = storedCredential.generateFingerprint();
        return new SSHCredential(
            storedCredential.order,
            storedCredential.sshPublicKey,
            passwordEncryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(user).user(user.getIdentifier()).property("fingerprint", fingerprint).field("SSH private key").build(), storedCredential.sshPrivateKey),
            passwordEncryptionService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN).authCtx(user).user(user.getIdentifier()).property("fingerprint", fingerprint).field("SSH passphrase").build(), storedCredential.sshPassphrase),
            storedCredential.gitReposWhitelistRegex
        );
    }

    /**
     * Validates the SSH credentials of the currently logged-in user against a list of
     * Git repositories.
     * <p>
     * The method performs two validations for each repository:
     * <ul>
     *   <li><strong>Read Access Check:</strong> By performing a shallow clone, which
     *       uses the SSH key defined in the credentials.</li>
     *   <li><strong>Write Access Check:</strong> By committing a test file on a
     *       temporary, unique branch and performing a "push dry-run". This ensures no
     *       changes are actually made to the repository.</li>
     * </ul>
     * <p>
     * The results for each repository and each corresponding credential are aggregated into a final list.
     *
     * @param authCtx the authentication context of the logged-in user.
     * @param repositories the Git repositories to be tested.
     * @return a list of result objects, one for each repository. Each object contains
     *         the detailed results for each keyname tested.
     *
     */
    @Override
    public List<GitRepositoryTestResult> testSSHCredentialWithGitRepositories(AuthCtx authCtx, List<String> repositories) {

        UsersDAO.User currentUser;
        // The read transaction covers only the user lookup. The Git tests after it run without
        // one. An unknown user throws IllegalArgumentException before any repository is tested.
        try(Transaction t = transactionService.beginRead()) {
            currentUser = usersDAO.getUserIgnoreCaseOrNull(authCtx.getIdentifier());
            if (currentUser == null) {
                throw new IllegalArgumentException("User not found: " + authCtx.getIdentifier());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch user credentials", e);
        }

        List<GitRepositoryTestResult> allResults = new ArrayList<>();

        // Duplicate repositories are tested once, and first-seen order is kept. The list holds one
        // result per distinct repository.
        for (String repo : repositories.stream().distinct().toList()) {
            allResults.add(testSingleRepository(authCtx, currentUser, repo));
        }

        return allResults;
    }

    /**
     * Validates that the given SSH private key is accepted by the ssh-agent.
     * <p>
     * This method ensures that the key is in a valid format (supported by ssh-agent)
     * and can be added using the provided passphrase.
     *
     * @param privateKey    the SSH private key contents
     * @param sshPassphrase the passphrase associated with the SSH key, or {@code null} if none
     * @return {@code true} if the SSH key is accepted by ssh-agent
     * @throws CodedException if the key is not accepted, the ssh-agent cannot be started,
     *                        or an I/O or interruption error occurs during validation
     */
    @Override
    public boolean verifySSHKeyFormat(String privateKey, String sshPassphrase) throws CodedException {
        // Both values stay null until the agent output has been parsed. The finally block kills
        // the agent only when both are set.
        String sshAgentPid = null;
        String sshAuthSock = null;

        try {
            GitRemoteCommands.ExecResult startResult = GitRemoteCommands.startSshAgent();
            if (startResult.rv != 0) {
                String detail = (startResult.err != null && !startResult.err.isBlank())
                    ? startResult.err.trim()
                    : null;

                String reason = (detail != null)
                    ? "Failed to start ssh-agent: " + detail
                    : "Failed to start ssh-agent";

                throw new CodedException(ERR_GIT_SSH_FORMAT, reason);
            }

            Map<String, String> agentEnv = GitRemoteCommands.parseSshAgentEnv(startResult);
            sshAgentPid = agentEnv.get("SSH_AGENT_PID");
            sshAuthSock = agentEnv.get("SSH_AUTH_SOCK");

            // Without both variables, addKeyToAgent cannot reach the agent, and the agent cannot
            // be stopped afterwards.
            if (sshAgentPid == null || sshAuthSock == null) {
                throw new CodedException(
                    ERR_GIT_SSH_FORMAT,
                    "ssh-agent started but did not return required environment variables"
                );
            }

            GitRemoteCommands.ExecResult addResult =
                GitRemoteCommands.addKeyToAgent(privateKey, sshPassphrase, sshAuthSock);

            if (addResult.rv != 0) {
                String detail = (addResult.err != null && !addResult.err.isBlank())
                    ? addResult.err.trim()
                    : null;

                String reason = (detail != null)
                    ? "SSH key rejected by ssh-agent: " + detail
                    : "SSH key rejected by ssh-agent";

                throw new CodedException(ERR_GIT_SSH_FORMAT, reason);
            }
            // Success is the only return path. Every rejection is reported as a CodedException
            // with ERR_GIT_SSH_FORMAT.
            return true;

        } catch (IOException e) {
            throw new CodedException(ERR_GIT_SSH_FORMAT, "I/O error while validating SSH key: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is thrown, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new CodedException(ERR_GIT_SSH_FORMAT, "SSH key validation interrupted");
        } finally {
            // Always clean up the ssh-agent process
            if (sshAgentPid != null && sshAuthSock != null) {
                try {
                    // ssh-agent -k finds the agent to stop through SSH_AGENT_PID in its
                    // environment.
                    ProcessBuilder kill = new ProcessBuilder("ssh-agent", "-k");
                    kill.environment().put("SSH_AGENT_PID", sshAgentPid);
                    kill.environment().put("SSH_AUTH_SOCK", sshAuthSock);
                    kill.start().waitFor();
                } catch (Exception ignored) {
                    // Cleanup failure is not blocking
                }
            }
        }
    }

    /**
     * Processes a single Git repository by testing access with the user's credentials.
     * First, checks for per-user SSH key restrictions in the repository rules.
     * If allowed, it then attempts read and write access checks using all matched SSH keys.
     * Finally, it tests access using the default DSS keys defined for the repository.
     *
     * @param authCtx     The authentication context containing the logged in user information.
     * @param currentUser The user object containing their stored Git credentials.
     * @param repo        The URI of the Git repository to test.
     * @return A GitRepositoryTestResult object containing the aggregated results for the repository,
     *         including any blocking rule messages or access test details.
     */
    private GitRepositoryTestResult testSingleRepository(
        AuthCtx authCtx,
        UsersDAO.User currentUser,
        String repo
    ) {
        GitRepositoryTestResult repoResult = new GitRepositoryTestResult(repo);

        // Check whether the Git rules allow per-user SSH keys for this repository
        try {
            // Repositories given as absolute local paths skip the per-user-key rule check.
            // Everything else must match a Git rule, or an UnauthorizedException is thrown.
            if (!repo.startsWith("/")) {
                GitEnforcedConfigurationRule rule =  GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, repo);
                if (rule.isPerUserSSHKeysDisabled()) {
                    repoResult.setBlockedByRules(true);
                    repoResult.setBlockedMessage(
                        "Per-user SSH keys are not allowed for this repository. "
                        + "Please contact your administrator to update Git rules in General Settings."
                    );
                    repoResult.setOverallSuccess(false);
                    return repoResult;
                }
            }
        } catch (UnauthorizedException e) {
            // The rule lookup refused the repository outright. It is reported as blocked, and no
            // key is tried.
            repoResult.setBlockedByRules(true);
            repoResult.setBlockedMessage("Access to Git is forbidden for repository '" + repo + "': "
                + e.getMessage());
            repoResult.setOverallSuccess(false);
            return repoResult;
        }

        // 1. Filter SSH keys by regex and track skipped ones
        List<SSHCredential> matchedKeys = new ArrayList<>();
        List<SSHCredential> skippedKeys = new ArrayList<>();

        // All SSH credentials are decrypted and sorted by their order field before being split.
        // Matched and skipped keys therefore keep that order.
        List<SSHCredential> allSSHCredentials = currentUser.credentials.entrySet().stream()
            .filter(e -> e.getValue().type == CredentialType.SSH)
            .sorted(Comparator.comparingInt(e -> e.getValue().order))
            .map(e -> {
                SSHCredential ssh = toSSHCredentials(authCtx, e.getValue());
                ssh.setKeyname(e.getKey());
                return ssh;
            })
            .toList();
        for (SSHCredential ssh : allSSHCredentials) {
            if (matchesRepositoryWhitelist(ssh.getKeyname(), ssh.gitReposWhitelistRegex, repo)) {
                matchedKeys.add(ssh);
            } else {
                skippedKeys.add(ssh);
            }
        }

        // Add skipped entries to result
        for (SSHCredential skipped : skippedKeys) {
            // Keys rejected by the whitelist are still listed, marked as skipped, so the user can
            // see why they were not tried.
            GitAccessTestResult r = new GitAccessTestResult(skipped.getKeyname(), repo);
            r.setSkippedByRegex(true);
            r.setMessage("Skipped: does not match repo whitelist");
            r.log("Credential skipped due to regex mismatch");
            repoResult.addResult(r);
        }

        // 2. If no matched keys, then the process fails
        if (matchedKeys.isEmpty()) {
            repoResult.setOverallSuccess(false);
            return repoResult;
        }

        // 3. Perform access tests
        List<GitAccessTestResult> accessResults = testGitAccessForRepo(authCtx, repo, matchedKeys);
        repoResult.addResults(accessResults);

        // Overall success depends only on the test run with the default DSS keys. The per-key
        // results added just above are reported, but they never change this flag. This step is
        // reached only when at least one user key matched the whitelist.
        repoResult.defaultKeys = testGitAccessForRepoWithAllKeysAndDefaultKeys(authCtx, repo);
        // 4. Set overall success based on the default keys result
        boolean success = repoResult.defaultKeys.isReadAccessOk() && repoResult.defaultKeys.isWriteAccessOk();
        repoResult.setOverallSuccess(success);

        return repoResult;
    }

    /**
     * Tests read and write access to a Git repository using a list of SSH credentials.
     *
     * Workflow:
     * 1. Enforce global Git rules for the repository.
     * 2. Perform a shallow clone (--depth 1) to verify read access.
     * 3. Configure a local git identity for write operations.
     * 4. Create a temporary test branch, add a file, commit, and perform a dry-run push
     *    to verify write access without affecting the remote repository.
     * 5. Cleanup the temporary directory.
     *
     * @param authCtx Authentication context of the logged-in user.
     * @param repo SSH URL of the Git repository to test.
     * @param matchedKeys List of SSH credentials to test against the repository.
     * @return List of GitAccessTestResult objects, one per credential.
     */
    private List<GitAccessTestResult> testGitAccessForRepo(
        AuthCtx authCtx,
        String repo,
        List<SSHCredential> matchedKeys
    ) {
        List<GitAccessTestResult> results = new ArrayList<>();

        // Generate a unique branch prefix for test isolation
        String branchPrefix = "test-access-" + UUID.randomUUID().toString().substring(0, 8);

        for (SSHCredential key : matchedKeys) {
            // Each key gets its own temp directory. The result is added before the test runs, so a
            // key whose test fails still shows up in the list.
            File tmpDir = null;
            GitAccessTestResult r = new GitAccessTestResult(key.getKeyname(), repo);
            results.add(r);

            try {
                // Create a temporary directory for this test
                tmpDir = Files.createTempDirectory("git-access-test-").toFile();

                // Use helper method to perform read/write checks
                performGitAccessTest(
                        authCtx,
                        repo,
                        branchPrefix,
                        r,
                        tmpDir,
                        (dir, cmd) -> gitExecWithRemoteURLAndSecurityCheck(dir, authCtx, repo, r, key, cmd,
                                ERR_GIT_TEST_CREDENTIAL_FAILED, "Git operation failed for %s",
                                String.join(" ", cmd)),
                        (dir, result) -> configureLocalGitIdentity(dir, authCtx, repo, key, result)
                );

            } catch (IOException e) {
                r.setMessage("Failed to create temp directory: " + e.getMessage());
                r.log("Error creating temp directory: " + e.getMessage());
                logger.warn(r.getMessage());
            } finally {
                // Cleanup temporary directory
                if (tmpDir != null && tmpDir.exists()) {
                    try {
                        deleteRecursively(tmpDir);
                    } catch (IOException ex) {
                        logger.warn("Failed to delete temp directory " + tmpDir, ex);
                    }
                }
            }
        }

        return results;
    }

    /**
     * Tests read and write access to a Git repository using the default DSS SSH keys.
     *
     * In this case, there is no custom SSH key provided by the user. The method:
     * 1. Enforces global Git rules for the repository.
     * 2. Performs a shallow clone (--depth 1) to verify read access.
     * 3. Configures a local Git identity for write operations.
     * 4. Creates a temporary test branch, adds a test file, commits it,
     *    and performs a dry-run push to verify write access without altering the remote.
     * 5. Cleans up the temporary directory after the test completes.
     *
     * @param authCtx Authentication context of the logged-in user.
     * @param repo SSH URL of the Git repository to test.
     * @return A {@link GitAccessTestResult} containing logs, read/write access status,
     *         and any messages (success or failure).
     */
    private GitAccessTestResult testGitAccessForRepoWithAllKeysAndDefaultKeys(
        AuthCtx authCtx,
        String repo
    ) {
        File tmpDir = null;
        GitAccessTestResult gitAccessTestResult = new GitAccessTestResult("DEFAULT", repo);

        // Generate a unique branch prefix for test isolation
        String branchPrefix = "test-access-" + UUID.randomUUID().toString().substring(0, 8);

        try {
            // Create a temporary directory for this test
            tmpDir = Files.createTempDirectory("git-access-test-").toFile();
            // This GitRemoteCommands is bound to tmpDir. That is why the executors below ignore
            // their dir argument.
            GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(tmpDir);
            performGitAccessTest(
                    authCtx,
                    repo,
                    branchPrefix,
                    gitAccessTestResult,
                    tmpDir,
                    (dir, cmd) -> gitRemoteCommands.gitExecWithRemoteURLAndSecurityCheck(authCtx, repo, cmd,
                            ERR_GIT_TEST_CREDENTIAL_FAILED, "Git operation failed for %s",
                            String.join(" ", cmd)),
                    (dir, result) -> configureLocalGitIdentity(gitRemoteCommands, authCtx, repo, result)
            );
        } catch (IOException e) {
            gitAccessTestResult.setMessage("Failed to create temp directory: " + e.getMessage());
            gitAccessTestResult.log("Error creating temp directory: " + e.getMessage());
            logger.warn(gitAccessTestResult.getMessage());
        } finally {
            if (tmpDir != null && tmpDir.exists()) {
                try {
                    deleteRecursively(tmpDir);
                } catch (IOException ex) {
                    logger.warn("Failed to delete temp directory " + tmpDir, ex);
                }
            }
        }
        return gitAccessTestResult;
    }


    /**
     * Performs read and write access tests on a Git repository using a temporary directory.
     *
     * This method centralizes the common logic shared by both user-provided and default DSS SSH keys:
     * 1. Enforces global Git rules.
     * 2. Performs a shallow clone (--depth 1) to verify read access.
     * 3. Configures a local Git identity for write operations.
     * 4. Creates a temporary test branch, adds a test file, commits it,
     *    and performs a dry-run push to verify write access without altering the remote.
     *
     * @param authCtx           Authentication context of the logged-in user.
     * @param repo              SSH URL of the Git repository to test.
     * @param branchPrefix      A unique prefix for creating a temporary test branch.
     * @param r                 The GitAccessTestResult to record logs, messages, and access status.
     * @param tmpDir            The temporary directory where Git commands will be executed.
     * @param gitCommandExecutor A functional interface to execute Git commands in the repository context.
     * @param identityConfigurator A functional interface to configure the Git user identity.
     */
    private void performGitAccessTest(AuthCtx authCtx, String repo, String branchPrefix, GitAccessTestResult r,
                                File tmpDir, GitCommandExecutor gitCommandExecutor,
                                GitIdentityConfigurator identityConfigurator) {
        // Every failure is recorded in r and logged, never thrown. readAccessOk is set only after
        // the clone succeeds, and writeAccessOk only after the dry-run push. A failed clone
        // therefore skips all write steps.
        try {
            // Enforce global Git rules for this repository
            GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, repo, tmpDir, Collections.emptyList());

            // --- READ ACCESS TEST ---
            r.log("=== READ ACCESS TEST ===");
            r.log("Goal: verify read access by performing a shallow clone");

            // Cloning into "." needs an empty directory. Each caller passes a newly created temp
            // directory.
            List<String> cloneCmd = List.of("clone", "--depth", "1", repo, ".");
            r.log("Executing: git " + String.join(" ", cloneCmd));
            gitCommandExecutor.execute(tmpDir, cloneCmd);
            r.setReadAccessOk(true);
            r.log("Result: READ access OK");

            // --- LOCAL GIT CONFIG ---
            r.log("=== GIT IDENTITY CONFIGURATION ===");
            r.log("Goal: configure local git identity for write operations");
            identityConfigurator.configure(tmpDir, r);

            // --- WRITE ACCESS TEST ---
            r.log("=== WRITE ACCESS TEST ===");
            r.log("Goal: verify write access using a push --dry-run");

            // 4b. Create a temporary test branch with a unique name
            String randomValue = UUID.randomUUID().toString();
            // A UUID in canonical form holds only hex digits and hyphens, so this replacement
            // leaves it unchanged. Example: "test-access-1a2b3c4d-" followed by the 36-character
            // UUID.
            String testBranch = branchPrefix + "-" + randomValue.replaceAll("[^a-zA-Z0-9_-]", "_");
            r.log("Step: create temporary test branch");
            r.log("Executing: git checkout -b " + testBranch);
            gitCommandExecutor.execute(tmpDir, List.of("checkout", "-b", testBranch));

            // 4c. Create a test file to commit and push
            File testFile = new File(tmpDir, "access_test_" + randomValue + ".txt");
            try (FileWriter writer = new FileWriter(testFile)) {
                writer.write("Access test for " + randomValue + "\n");
            }
            r.log("Step: create test file -> " + testFile.getName());

            // 4d. Stage the file for commit
            r.log("Step: stage test file");
            r.log("Executing: git add " + testFile.getName());
            gitCommandExecutor.execute(tmpDir, List.of("add", testFile.getName()));

            // 4e. Commit the file locally
            String commitMessage = "Test access for " + ("DEFAULT".equals(r.getCredentialName()) ? "default DSS behaviour" : r.getCredentialName());
            r.log("Step: commit test file");
            r.log("Executing: git commit -m \"" + commitMessage + "\"");
            gitCommandExecutor.execute(tmpDir, List.of("commit", "-m", commitMessage));

            // 4f. Verify push permissions with a dry-run (does not affect remote)
            r.log("Step: verify push permission (dry-run)");
            r.log("Executing: git push --dry-run origin " + testBranch);
            // A dry run still asks the remote whether the push would be accepted, but it updates
            // no remote ref. The test branch and commit stay local to tmpDir.
            gitCommandExecutor.execute(tmpDir, List.of("push", "--dry-run", "origin", testBranch));

            // If we reach here, write operations are permitted
            r.setWriteAccessOk(true);
            r.log("Result: WRITE access OK");

        } catch (CodedException | UnauthorizedException e) {
            // Handle Git or rule enforcement errors
            r.setMessage("Git operation failed: " + e.getMessage());
            r.log("ERROR during Git access test: " + e.getMessage());
            logger.warn(r.getMessage(), e);
        } catch (IOException e) {
            // Handle I/O errors during file creation
            r.setMessage("I/O error during Git access test: " + e.getMessage());
            r.log("ERROR during Git access test: " + e.getMessage());
            logger.warn(r.getMessage(), e);
        }
    }

    /**
     * Common logic to configure local Git identity (user.email and user.name) for the temporary repository.
     * <p>
     * This method can be called with any {@link GitConfigExecutor} to handle the way `git config` commands are executed.
     * It uses the authenticated user's email and identifier if available; otherwise, defaults are applied.
     *
     * @param authCtx The authentication context containing the logged-in user's information.
     * @param r       The {@link GitAccessTestResult} object to log each configuration step.
     * @param executor A functional interface responsible for executing the Git configuration command.
     * @throws CodedException If an error occurs while executing the Git configuration command.
     */
    private void configureLocalGitIdentityCommon(AuthCtx authCtx, GitAccessTestResult r,
            GitConfigExecutor executor) throws CodedException {
        // A null or blank email or identifier is replaced by a fixed fallback, so commit always
        // has an identity.
        String email =
            Optional.ofNullable(authCtx.getUserEmail()).filter(e -> !e.isBlank()).orElse("noreply@mail.example");
        String name =
            Optional.ofNullable(authCtx.getIdentifier()).filter(n -> !n.isBlank()).orElse("Git Access Test");

        r.log(String.format("Configuring local git identity: name='%s', email='%s'", name, email));

        executor.executeConfigCommand("user.email", email);
        executor.executeConfigCommand("user.name", name);
    }

    /**
     * Configures the local Git identity for a repository using SSH credentials.
     * <p>
     * This method delegates to the common {@link #configureLocalGitIdentityCommon} method.
     * Each Git configuration command is executed using {@link #gitExecWithRemoteURLAndSecurityCheck}
     * to ensure security settings are applied.
     *
     * @param repoDir  The local directory of the repository.
     * @param authCtx  The authentication context containing the logged-in user's information.
     * @param repo     The remote repository URL.
     * @param key      The SSH credential to use for authentication.
     * @param r        The {@link GitAccessTestResult} to record logs.
     * @throws CodedException If an error occurs while executing Git configuration commands.
     */
    private void configureLocalGitIdentity(File repoDir, AuthCtx authCtx, String repo,
            SSHCredential key, GitAccessTestResult r) throws CodedException {

        // Each config command goes through the full SSH-agent path, the same as clone and push.
        // Every call starts and loads a fresh agent.
        GitConfigExecutor executor = (configKey, configValue) -> gitExecWithRemoteURLAndSecurityCheck(
                repoDir,
                authCtx,
                repo,
                r,
                key,
                List.of("config", configKey, configValue),
                ERR_GIT_TEST_CREDENTIAL_FAILED,
                "Git config %s failed",
                configKey
            );

        configureLocalGitIdentityCommon(authCtx, r, executor);
    }

    /**
     * Configures the local Git identity for a repository using the default DSS SSH keys.
     * <p>
     * This method delegates to the common {@link #configureLocalGitIdentityCommon} method.
     * Each Git configuration command is executed using the {@link GitRemoteCommands} instance,
     * which runs commands within the context of the repository.
     *
     * @param gitRemoteCommands The {@link GitRemoteCommands} instance for the repository.
     * @param authCtx           The authentication context containing the logged-in user's information.
     * @param repo              The remote repository URL.
     * @param r                 The {@link GitAccessTestResult} to record logs.
     * @throws CodedException If an error occurs while executing Git configuration commands.
     */
    private void configureLocalGitIdentity(
        GitRemoteCommands gitRemoteCommands,
        AuthCtx authCtx,
        String repo,
        GitAccessTestResult r
    ) throws CodedException {

        GitConfigExecutor executor = (configKey, configValue) -> {
            List<String> cmd = List.of("config", configKey, configValue);
            r.log("git " + String.join(" ", cmd));
            gitRemoteCommands.gitExecWithRemoteURLAndSecurityCheck(
                authCtx, repo, cmd, ERR_GIT_TEST_CREDENTIAL_FAILED, "Git config %s failed", configKey
            );
        };

        configureLocalGitIdentityCommon(authCtx, r, executor);
    }

    /**
     * Builds a full Git command for SSH credential checks.
     *
     * @param sshCommand               the SSH command to use in {@code core.sshCommand}
     * @param gitConfigurationOptions List of Git key-value configurations
     * @param gitCommand               the base Git command to execute (e.g., clone, push, etc.)
     * @return the full list of command arguments to execute
     */
    static @NonNull List<String> buildCredentialCheckGitCommand(
        @NonNull String sshCommand,
        @NonNull List<SimpleKeyValue> gitConfigurationOptions,
        @NonNull List<String> gitCommand
    ) {

        // Rule options come first and core.sshCommand is appended after them. For a single-valued
        // key Git keeps the last -c value, so an sshCommand in the rule options is overridden.
        // Example output: git -c http.sslVerify=true -c core.sshCommand=ssh ... clone --depth 1
        // <repo> .
        List<String> finalCommand = new ArrayList<>();
        finalCommand.add("git");

        // Add Git config options (each as a '-c key=value' pair)
        for (SimpleKeyValue skv : gitConfigurationOptions) {
            finalCommand.add("-c");
            finalCommand.add(skv.key + "=" + skv.value);
        }

        // Append the SSH command used for authentication
        finalCommand.add("-c");
        finalCommand.add("core.sshCommand=" + sshCommand);

        // Append the actual Git subcommand
        finalCommand.addAll(gitCommand);

        // The returned list cannot be modified.
        return List.copyOf(finalCommand);
    }

    private void deleteRecursively(File dir) throws IOException {
        if (!dir.exists()) return;

        List<IOException> errors = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dir.toPath())) {
            // Paths are sorted in reverse so each child comes before its parent directory.
            // Directories are then empty when they are deleted.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.delete(path);
                } catch (IOException e) {
                    // One failed deletion does not stop the walk. All errors are collected and
                    // thrown at the end as suppressed exceptions.
                    errors.add(e);
                }
            });
        }

        if (!errors.isEmpty()) {
            IOException ex = new IOException("Failed to delete " + errors.size() + " files/directories");
            errors.forEach(ex::addSuppressed);
            throw ex;
        }
    }

    private String gitExecWithRemoteURLAndSecurityCheck(
        File tmpDir,
        AuthCtx authCtx,
        String remoteURL,
        GitAccessTestResult gitAccessTestResult,
        SSHCredential sshCredential,
        final List<String> gitCommand,
        GitCodes errorGitCode,
        @PrintFormat
        String errorMessage,
        Object... errorFormat
    ) throws CodedException {

        // The GitRemoteProcess is closed when this block exits, on success or on any exception.
        try (
            GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(authCtx, gitAccessTestResult, sshCredential, gitCommand)
            // gitRemoteProcess must be a try-with resources because it's a closable that holds the processBuilder
        ) {
            ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
            pb.directory(tmpDir);
            gitAccessTestResult.log("    $" + gitRemoteProcess.getProcessBuilder().command().stream()
                .collect(Collectors.joining(" ")));

            logger.info("Executing `" + UrlRedactionUtils.sanitizeHttpUrls(gitRemoteProcess.getProcessBuilder().command().stream()
                .collect(Collectors.joining(" "))) + "` in " + tmpDir);
            return JGitWrapper.getGitCommandResult(pb, remoteURL, errorGitCode, errorMessage, errorFormat);
        } catch (CodedException ex) {
            // If the error is already coded, don't wrap it and let the inner code take precedence
            throw ex;
        } catch (Exception ex) {
            // Any other failure is wrapped under errorGitCode, including a RuntimeException from
            // agent setup. HTTP URLs are redacted from the formatted message.
            throw new CodedException(
                errorGitCode,
                UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat)),
                ex
            );
        }
    }

    /**
     * Builds a {@link GitRemoteProcess} configured for SSH-based Git execution with security enforcement.
     * <p>
     * This method performs four major steps:
     * <ol>
     *   <li>Initializes an SSH agent using {@link GitRemoteCommands#startSshAgent()}.</li>
     *   <li>Adds the user’s SSH private key to the agent using {@link GitRemoteCommands#addKeyToAgent(String, String, String)}.</li>
     *   <li>Fetches and applies any Git configuration values from the matching {@link GitEnforcedConfigurationRule}.</li>
     *   <li>Constructs a complete {@link ProcessBuilder} containing the SSH agent environment variables, Git configuration options, and the target Git command.</li>
     * </ol>
     *
     * @param authCtx           the authenticated request context used to resolve user rules
     * @param r                 the {@link GitAccessTestResult} used to log test results and status
     * @param sshCredential     the SSH credential (private key and optional passphrase) to load into the agent
     * @param gitCommand        the Git command (e.g., clone, ls-remote, or push) to execute through the secured SSH agent
     * @return a configured {@link GitRemoteProcess} ready to be started
     * @throws UnauthorizedException if the Git rules forbid access to the repository
     */
    private GitRemoteProcess getProcessBuilderWithRemoteURLAndSecurityCheck(AuthCtx authCtx,
                                                                GitAccessTestResult r,
                                                                SSHCredential sshCredential,
                                                                final List<String> gitCommand)
        throws UnauthorizedException {

        TransactionContext.warnAttachedTransaction();
        // StrictHostKeyChecking=yes makes an unknown host key fail the command instead of
        // prompting. IdentityFile=none stops ssh from reading default key files, so the only key
        // offered is the one loaded into the agent below.
        StringBuilder sshCmd = new StringBuilder("ssh -o StrictHostKeyChecking=yes -o IdentitiesOnly=no -o IdentityFile=none");

        Map<String, String> agentEnv = null;

        try {
            // Start the SSH agent as a background process and parse its environment variables
            r.log("    Starting SSH agent");
            GitRemoteCommands.ExecResult execResult = GitRemoteCommands.startSshAgent();
            r.log(execResult);
            agentEnv = GitRemoteCommands.parseSshAgentEnv(execResult);
            String sshAuthSock = agentEnv.get("SSH_AUTH_SOCK");
            // IdentityAgent points ssh at the agent started for this single call. The -v flag adds
            // ssh debug output to what the process reports.
            sshCmd.append(" -o IdentityAgent=" + sshAuthSock + " -v");

            // Add the user-specific SSH key (private key + optional passphrase) to the agent
            r.log("    Adding SSH key '" + sshCredential.getKeyname() + "' to ssh agent");
            execResult = GitRemoteCommands.addKeyToAgent(
                sshCredential.sshPrivateKey.secret,
                sshCredential.sshPassphrase.secret,
                sshAuthSock);
            r.log(execResult);
        } catch (IOException | InterruptedException e) {
            // This becomes a CodedException in gitExecWithRemoteURLAndSecurityCheck, which catches
            // every non-coded exception.
            killSshAgent(agentEnv);
            throw new RuntimeException(e);
        }

        // Find the Git rule matching this repository
        GitEnforcedConfigurationRule rule;
        try {
            rule = GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, r.getRepo());
        } catch (Exception e) {
            killSshAgent(agentEnv);
            throw e;
        }

        // Retrieve a list of Git configuration flags (k=v) for the matched URI
        List<SimpleKeyValue> gitConfigurationOptions = rule != null ? rule.gitConfigurationOptions : Collections.emptyList();

        final List<String> finalCommand = buildCredentialCheckGitCommand(sshCmd.toString(), gitConfigurationOptions, gitCommand);

        // URLs are sanitized before logging
        logger.info("Will execute Git command: " + UrlRedactionUtils.sanitizeHttpUrls(String.join(" ", finalCommand)));

        ProcessBuilder
            pb = new ProcessBuilder(finalCommand);
        // The agent variables let the ssh started by Git reach this call's agent.
        pb.environment().putAll(agentEnv);
        // prevents the git command from waiting for stdin in case of missing authentication.
        pb.environment().put("GIT_ASKPASS", "echo");

        // HOME is changed only in this process's environment, and only when the rule sets a
        // non-blank directory.
        if (rule != null && StringUtils.isNotBlank(rule.alternateHomeDir)) {
            // Only reroute HOME for git commands
            pb.environment().put("HOME", rule.alternateHomeDir);
        }

        // The agent's pid and socket are handed to GitRemoteProcess along with the builder. It is
        // closed by the caller's try-with-resources.
        return new GitRemoteProcess(pb, agentEnv.get("SSH_AGENT_PID"), agentEnv.get("SSH_AUTH_SOCK"));
    }

    private static void killSshAgent(Map<String, String> agentEnv) {
        if (agentEnv != null) {
            new GitRemoteProcess(null, agentEnv.get("SSH_AGENT_PID"), agentEnv.get("SSH_AUTH_SOCK")).close();
        }
    }

}
