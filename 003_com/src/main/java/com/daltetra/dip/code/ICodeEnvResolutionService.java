/*
 * Contract for resolving a named code env within a project into a YARN Python binary, a Python
 * command for given args, and its environment variables.
 */
package com.daltetra.dip.code;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ICodeEnvResolutionService {
    public String getYarnPythonBin(String envName, String projectKey) throws IOException;
    public List<String> getPythonCmd(String envName, String projectKey, List<String> args) throws IOException;
    public Map<String, String> getEnvironmentVariablesForPythonCmd(String envName, String projectKey) throws IOException;
}
