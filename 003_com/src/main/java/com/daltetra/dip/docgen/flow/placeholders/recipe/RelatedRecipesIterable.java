/*
 * Lists the recipes directly connected to one flow item, downstream or upstream, so that a
 * document template can loop over them as "$recipe". Each nested subclass takes one kind of flow
 * item: a dataset, saved model, managed folder or Mes. It looks up that item's node in the
 * context's project flow graph by project key plus name or id, then passes the node to the shared
 * getRelatedRecipes. The direction flag fixed at construction decides whether successors or
 * predecessors are walked. Neighbours that are not recipes are dropped, and each remaining recipe
 * node is turned into its serialized model.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;

import java.util.Collection;
import java.util.stream.Collectors;

public abstract class RelatedRecipesIterable<I> implements FlowPlaceholder.IterablePlaceholder<I, SerializedRecipe> {
    /**
     * The item class this iterable accepts; it becomes the input side of the description, so the
     * resolver offers the loop only on items of this class.
     */
    private final Class<I> input;
    /**
     * True walks outgoing edges (recipes that consume the item) and false walks incoming edges
     * (recipes that produce it); it cannot change after construction.
     */
    private final boolean getSuccessors;

    protected RelatedRecipesIterable(Class<I> input, boolean getSuccessors) {
        this.input = input;
        this.getSuccessors = getSuccessors;
    }

    @Override
    public IterableDescription<I, SerializedRecipe> getDescription() {
        // Each element of the returned collection is bound in the template under the loop variable
        // "$recipe".
        return IterableDescription.iterablePlaceholder(
            input,
            SerializedRecipe.class,
            "$recipe"
        );
    }

    protected Collection<SerializedRecipe> getRelatedRecipes(FlowComputable flowComputable) {
        // Only direct neighbours of the node are read, not the chain of recipes further up or down
        // the flow.
        Collection<? extends GraphNode> resultAsNodes = getSuccessors ?
                flowComputable.getSuccessors() : flowComputable.getPredecessors();
        // Despite the lambda name, the same filter runs on predecessors when the flag is false.
        // Non-recipe nodes such as other datasets or folders are skipped. The order follows the
        // graph's collection, and an item with no recipe neighbours yields an empty list.
        return resultAsNodes.stream()
            .filter(successor -> successor instanceof FlowRecipe)
            .map(successor -> ((FlowRecipe) successor).getModel())
            .collect(Collectors.toList());
    }

    public static class Dataset extends RelatedRecipesIterable<SerializedDataset> {

        public Dataset(boolean getSuccessors) {
            super(SerializedDataset.class, getSuccessors);
        }

        @Override
        public Collection<SerializedRecipe> resolve(FlowDocumentContext context, SerializedDataset dataset) throws PlaceholderExpectedException {
            // Datasets are found by project key plus name, whereas the other subclasses look their
            // item up by id.
            return getRelatedRecipes(context.getProjectFlowGraph().getDataset(dataset.projectKey, dataset.name));
        }
    }

    public static class Model extends RelatedRecipesIterable<SavedModel> {

        public Model(boolean getSuccessors) {
            super(SavedModel.class, getSuccessors);
        }

        @Override
        public Collection<SerializedRecipe> resolve(FlowDocumentContext context, SavedModel model) throws PlaceholderExpectedException {
            return getRelatedRecipes(context.getProjectFlowGraph().getModel(model.projectKey, model.id));
        }
    }

    public static class Folder extends RelatedRecipesIterable<ManagedFolder> {

        public Folder(boolean getSuccessors) {
            super(ManagedFolder.class, getSuccessors);
        }

        @Override
        public Collection<SerializedRecipe> resolve(FlowDocumentContext context, ManagedFolder folder) throws PlaceholderExpectedException {
            return getRelatedRecipes(context.getProjectFlowGraph().getFolder(folder.projectKey, folder.id));
        }
    }

    public static class Mes extends RelatedRecipesIterable<ModelEvaluationStore> {

        public Mes(boolean getSuccessors) {
            super(ModelEvaluationStore.class, getSuccessors);
        }

        @Override
        public Collection<SerializedRecipe> resolve(FlowDocumentContext context, ModelEvaluationStore mes) throws PlaceholderExpectedException {
            return getRelatedRecipes(context.getProjectFlowGraph().getEvaluationStore(mes.projectKey, mes.id));
        }
    }
}
