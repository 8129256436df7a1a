/*
 * Turns a stored change to the risk association list into readable "before" and "after" texts.
 * tryRender accepts only that field path. renderValues parses both JSON arrays into maps keyed by
 * risk id, renders only the associations that differ, and has joinLimited pack each side into at
 * most 160 characters with a "+N more" suffix. If either side cannot be parsed, or nothing
 * differs, tryRender returns false. Texts go through TranslationService under MIRA.HISTORY keys,
 * with English defaults when there is no service.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.i18n.TranslationService;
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
  /**
   * Shown for a side that has no changed associations, for example the "before" side when a first
   * risk is added.
   */
  private static final String NOT_ASSOCIATED = "Not associated";
  /**
   * The limit on each side's text, kept by joinLimited and appendDetailsChangeMarker.
   */
  private static final int MAX_DISPLAY_LENGTH = 160;

  private final TranslationService translations;

  AgentHistoryRiskAssociationRenderer(TranslationService translations) {
    this.translations = translations;
  }

  /**
   * The fieldChange display values are written only when this returns true.
   */
  boolean tryRender(StoredAgentHistoryFieldChange storedFieldChange, AgentHistoryFieldChange fieldChange) {
    if (!"/riskAssessment/associatedRisks".equals(storedFieldChange.fieldPath)) {
      return false;
    }
    DisplayValues displayValues = renderValues(storedFieldChange.previousValueJson, storedFieldChange.newValueJson);
    if (displayValues == null) {
      return false;
    }
    fieldChange.previousDisplayValue = displayValues.previousValue();
    fieldChange.newDisplayValue = displayValues.newValue();
    return true;
  }

  @Nullable
  private DisplayValues renderValues(@Nullable String previousValueJson, @Nullable String newValueJson) {
    // null means that side is malformed or holds a null, blank or duplicate risk id, and the whole
    // rendering is abandoned.
    Map<String, KnownAgent.AgentRiskAssociation> previousAssociations = parseAssociations(previousValueJson);
    Map<String, KnownAgent.AgentRiskAssociation> newAssociations = parseAssociations(newValueJson);
    if (previousAssociations == null || newAssociations == null) {
      return null;
    }
    // Insertion order puts the previous risk ids first, in array order, followed by ids that
    // appear only in the new value.
    Set<String> riskIds = new LinkedHashSet<>(previousAssociations.keySet());
    riskIds.addAll(newAssociations.keySet());
    List<String> previousValues = new ArrayList<>();
    List<String> newValues = new ArrayList<>();
    for (String riskId : riskIds) {
      KnownAgent.AgentRiskAssociation previous = previousAssociations.get(riskId);
      KnownAgent.AgentRiskAssociation updated = newAssociations.get(riskId);
      // Associations that JSON.jsonEquals reports as equal are left out. An added risk contributes
      // only to newValues, and a removed one only to previousValues.
      if (JSON.jsonEquals(previous, updated)) {
        continue;
      }
      String previousValue = previous == null ? null : renderAssociation(previous);
      String newValue = updated == null ? null : renderAssociation(updated);
      // Same summary but different JSON: only control details changed
      if (previousValue != null && previousValue.equals(newValue)) {
        // The marker goes on the new side only, so the two texts differ visibly.
        newValue = appendDetailsChangeMarker(newValue);
      }
      if (previousValue != null) {
        previousValues.add(previousValue);
      }
      if (newValue != null) {
        newValues.add(newValue);
      }
    }
    // Reached when every differing association rendered to nothing on both sides; tryRender then
    // returns false.
    if (previousValues.isEmpty() && newValues.isEmpty()) {
      return null;
    }

    AgentHistoryDisplayValue previous = previousValues.isEmpty()
        ? notAssociatedValue()
        : displayValue(joinLimited(previousValues));
    AgentHistoryDisplayValue updated = newValues.isEmpty()
        ? notAssociatedValue()
        : displayValue(joinLimited(newValues));

    return new DisplayValues(previous, updated);
  }

  private AgentHistoryDisplayValue notAssociatedValue() {
    return displayValue(translate("RISK.NOT_ASSOCIATED", NOT_ASSOCIATED), AgentHistoryDisplayValueKind.EMPTY_OR_MISSING);
  }

  private AgentHistoryDisplayValue displayValue(String text) {
    return displayValue(text, AgentHistoryDisplayValueKind.REGULAR);
  }

  private AgentHistoryDisplayValue displayValue(String text, AgentHistoryDisplayValueKind kind) {
    AgentHistoryDisplayValue value = new AgentHistoryDisplayValue();
    value.text = text;
    value.kind = kind;
    return value;
  }

  @Nullable
  private Map<String, KnownAgent.AgentRiskAssociation> parseAssociations(@Nullable String json) {
    // A blank or missing value means no associations, not a failure.
    if (StringUtils.isBlank(json)) {
      return new LinkedHashMap<>();
    }
    KnownAgent.AgentRiskAssociation[] parsed;
    try {
      parsed = JSON.parse(json, KnownAgent.AgentRiskAssociation[].class);
    } catch (RuntimeException e) {
      return null;
    }
    if (parsed == null) {
      return null;
    }
    Map<String, KnownAgent.AgentRiskAssociation> byRiskId = new LinkedHashMap<>();
    for (KnownAgent.AgentRiskAssociation association : parsed) {
      // A null element, a blank riskId, or a riskId seen earlier (put returns the earlier entry)
      // rejects the whole array.
      String riskId = association == null ? null : StringUtils.trimToNull(association.riskId);
      if (riskId == null || byRiskId.put(riskId, association) != null) {
        return null;
      }
    }
    return byRiskId;
  }

  private String renderAssociation(KnownAgent.AgentRiskAssociation association) {
    // Counts only controls that are not null and have implemented set; a null controls map gives
    // 0/0. Example: 3 controls with 2 implemented gives "R7 (likelihood 3, impact 4, controls 2/3
    // implemented)".
    int totalControls = association.controls == null ? 0 : association.controls.size();
    long implementedControls = association.controls == null
        ? 0
        : association.controls.values().stream().filter(control -> control != null && control.implemented).count();
    String defaultValue = association.riskId + " (likelihood " + association.likelihood + ", impact "
        + association.impact + ", controls " + implementedControls + "/" + totalControls + " implemented)";
    return translate(
        "RISK.ASSOCIATION",
        defaultValue,
        "riskId",
        association.riskId,
        "likelihood",
        association.likelihood,
        "impact",
        association.impact,
        "implemented",
        implementedControls,
        "total",
        totalControls);
  }

  private String appendDetailsChangeMarker(String value) {
    String marker = translate("RISK.CONTROL_DETAILS_UPDATED", " [control details updated]");
    // With the default marker of 26 characters, the value is cut to 134 characters with an
    // ellipsis, so value plus marker stays within 160.
    return StringUtils.abbreviate(value, MAX_DISPLAY_LENGTH - marker.length()) + marker;
  }

  /**
   * Keeps values greedily while the joined text, its ", " separators and the suffix for the values
   * not yet kept fit in 160. It stops at the first value that does not fit. Example: three values
   * of 70 characters each. The first needs 70+8=78, the second 70+2+70+8=150, and the third would
   * need 214, so the result is "a, b +1 more", 150 characters long.
   */
  private String joinLimited(List<String> values) {
    List<String> kept = new ArrayList<>();
    int used = 0;
    for (String value : values) {
      int separatorLength = kept.isEmpty() ? 0 : 2;
      int remaining = values.size() - kept.size() - 1;
      if (used + separatorLength + value.length() + remainingValuesSuffix(remaining).length() <= MAX_DISPLAY_LENGTH) {
        kept.add(value);
        used += separatorLength + value.length();
      } else {
        break;
      }
    }
    // Even the first value did not fit, so it is abbreviated to leave room for a suffix that
    // counts all the other values.
    if (kept.isEmpty()) {
      String suffix = remainingValuesSuffix(values.size() - 1);
      return StringUtils.abbreviate(values.get(0), MAX_DISPLAY_LENGTH - suffix.length()) + suffix;
    }
    String suffix = remainingValuesSuffix(values.size() - kept.size());
    return String.join(", ", kept) + suffix;
  }

  /**
   * A count of zero gives no suffix, so the last value needs no room reserved after it.
   */
  private String remainingValuesSuffix(int count) {
    return count == 0
        ? ""
        : translate("RISK.MORE", " +" + count + " more", "count", count);
  }

  private String translate(String keySuffix, String defaultValue, Object... params) {
    // Keys are prefixed with "MIRA.HISTORY."; without a service the default text is used.
    return translations == null ? defaultValue : translations.translate("MIRA.HISTORY." + keySuffix, defaultValue, params);
  }

  /**
   * Holds the previous and new display values together so renderValues can return both at once.
   */
  private record DisplayValues(AgentHistoryDisplayValue previousValue, AgentHistoryDisplayValue newValue) {}
}
