/*
 * Turns the stored JSON for an agent's risk association list into short before and after texts
 * that name only the risks whose association changed. tryRender claims only the associatedRisks
 * field path. renderValues parses both sides into maps keyed by risk id, compares each id across
 * them and renders the changed entries. joinLimited and appendDetailsChangeMarker keep every text
 * within MAX_DISPLAY_LENGTH characters. If parsing fails or nothing differs, tryRender returns
 * false and leaves the field change untouched.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValue;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValueKind;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChange;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

final class AgentHistoryRiskAssociationRenderer {

    private static final String NOT_ASSOCIATED = "Not associated";
    private static final int MAX_DISPLAY_LENGTH = 160;

    boolean tryRender(StoredAgentHistoryFieldChange storedFieldChange, AgentHistoryFieldChange fieldChange) {
        if (!"/riskAssessment/associatedRisks".equals(storedFieldChange.fieldPath)) {
            return false;
        }
        // A null result covers both unparseable input on either side and a change in which every
        // association compares equal.
        DisplayValues displayValues = renderValues(storedFieldChange.previousValueJson, storedFieldChange.newValueJson);
        if (displayValues == null) {
            return false;
        }
        fieldChange.previousDisplayValue = displayValues.previousValue();
        fieldChange.newDisplayValue = displayValues.newValue();
        return true;
    }

    private @Nullable DisplayValues renderValues(@Nullable String previousValueJson, @Nullable String newValueJson) {
        Map<String, KnownAgent.AgentRiskAssociation> previousAssociations = parseAssociations(previousValueJson);
        Map<String, KnownAgent.AgentRiskAssociation> newAssociations = parseAssociations(newValueJson);
        if (previousAssociations == null || newAssociations == null) {
            return null;
        }
        // The union keeps the previous order first, then adds ids that appear only in the new
        // value, so both texts list risks in a stable order.
        Set<String> riskIds = new LinkedHashSet<>(previousAssociations.keySet());
        riskIds.addAll(newAssociations.keySet());
        List<String> previousValues = new ArrayList<>();
        List<String> newValues = new ArrayList<>();
        for (String riskId : riskIds) {
            KnownAgent.AgentRiskAssociation previousAssociation = previousAssociations.get(riskId);
            KnownAgent.AgentRiskAssociation newAssociation = newAssociations.get(riskId);
            if (JSON.jsonEquals(previousAssociation, newAssociation)) {
                continue;
            }
            String previousValue = previousAssociation == null ? null : renderAssociation(previousAssociation);
            String newValue = newAssociation == null ? null : renderAssociation(newAssociation);
            // Two different associations can render the same text when they differ only outside
            // likelihood, impact and the implemented count. The new side then gets a marker so the
            // two texts do not look identical.
            if (previousValue != null && previousValue.equals(newValue)) {
                newValue = appendDetailsChangeMarker(newValue);
            }
            if (previousValue != null) {
                previousValues.add(previousValue);
            }
            if (newValue != null) {
                newValues.add(newValue);
            }
        }
        if (previousValues.isEmpty() && newValues.isEmpty()) {
            return null;
        }
        // A side with no changed entries, such as the previous side of a newly added risk, shows
        // Not associated with the empty-or-missing kind.
        AgentHistoryDisplayValue previousDisplayValue = previousValues.isEmpty()
                ? notAssociatedValue()
                : displayValue(joinLimited(previousValues));
        AgentHistoryDisplayValue newDisplayValue = newValues.isEmpty()
                ? notAssociatedValue()
                : displayValue(joinLimited(newValues));
        return new DisplayValues(previousDisplayValue, newDisplayValue);
    }

    private AgentHistoryDisplayValue notAssociatedValue() {
        return displayValue(NOT_ASSOCIATED, AgentHistoryDisplayValueKind.EMPTY_OR_MISSING);
    }

    private AgentHistoryDisplayValue displayValue(String text) {
        return displayValue(text, AgentHistoryDisplayValueKind.REGULAR);
    }

    private AgentHistoryDisplayValue displayValue(String text, AgentHistoryDisplayValueKind kind) {
        AgentHistoryDisplayValue displayValue = new AgentHistoryDisplayValue();
        displayValue.text = text;
        displayValue.kind = kind;
        return displayValue;
    }

    private @Nullable Map<String, KnownAgent.AgentRiskAssociation> parseAssociations(@Nullable String rawValueJson) {
        // Blank input means no associations and yields an empty map, unlike malformed or
        // null-parsing input, which yields null.
        if (StringUtils.isBlank(rawValueJson)) {
            return new LinkedHashMap<>();
        }
        KnownAgent.AgentRiskAssociation[] associations;
        try {
            associations = (KnownAgent.AgentRiskAssociation[]) JSON.parse(rawValueJson, KnownAgent.AgentRiskAssociation[].class);
        } catch (RuntimeException e) {
            return null;
        }
        if (associations == null) {
            return null;
        }
        Map<String, KnownAgent.AgentRiskAssociation> associationsByRiskId = new LinkedHashMap<>();
        for (KnownAgent.AgentRiskAssociation association : associations) {
            String riskId = association == null ? null : StringUtils.trimToNull(association.riskId);
            // A null element, a blank risk id or a repeated id rejects the whole value; put
            // returning a non-null value is what detects the repeat.
            if (riskId == null || associationsByRiskId.put(riskId, association) != null) {
                return null;
            }
        }
        return associationsByRiskId;
    }

    private String renderAssociation(KnownAgent.AgentRiskAssociation association) {
        // Example: riskId R1 with likelihood 3, impact 2 and three control entries, two
        // implemented and one null, renders as R1 (likelihood 3, impact 2, controls 2/3
        // implemented). Null controls count toward the total but never as implemented, and a null
        // map gives 0/0.
        int totalControlCount = association.controls == null ? 0 : association.controls.size();
        long implementedControlCount = association.controls == null
                ? 0
                : association.controls.values().stream()
                        .filter(control -> control != null && control.implemented)
                        .count();
        return association.riskId
                + " (likelihood " + association.likelihood
                + ", impact " + association.impact
                + ", controls " + implementedControlCount + "/" + totalControlCount + " implemented)";
    }

    private String appendDetailsChangeMarker(String value) {
        String suffix = " [control details updated]";
        // The suffix is 26 characters, so the value is shortened to at most 134 with abbreviate's
        // ellipsis and the result stays within 160.
        return StringUtils.abbreviate(value, MAX_DISPLAY_LENGTH - suffix.length()) + suffix;
    }

    private String joinLimited(List<String> values) {
        List<String> displayedValues = new ArrayList<>();
        int displayedLength = 0;
        // Values are taken greedily in order, leaving room for the +N more suffix that would
        // follow. The first value that does not fit ends the loop, so later shorter values are
        // never tried. Example: three 70-character values give lengths 70, then 142, and the third
        // would reach 214. The result is the first two plus " +1 more", 150 characters.
        for (String value : values) {
            int separatorLength = displayedValues.isEmpty() ? 0 : 2;
            int remainingCount = values.size() - displayedValues.size() - 1;
            if (displayedLength + separatorLength + value.length() + remainingValuesSuffix(remainingCount).length() > MAX_DISPLAY_LENGTH) {
                break;
            }
            displayedValues.add(value);
            displayedLength += separatorLength + value.length();
        }
        // When even the first value does not fit, it is abbreviated so that it and the count of
        // the other values fill at most 160 characters.
        if (displayedValues.isEmpty()) {
            String suffix = remainingValuesSuffix(values.size() - 1);
            return StringUtils.abbreviate(values.get(0), MAX_DISPLAY_LENGTH - suffix.length()) + suffix;
        }
        String suffix = remainingValuesSuffix(values.size() - displayedValues.size());
        return String.join(", ", displayedValues) + suffix;
    }

    private String remainingValuesSuffix(int count) {
        return count == 0 ? "" : " +" + count + " more";
    }

    private record DisplayValues(AgentHistoryDisplayValue previousValue, AgentHistoryDisplayValue newValue) {
    }
}
