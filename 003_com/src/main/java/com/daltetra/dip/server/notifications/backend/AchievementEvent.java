/*
 * Wraps an unlocked achievement as a backend event that names the user it concerns and can render
 * itself as formatted text. The achievement id is turned into a string once, when the event is
 * built.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.services.AchievementsService;

public class AchievementEvent extends BackendEvent implements UserEvent, EventWithHumanReadableString {

    public static final String NAME = "achievement-unlocked";
    private final String user;
    private final String achievementId;

    public AchievementEvent(String user, AchievementsService.AchievementId id) {
        this.user = user;
        // toString is called here, so a null id fails at construction rather than later during
        // rendering.
        this.achievementId = id.toString();
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // The user goes through markup.user with null as its second argument, and the stored id
        // string goes through markup.text.
        return String.format("User %s unlocked achievement %s", markup.user(user, null), markup.text(achievementId));
    }
}
