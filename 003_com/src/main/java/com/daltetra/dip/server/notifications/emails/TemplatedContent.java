/*
 * Plain data object, exported as a UI model, that says whether a notification message is inline or
 * from a template file, and whether it is in Freemarker or formula format; by default it is inline
 * Freemarker.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class TemplatedContent {
    public enum MessageSource {
        TEMPLATE_FILE,
        INLINE
    }

    /** Formats of the "message" field. */
    public enum TemplateFormat {
        FREEMARKER,
        FORMULA
    }

    public MessageSource messageSource = MessageSource.INLINE;

    public TemplateFormat templateFormat = TemplateFormat.FREEMARKER;

    public String templateName;

    public String message;
}
