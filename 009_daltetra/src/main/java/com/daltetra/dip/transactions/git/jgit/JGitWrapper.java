/*
 * Runs the command-line git program inside a JGit repository's work tree. executeGitCommand
 * prepends "git" to the parameters: for example, ("log", "-1") becomes the command git log -1. It
 * sets the author environment variables only from non-blank author fields and returns the raw
 * output bytes. A failure surfaces through DKUtils with the message "Git command failed".
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;

public class JGitWrapper {

    public JGitWrapper(Git git) {
        this.git = git;
    }

    /**
     * The author argument is dereferenced and must not be null.
     */
    protected byte[] executeGitCommand(GitModel.GitAuthor author, String... params) throws IOException, InterruptedException {
        logger.info("Running in " + git.getRepository().getWorkTree());
        List<String> command = new ArrayList<String>(Arrays.asList(params));
        command.add(0, "git");
        ProcessBuilder pb = new ProcessBuilder(command);
        // The working directory is the repository work tree, so relative paths in params resolve
        // there.
        pb.directory(git.getRepository().getWorkTree());
        if (StringUtils.isNotBlank(author.name)) {
            pb.environment().put("GIT_AUTHOR_NAME", author.name);
        }
        if (StringUtils.isNotBlank(author.email)) {
            pb.environment().put("GIT_AUTHOR_EMAIL", author.email);
        }
        return DKUtils.execAndGetOutputWithErrorInException(pb, "Git command failed");
    }
    protected Git git;
    protected static DKULogger logger = DKULogger.getLogger("dku.jgit");


}
