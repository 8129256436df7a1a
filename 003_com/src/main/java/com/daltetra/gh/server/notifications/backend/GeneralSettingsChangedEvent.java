/*
 * A backend event named general-settings-changed that carries the settings from before and after a
 * change.
 */
package com.daltetra.gh.server.notifications.backend;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.dao.GeneralSettingsDAO.GeneralSettings;
import com.google.common.base.Preconditions;

public class GeneralSettingsChangedEvent extends BackendEvent {
	public static final String NAME = "general-settings-changed";

	@Override
	public String getName() {
		return NAME;
	}

	public final GeneralSettings newSettings;
	public final GeneralSettings previousSettings;

	public GeneralSettingsChangedEvent(GeneralSettings previous, GeneralSettings gs) {
		this.previousSettings = previous;
		// gs must be non-null, because checkNotNull throws NullPointerException otherwise;
		// previous is not checked and is stored as passed.
		this.newSettings = JSON.deepCopy(Preconditions.checkNotNull(gs));
	}

}
