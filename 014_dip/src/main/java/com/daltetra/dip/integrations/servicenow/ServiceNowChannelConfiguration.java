package com.daltetra.dip.integrations.servicenow;

import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Per-channel ServiceNow incident configuration.
 *
 * <p>Several DSS ServiceNow channels may share one connection; each channel owns only the incident template
 * used when that channel delivers an alert.
 */
public class ServiceNowChannelConfiguration implements IntegrationChannelParams {

    /** ServiceNow connection used by this channel. It must be an existing ServiceNow connection. */
    public String connectionName;

    /**
     * Incident field overrides. Entries named like a standard field override its settings; standard fields
     * always keep their order, and entries with other names are appended as extension fields.
     */
    public List<Field> fields;

    /**
     * Each type drives delivery checks. TEXT values get DSS variable expansion, CHOICE values must
     * equal a choice value, and REFERENCE values must be 32 hexadecimal characters.
     */
    @UIModel
    public enum FieldType {
        TEXT,
        CHOICE,
        REFERENCE
    }

    @UIModel
    public static class Choice {
        /** Human-readable ServiceNow choice label, shown in the DSS form. */
        public String label;
        /** Raw ServiceNow value sent in the incident request. */
        public String value;
        /** Optional value of the parent field that owns this choice. Blank values are always selectable. */
        @UINullable
        public String dependentValue;
        public Choice() {}
        public Choice(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    @UIModel
    public static class Field {
        /** Stable ServiceNow column name, for example category or impact. */
        public String name;
        /** DSS form label. */
        public String label;
        public FieldType type;
        public boolean mandatory;
        /** Default raw value, or a DSS variable expanded only for free-text fields. */
        @UINullable
        public String defaultValue;
        /** Parent field name for dependent choices. */
        @UINullable
        public String dependsOn;
        /** Static choices for choice fields; ignored for custom non-choice fields. */
        public List<Choice> choices = new ArrayList<>();
        /** Whether the saved choices replace the standard ones, even when the saved list is empty. */
        public boolean choicesCustomized;
        public Field() {}
        public Field(String name, String label, FieldType type) {
            this.name = name;
            this.label = label;
            this.type = type;
        }
        public Field dependsOn(String field) {
            this.dependsOn = field;
            return this;
        }
        public Field choices(Choice... options) {
            this.choices = new ArrayList<>(List.of(options));
            return this;
        }
    }

    /** Built-in ServiceNow incident fields with public DSS labels. */
    public static List<Field> standardFields() {
        // New Field and list instances are built on every call, so effectiveFields can overwrite
        // them without changing later results. This order is the order of the merged field list.
        return List.of(new Field("caller_id", "Caller", FieldType.REFERENCE),
                new Field("category", "Category", FieldType.CHOICE).choices(
                        new Choice("Inquiry / Help", "inquiry"), new Choice("Software", "software"),
                        new Choice("Hardware", "hardware"), new Choice("Network", "network"),
                        new Choice("Database", "database")),
                new Field("subcategory", "Subcategory", FieldType.CHOICE).dependsOn("category"),
                new Field("impact", "Impact", FieldType.CHOICE).choices(
                        new Choice("High", "1"), new Choice("Medium", "2"), new Choice("Low", "3")),
                new Field("urgency", "Urgency", FieldType.CHOICE).choices(
                        new Choice("High", "1"), new Choice("Medium", "2"), new Choice("Low", "3")),
                new Field("state", "State", FieldType.CHOICE).choices(
                        new Choice("New", "1"), new Choice("In Progress", "2"), new Choice("On Hold", "3"),
                        new Choice("Resolved", "6"), new Choice("Closed", "7"), new Choice("Canceled", "8")),
                new Field("priority", "Priority", FieldType.CHOICE).choices(
                        new Choice("Critical", "1"), new Choice("High", "2"), new Choice("Moderate", "3"),
                        new Choice("Low", "4"), new Choice("Planning", "5")),
                new Field("contact_type", "Channel", FieldType.CHOICE).choices(
                        new Choice("Chat", "chat"), new Choice("Email", "email"),
                        new Choice("Phone", "phone"), new Choice("Monitoring", "monitoring"),
                        new Choice("Self-service", "self-service"), new Choice("Virtual agent", "virtual_agent"),
                        new Choice("Walk-in", "walk-in")),
                new Field("assignment_group", "Assignment group", FieldType.REFERENCE),
                new Field("assigned_to", "Assigned to", FieldType.REFERENCE),
                new Field("business_service", "Service", FieldType.REFERENCE),
                new Field("service_offering", "Service offering", FieldType.REFERENCE),
                new Field("cmdb_ci", "Configuration item", FieldType.REFERENCE));
    }

    /** Returns the standard fields merged with saved overrides, in standard order, followed by extra configured fields. */
    public List<Field> effectiveFields() {
        List<Field> result = new ArrayList<>();
        List<Field> configured = fields == null ? List.of() : fields;
        for (Field standard : standardFields()) {
            // The first saved entry with a matching name wins and null entries are skipped.
            // validate rejects duplicate names in the saved list before this merge can hide them.
            Field saved = configured.stream().filter(candidate -> candidate != null && standard.name.equals(candidate.name)).findFirst().orElse(null);
            if (saved != null) {
                // Only mandatory, defaultValue, choices and choicesCustomized come from the saved
                // entry. Name, label, type and dependsOn always keep their standard values.
                standard.mandatory = saved.mandatory;
                standard.defaultValue = saved.defaultValue;
                // An empty saved list keeps the standard choices unless choicesCustomized is set.
                // For example, an empty list with the flag set leaves category with no choices, so
                // any non-blank category value is rejected. The saved list is assigned, not
                // copied.
                if (saved.choices != null && (saved.choicesCustomized || !saved.choices.isEmpty())) standard.choices = saved.choices;
                standard.choicesCustomized = saved.choicesCustomized;
            }
            result.add(standard);
        }
        // Fields that match no standard name are appended unchanged, in saved order, after all
        // standard fields.
        for (Field field : configured) if (field != null && result.stream().noneMatch(existing -> existing.name.equals(field.name))) result.add(field);
        return result;
    }

    /** Channel type metadata tying form params to this channel type. */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override public String getType() { return "servicenow"; }
        public Class<? extends IntegrationChannelParams> paramsClass() { return ServiceNowChannelConfiguration.class; }
        @Override public String getAssociatedIntegrationType() { return "servicenow-unified-monitoring-alerting"; }
    };

