/*
 * Builds the default dynamic metadata fields for agents and for tools and publishes both as
 * pretty-printed JSON for the settings UI. createAgentFields and createToolFields assemble their
 * lists through agentField or toolField. Those helpers set the kind-specific flags, then hand off
 * to configure for the common ParamDesc fields and, for SELECT fields, the generated choices. Each
 * factory call builds new objects, so callers can edit a returned list without touching the
 * published JSON.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Default dynamic metadata fields exposed as Studio data for the Mira settings UI.
 */
@UIModel
public final class MiraMetadataDefaults {

    /**
     * Computed once during class initialization from a fresh call to createAgentFields, so the
     * string is a snapshot. Later edits to lists returned by the factories never reach it;
     * changing the published defaults means changing the factory code.
     */
    @UIData
    public static final String AGENT_FIELDS_JSON = JSON.pretty(createAgentFields());

    @UIData
    public static final String TOOL_FIELDS_JSON = JSON.pretty(createToolFields());

    private MiraMetadataDefaults() {
    }

    /**
     * Returns nine agent fields in display order: one Ownership field, four Purpose & Usage
     * fields, then four Governance fields. The two fields that need an icon are built first as
     * locals, because agentField sets none, and are then placed at their positions in the list.
     */
    public static List<MiraParamDesc> createAgentFields() {
        MiraParamDesc businessUnit = agentField(
                "Ownership", "businessUnit", "Business unit",
                ParamDesc.Type.STRING,
                "The organizational unit responsible for the agent.",
                true, true
        );
        // The other agent fields carry no icon, since agentField leaves it unset.
        businessUnit.icon = "fas fa-briefcase";

        MiraParamDesc lifecycleStage = agentField(
                "Governance", "lifecycleStage", "Lifecycle stage",
                ParamDesc.Type.SELECT,
                "The agent's current lifecycle stage.",
                true, true, "In development", "Pilot", "In production", "Retired"
        );
        lifecycleStage.icon = "fas fa-sync";

        // Copying List.of into an ArrayList gives a mutable list; List.of alone would reject add
        // or remove, and it would also throw if any element were null.
        return new ArrayList<>(List.of(
                businessUnit,
                agentField(
                        "Purpose & Usage", "businessPurpose", "Business purpose",
                        ParamDesc.Type.TEXTAREA,
                        "The business task this agent helps accomplish and the value it provides.",
                        false, false
                ),
                agentField(
                        "Purpose & Usage", "intendedAudience", "Intended audience",
                        ParamDesc.Type.SELECT,
                        "Who is expected to use the agent.",
                        true, false, "Internal users", "External users", "Both"
                ),
                agentField(
                        "Purpose & Usage", "businessCriticality", "Business criticality",
                        ParamDesc.Type.SELECT,
                        "The business impact if the agent is unavailable or produces incorrect results.",
                        true, false, "Low", "Medium", "High"
                ),
                agentField(
                        "Purpose & Usage", "documentationLink", "Documentation link",
                        ParamDesc.Type.STRING,
                        "A link to documentation or operating instructions for the agent.",
                        false, false
                ),
                lifecycleStage,
                agentField(
                        "Governance", "dataSensitivity", "Data sensitivity",
                        ParamDesc.Type.SELECT,
                        "The highest sensitivity of data the agent accesses, processes, or produces.",
                        true, false, "Not assessed", "Public", "Internal", "Confidential", "Restricted"
                ),
                agentField(
                        "Governance", "handlesPersonalData", "Handles personal data",
                        ParamDesc.Type.SELECT,
                        "Whether the agent accesses, processes, or produces personal data.",
                        true, false, "Not assessed", "No", "Yes"
                ),
                agentField(
                        "Governance", "actionAuthority", "Action authority",
                        ParamDesc.Type.SELECT,
                        "The highest level of action the agent is permitted to take.",
                        true, false, "Not assessed", "Read only", "Acts with human approval", "Acts autonomously"
                )
        ));
    }

