/*
 * Immutable description of a code environment for cobuild tools, with installed versions of
 * requested packages.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.server.code.CodeEnvsUserController;

import java.util.Map;

public record CodeEnvMetadata(
        String envName,
        String owner,
        StandardPythonInterpreter pythonInterpreter,
        boolean pythonInterpreterDeprecated,
        boolean failedFetchingPackageVersions,
        Map<String, String> requiredPackageVersions
) {

    /**
     * Copies name, owner and interpreter fields from an environment listing entry and adds the
     * outcome of the package fetch and the map the caller passes.
     */
    public CodeEnvMetadata(CodeEnvsUserController.EnvNameWithDesc desc,
                           boolean failedFetchingPackageVersions,
                           Map<String, String> requiredPackageVersions) {
        this(desc.envName,
                desc.owner,
                desc.pythonInterpreter,
                desc.pythonInterpreterDeprecated,
                failedFetchingPackageVersions,
                requiredPackageVersions);
    }
}
