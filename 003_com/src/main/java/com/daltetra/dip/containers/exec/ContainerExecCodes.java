/*
 * Lists the message codes for container execution, each with a readable title and a fixability
 * category. getCode returns the constant's name, so renaming a constant changes the code that
 * callers see.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum ContainerExecCodes implements MessageCode {
    ERR_CONTAINER_CONF_NOT_FOUND("The selected container configuration was not found", FixabilityCategory.ADMIN_SETTINGS_CONTAINERS),
    ERR_CONTAINER_CONF_NO_USAGE_PERMISSION("User is not allowed to use the container configuration", FixabilityCategory.ADMIN_SETTINGS_CONTAINERS),
    /**
     * Every INFO_ code uses IRRELEVANT, since a success message has nothing to fix.
     */
    INFO_CONTAINER_IMAGE_PUSH_OK("Image push succeeded", FixabilityCategory.IRRELEVANT),
    INFO_CONTAINER_CONF_TEST_OK("Configuration test succeeded", FixabilityCategory.IRRELEVANT),
    ERR_CONTAINER_CONF_TEST_KO("Configuration test failed", FixabilityCategory.ADMIN_SETTINGS_CONTAINERS),
    ERR_CONTAINER_IMAGE_PUSH_FAILED("Image push failed", FixabilityCategory.UNKNOWN),
    WARN_CONTAINER_IMAGE_PUSH_IGNORED("Image push ignored", FixabilityCategory.ADMIN_SETTINGS_CONTAINERS),
    ERR_DOCKER_FAILED("Docker process failed", FixabilityCategory.UNKNOWN),
    ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED("DSS host cannot be resolved in remote process", FixabilityCategory.UNKNOWN),
    INFO_APPLY_K8S_POLICIES_OK("Policies applied", FixabilityCategory.IRRELEVANT),
    ERR_CONTAINER_CONF_WRONG_WORKLOAD_TYPE("Container configuration cannot be selected for this workload", FixabilityCategory.ADMIN_SETTINGS_CONTAINERS),
    INFO_CONTAINER_BUILD_OK("Image build succeeded", FixabilityCategory.IRRELEVANT),
    ERR_CDE_PLUGINS_CONTAINER_IMAGE_BUILD_FAILED("CDE image build failed", FixabilityCategory.UNKNOWN),
    /**
     * The trailing comma lets a new constant be added without editing the line above it.
     */
    ;

    private final String title;
    private final FixabilityCategory fixability;

    private ContainerExecCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code equals the constant identifier; for example, ERR_DOCKER_FAILED yields
        // "ERR_DOCKER_FAILED".
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public FixabilityCategory getFixability() {
        return fixability;
    }
}