    /**
     * Returns eight tool fields in display order: two Ownership, three Purpose & Usage, then three
     * Governance. The boolean argument is eligibleForInference, which is true here for business
     * purpose, involved business system and the three Governance fields.
     */
    public static List<ToolParamDesc> createToolFields() {
        return new ArrayList<>(List.of(
                toolField(
                        "Ownership", "businessOwner", "Business owner",
                        ParamDesc.Type.USER_OR_GROUP,
                        "The user or group accountable for the tool's business use.",
                        false
                ),
                toolField(
                        "Ownership", "businessUnit", "Business unit",
                        ParamDesc.Type.STRING,
                        "The organizational unit responsible for the tool.",
                        false
                ),
                toolField(
                        "Purpose & Usage", "businessPurpose", "Business purpose",
                        ParamDesc.Type.TEXTAREA,
                        "The business task this tool helps accomplish.",
                        true
                ),
                toolField(
                        "Purpose & Usage", "involvedBusinessSystem", "Involved business system",
                        ParamDesc.Type.STRING,
                        "The business system used by this tool.",
                        true
                ),
                toolField(
                        "Purpose & Usage", "documentationLink", "Documentation link",
                        ParamDesc.Type.STRING,
                        "A link to documentation or operating instructions for the tool.",
                        false
                ),
                toolField(
                        "Governance", "dataSensitivity", "Data sensitivity",
                        ParamDesc.Type.SELECT,
                        "The highest sensitivity of data the tool accesses, processes, or produces.",
                        true, "Not assessed", "Public", "Internal", "Confidential", "Restricted"
                ),
                toolField(
                        "Governance", "handlesPersonalData", "Handles personal data",
                        ParamDesc.Type.SELECT,
                        "Whether the tool accesses, processes, or produces personal data.",
                        true, "Not assessed", "No", "Yes"
                ),
                toolField(
                        "Governance", "actionAuthority", "Action authority",
                        ParamDesc.Type.SELECT,
                        "The highest level of action the tool can perform.",
                        true, "Not assessed", "Read data", "Modify data", "Execute actions"
                )
        ));
    }

    /**
     * Sets the agent-only options: section groups the field in the UI, facet becomes
     * defaultDisplayInFacetList and header becomes defaultDisplayInAgentHeader. The varargs
     * choices are passed on to configure and matter only for SELECT. The two inventory view flags
     * and icon keep their defaults.
     */
    private static MiraParamDesc agentField(
            String section, String name, String label, ParamDesc.Type type,
            String description, boolean facet, boolean header, String... choices) {
        MiraParamDesc field = new MiraParamDesc();
        field.section = section;
        field.defaultDisplayInFacetList = facet;
        field.defaultDisplayInAgentHeader = header;
        configure(field, name, label, type, description, choices);
        return field;
    }

    /**
     * Tool counterpart of agentField: sets section and eligibleForInference, then delegates the
     * shared fields and choices to configure.
     */
    private static ToolParamDesc toolField(
            String section, String name, String label, ParamDesc.Type type,
            String description, boolean eligibleForInference, String... choices) {
        ToolParamDesc field = new ToolParamDesc();
        field.section = section;
        field.eligibleForInference = eligibleForInference;
        configure(field, name, label, type, description, choices);
        return field;
    }

    /**
     * Fills the ParamDesc fields shared by agent and tool fields. A SELECT field called with no
     * choices gets an empty choice list.
     */
    private static void configure(ParamDesc field, String name, String label, ParamDesc.Type type,
            String description, String... choices) {
        field.name = name;
        field.label = label;
        field.type = type;
        field.description = description;
        // Choices become selectChoices only for SELECT; for other types, any choices passed are
        // ignored and selectChoices and getChoicesFromPython keep what ParamDesc gives them.
        // SELECT options come from these fixed values rather than from Python.
        if (type == ParamDesc.Type.SELECT) {
            field.getChoicesFromPython = false;
            field.selectChoices = new ArrayList<>();
            for (String choice : choices) {
                // The stored value is the label lowercased with a locale-independent rule, with
                // each space replaced by an underscore; the label is kept as written. For example,
                // "Acts with human approval" becomes acts_with_human_approval and "Not assessed"
                // becomes not_assessed. Only spaces are replaced, so any other punctuation passes
                // through unchanged.
                field.selectChoices.add(new ParamDesc.SelectChoice()
                        .withValue(choice.toLowerCase(Locale.ROOT).replace(' ', '_'))
                        .withLabel(choice));
            }
        }
    }
}