    /** Static save-time validation; dependent choices are checked against each incident's runtime values. */
    public void validate() {
        if (StringUtils.isBlank(connectionName)) throw new IllegalArgumentException("ServiceNow connection is required");
        // This first pass checks the raw saved list. Duplicates must be caught here because the
        // merge keeps only the first saved match per standard name.
        java.util.Set<String> configuredNames = new java.util.HashSet<>();
        if (fields != null) for (Field field : fields)
                if (field == null || StringUtils.isBlank(field.name) || !configuredNames.add(field.name))
                    throw new IllegalArgumentException("Duplicate or unnamed ServiceNow incident field");
        Set<String> names = new HashSet<>();
        for (Field field : effectiveFields()) {
            // Names must look like lowercase column names. short_description and description are
            // reserved because resolve fills them from the title and description, and number and
            // sys_id are read back from the created incident.
            if (StringUtils.isBlank(field.name) || !field.name.matches("[a-z][a-z0-9_]*") || Set.of("number", "sys_id", "short_description", "description").contains(field.name))
                throw new IllegalArgumentException("Invalid ServiceNow incident field name: " + field.name);
            if (!names.add(field.name)) throw new IllegalArgumentException("Duplicate ServiceNow incident field: " + field.name);
            if (StringUtils.isBlank(field.label) || field.type == null) throw new IllegalArgumentException("ServiceNow incident field " + field.name + " needs a label and type");
            // This is the same 32-hex-character check that resolve applies to reference values at
            // delivery.
            if (field.type == FieldType.REFERENCE && StringUtils.isNotBlank(field.defaultValue) && !field.defaultValue.matches("[0-9a-fA-F]{32}"))
                throw new IllegalArgumentException("Default value for ServiceNow reference " + field.name + " must be a sys_id");
            if (field.type == FieldType.CHOICE) {
                Set<String> values = new HashSet<>();
                for (Choice choice : field.choices == null ? List.<Choice>of() : field.choices) {
                    // Choices are unique on value plus dependentValue, joined by a NUL character,
                    // with null counted as empty. The value "a" may therefore appear once under
                    // parent "x" and once under parent "y".
                    if (choice == null || StringUtils.isBlank(choice.label) || StringUtils.isBlank(choice.value) || !values.add(choice.value + "\0" + StringUtils.defaultString(choice.dependentValue)))
                        throw new IllegalArgumentException("Invalid or duplicate choice for ServiceNow field " + field.name);
                }
                // The default only has to match some choice value. Whether it fits the parent's
                // value is checked per incident.
                if (StringUtils.isNotBlank(field.defaultValue) && (field.choices == null || field.choices.stream().noneMatch(choice -> field.defaultValue.equals(choice.value))))
                    throw new IllegalArgumentException("Default value for ServiceNow field " + field.name + " is not in its choices");
            }
        }
        // This runs after the loop above has collected every name, so dependsOn may name a field
        // listed later.
        for (Field field : effectiveFields()) if (StringUtils.isNotBlank(field.dependsOn) && !names.contains(field.dependsOn)) throw new IllegalArgumentException("Unknown dependency for ServiceNow field " + field.name);
    }
}
