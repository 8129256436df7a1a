/*
 * Holds the common fields of a runnable's JSON descriptor, which the custom runnable services
 * parse with JSON.parseFile and then adjust in place. The list fields start as empty lists so that
 * keys absent from the file still parse as empty.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * A runnable is described by a .json file, holding an object of this class
 */
public abstract class DSSRunnableDesc {
    @JSON.FileTransient
    public String id;

    /** Is it displayed in the UI and how */
    public DkuComponentMetadataWithCategory meta;

    /** Long description of what this macro does (falls back to meta.description) */
    public String longDescription;

    public String paramsTemplate;
    public String paramsModule;
    public String paramsPythonSetup;

    /**
     * The load methods treat a null entry here as a permission name that failed to parse, and they
     * reject the descriptor.
     */
    public List<Privileges.ProjectLevelPrivilegeType> permissions = Lists.newArrayList();
    public boolean requiresGlobalAdmin = false;

    public DSSRunnableResult.ResultType resultType;
    public String extension;
    public String mimeType;
    public String resultLabel;

    public static class MacroRoleDef {
        /**
         * The Python validator warns about a role whose type is null.
         */
        public enum Type { PROJECT_MACROS, DATASET, DATASETS, API_SERVICE, API_SERVICE_VERSION, BUNDLE, VISUAL_ANALYSIS, ML_TASK, SAVED_MODEL,
            ML_SAVED_MODEL, MANAGED_FOLDER, RSTUDIO_SERVER_EMBED, CLUSTER, PROJECT_CREATOR, MODEL_EVALUATION_STORE, FUNCTION }
        public Type type;
        public String targetParamsKey;
        public List<String> targetParamsKeys;
        public boolean applicableToForeign = false;
        public boolean limitToSamePlugin = false;
        public String condition;
    }

    /**
     * These lists default to empty, yet the validators still check them for null, since the file
     * may set them to null explicitly.
     */
    public List<MacroRoleDef> macroRoles = new ArrayList<>();
    public List<ParamDesc> params = new ArrayList<>();
    public List<ParamDesc> adminParams = new ArrayList<>();
}
