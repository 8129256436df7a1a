package com.daltetra.dip.transactions.git.cli;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;

import org.apache.commons.lang.StringUtils;

/** 
 * Utility wrapper around an authentication context and the optional remote name it is checked against
 */
class GitAuthCtx {
    /**
     * Shared with the Git CLI code in this package, which reads the context and optional remote
     * name directly.
     */
    final AuthCtx authCtx;

    /**
     * Null means no remote check. When set, it is never blank, because a blank name becomes
     * "origin".
     */
    final String remoteName;

    /**
     * Use this builder when there is no need to run remote whitelist
     */
    static GitAuthCtx noRemoteCheck(AuthCtx authCtx){
        return new GitAuthCtx(authCtx);
    }

    static GitAuthCtx checkRemoteName(AuthCtx authCtx, String remoteName){
        return new GitAuthCtx(authCtx, remoteName);
    }

    /**
     * Checks the URL against the whitelist now and throws if it is rejected. The returned context
     * carries no remote name, so no later remote check applies.
     */
    static GitAuthCtx checkRemoteUrl(AuthCtx authCtx, String remoteUrl) throws UnauthorizedException, CodedException{
        GitConfigurationRulesHelper.checkIfGitRemoteUrlMatchesWhitelist(authCtx, remoteUrl);
        return new GitAuthCtx(authCtx);
    }

    private GitAuthCtx(AuthCtx authCtx){
        this.authCtx = authCtx;
        this.remoteName = null;
    }

    private GitAuthCtx(AuthCtx authCtx, String remoteName){
        this.authCtx = authCtx;
        this.remoteName = StringUtils.defaultIfBlank(remoteName, "origin");
    }
}
