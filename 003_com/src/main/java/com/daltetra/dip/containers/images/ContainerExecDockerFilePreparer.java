/*
 * Specialises the shared Dockerfile preparation for container execution images by fixing the
 * virtualenv creation script, the Python binary path inside it, and the Python base package
 * directory; all other preparation is inherited unchanged.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;

public class ContainerExecDockerFilePreparer extends BaseDockerFilePreparer {

    public ContainerExecDockerFilePreparer(
            CodeEnvModel.AbstractEnvDesc envDesc,
            GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
            CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData,
            String envName,
            String envVersion,
            String envDir
    ) {
        super(envDesc, envSettings, specData, envName, envVersion, envDir);
    }

    @Override
    protected VirtualEnvParams getVirtualEnvParams() {
        // The first path is the virtualenv creation script and the second the Python binary within
        // the created environment.
        return new VirtualEnvParams("build/_create-virtualenv.sh", "bin/python");
    }

    @Override
    protected String getPythonBasePackageDir() {
        return "/opt/daltetra/python";
    }
}
