/*
 * Enumerates the message codes for code environment operations such as creation, update, deletion,
 * import, container images and permissions. Each constant carries a human-readable title and a
 * FixabilityCategory. The enum implements MessageCode, which exposes the constant name as the code
 * and the title as the code title, and it adds a getter for the fixability. The constants are
 * grouped by their INFO_, WARN_ and ERR_ name prefixes.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum CodeEnvCodes implements MessageCode {
    /**
     * The second argument is the fixability category, which this enum only stores and returns
     * through getFixability.
     */
    INFO_CODEENV_IMPORT_OK("Import succeeded", FixabilityCategory.IRRELEVANT),
    INFO_CODEENV_UPDATE_SUCCESS("Environment update success", FixabilityCategory.UNKNOWN),
    WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND("Environment references a non-existing container runtime configuration", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    WARN_CODEENV_CONTAINER_BUILD_CONFIG_NOT_FOUND("Environment references a non-existing container build configuration", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    WARN_CODEENV_CONTAINER_IMAGE_DELETION_FAILED("Environment container image deletion failed", FixabilityCategory.UNKNOWN),
    WARN_CODEENV_INTERNAL_SPEC_MISMATCH("Specs of exported internal code env differs from existing internal code env", FixabilityCategory.ADMIN_SETTINGS_INTERNAL_CODEENVS),
    ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND("No recorded container image tag for this code environment", FixabilityCategory.UNKNOWN),
    ERR_CODEENV_CONTAINER_EXEC_NOT_FOUND("Code environment is not configured for the selected runtime container configuration", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_CONTAINER_IMAGE_FAILED("Could not build container image for environment", FixabilityCategory.UNKNOWN),


    ERR_CODEENV_CREATION_FAILED("Environment creation failed", FixabilityCategory.UNKNOWN),
    ERR_CODEENV_UPDATE_FAILED("Environment update failed", FixabilityCategory.UNKNOWN),
    ERR_CODEENV_DELETION_FAILED("Environment deletion failed", FixabilityCategory.UNKNOWN),
   
    WARN_CODEENV_PYTHON_DEPRECATED("Python interpreter deprecated", FixabilityCategory.UNKNOWN),
    WARN_CODEENV_CONDA_ENV_NOT_FOUND("Conda environment not found", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
	WARN_CODEENV_RESOURCES_INIT_SCRIPT_FORBIDDEN("Resources initialization script run forbidden", FixabilityCategory.ADMIN_SETTINGS_SECURITY), 
   
    ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED("Jupyter support installation failed", FixabilityCategory.ADMIN_INSTALLATION),
    ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED("Jupyter support removal failed", FixabilityCategory.UNKNOWN),
    ERR_CODEENV_MISSING_ENV("Code env missing", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_MISSING_INTERNAL_ENV("Internal code env missing", FixabilityCategory.ADMIN_SETTINGS_INTERNAL_CODEENVS),
    ERR_CODEENV_EXISTING_ENV("Code env exists", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_NO_CREATION_PERMISSION("User is not allowed to create code envs", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_NO_USAGE_PERMISSION("User is not allowed to use the code env", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_NO_LIST_USAGES_PERMISSION("User is not allowed list code env usages (Admin role is required)", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
    ERR_CODEENV_INVALID_CODE_ENV_ARCHIVE("Archive file doesn't contain a code env", FixabilityCategory.USER_CONFIG),
    ERR_CODEENV_INCORRECT_ENV_TYPE("Unsupported code env type on this node", FixabilityCategory.USER_CONFIG), 
    ERR_CODEENV_UNSUPPORTED_OPERATION_FOR_ENV_TYPE("Operation is not available on this type of code env", FixabilityCategory.USER_CONFIG),
    ERR_CODEENV_MISSING_ENV_VERSION("Code env version not found", FixabilityCategory.ADMIN_SETTINGS_CODEENVS),
	ERR_CODEENV_MISSING_DEEPHUB_ENV("Computer vision code environment missing", FixabilityCategory.ADMIN_SETTINGS_MISC),
	ERR_CODEENV_NOT_USING_LATEST_DEEPHUB_ENV("The current code environment is not latest code env for deep learning", FixabilityCategory.USER_CONFIG),
    ;
    
    /**
     * Stores the title and category unchanged; enum constructors run once per constant, when the
     * class is initialized.
     */
    CodeEnvCodes(String title, FixabilityCategory fixability){
    	this.title = title;
    	this.fixability = fixability;
    }

    /**
     * Shown text for the code, returned by getCodeTitle.
     */
    private final String title;
    /**
     * Returned unchanged by getFixability and never changed after construction.
     */
    private final FixabilityCategory fixability;
    
    @Override
    public String getCode() {
        // The code is the constant's name, so renaming a constant changes the code string that
        // anything storing or comparing codes will see.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Not part of the overridden MessageCode methods shown here; it gives direct access to the
     * category passed at construction.
     */
    public FixabilityCategory getFixability() {
        return fixability;
    }

}
