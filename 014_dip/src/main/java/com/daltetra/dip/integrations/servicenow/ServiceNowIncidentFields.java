/*
 * Turns a channel's incident template and one alert's parameters into the flat name-to-value map
 * sent as a ServiceNow incident. The title, the description and TEXT fields are expanded through a
 * StringSubstitutor over the optional lookup. Each effective field then gets its override or
 * default and is checked for mandatory presence, choice membership and sys_id shape. Dependent
 * choices are checked only after every value is known. Nothing is kept between calls, and every
 * rejection is a ValidationException carrying a Reason next to its user-facing message.
 */
package com.daltetra.dip.integrations.servicenow;

import com.daltetra.dip.server.notifications.VariableLookup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;

/** Pure ServiceNow incident payload resolver. */
public class ServiceNowIncidentFields {
    /** Structured resolver failure with a user-facing message. */
    public static final class ValidationException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public enum Reason {
            MISSING_TITLE,
            EMPTY_RESOLVED_TITLE,
            MISSING_REQUIRED_FIELD,
            INVALID_CHOICE,
            INVALID_REFERENCE,
            UNKNOWN_FIELD,
            INVALID_DEPENDENT_CHOICE
        }
        private final Reason reason;
        private ValidationException(Reason reason, String message) {
            super(message);
            this.reason = reason;
        }
        public Reason reason() { return reason; }
    }

    /** Expands text templates with an optional variable lookup; keeps reference sys_ids and choice values raw. */
    public static Map<String,String> resolve(ServiceNowChannelConfiguration channel, ServiceNowIntegrationParams params, VariableLookup lookup) {
        if (StringUtils.isBlank(params.title)) throw new ValidationException(ValidationException.Reason.MISSING_TITLE, "ServiceNow incident title is required");
        // With no lookup, expand returns templates unchanged, so a "${name}" placeholder is sent
        // literally.
        StringSubstitutor substitutor = lookup == null ? null : new StringSubstitutor(lookup);
        Map<String,String> result = new HashMap<>();
        String title = expand(params.title, substitutor);
        // Checked again after expansion, because a non-blank template made only of variables can
        // expand to a blank title.
        if (StringUtils.isBlank(title)) {
            throw new ValidationException(ValidationException.Reason.EMPTY_RESOLVED_TITLE, "ServiceNow incident title resolved to an empty value");
        }
        result.put("short_description", title);
        // The description is expanded but not re-checked, so a description that expands to blank
        // is still put.
        if (StringUtils.isNotBlank(params.description)) result.put("description", expand(params.description, substitutor));
        List<ServiceNowChannelConfiguration.Field> fields = channel.effectiveFields();
        Map<String, String> overrides = params.fieldValues == null ? Map.of() : params.fieldValues;
        Set<String> knownNames = new HashSet<>();
        Map<String, String> values = new HashMap<>();
        for (ServiceNowChannelConfiguration.Field field : fields) {
            knownNames.add(field.name);
            String override = overrides.get(field.name);
            // A blank override falls back to the default, so an alert cannot clear a field that
            // has a default; override "" with default "2" yields "2".
            String value = StringUtils.isNotBlank(override) ? override : field.defaultValue;
            // Only TEXT values are expanded; choice and reference values are compared raw.
            if (field.type == ServiceNowChannelConfiguration.FieldType.TEXT) value = expand(value, substitutor);
            if (StringUtils.isBlank(value)) {
                if (field.mandatory) throw new ValidationException(ValidationException.Reason.MISSING_REQUIRED_FIELD, "ServiceNow field " + field.label + " is mandatory");
                continue;
            }
            String selectedValue = value;
            // This check ignores dependentValue, so a value listed under any parent passes here. A
            // CHOICE field with null choices rejects every non-blank value.
            if (field.type == ServiceNowChannelConfiguration.FieldType.CHOICE && (field.choices == null || field.choices.stream().noneMatch(choice -> selectedValue.equals(choice.value)))) {
                throw new ValidationException(
                        ValidationException.Reason.INVALID_CHOICE,
                        "Invalid ServiceNow choice for " + field.label
                );
            }
            // A reference must look like a sys_id, exactly 32 hex characters; a display name such
            // as "Service Desk" fails.
            if (field.type == ServiceNowChannelConfiguration.FieldType.REFERENCE && !value.matches("[0-9a-fA-F]{32}")) {
                throw new ValidationException(
                        ValidationException.Reason.INVALID_REFERENCE,
                        "ServiceNow reference " + field.label + " must be a sys_id"
                );
            }
            values.put(field.name, value);
        }
        // Runs after the field loop, so a field error wins over an unknown-name error. Extension
        // fields configured on the channel count as known.
        for (String name : overrides.keySet()) if (!knownNames.contains(name)) {
            throw new ValidationException(ValidationException.Reason.UNKNOWN_FIELD, "Unknown ServiceNow incident field " + name);
        }
        // A second pass is needed because a parent may come after its child in the field list;
        // values is complete by now, whatever the order.
        for (ServiceNowChannelConfiguration.Field field : fields) {
            String value = values.get(field.name);
            if (value == null) {
                continue;
            }
            if (field.type == ServiceNowChannelConfiguration.FieldType.CHOICE && StringUtils.isNotBlank(field.dependsOn)) {
                // The parent value is null when the parent was blank and skipped; then only
                // choices with a blank dependentValue match. For example, subcategory "email"
                // listed under category "network" fails when category is "software".
                String parentValue = values.get(field.dependsOn);
                // field.choices cannot be null here, because a CHOICE value reaches values only
                // after passing the membership check, which requires a non-null list.
                boolean valid = field.choices.stream().anyMatch(choice -> value.equals(choice.value) && (StringUtils.isBlank(choice.dependentValue) || choice.dependentValue.equals(parentValue)));
                if (!valid) {
                    throw new ValidationException(
                            ValidationException.Reason.INVALID_DEPENDENT_CHOICE,
                            "ServiceNow choice for " + field.label + " does not match " + field.dependsOn
                    );
                }
            }
            // Fields without a value are left out of the payload entirely rather than sent as
            // empty strings.
            result.put(field.name, value);
        }
        return result;
    }
    /**
     * Null-safe: a null template stays null, which the callers treat as blank.
     */
    private static String expand(String value, StringSubstitutor substitutor) { return value == null || substitutor == null ? value : substitutor.replace(value); }
}
