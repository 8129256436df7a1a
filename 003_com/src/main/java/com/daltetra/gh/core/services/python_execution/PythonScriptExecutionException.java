package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;

/**
 * A Python script run by the Govern kernel (hook, auto-governance script, migration path,
 * action) failed. Its code tells which kind of script.
 */
public class PythonScriptExecutionException extends CodedRuntimeException {
    private static final long serialVersionUID = 4206532873106142097L;

    public PythonScriptExecutionException(InfoMessage.MessageCode code, String message) {
        super(code, message);
    }

    public PythonScriptExecutionException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /**
     * One code per kind of script, with its title and fixability category fixed at declaration.
     */
    public enum ScriptCodes implements InfoMessage.MessageCode {
        ERR_HOOK_FAILED("A logical hook failed", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_AUTOGOV_FAILED("The auto-governance script failed", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_MIGRATION_PATH_FAILED("A blueprint version migration path failed", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        ERR_ACTION_FAILED("An action script failed", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        ScriptCodes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }
}
