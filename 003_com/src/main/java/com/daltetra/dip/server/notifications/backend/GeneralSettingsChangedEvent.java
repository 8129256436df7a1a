/*
 * Carries the general settings before and after a change, and always renders as the fixed text
 * Global setting updated, whatever changed.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

public class GeneralSettingsChangedEvent extends BackendEvent implements EventWithHumanReadableString {
    public static final String NAME = "general-settings-changed";

    public final GeneralSettingsDAO.GeneralSettings newSettings;
    public final GeneralSettingsDAO.GeneralSettings previousSettings;

    public GeneralSettingsChangedEvent(GeneralSettingsDAO.GeneralSettings previous, GeneralSettingsDAO.GeneralSettings gs) {
        this.previousSettings = previous;
        // The new settings must be non-null and are deep-copied through JSON, so later edits to gs
        // don't reach the event; previous is stored as given and is not checked for null.
        this.newSettings = JSON.deepCopy(Preconditions.checkNotNull(gs));
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        return "Global setting updated";
    }
}
