/*
 * Lists the message codes for Git operations, each pairing a human-readable title with a
 * FixabilityCategory. The three getters implement InfoMessage.MessageCode: getCode returns the
 * constant's name, getCodeTitle the title and getFixability the category. Comments and name
 * prefixes group the constants into errors, infos and one warning. The enum stores no severity,
 * though; the prefix lives only in the name, and so only in the code string.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;

/**
 * The constructor below builds each constant once with its title and category. All its state is
 * final, so the values never change at runtime.
 */
public enum GitCodes implements InfoMessage.MessageCode {
    // ERRORS
    ERR_REMOTE_GIT_FAILED_UNSPECIFIED    ("An error happened with the remote Git repository", FixabilityCategory.IRRELEVANT),
    /**
     * Its title names no command, unlike most codes below, which each name one Git operation.
     */
    ERR_LOCAL_GIT_FAILED_UNSPECIFIED     ("An error happened with the local Git repository", FixabilityCategory.IRRELEVANT),
    /**
     * Revert has two codes: this one for a conflict, and ERR_GIT_REVERT_FAILED_MERGE_COMMIT
     * further down for a merge commit.
     */
    ERR_GIT_REVERT_FAILED_CONFLICT       ("Can't revert: conflict", FixabilityCategory.IRRELEVANT),
    ERR_GIT_RESET_FAILED                 ("Local repository could not be reset", FixabilityCategory.IRRELEVANT),
    ERR_GIT_COMMIT_FAILED                ("Changes could not be committed", FixabilityCategory.IRRELEVANT),
    ERR_GIT_NO_HEAD                      ("No HEAD exists on the Git repository", FixabilityCategory.IRRELEVANT),
    ERR_GIT_LIST_REFS_FAILED             ("Remote references can't be fetched", FixabilityCategory.IRRELEVANT),
    ERR_GIT_FETCH_FAILED                 ("An error happened while fetching the repository", FixabilityCategory.IRRELEVANT),
    ERR_GIT_CLONE_FAILED                 ("An error happened while cloning the repository", FixabilityCategory.IRRELEVANT),
    ERR_GIT_PATH_INVALID                 ("The given repository path is invalid", FixabilityCategory.IRRELEVANT),
    ERR_GIT_CHECKOUT_FAILED              ("An error happened while checking out the specified reference", FixabilityCategory.IRRELEVANT),
    ERR_GIT_PULL_FAILED                  ("An error happened while pulling out the repository", FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_CREATION_FAILED       ("An error happened while creating the specified branch", FixabilityCategory.IRRELEVANT),
    ERR_GIT_REV_PARSE_FAILED             ("An error happened while running rev-parse", FixabilityCategory.IRRELEVANT),
    ERR_GIT_REV_LIST_FAILED              ("An error happened while running rev-list", FixabilityCategory.IRRELEVANT),
    ERR_GIT_LOG_FAILED                   ("An error happened while running log", FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_UPSTREAM_FAILED       ("An error happened while setting upstream the specified branch", FixabilityCategory.IRRELEVANT),
    /**
     * Unlike most titles, this one ends with a full stop; titles are returned exactly as written.
     */
    ERR_GIT_DELETE_UNMERGED_BRANCH_FAILED("The specified branch cannot be deleted as it contains unmerged changes.", FixabilityCategory.IRRELEVANT),
    ERR_GIT_ADD_REMOTE_FAILED            ("An error happened while adding a remote", FixabilityCategory.IRRELEVANT),
    ERR_GIT_REMOTE_SET_URL_FAILED        ("An error happened while setting the URL on a remote", FixabilityCategory.IRRELEVANT),
    ERR_GIT_RM_REMOTE_FAILED             ("An error happened while removing a remote", FixabilityCategory.IRRELEVANT),
    ERR_GIT_BRANCH_FAILED                ("An error happened with the git branching", FixabilityCategory.IRRELEVANT),
    ERR_GIT_PUSH_FAILED                  ("An error happened while pushing", FixabilityCategory.IRRELEVANT),
    /**
     * Its title speaks of a whitelist the URL fails to match, not of a Git command failing.
     */
    ERR_GIT_URL_DOES_NOT_MATCH_WHITELIST ("The URL you are trying to clone does not match the instance whitelist", FixabilityCategory.IRRELEVANT),

    // INFOS
    INFO_GIT_PUSH_OK                    ("Git push succeeded", FixabilityCategory.IRRELEVANT),
    /**
     * The success codes mirror some failure codes above, e.g. ERR_GIT_PULL_FAILED and
     * INFO_GIT_PULL_OK.
     */
    INFO_GIT_PULL_OK                    ("Git pull succeeded", FixabilityCategory.IRRELEVANT),
    INFO_GIT_FETCH_OK                   ("Git fetch succeeded", FixabilityCategory.IRRELEVANT),
    INFO_GIT_CHECKOUT_BRANCH_OK         ("Git checkout succeeded", FixabilityCategory.IRRELEVANT),

    /**
     * The first code outside IRRELEVANT. USER_CONFIG is also used by the repository-access and SSH
     * codes below.
     */
    ERR_INVALID_GIT_REF_PATH            ("Invalid Git reference path", FixabilityCategory.USER_CONFIG),
    /**
     * DATA is used here and by ERR_MALFORMED_MERGE_REQUESTS_JSON; both titles speak of a malformed
     * JSON file.
     */
    ERR_MALFORMED_EXT_LIBS_JSON         ("Malformed external libraries JSON file", FixabilityCategory.DATA),

    INFO_GIT_REF_UPDATE_OK              ("Git reference update succeeded", FixabilityCategory.IRRELEVANT),
    ERR_GIT_REF_UPDATE_FAILED           ("Git reference update failed", FixabilityCategory.IRRELEVANT),

    ERR_GIT_LIST_FILES_FAILED           ("Git files cannot be listed", FixabilityCategory.IRRELEVANT),

    /**
     * The notebook codes come as push and pull triples of success, no change and failure; all six
     * share the INFO_ prefix.
     */
    INFO_GIT_PUSH_NOTEBOOK_OK         ("Successfully pushed the notebook", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_NOTEBOOK_NO_MODIFICATION   ("No modification were detected compared to the remote version, did not push the notebook", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_NOTEBOOK_ERROR        ("Failed to push the notebook", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_OK           ("Successfully pulled the notebook", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_NO_MODIFICATION   ("No modification were detected compared to the remote version, did not pull the notebook", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PULL_NOTEBOOK_ERROR        ("Failed to pull the notebook", FixabilityCategory.IRRELEVANT),

    ERR_GIT_AUTHENTICATION_FAILED                ("Git permission denied", FixabilityCategory.IRRELEVANT),
    ERR_GIT_CLEAN_FAILED                         ("Could not clean untracked files and directories", FixabilityCategory.IRRELEVANT),
    ERR_GIT_DSS_REPOSITORY_ACCESS_FORBIDDEN      ("Access to local Git repositories is forbidden within DIP_HOME", FixabilityCategory.USER_CONFIG),
    ERR_GIT_GET_REMOTE_FAILED                    ("Git config get remote failed", FixabilityCategory.IRRELEVANT),
    ERR_GIT_LOCAL_BRANCH_ALREADY_EXIST           ("A local branch with this name already exists", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_FAILED                         ("Git merge failed", FixabilityCategory.IRRELEVANT),
    ERR_GIT_REBASE_FAILED                        ("Git rebase failed", FixabilityCategory.IRRELEVANT),
    /**
     * The second revert code, for a merge commit, as opposed to the conflict case above.
     */
    ERR_GIT_REVERT_FAILED_MERGE_COMMIT           ("Can't revert: merge commit", FixabilityCategory.IRRELEVANT),
    ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS      ("The result would be an invalid project config", FixabilityCategory.IRRELEVANT),
    ERR_GIT_SSH_FORMAT                           ("Invalid SSH setup", FixabilityCategory.USER_CONFIG),
    ERR_GIT_TEST_CREDENTIAL_FAILED               ("Git credentials test failed", FixabilityCategory.IRRELEVANT),
    /**
     * The only ADMIN_INSTALLATION code.
     */
    ERR_GIT_VERSION_ERROR                        ("Current Git version is too old", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_GIT_MERGE_ADD_FILE_INVALID_FORMAT        ("Invalid JSON format for a file to merge", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_ADD_FILE_INVALID_PARAMS_FORMAT ("Could not deserialize the params.json", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_CREATE_MERGE_REQUEST_NO_CHANGES("No commit and no uncommitted changes", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY   ("Could not create the merge request working directory", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_INVALID_FILES                  ("The branch to merge contains invalid JSON files", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_MERGE_BRANCH_TO_BASE           ("Could not merge the branch into the base branch", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_MERGING_STILL_CONFLICTS_UNRESOLVED("Some conflicting files are still to be resolved", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED          ("Could not push the branch to origin", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED("Could not refresh the merged branch", FixabilityCategory.IRRELEVANT),
    ERR_GIT_MERGE_UNCOMMON_HISTORY               ("Could not merge branches with no common history", FixabilityCategory.IRRELEVANT),
    ERR_MALFORMED_MERGE_REQUESTS_JSON            ("Malformed merge requests JSON file", FixabilityCategory.DATA),
    /**
     * The only WARNING_ code.
     */
    WARNING_GIT_MERGE_MERGING_BASE_CONFLICTS     ("Merging the base branch gives conflicts", FixabilityCategory.IRRELEVANT),
    INFO_GIT_ALREADY_UP_TO_DATE                  ("Already up to date, no modifications detected", FixabilityCategory.IRRELEVANT),
    INFO_GIT_DUPLICATE_PROJECT_OK                ("Project duplicated", FixabilityCategory.IRRELEVANT),
    INFO_GIT_LIBRARY_STILL_HAVE_CONFLICT         ("Library still in conflict", FixabilityCategory.IRRELEVANT),
    INFO_GIT_MERGED_OK                           ("Successfully merged", FixabilityCategory.IRRELEVANT),
    INFO_GIT_MERGE_OK                            ("Merge request merged successfully", FixabilityCategory.IRRELEVANT),
    INFO_GIT_MERGE_REFRESH_MERGED_BRANCH_OK      ("Merged branch refreshed", FixabilityCategory.IRRELEVANT),
    INFO_GIT_MERGE_UPDATE_OK                     ("Merge request updated with success", FixabilityCategory.IRRELEVANT),
    INFO_GIT_PUSH_CONFLICTING_FILE               ("Conflicting file when pushing", FixabilityCategory.IRRELEVANT),
    /**
     * The semicolon ends the constants, so a new code goes before it, after a comma on the
     * previous one. Inserting a constant in the middle shifts the ordinal of those after it, but
     * not their codes, since getCode uses name().
     */
    INFO_GIT_RESET_OK                            ("Successfully reset", FixabilityCategory.IRRELEVANT);



    /**
     * Returned unchanged by getCodeTitle.
     */
    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Enum constructors are private by definition, so only the constants above create instances.
     */
    GitCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code is the constant's identifier, e.g. "ERR_GIT_PUSH_FAILED", so renaming a constant
     * changes the code that getCode reports.
     */
    @Override
    public String getCode() {
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    /**
     * Returns the category given to the constant, e.g. USER_CONFIG for ERR_GIT_SSH_FORMAT.
     */
    @Override
    public FixabilityCategory getFixability() {
        return this.fixability;
    }
}
