/*
 * Defines one message code for actions that custom policies forbid, giving its constant name as
 * the code, a fixed title and a fixability category.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Enumerate all possibles errors codes related to the CustomPolicyHooks
 */
public enum CustomPolicyHookCodes implements InfoMessage.MessageCode {
    ERR_CUSTOM_POLICY_HOOK_ERROR("Custom policies forbid this action", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    private CustomPolicyHookCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }



    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming ERR_CUSTOM_POLICY_HOOK_ERROR changes
        // the code that callers see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
