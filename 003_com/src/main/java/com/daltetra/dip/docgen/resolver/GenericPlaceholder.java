package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.graphicsexport.model.BaseExport;

import java.util.Collection;

/**
 * The kinds of placeholders of a document template, for a document context C. A placeholder
 * with an input is resolved for each item of the iterable that binds its "$variable"; a root
 * placeholder has no input (Void).
 */
public interface GenericPlaceholder {

    /** Resolves to one output, such as a text. */
    interface SimplePlaceholder<C, I, O extends PlaceholderOutput> {
        O resolve(C context, I input) throws PlaceholderExpectedException;

        Class<I> getInputType();

        /** resolve with an input bound by the resolver, which has checked its type at registration. */
        @SuppressWarnings("unchecked")
        default O resolveObject(C context, Object input) throws PlaceholderExpectedException {
            return resolve(context, (I) input);
        }
    }

    interface TextPlaceholder<C, I> extends SimplePlaceholder<C, I, PlaceholderOutput.Text> {
    }

    interface TablePlaceholder<C, I> extends SimplePlaceholder<C, I, PlaceholderOutput> {
    }

    interface ExportPlaceholder<C, I, ExportT extends BaseExport> extends SimplePlaceholder<C, I, PlaceholderOutput.Export<ExportT>> {
    }

    /** Resolves to the items a foreach block repeats over. */
    interface IterablePlaceholder<C, I, O> {
        Collection<O> resolve(C context, I input) throws PlaceholderExpectedException;

        IterableDescription<I, O> getDescription();

        @SuppressWarnings("unchecked")
        default Collection<O> resolveObject(C context, Object input) throws PlaceholderExpectedException {
            return resolve(context, (I) input);
        }
    }

    interface RootTextPlaceholder<C> extends TextPlaceholder<C, Void> {
        @Override
        default Class<Void> getInputType() {
            return Void.class;
        }
    }

    interface RootTablePlaceholder<C> extends TablePlaceholder<C, Void> {
        @Override
        default Class<Void> getInputType() {
            return Void.class;
        }
    }

    interface RootIterablePlaceholder<C, O> extends IterablePlaceholder<C, Void, O> {
    }

    interface RootExportPlaceholder<C, ExportT extends BaseExport> extends ExportPlaceholder<C, Void, ExportT> {
        @Override
        default Class<Void> getInputType() {
            return Void.class;
        }
    }

    /** A placeholder whose input class is given when it is made, for placeholders shared by several item kinds. */
    abstract class VariableInputPlaceholder<C, I, O extends PlaceholderOutput> implements SimplePlaceholder<C, I, O> {
        private final Class<I> declaredClass;

        protected VariableInputPlaceholder(Class<I> declaredClass) {
            this.declaredClass = declaredClass;
        }

        @Override
        public Class<I> getInputType() {
            return declaredClass;
        }
    }
}
