/*
 * Backend event with no payload signalling that the meanings folder changed; its readable text is
 * a fixed sentence and never uses the formatter it receives.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class MeaningsFolderChangedEvent extends BackendEvent implements EventWithHumanReadableString {
	public static final String NAME = "meanings-folder-change";

	public String getName(){
		return NAME;
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		return "Used defined meanings were updated";
	}
}
