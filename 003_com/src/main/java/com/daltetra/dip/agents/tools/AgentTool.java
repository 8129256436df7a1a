/*
 * Holds one configured agent tool: project key, id, name, type and a raw JSON params object whose
 * shape depends on the type. The type is resolved through AgentToolsRegistry to an AgentToolMeta,
 * whose paramsClass turns the JSON into typed params. Code env and container selection are read
 * and written through those typed params, which must implement ParamsWithSelectableCodeEnv or
 * ParamsWithContainerizable. Both selection setters parse the params, change the parsed object and
 * serialize it back, so the JSON field stays the stored form. A nested list item carries the type
 * and approval flag for listings.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

@UIModel
@PyModel
public class AgentTool extends TaggableObjectsService.TaggableObject implements ParamsWithSelectableCodeEnv, ParamsWithContainerizable {
    @JSON.FileTransient public String projectKey;
    @JSON.FileTransient public String id;
    public String name;

    public String type;
    /**
     * Stored as untyped JSON whose shape is set by the params class of the tool's type; typed code
     * reads it through getParamsCopyAs and replaces it through setParams.
     */
    public JsonObject params;
    public String quickTestQueryStr;

    /**
     * Custom properties; entries flagged secret with a non-blank value are encrypted by
     * AgentToolMeta.encryptPasswords.
     */
    public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

    public boolean singleInstance;

    public boolean requireHumanApproval = false;
    public boolean allowEditingInputs = false;

    /** Additional description of the tool for the LLM. */
    public String additionalDescriptionForLLM;

    /**
     * Parses the JSON params into the given class; changes made to the result are not stored here
     * until the object is passed back to setParams.
     */
    public <T extends AgentToolParams> T getParamsCopyAs(Class<T> clazz) {
        return JSON.parse(params, clazz);
    }

    public void setParams(AgentToolParams params) {
        this.params = JSON.toJsonObject(params);
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.AGENT_TOOL;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Resolves the meta for this tool's type and parses params into its paramsClass. With
     * failIfMissing an unknown type throws; otherwise it returns null, which the callers below
     * treat the same as params lacking the wanted capability.
     */
    private AgentToolParams getBaseParams(boolean failIfMissing) {
        AgentToolMeta meta;
        if (failIfMissing) {
            meta = AgentToolsRegistry.getMeta(this.type);
            if (meta == null) {
                throw new UnsupportedOperationException("Retrieved meta should not be null");
            }
        } else {
            meta = AgentToolsRegistry.findMeta(this.type);
            if (meta == null) {
                return null;
            }
        }
        return getParamsCopyAs(meta.paramsClass());
    }

    /**
     * Returns the parsed params only if the type's params class implements
     * ParamsWithSelectableCodeEnv, else null; the container lookup below follows the same pattern.
     */
    private ParamsWithSelectableCodeEnv getParamsWithSelectableCodeEnv(boolean failIfMissing) {
        var params = getBaseParams(failIfMissing);
        if (params instanceof ParamsWithSelectableCodeEnv paramsWithSelectableCodeEnv) {
            return paramsWithSelectableCodeEnv;
        }
        return null;
    }

    private ParamsWithContainerizable getParamsWithContainerizable(boolean failIfMissing) {
        var params = getBaseParams(failIfMissing);
        if (params instanceof ParamsWithContainerizable paramsWithContainerizable) {
            return paramsWithContainerizable;
        }
        return null;
    }

    /**
     * Throws both for an unknown type and for a type whose params cannot select a code env, so the
     * code env getter and setter never silently do nothing.
     */
    private ParamsWithSelectableCodeEnv getMandatoryParamsWithSelectableCodeEnv() {
        var params = getParamsWithSelectableCodeEnv(true);
        if (params == null) {
            throw new UnsupportedOperationException("Agent tool type " + this.type + " doesn't support selecting a code environment");
        }
        return params;
    }

    @Override
    public CodeEnvSelection getCodeEnvSelection() {
        var params = getMandatoryParamsWithSelectableCodeEnv();
        return params.getCodeEnvSelection();
    }

    @Override
    public void setCodeEnvSelection(CodeEnvSelection envSelection) {
        var params = getMandatoryParamsWithSelectableCodeEnv();
        params.setCodeEnvSelection(envSelection);
        // Writes the change back into the JSON field; the cast holds because the object came from
        // getBaseParams, which only returns AgentToolParams.
        this.setParams((AgentToolParams) params);
    }

    /**
     * Unlike the getter, an unknown type or params without code env support yields an empty list
     * instead of throwing.
     */
    @Override
    public List<CodeEnvModel.CodeEnvUsage> collectCodeEnvUsage(TaggableObjectsService.TaggableObject object) {
        var params = getParamsWithSelectableCodeEnv(false);
        if (params == null) {
            return List.of();
        }
        return params.collectCodeEnvUsage(object);
    }

    private ParamsWithContainerizable getMandatoryParamsWithContainerizable() {
        var params = getParamsWithContainerizable(true);
        if (params == null) {
            throw new UnsupportedOperationException("Agent tool type " + this.type + " doesn't support selecting a container execution context");
        }
        return params;
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Lenient here: an unknown type or params without container support give null, while
        // setContainerSelection throws in the same cases.
        var params = getParamsWithContainerizable(false);
        if (params == null) {
            return null;
        }
        return params.getContainerSelection();
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        var params = getMandatoryParamsWithContainerizable();
        params.setContainerSelection(selection);
        this.setParams((AgentToolParams) params);
    }

    /**
     * Listing view of a tool: base fields come from TaggableListItem's constructor, plus the type
     * and whether calls need human approval.
     */
    @UIModel
    public static class AgentToolListItem extends TaggableObjectsService.TaggableListItem {
        public String type;
        public boolean requireHumanApproval;

        public AgentToolListItem(AgentTool agentTool) {
            super(agentTool);
            this.type = agentTool.type;
            this.requireHumanApproval = agentTool.requireHumanApproval;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.AGENT_TOOL;
        }
    }
}
