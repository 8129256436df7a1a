/*
 * Message codes that the Stories integration test attaches to its results. Each constant carries a
 * human-readable title and a fixability category, and its code string is the constant name.
 */
package com.daltetra.dip.datastory;

import com.daltetra.dip.coremodel.InfoMessage;

public enum StoryIntegrationCodes implements InfoMessage.MessageCode {
    // global
    ERR_STORY_DISABLED("Daltetra Stories integration is disabled", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_STORY_APIKEY_UNSET("Unset API Key for this instance", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_STORY_NODEURL_UNSET("Unset node url for this instance", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    ERR_STORY_UNREACHABLE("Daltetra Stories Instance is unreachable", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC),
    /**
     * The only success code, so its fixability is IRRELEVANT; every other code points to admin
     * settings.
     */
    INFO_STORY_TEST_OK("Daltetra Stories Integration test succeeded", InfoMessage.FixabilityCategory.IRRELEVANT),
    INFO_STORY_TEST_KO("Daltetra Stories Integration KO", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC)
    ;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    StoryIntegrationCodes(String title, InfoMessage.FixabilityCategory fixability){
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code is the enum constant's name, so renaming a constant changes the code string that
     * consumers see.
     */
    public String getCode() {
        return this.name();
    }

    public String getCodeTitle() {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
