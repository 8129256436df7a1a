/*
 * Maps source names of connections, code envs and container execs to target names during import or
 * duplication. Each kind has its own list of source and target pairs. A lookup method per kind
 * scans its list for a matching source.
 */
package com.daltetra.dip.projects.importexport.model;

import com.daltetra.dip.code.CodeEnvModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ProjectRemappingSettings {
    /**
     * Two remappings are equal only when both are of the same concrete class and have equal source
     * and target. A connection remapping and a code env remapping with the same pair are therefore
     * not equal.
     */
    public static class AbstractRemapping {
        public @Nullable String source;
        public @Nullable String target;

        @Override
        public int hashCode() {
            return Objects.hash(source, target);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AbstractRemapping that = (AbstractRemapping) o;
            return Objects.equals(source, that.source) && Objects.equals(target, that.target);
        }
    }

    public static class ConnectionRemapping extends AbstractRemapping {
    }

    public static class CodeEnvRemapping extends AbstractRemapping {
    }

    public static class ContainerExecRemapping extends AbstractRemapping {
    }

    public List<ConnectionRemapping> connections = new ArrayList<>();
    public List<CodeEnvRemapping> codeEnvs = new ArrayList<>();
    public List<ContainerExecRemapping> containerExecs = new ArrayList<>();
    public boolean enableContainerExecRemapping;

    /**
     * Scans in list order and returns the first entry whose source matches. Later duplicates are
     * never reached. A null name or no match returns null.
     */
    public ConnectionRemapping getRemappingForConnection(String sourceConnectionName) {
        if (sourceConnectionName == null)
            return null;

        for (ConnectionRemapping remapping : connections) {
            if (StringUtils.equals(remapping.source, sourceConnectionName)) {
                return remapping;
            }
        }
        return null;
    }

    public CodeEnvRemapping getRemappingForCodeEnv(CodeEnvModel.UsedCodeEnvRef usedCodeEnvRef) {
        // usedCodeEnvRef itself must not be null, because the field read would throw; only a null
        // envName returns null.
        if (usedCodeEnvRef.envName == null)
            return null;

        for (CodeEnvRemapping remapping : codeEnvs) {
            if (StringUtils.equals(remapping.source, usedCodeEnvRef.envName)) {
                return remapping;
            }
        }
        return null;
    }

    /**
     * Works the same as the connection lookup: first match wins, and a null source or no match
     * gives null.
     */
    public ContainerExecRemapping getRemappingForContainerExec(String source) {
        if (source == null)
            return null;

        for (ContainerExecRemapping remapping : containerExecs) {
            if (StringUtils.equals(remapping.source, source)) {
                return remapping;
            }
        }
        return null;
    }
}
