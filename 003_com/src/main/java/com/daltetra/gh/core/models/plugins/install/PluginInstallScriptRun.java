/*
 * Records the outcome of one install script run for a plugin version: who ran it, when, and
 * per-phase lists of steps, each with its logs, script name and status. hasErrors scans the steps
 * of every phase and reports true as soon as one has ERROR status.
 */
package com.daltetra.gh.core.models.plugins.install;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class PluginInstallScriptRun {
    public PluginInstallScriptRunId id;
    public @Nullable String user;
    public Long runDate;
    /**
     * Phases with no steps may be absent, and an empty map makes hasErrors return false.
     */
    public Map<InstallPhase, List<PluginInstallScriptRunStep>> steps = new HashMap<>();

    public enum InstallPhase {
        PRE_INSTALL,
        PROVIDED_ELEMENTS,
        INSTALL,
        POST_INSTALL,
        UNINSTALL
    }

    public enum InstallScriptRunStatus {
        SUCCESS,
        ERROR,
        WARNING
    }

    public static class PluginInstallScriptRunStep {
        public InfoMessage.InfoMessages logs;
        public String script;
        public InstallScriptRunStatus status;

        public PluginInstallScriptRunStep() {
        }

        public PluginInstallScriptRunStep(final InfoMessage.InfoMessages logs,
                                          final String script,
                                          final InstallScriptRunStatus status) {
            this.logs = logs;
            this.script = script;
            this.status = status;
        }

        /**
         * Only ERROR counts, so WARNING and a null status are not errors.
         */
        public boolean isError() {
            return status == InstallScriptRunStatus.ERROR;
        }
    }

    /**
     * Stops at the first ERROR step across all phases; a null list stored as a map value would
     * throw here.
     */
    public boolean hasErrors() {
        return steps.values()
                    .stream()
                    .anyMatch(pluginInstallScriptRunSteps -> pluginInstallScriptRunSteps.stream()
                                                                                        .anyMatch(PluginInstallScriptRunStep::isError));
    }
}
