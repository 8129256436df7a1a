/*
 * Checks whether a Python code env can serve a Pinecone connection, returning a result that starts
 * compatible and is switched off with a single reason at the first failing check. A null env is
 * reported as the base environment lacking the package. The env must contain "pinecone" or
 * "pinecone-client"; only connections set to POST_APRIL_2024 then also reject a pinecone-client
 * below 3.0.0.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.connections.PineconeConnection;

import java.util.Objects;

public class KnowledgeBankCodeEnvCompatibilityComputer {

    public static PythonCodeEnvPackagesUtils.CompatibilityInfo isEnvCompatibleWithConnection(PineconeConnection connection, PythonCodeEnvPackagesUtils.PythonEnvPackages envInfo) {
        PythonCodeEnvPackagesUtils.CompatibilityInfo info = new PythonCodeEnvPackagesUtils.CompatibilityInfo("Pinecone");
        info.compatible = true;
        if (envInfo == null) {
            info.compatible = false;
            info.reasons.add("The pinecone python package is not present in the Daltetra base python environment. Please select an env containing this package.");
            return info;
        }

        if(!(envInfo.hasPackage("pinecone")||envInfo.hasPackage("pinecone-client"))){
            info.compatible = false;
            info.reasons.add("The pinecone python package is not present in code env \"" + envInfo.envName + "\". Please select a different environment.");
            return info;
        }

        // Any other API version is accepted as soon as a package is present.
        if(!(Objects.equals(PineconeConnection.PineconeApiVersion.POST_APRIL_2024, connection.params.version))){
            return info;
        }

        PythonCodeEnvPackagesUtils.PythonPackageVersion version = envInfo.getPackageVersion("pinecone-client");
        // A pinecone-client at 2.2.4 is below 3.0.0 and fails; an env holding only "pinecone" has
        // no version here, so it passes.
        if(version!=null && version.lt(PythonCodeEnvPackagesUtils.PythonPackageVersion.fromString("3.0.0"))){
            info.compatible=false;
            info.reasons.add("The selected code env contains a pinecone-client package version less than 3.0.0. This is only supported with legacy pinecone connections");
            return info;
        }
        return info;
    }
}
