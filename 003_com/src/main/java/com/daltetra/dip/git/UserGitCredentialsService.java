/*
 * Checks and supplies a user's stored SSH credentials for Git remotes. Credentials come from the
 * user record's map, are kept when their type is SSH and their repository regex allows the repo,
 * are sorted by order, and have their secrets decrypted into SSHCredential objects. For each
 * distinct repository, testSSHCredentialWithGitRepositories first checks the enforced Git rules.
 * It then runs a clone, identity setup, commit and push --dry-run in a fresh temp directory, once
 * per matching key and once more with the default behaviour through GitRemoteCommands. Each
 * per-key Git command starts its own ssh-agent, loads only that key, and points ssh at that agent
 * through core.sshCommand.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only instance fields are the three injected collaborators, so concurrent
 * calls share nothing else; every per-test value lives in locals and result objects.
 */
@Service
public class UserGitCredentialsService implements GitCredentialsService {

    /**
     * Source of user records; lookups ignore case on the identifier, and each record's credentials
     * map is keyed by credential name.
     */
    @Autowired
    private UsersDAO usersDAO;

    /**
     * Decrypts the stored private key and passphrase inside toSSHCredentials.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Used only to wrap the user lookup in a read transaction before any Git process is started.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Returns an empty list when no user matches the identifier; otherwise keeps SSH credentials
     * whose regex is empty or null or matches the repository, ascending by order.
     */
    @Override
    public List<SSHCredential> getUserGitCredentialsForRepo(AuthCtx user, String repository) throws IOException {
        UsersDAO.User currentUser = usersDAO.getUserIgnoreCaseOrNull(user.getIdentifier());

        return currentUser == null ? Collections.emptyList() : currentUser.credentials.entrySet().stream()
                .filter(e -> e.getValue().type == CredentialType.SSH)
                .filter(e -> StringUtils.isEmpty(e.getValue().gitReposWhitelistRegex) || repository.matches(e.getValue().gitReposWhitelistRegex))
                .sorted(Comparator.comparingInt(e -> e.getValue().order))
                .map(e -> {
                    // The SSHCredential constructor takes no name, so the map key is attached
                    // afterwards as the key name.
                    SSHCredential ssh = toSSHCredentials(user, e.getValue());
                    ssh.setKeyname(e.getKey());
                    return ssh;
                })
                .toList();
    }

    /**
     * Builds a separate access context for each secret; the two differ only in the field named,
     * and both carry the requesting user and the stored credential's fingerprint. The public key,
     * order and regex are copied as stored; the key name is left unset for the caller.
     */
    public SSHCredential toSSHCredentials(AuthCtx user, StoredCredential storedCredential) {
        String fingerprint = storedCredential.generateFingerprint();

        DKUSecretAccessCtx ctxDecryptionPrivateKey = DKUSecretAccessCtx
                .forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .authCtx(user)
                .user(user.getIdentifier())
                .property("fingerprint", fingerprint)
                .field("sshPrivateKey")
                .build();
        String sshPrivateKey = passwordEncryptionService.decryptIfEncrypted(
                ctxDecryptionPrivateKey,
                storedCredential.sshPrivateKey
        );

        DKUSecretAccessCtx ctxDecryptionPassphrase = DKUSecretAccessCtx
                .forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .authCtx(user)
                .user(user.getIdentifier())
                .property("fingerprint", fingerprint)
                .field("sshPassphrase")
                .build();
        String sshPassphrase = passwordEncryptionService.decryptIfEncrypted(
                ctxDecryptionPassphrase,
                storedCredential.sshPassphrase
        );

        // Argument order must follow the SSHCredential constructor: order, public key, private
        // key, passphrase, regex.
        return new SSHCredential(
                storedCredential.order,
                storedCredential.sshPublicKey,
                sshPrivateKey,
                sshPassphrase,
                storedCredential.gitReposWhitelistRegex);
    }

