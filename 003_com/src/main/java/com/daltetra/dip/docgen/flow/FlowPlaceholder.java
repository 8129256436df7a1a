/*
 * Fixes the context type of the generic placeholder kinds to FlowDocumentContext, so flow
 * placeholders are declared with only their input, output or export types. The nested interfaces
 * add nothing beyond that binding. The abstract class also passes a declared input class to its
 * generic parent and fixes the output to text.
 */
package com.daltetra.dip.docgen.flow;

import com.daltetra.dip.docgen.resolver.GenericPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.graphicsexport.model.BaseExport;

public interface FlowPlaceholder {

    interface TextPlaceholder<I> extends GenericPlaceholder.TextPlaceholder<FlowDocumentContext, I> {}

    interface TablePlaceholder<I> extends GenericPlaceholder.TablePlaceholder<FlowDocumentContext, I> {}

    interface IterablePlaceholder<I, O> extends GenericPlaceholder.IterablePlaceholder<FlowDocumentContext, I, O> {}

    interface RootTextPlaceholder extends GenericPlaceholder.RootTextPlaceholder<FlowDocumentContext> {}

    interface RootTablePlaceholder extends GenericPlaceholder.RootTablePlaceholder<FlowDocumentContext> {}

    interface RootIterablePlaceholder<O> extends GenericPlaceholder.RootIterablePlaceholder<FlowDocumentContext, O> {}

    interface ExportPlaceholder<I, ExportT extends BaseExport> extends GenericPlaceholder.ExportPlaceholder<FlowDocumentContext, I, ExportT> {}

    interface RootExportPlaceholder<ExportT extends BaseExport> extends GenericPlaceholder.RootExportPlaceholder<FlowDocumentContext, ExportT> {}

    abstract class VariableInputTextPlaceholder<I> extends GenericPlaceholder.VariableInputPlaceholder<FlowDocumentContext, I, PlaceholderOutput.Text>
            implements FlowPlaceholder.TextPlaceholder<I> {
        /**
         * declaredClass is passed unchanged to the generic parent.
         */
        public VariableInputTextPlaceholder(Class<I> declaredClass) {
            super(declaredClass);
        }
    }
}
