/*
 * Builds JGit commit commands and git subprocess environments that carry the identity held in a
 * GitAuthor. prepareCommit sets up an unsigned commit that refuses to be empty and sets the
 * author, while applyCommitterEnvironmentIfConfigured writes GIT_COMMITTER_* variables for
 * command-line git. Both read one volatile static flag, switched by setCommitterFromDSSUser and
 * cleared by resetCommitterFromDSSUser. The committer is copied from the author only when that
 * flag is on and the author email is not blank.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.GitModel;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class JGitCommitUtils {
    /**
     * Volatile so that a change made on one thread is seen by commits prepared on other threads;
     * it starts false, so by default no committer is set here.
     */
    private static volatile boolean setCommitterFromDSSUser;

    private JGitCommitUtils() {
    }

    public static @NonNull CommitCommand prepareCommit(@NonNull Git git, GitModel.@Nullable GitAuthor author, @NonNull String message) {
        Objects.requireNonNull(git, "git");
        Objects.requireNonNull(message, "message");
        // With setAllowEmpty(false), call() throws EmptyCommitException when the index matches
        // HEAD, which commitOrNull in JGitManager turns into a null result.
        CommitCommand commit = git.commit()
                .setAllowEmpty(false)
                .setSign(false)
                .setMessage(message);
        // A null author leaves both author and committer to JGit's own defaults.
        if (author != null) {
            commit.setAuthor(author.name, author.getEmailOrName());
            applyCommitterIfConfigured(commit, author);
        }
        return commit;
    }

    public static void applyCommitterEnvironmentIfConfigured(@NonNull Map<String, String> environment, GitModel.@NonNull GitAuthor author) {
        if (!shouldApplyCommitterFromDSSUser(author)) {
            return;
        }
        // Name and email are checked separately: a blank name with a valid email sets only
        // GIT_COMMITTER_EMAIL, and any entries already in the map are overwritten.
        if (StringUtils.isNotBlank(author.name)) {
            environment.put("GIT_COMMITTER_NAME", author.name);
        }
        if (StringUtils.isNotBlank(author.email)) {
            environment.put("GIT_COMMITTER_EMAIL", author.email);
        }
    }

    static void setCommitterFromDSSUser(boolean enabled) {
        setCommitterFromDSSUser = enabled;
    }

    @VisibleForTesting
    static void resetCommitterFromDSSUser() {
        setCommitterFromDSSUser = false;
    }

    private static void applyCommitterIfConfigured(@NonNull CommitCommand commit, GitModel.@NonNull GitAuthor author) {
        if (shouldApplyCommitterFromDSSUser(author)) {
            commit.setCommitter(author.name, author.email);
        }
    }

    /**
     * Example: flag true with email "" gives false, so the committer stays at its default even
     * though the flag is on.
     */
    private static boolean shouldApplyCommitterFromDSSUser(GitModel.@NonNull GitAuthor author) {
        return setCommitterFromDSSUser && StringUtils.isNotBlank(author.email);
    }
}
