/*
 * Text placeholders for a single join entry wrapped in JoinDescWithNames. Type and ConditionMode
 * render enum fields of the wrapped join description through
 * PlaceholderOutputFactory.textFromEnum. Left and Right return the names stored beside it in the
 * wrapper.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.helpers.PlaceholderOutputFactory;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

/**
 * Every nested placeholder shares JoinDescWithNames as its input type. This lets the same template
 * scope that iterates conditions also show the join's own settings.
 */
public abstract class BaseJoinPlaceholder implements FlowPlaceholder.TextPlaceholder<JoinDescWithNames> {
    @Override
    public Class<JoinDescWithNames> getInputType() {
        return JoinDescWithNames.class;
    }

    public static class Type extends BaseJoinPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, JoinDescWithNames joinDesc) throws PlaceholderExpectedException {
            // Type renders the join's type, and ConditionMode renders how its several conditions
            // are combined. Both pass the raw enum value to the shared factory.
            return PlaceholderOutputFactory.textFromEnum(joinDesc.joinDesc.type);
        }
    }

    public static class Left extends BaseJoinPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, JoinDescWithNames joinDesc) throws PlaceholderExpectedException {
            // The names come from the wrapper fields, not from the join description. They are
            // therefore whatever the caller supplied when building JoinDescWithNames.
            return new PlaceholderOutput.Text(joinDesc.nameLeft);
        }
    }

    public static class Right extends BaseJoinPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, JoinDescWithNames joinDesc) throws PlaceholderExpectedException {
            return new PlaceholderOutput.Text(joinDesc.nameRight);
        }
    }

    public static class ConditionMode extends BaseJoinPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, JoinDescWithNames joinDesc) throws PlaceholderExpectedException {
            return PlaceholderOutputFactory.textFromEnum(joinDesc.joinDesc.conditionsMode);
        }
    }
}
