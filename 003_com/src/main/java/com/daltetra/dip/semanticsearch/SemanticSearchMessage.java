/*
 * Holds the text of one conversation message, with one subclass for the user side and one for the
 * assistant side. The PolyJSON annotation ties each subclass to a type name, "human" or "ai", and
 * each toString labels the text with its subclass.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
@PolyJSON({
    @Mapping(value = SemanticSearchMessage.UserMessage.class, type = "human"),
    @Mapping(value = SemanticSearchMessage.AssistantMessage.class, type = "ai")
})
public abstract class SemanticSearchMessage {

    public String text;

    public static class UserMessage extends SemanticSearchMessage {
        @Override
        public String toString() {
            return "UserMessage{" +
                "text='" + text + '\'' +
                '}';
        }
    }

    public static class AssistantMessage extends SemanticSearchMessage {
        @Override
        public String toString() {
            return "AssistantMessage{" +
                "text='" + text + '\'' +
                '}';
        }
    }
}
