/*
 * Holds a message key, its English default text and named arguments so the UI can show the message
 * in another language. The no-argument constructor leaves arguments as an empty ordered map.
 */
package com.daltetra.dip.mira.operations;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.LinkedHashMap;
import java.util.Map;

@UIModel
public class DamLocalizedMessage {
    public String key;
    public String englishDefault;
    public Map<String, String> arguments = new LinkedHashMap<>();

    public DamLocalizedMessage() {
    }

    public DamLocalizedMessage(String key, String englishDefault, Map<String, String> arguments) {
        this.key = key;
        this.englishDefault = englishDefault;
        // Copying into a new LinkedHashMap keeps the caller's order and stops later changes to the
        // caller's map from reaching this message. A null map throws NullPointerException.
        this.arguments = new LinkedHashMap<>(arguments);
    }
}