    /**
     * Throws IllegalArgumentException for an unknown user and RuntimeException when the lookup
     * fails with IOException. The read transaction is closed before any network test begins, and
     * later Git process setup calls TransactionContext.warnAttachedTransaction.
     */
    @Override
    public List<GitRepositoryTestResult> testSSHCredentialWithGitRepositories(AuthCtx authCtx, List<String> repositories) {
        UsersDAO.User currentUser;
        try(Transaction t = transactionService.beginRead()) {
            currentUser = usersDAO.getUserIgnoreCaseOrNull(authCtx.getIdentifier());
            if (currentUser == null) {
                throw new IllegalArgumentException("User not found: " + authCtx.getIdentifier());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to fetch user credentials", e);
        }

        List<GitRepositoryTestResult> allResults = new ArrayList<>();
        // Use a distinct set of repositories to avoid testing the same one multiple times.
        for (String repo : repositories.stream().distinct().toList()) {
            allResults.add(testSingleRepository(authCtx, currentUser, repo));
        }

        return allResults;
    }

    /**
     * Either returns true or throws CodedException with ERR_GIT_SSH_FORMAT; acceptance means a
     * throwaway ssh-agent exited with status zero when the key and passphrase were added to it.
     */
    @Override
    public boolean verifySSHKeyFormat(String privateKey, String sshPassphrase) throws CodedException {
        String sshAgentPid = null;
        String sshAuthSock = null;
        try {
            GitRemoteCommands.ExecResult startResult = GitRemoteCommands.startSshAgent();
            if (startResult.rv != 0) {
                // A null or blank stderr produces the bare message with no trailing detail.
                String detail = (startResult.err != null && !startResult.err.isBlank())
                        ? startResult.err.trim()
                        : null;
                String reason = (detail != null)
                        ? "Failed to start ssh-agent: " + detail
                        : "Failed to start ssh-agent";
                throw new CodedException(GitCodes.ERR_GIT_SSH_FORMAT, reason);
            }
            Map<String, String> agentEnv = GitRemoteCommands.parseSshAgentEnv(startResult);
            sshAgentPid = agentEnv.get("SSH_AGENT_PID");
            sshAuthSock = agentEnv.get("SSH_AUTH_SOCK");
            // Both values are needed: the socket to add the key, and the pair to kill the agent in
            // the finally block.
            if (sshAgentPid == null || sshAuthSock == null) {
                throw new CodedException(
                        GitCodes.ERR_GIT_SSH_FORMAT,
                        "ssh-agent started but did not return required environment variables"
                );
            }
            GitRemoteCommands.ExecResult addResult = GitRemoteCommands.addKeyToAgent(
                    privateKey,
                    sshPassphrase,
                    sshAuthSock
            );
            if (addResult.rv != 0) {
                String detail = (addResult.err != null && !addResult.err.isBlank())
                        ? addResult.err.trim()
                        : null;
                String reason = (detail != null)
                        ? "SSH key rejected by ssh-agent: " + detail
                        : "SSH key rejected by ssh-agent";
                throw new CodedException(GitCodes.ERR_GIT_SSH_FORMAT, reason);
            }
            return true;
        } catch (IOException e) {
            throw new CodedException(GitCodes.ERR_GIT_SSH_FORMAT, "I/O error while validating SSH key: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new CodedException(GitCodes.ERR_GIT_SSH_FORMAT, "SSH key validation interrupted");
        } finally {
            // Runs after success and failure alike; if start-up failed before both values were
            // parsed, there is no agent to stop. Errors from the kill are swallowed so they cannot
            // replace the outcome above.
            if (sshAgentPid != null && sshAuthSock != null) {
                try {
                    // ssh-agent -k finds the agent to stop through these two environment
                    // variables.
                    ProcessBuilder kill = new ProcessBuilder("ssh-agent", "-k");
                    kill.environment().put("SSH_AGENT_PID", sshAgentPid);
                    kill.environment().put("SSH_AUTH_SOCK", sshAuthSock);
                    kill.start().waitFor();
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Repositories starting with "/" skip the rule lookup entirely. A rule that disables per-user
     * keys, or an UnauthorizedException from the lookup, returns a blocked result with no per-key
     * entries and no Git commands run.
     */
    private GitRepositoryTestResult testSingleRepository(AuthCtx authCtx, UsersDAO.User currentUser, String repo) {
        GitRepositoryTestResult repoResult = new GitRepositoryTestResult(repo);

        try {
            // Check Git configuration rules and block the test if per-user SSH keys are disabled
            if (!repo.startsWith("/")) {
                GeneralSettingsDAO.GitEnforcedConfigurationRule rule =
                        GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, repo);
                if (rule.isPerUserSSHKeysDisabled()) {
                    repoResult.setBlockedByRules(true);
                    repoResult.setBlockedMessage(
                        "Per-user SSH keys are not allowed for this repository. " +
                        "Please contact your administrator to update Git rules in General Settings.");
                    repoResult.setOverallSuccess(false);
                    return repoResult;
                }
            }
        } catch (UnauthorizedException e) {
            // Access forbidden by Git rules
            repoResult.setBlockedByRules(true);
            repoResult.setBlockedMessage("Access to Git is forbidden for repository '" + repo + "': " + e.getMessage());
            repoResult.setOverallSuccess(false);
            return repoResult;
        }

        List<SSHCredential> matchedKeys = new ArrayList<>();
        List<SSHCredential> skippedKeys = new ArrayList<>();

        // Load and sort all SSH credentials once per repo
        List<SSHCredential> allSSHCredentials = currentUser.credentials.entrySet().stream()
                .filter(e -> e.getValue().type == CredentialType.SSH)
                .sorted(Comparator.comparingInt(e -> e.getValue().order))
                .map(e -> {
                    SSHCredential ssh = toSSHCredentials(authCtx, e.getValue());
                    ssh.setKeyname(e.getKey());
                    return ssh;
                })
                .toList();

        // Separate matched and skipped keys based on regex
        for (SSHCredential ssh : allSSHCredentials) {
            // Same whole-string regex rule as getUserGitCredentialsForRepo, so both methods pick
            // the same keys for a repo.
            if (StringUtils.isEmpty(ssh.gitReposWhitelistRegex) || repo.matches(ssh.gitReposWhitelistRegex)) {
                matchedKeys.add(ssh);
            } else {
                skippedKeys.add(ssh);
            }
        }

        // Record skipped keys in the results
        for (SSHCredential skipped : skippedKeys) {
            GitAccessTestResult r = new GitAccessTestResult(skipped.getKeyname(), repo);
            r.setSkippedByRegex(true);
            r.setMessage("Skipped: does not match repo whitelist");
            r.log("Credential skipped due to regex mismatch");
            repoResult.addResult(r);
        }

        // If no keys matched, overall repo test fails
        if (matchedKeys.isEmpty()) {
            repoResult.setOverallSuccess(false);
            return repoResult;
        }

        // Test matched keys
        List<GitAccessTestResult> accessResults = testGitAccessForRepo(authCtx, repo, matchedKeys);
        repoResult.addResults(accessResults);

        // Test as the default DSS behaviour would do
        repoResult.defaultKeys = testGitAccessForRepoWithAllKeysAndDefaultKeys(authCtx, repo);

        // Overall success: read and write access OK with the default behaviour
        boolean success = repoResult.defaultKeys.isReadAccessOk() && repoResult.defaultKeys.isWriteAccessOk();
        repoResult.setOverallSuccess(success);

        return repoResult;
    }

    /**
     * All keys for one repo share a branch prefix such as "test-access-1a2b3c4d", the first 8
     * characters of a UUID. Each key gets its own temp directory, and its result is added before
     * the attempt so failures are still reported.
     */
    private List<GitAccessTestResult> testGitAccessForRepo(AuthCtx authCtx, String repo, List<SSHCredential> matchedKeys) {
        List<GitAccessTestResult> results = new ArrayList<>();
        String branchPrefix = "test-access-" + UUID.randomUUID().toString().substring(0, 8);

        for (SSHCredential key : matchedKeys) {
            File tmpDir = null;
            GitAccessTestResult r = new GitAccessTestResult(key.getKeyname(), repo);
            results.add(r);
            try {
                tmpDir = Files.createTempDirectory("git-access-test-").toFile();
                // The command executor runs each subcommand through a process that loads only this
                // key into its own agent; the joined command fills the %s of the error message.
                performGitAccessTest(
                        repo,
                        branchPrefix,
                        r,
                        tmpDir,
                        (dir, cmd) -> gitExecWithRemoteURLAndSecurityCheck(dir, authCtx, repo, r, key, cmd, GitCodes.ERR_GIT_TEST_CREDENTIAL_FAILED, "Git operation failed for %s", String.join(" ", cmd)),
                        (dir, result) -> configureLocalGitIdentity(dir, authCtx, repo, key, result)
                );
            } catch (IOException e) {
                // Only temp-directory creation can land here, because performGitAccessTest handles
                // its own IOExceptions.
                r.setMessage("Failed to create temp directory: " + e.getMessage());
                r.log("Error creating temp directory: " + e.getMessage());
                logger.warn(r.getMessage());
            } finally {
                // Clean up the temporary directory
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
     * Tests the repository without choosing a key, through GitRemoteCommands. The result is named
     * "DEFAULT", which performGitAccessTest recognises when it builds the commit message.
     */
    private GitAccessTestResult testGitAccessForRepoWithAllKeysAndDefaultKeys(AuthCtx authCtx, String repo) {
        File tmpDir = null;
        GitAccessTestResult gitAccessTestResult = new GitAccessTestResult("DEFAULT", repo);
        String branchPrefix = "test-access-" + UUID.randomUUID().toString().substring(0, 8);

        try {
            tmpDir = Files.createTempDirectory("git-access-test-").toFile();
            // Bound to tmpDir at construction, so the executor below ignores the directory
            // argument it receives.
            GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(tmpDir);
            performGitAccessTest(
                    repo,
                    branchPrefix,
                    gitAccessTestResult,
                    tmpDir,
                    (dir, cmd) -> gitRemoteCommands.gitExecWithRemoteURLAndSecurityCheck(authCtx, repo, cmd, GitCodes.ERR_GIT_TEST_CREDENTIAL_FAILED, "Git operation failed for %s", String.join(" ", cmd)),
                    (dir, result) -> configureLocalGitIdentity(gitRemoteCommands, authCtx, repo, result)
            );
        } catch (IOException e) {
            gitAccessTestResult.setMessage("Failed to create temp directory: " + e.getMessage());
            gitAccessTestResult.log("Error creating temp directory: " + e.getMessage());
            logger.warn(gitAccessTestResult.getMessage());
        } finally {
            // Clean up the temporary directory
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
     * Runs the steps in order, each relying on the previous one. The first step that throws ends
     * the test and leaves later flags false; for example, a rejected push after a good clone gives
     * read true and write false. Other unchecked exceptions, such as the RuntimeException raised
     * when an agent cannot start, are not caught here.
     */
    private void performGitAccessTest(String repo,
                                      String branchPrefix,
                                      GitAccessTestResult r,
                                      File tmpDir,
                                      GitCommandExecutor executor,
                                      GitIdentityConfigurator identityConfigurator) {
        try {
            // === READ ACCESS: clone ===
            r.log("=== READ ACCESS TEST ===");
            r.log("Goal: verify read access by performing a shallow clone");
            // "--" makes git treat the repo string as a repository even if it begins with "-";
            // depth 1 fetches only the latest commit. "." clones into tmpDir itself, which is
            // freshly created and empty.
            List<String> cloneCmd = List.of("clone", "--depth", "1", "--", repo, ".");
            r.log("Executing: git " + String.join(" ", cloneCmd));
            executor.execute(tmpDir, cloneCmd);
            r.setReadAccessOk(true);
            r.log("Result: READ access OK");

            // === WRITE ACCESS ===
            // Step 0: Configure local git identity inside the cloned repo
            r.log("=== GIT IDENTITY CONFIGURATION ===");
            r.log("Goal: configure local git identity for write operations");
            // Must come before the commit, since git commit needs user.name and user.email to be
            // available.
            identityConfigurator.configure(tmpDir, r);

            // Step 1: checkout new branch
            r.log("=== WRITE ACCESS TEST ===");
            r.log("Goal: verify write access using a push --dry-run");
            String randomValue = UUID.randomUUID().toString();
            // UUID text contains only hex digits and hyphens, so the replacement leaves it as is,
            // and the branch name is the prefix, a hyphen, and the full UUID.
            String testBranch = branchPrefix + "-" + randomValue.replaceAll("[^a-zA-Z0-9_-]", "_");
            r.log("Step: create temporary test branch");
            r.log("Executing: git checkout -b " + testBranch);
            executor.execute(tmpDir, List.of("checkout", "-b", testBranch));

            // Step 2: create test file
            File testFile = new File(tmpDir, "access_test_" + randomValue + ".txt");
            try (FileWriter writer = new FileWriter(testFile)) {
                writer.write("Access test for " + randomValue + "\n");
            }
            r.log("Step: create test file -> " + testFile.getName());

            // Step 3: git add
            r.log("Step: stage test file");
            r.log("Executing: git add " + testFile.getName());
            executor.execute(tmpDir, List.of("add", testFile.getName()));

            // Step 4: git commit
            String commitMessage = "Test access for " + ("DEFAULT".equals(r.getCredentialName())
                    ? "default DSS behaviour"
                    : r.getCredentialName());
            r.log("Step: commit test file");
            r.log("Executing: git commit -m \"" + commitMessage + "\"");
            executor.execute(tmpDir, List.of("commit", "-m", commitMessage));

            // Step 5: git push --dry-run
            r.log("Step: verify push permission (dry-run)");
            r.log("Executing: git push --dry-run origin " + testBranch);
            // --dry-run goes through authentication and ref checks with the remote but sends no
            // updates, so the test branch never appears there.
            executor.execute(tmpDir, List.of("push", "--dry-run", "origin", testBranch));
            r.setWriteAccessOk(true);
            r.log("Result: WRITE access OK");

        } catch (CodedException e) {
            r.setMessage("Git operation failed: " + e.getMessage());
            r.log("ERROR during Git access test: " + e.getMessage());
            logger.warn(r.getMessage(), e);
        } catch (IOException e) {
            r.setMessage("I/O error during Git access test: " + e.getMessage());
            r.log("ERROR during Git access test: " + e.getMessage());
            logger.warn(r.getMessage(), e);
        }
    }

    /**
     * A null or blank email or identifier falls back to a fixed value. Email is set before name,
     * so a failing email config leaves the name unset.
     */
    private void configureLocalGitIdentityCommon(AuthCtx authCtx,
                                                 GitAccessTestResult r,
                                                 GitConfigExecutor executor) throws CodedException {
        String email = Optional.ofNullable(authCtx.getUserEmail())
                .filter(e -> !e.isBlank())
                .orElse("noreply@placeholder.example");
        String name = Optional.ofNullable(authCtx.getIdentifier())
                .filter(n -> !n.isBlank())
                .orElse("Git Access Test");
        r.log(String.format("Configuring local git identity: name='%s', email='%s'", name, email));
        executor.executeConfigCommand("user.email", email);
        executor.executeConfigCommand("user.name", name);
    }

    /**
     * Per-key variant: every config call goes through the key-specific process path, which starts
     * its own agent and logs the command to the result itself.
     */
    private void configureLocalGitIdentity(File repoDir, AuthCtx authCtx, String repo, SSHCredential key, GitAccessTestResult r) throws CodedException {
        GitConfigExecutor executor = (configKey, configValue) -> gitExecWithRemoteURLAndSecurityCheck(
                repoDir,
                authCtx,
                repo,
                r,
                key,
                List.of("config", configKey, configValue),
                GitCodes.ERR_GIT_TEST_CREDENTIAL_FAILED,
                "Git config %s failed",
                configKey
        );
        configureLocalGitIdentityCommon(authCtx, r, executor);
    }

    /**
     * Default variant: GitRemoteCommands does not write to the test result, so the command is
     * logged here before it runs.
     */
    private void configureLocalGitIdentity(GitRemoteCommands gitRemoteCommands, AuthCtx authCtx, String repo, GitAccessTestResult r) throws CodedException {
        GitConfigExecutor executor = (configKey, configValue) -> {
            List<String> cmd = List.of("config", configKey, configValue);
            r.log("git " + String.join(" ", cmd));
            gitRemoteCommands.gitExecWithRemoteURLAndSecurityCheck(
                    authCtx,
                    repo,
                    cmd,
                    GitCodes.ERR_GIT_TEST_CREDENTIAL_FAILED,
                    "Git config %s failed", configKey);
        };
        configureLocalGitIdentityCommon(authCtx, r, executor);
    }

    /**
     * Reverse path order puts children before parents: /t, /t/a, /t/a/f are deleted as /t/a/f,
     * /t/a, /t. Every path is attempted, and all failures are gathered into one IOException as
     * suppressed causes.
     */
    private void deleteRecursively(File dir) throws IOException {
        if (!dir.exists()) return;

        List<IOException> errors = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(dir.toPath())) {
            stream.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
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

    /**
     * The GitRemoteProcess is opened with try-with-resources, so it is closed once the command
     * ends, whatever the outcome. killSshAgent uses that same close to stop an agent.
     */
    private String gitExecWithRemoteURLAndSecurityCheck(File tmpDir,
                                                        AuthCtx authCtx,
                                                        String remoteURL,
                                                        GitAccessTestResult gitAccessTestResult,
                                                        SSHCredential sshCredential,
                                                        List<String> gitCommand,
                                                        GitCodes errorGitCode,
                                                        @PrintFormat String errorMessage,
                                                        Object... errorFormat) throws CodedException {
        try (GitRemoteProcess gitRemoteProcess = getProcessBuilderWithRemoteURLAndSecurityCheck(
                authCtx,
                gitAccessTestResult,
                sshCredential,
                gitCommand)) {
            ProcessBuilder pb = gitRemoteProcess.getProcessBuilder();
            pb.directory(tmpDir);
            gitAccessTestResult.log("    $" + gitRemoteProcess
                    .getProcessBuilder()
                    .command()
                    .stream()
                    .collect(Collectors.joining(" ")));
            // The server log gets the command after sanitizeHttpUrls; the test result above gets
            // it as built.
            logger.info("Executing `" + UrlRedactionUtils.sanitizeHttpUrls(gitRemoteProcess
                    .getProcessBuilder()
                    .command()
                    .stream()
                    .collect(Collectors.joining(" "))) + "` in " + tmpDir);

            // Runs the process and returns its output. CodedExceptions it throws pass through
            // unchanged through the catch below.
            return JGitWrapper.getGitCommandResult(
                    pb,
                    remoteURL,
                    errorGitCode,
                    errorMessage, errorFormat);
        } catch (CodedException ex) {
            // Let CodedException pass through as-is, don't wrap it
            throw ex;
        } catch (Exception ex) {
            // Wrap other exceptions in CodedException
            throw new CodedException(errorGitCode, UrlRedactionUtils.sanitizeHttpUrls(String.format(errorMessage, errorFormat)), ex);
        }
    }

    /**
     * Produces "git -c core.sshCommand=ssh ... <subcommand>". StrictHostKeyChecking=yes needs the
     * host to be known already. IdentityFile=none and IdentityAgent pointing at a new agent mean
     * the keys offered are the ones loaded into that agent. The -v flag adds ssh debug output.
     */
    private GitRemoteProcess getProcessBuilderWithRemoteURLAndSecurityCheck(AuthCtx authCtx,
                                                                                   GitAccessTestResult r,
                                                                                   SSHCredential sshCredential,
                                                                                   final List<String> gitCommand
                                                                                  ) throws UnauthorizedException{
        TransactionContext.warnAttachedTransaction();

        List<String> finalCommand = new ArrayList<>();
        finalCommand.add("git");

        StringBuilder sshCmd = new StringBuilder(
                "ssh -o StrictHostKeyChecking=yes -o IdentitiesOnly=no -o IdentityFile=none"
        );

        // Stays null until the agent output is parsed; killSshAgent accepts null.
        Map<String, String> agentEnv = null;
        try {
            r.log("    Starting SSH agent");
            GitRemoteCommands.ExecResult execResult = GitRemoteCommands.startSshAgent();
            r.log(execResult);
            agentEnv = GitRemoteCommands.parseSshAgentEnv(execResult);
            String sshAuthSock = agentEnv.get("SSH_AUTH_SOCK");
            sshCmd.append(" -o IdentityAgent=" + sshAuthSock + " -v");
            r.log("    Adding SSH key '" + sshCredential.getKeyname() + "' to ssh agent");
            execResult = GitRemoteCommands.addKeyToAgent(
                    sshCredential.sshPrivateKey.secret,
                    sshCredential.sshPassphrase.secret,
                    sshAuthSock
            );
            r.log(execResult);
        } catch (IOException | InterruptedException e) {
            killSshAgent(agentEnv);
            throw new RuntimeException(e);
        }

        finalCommand.add("-c");
        finalCommand.add("core.sshCommand=" + sshCmd);
        finalCommand.addAll(gitCommand);

        logger.info("Will execute Git command: " + UrlRedactionUtils.sanitizeHttpUrls(String.join(" ", finalCommand)));

        ProcessBuilder pb = new ProcessBuilder(finalCommand);
        // Gives git, and the ssh it spawns, the agent's SSH_AGENT_PID and SSH_AUTH_SOCK.
        pb.environment().putAll(agentEnv);
        // Makes git use echo in place of an interactive credential prompt, so it never waits for
        // input.
        pb.environment().put("GIT_ASKPASS", "echo");

        GeneralSettingsDAO.GitEnforcedConfigurationRule rule;
        try {
            // A failed rule lookup stops the agent before rethrowing, so no agent is left running
            // without an owning process.
            rule = GitConfigurationRulesHelper.getMatchingRuleOrThrow(authCtx, r.getRepo());
        } catch (Exception e) {
            killSshAgent(agentEnv);
            throw e;
        }
        if(rule != null){
            // Git options must precede the subcommand, so insert them right after "git"
            int insertAt = 1;
            for (SimpleKeyValue skv : rule.gitConfigurationOptions) {
                finalCommand.add(insertAt++, "-c");
                finalCommand.add(insertAt++, skv.key + "=" + skv.value);
            }
            if(rule!= null && StringUtils.isNotBlank(rule.alternateHomeDir)) {
                // git reads its global configuration from HOME, so this points it at the rule's
                // directory.
                pb.environment().put("HOME", rule.alternateHomeDir);
            }
        }

        // The returned process owns the agent's PID and socket; closing it is how the caller stops
        // the agent.
        return new GitRemoteProcess(pb, agentEnv.get("SSH_AGENT_PID"), agentEnv.get("SSH_AUTH_SOCK"));
    }

    /**
     * Reuses GitRemoteProcess.close with no builder, purely to stop an agent whose environment was
     * parsed.
     */
    private static void killSshAgent(Map<String, String> agentEnv) {
        if (agentEnv != null) {
            new GitRemoteProcess(null, agentEnv.get("SSH_AGENT_PID"), agentEnv.get("SSH_AUTH_SOCK")).close();
        }
    }

    /**
     * Shared by all instances; the server-side log lines from the tests go to the
     * "dku.credentials" category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.credentials");

    @FunctionalInterface
    private interface GitConfigExecutor {
        void executeConfigCommand(String configKey, String configValue) throws CodedException;
    }

    @FunctionalInterface
    private interface GitCommandExecutor {
        void execute(File dir, List<String> command) throws CodedException;
    }

    @FunctionalInterface
    private interface GitIdentityConfigurator {
        void configure(File dir, GitAccessTestResult result) throws CodedException;
    }
}
