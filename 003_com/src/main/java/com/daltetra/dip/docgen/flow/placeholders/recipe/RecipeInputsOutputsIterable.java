/*
 * Lists the flow items a recipe reads from or writes to, as template iterables, with one concrete
 * subclass per item kind: datasets, managed folders, saved models and model evaluation stores.
 * Each subclass passes up its element class and replacement name, which getDescription uses. It
 * then calls getFlowItemStream, which finds the recipe's node in the project flow graph, takes its
 * neighbours on the chosen side and keeps only nodes of the requested flow class. The subclass
 * turns those nodes into the model objects it returns.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class RecipeInputsOutputsIterable<O> implements FlowPlaceholder.IterablePlaceholder<SerializedRecipe, O> {
	private final Class<O> outputClazz;
	private final String replacement;
	/**
	 * True walks the recipe node's successors (outputs); false walks its predecessors (inputs).
	 */
	private final boolean isOutput;

	RecipeInputsOutputsIterable(final Class<O> outputClazz, final String replacement, final boolean isOutput) {
		this.outputClazz = outputClazz;
		this.replacement = replacement;
		this.isOutput = isOutput;
	}

	public IterableDescription<SerializedRecipe, O> getDescription() { return IterableDescription.iterablePlaceholder(SerializedRecipe.class, outputClazz, replacement); }

	/**
	 * The recipe node is found by project key and display name. Nodes of other kinds are dropped,
	 * so for a recipe writing one dataset and one folder, Folders(true) gets a stream holding just
	 * the folder node.
	 */
	protected <T extends FlowComputable> Stream<T> getFlowItemStream(final FlowDocumentContext context, final SerializedRecipe recipe, final Class<T> flowItemClazz) throws PlaceholderExpectedException {
		final FlowRecipe fr = context.getProjectFlowGraph().getRecipe(recipe.getProjectKey(), recipe.getDisplayName());
		final Collection<? extends GraphNode> resultAsNodes = isOutput ? fr.getSuccessors() : fr.getPredecessors();
		return resultAsNodes.stream().filter(flowItemClazz::isInstance).map(flowItemClazz::cast);
	}

	public static class Datasets extends RecipeInputsOutputsIterable<SerializedDataset> {
		public Datasets(final boolean isOutput) { super(SerializedDataset.class, "$dataset", isOutput); }

		@Override
		public Collection<SerializedDataset> resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
			// Unlike the other kinds, dataset nodes are not unwrapped one by one: the collected
			// list is handed to the context, which returns the serialized datasets.
			return context.getSerializedDatasets(getFlowItemStream(context, recipe, FlowDataset.class).collect(Collectors.toList()));
		}

	}

	public static class Folders extends RecipeInputsOutputsIterable<ManagedFolder> {
		public Folders(final boolean isOutput) { super(ManagedFolder.class, "$folder", isOutput); }

		@Override
		public Collection<ManagedFolder> resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
			// Each matching folder node is unwrapped to the managed folder it holds.
			return getFlowItemStream(context, recipe, FlowManagedFolder.class).map(FlowManagedFolder::getManagedFolder).collect(Collectors.toList());
		}
	}

	public static class SavedModels extends RecipeInputsOutputsIterable<SavedModel> {
		public SavedModels(final boolean isOutput) { super(SavedModel.class, "$model", isOutput); }

		@Override
		public Collection<SavedModel> resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
			// Each matching saved model node is unwrapped to the saved model it holds.
			return getFlowItemStream(context, recipe, FlowSavedModel.class).map(FlowSavedModel::getSavedModel).collect(Collectors.toList());
		}
	}

	public static class ModelEvaluationStores extends RecipeInputsOutputsIterable<ModelEvaluationStore> {
		public ModelEvaluationStores(final boolean isOutput) { super(ModelEvaluationStore.class, "$model_evaluation_store", isOutput); }

		@Override
		public Collection<ModelEvaluationStore> resolve(final FlowDocumentContext context, final SerializedRecipe recipe) throws PlaceholderExpectedException {
			// Each matching evaluation store node is unwrapped to the store it holds.
			return getFlowItemStream(context, recipe, FlowModelEvaluationStore.class).map(FlowModelEvaluationStore::getModelEvaluationStore).collect(Collectors.toList());
		}
	}

}
