package com.daltetra.dip.git;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;

import java.io.IOException;
import java.util.List;

public interface GitCredentialsService {

    /**
     * Get the list of credentials to test a given remote against.<br/>
     * - For users, they must have Write (constant regex) to the remote<br/>
     * - For groups, if the remote matches a variable regex then the user needs to be a member. Otherwise the remote is ignored.
     *
     * @throws IOException when the credentials cannot be read
     */
    List<ICredentialsService.SSHCredential> getUserGitCredentialsForRepo(AuthCtx user, String repo) throws IOException;

    /**
     * Verify the passed SSH key format as it would be when using a credential
     *
     * @throws CodedException when the key/passphrase pair cannot be validated
     */
    boolean verifySSHKeyFormat(String privateContent, final String passphrase) throws CodedException;

    /**
     * Results are grouped by repository, and each GitRepositoryTestResult carries one
     * GitAccessTestResult per credential tried.
     */
    List<GitRepositoryTestResult> testSSHCredentialWithGitRepositories(AuthCtx authCtx, List<String> repositories);

}
