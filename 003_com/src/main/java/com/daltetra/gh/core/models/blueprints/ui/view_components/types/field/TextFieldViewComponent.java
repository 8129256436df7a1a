/*
 * Holds the display and editing defaults of a text field view component: whether source formatting
 * is kept, which view mode shows the text and which editor edits it, with markdown and the
 * rich-text editor as defaults. Equality and hashing extend the parent's with these three fields.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

import java.util.Objects;

public class TextFieldViewComponent extends FieldViewComponent {

    public static final String TYPE = "text-field";

    public boolean keepSourceFormat = false;
    public DefaultViewMode defaultViewMode = DefaultViewMode.MARKDOWN;
    public DefaultEditor defaultEditor = DefaultEditor.RICH_TEXT_EDITOR;

    public enum DefaultViewMode {
        PLAIN_TEXT,
        MARKDOWN
    }

    public enum DefaultEditor {
        SINGLE_LINE_INPUT,
        TEXT_AREA,
        RICH_TEXT_EDITOR
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals this type and equals
        // stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TextFieldViewComponent that = (TextFieldViewComponent) o;
        return keepSourceFormat == that.keepSourceFormat && defaultViewMode == that.defaultViewMode && defaultEditor == that.defaultEditor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), keepSourceFormat, defaultViewMode, defaultEditor);
    }
}
