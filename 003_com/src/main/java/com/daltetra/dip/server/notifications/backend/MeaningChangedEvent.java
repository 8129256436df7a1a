/*
 * Backend event announcing a change to a user defined meaning, carrying its id, label and kind of
 * action, with a readable text that links the meaning.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class MeaningChangedEvent extends BackendEvent implements EventWithHumanReadableString {
	public static final String NAME = "meaning-change";
	
	public enum MeaningActionType { MEANING_CREATE, MEANING_DELETE, MEANING_EDIT, MEANING_RENAME }

	public String getName(){
		return NAME;
	}

	public final String id;
	public final String label;
	public final MeaningActionType action;

	public MeaningChangedEvent(String id, String label, MeaningActionType action) {
		this.id = id;
		this.label = label;
		this.action = action;
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		// The action field is not used here, so creating, deleting, editing and renaming all
		// produce the same update sentence around the formatter's udm markup.
		return String.format("Used defined meaning %s was updated",
				markup.udm(id, label));
	}
}
