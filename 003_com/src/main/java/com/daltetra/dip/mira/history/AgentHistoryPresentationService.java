/*
 * Prepares stored history events for display, hiding permission details from viewers who may not
 * see them. When details are hidden, present gives each event a new set of field change groups.
 * Every change under the permissions root is removed, and one summary change is added in a group
 * of its own. The rebuilt groups then pass through the rendering service's canonicalizeGroups.
 * When no permission change is found, the original group list is kept. Events are modified in
 * place, and the same objects come back in their original order.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValue;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryDisplayValueKind;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChange;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChangeGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AgentHistoryPresentationService {

    private final AgentHistoryFieldChangeRenderingService fieldChangeRenderingService;

    public AgentHistoryPresentationService(AgentHistoryFieldChangeRenderingService fieldChangeRenderingService) {
        this.fieldChangeRenderingService = fieldChangeRenderingService;
    }

    /**
     * A null event list yields an empty immutable list. When canSeePermissionDetails is true,
     * events pass through untouched. The returned list is new, but its elements are the input
     * event objects.
     */
    public List<AgentHistoryEvent> present(List<AgentHistoryEvent> events, boolean canSeePermissionDetails) {
        if (events == null) {
            return List.of();
        }
        List<AgentHistoryEvent> presentedEvents = new ArrayList<>();
        for (AgentHistoryEvent event : events) {
            if (!canSeePermissionDetails) {
                event.fieldChangeGroups = summarizePermissionChanges(event.fieldChangeGroups);
            }
            presentedEvents.add(event);
        }
        return presentedEvents;
    }

    private List<AgentHistoryFieldChangeGroup> summarizePermissionChanges(List<AgentHistoryFieldChangeGroup> fieldChangeGroups) {
        if (fieldChangeGroups == null) {
            return List.of();
        }
        List<AgentHistoryFieldChangeGroup> summarizedFieldChangeGroups = new ArrayList<>();
        // Records whether any group held a permission change, so at most one summary is added
        // however many such changes the event had.
        boolean hasPermissionChanges = false;
        for (AgentHistoryFieldChangeGroup fieldChangeGroup : fieldChangeGroups) {
            AgentHistoryFieldChangeGroup summarizedFieldChangeGroup = new AgentHistoryFieldChangeGroup();
            summarizedFieldChangeGroup.category = fieldChangeGroup.category;
            for (AgentHistoryFieldChange fieldChange : fieldChangeGroup.changes) {
                if (AgentHistoryFieldPath.hasRoot(fieldChange.fieldPath, AgentHistorySpecialFieldRoot.PERMISSIONS)) {
                    hasPermissionChanges = true;
                } else {
                    summarizedFieldChangeGroup.changes.add(fieldChange);
                }
            }
            // Groups left empty after permission changes are removed are dropped, so a group that
            // held only permission changes disappears instead of showing with no rows.
            if (!summarizedFieldChangeGroup.changes.isEmpty()) {
                summarizedFieldChangeGroups.add(summarizedFieldChangeGroup);
            }
        }
        if (hasPermissionChanges) {
            AgentHistoryFieldChangeGroup permissionSummaryGroup = new AgentHistoryFieldChangeGroup();
            permissionSummaryGroup.changes.add(permissionChangeSummary());
            summarizedFieldChangeGroups.add(permissionSummaryGroup);
            return fieldChangeRenderingService.canonicalizeGroups(summarizedFieldChangeGroups);
        }
        // Without permission changes the input list is returned instead of the rebuilt copies, so
        // no canonicalization is applied in that case.
        return fieldChangeGroups;
    }

    /**
     * Both sides show the same hidden marker, so the viewer learns that permissions changed but
     * not from what to what.
     */
    private AgentHistoryFieldChange permissionChangeSummary() {
        AgentHistoryFieldChange fieldChange = new AgentHistoryFieldChange();
        fieldChange.fieldPath = "/permissions";
        fieldChange.fieldLabel = "Permissions changed";
        fieldChange.previousDisplayValue = detailsHiddenValue();
        fieldChange.newDisplayValue = detailsHiddenValue();
        return fieldChange;
    }

    private AgentHistoryDisplayValue detailsHiddenValue() {
        AgentHistoryDisplayValue displayValue = new AgentHistoryDisplayValue();
        displayValue.text = "Details hidden";
        displayValue.kind = AgentHistoryDisplayValueKind.REGULAR;
        return displayValue;
    }
}
