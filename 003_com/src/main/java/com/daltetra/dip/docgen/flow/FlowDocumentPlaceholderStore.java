/*
 * Builds the registry of named placeholders that flow document generation resolves against a
 * FlowDocumentContext, by filling the inherited PlaceholderStore through register calls grouped by
 * object kind. Keys without a leading $ (project., flow., config.) are root entries whose
 * placeholders take a Void input. Project metadata reuses the per-object taggable placeholders by
 * binding them to the context's serializedProject through the two wrapForProject adapters. Keys
 * with a leading $ go to placeholders whose input is an item type such as SerializedDataset,
 * SerializedRecipe, ManagedFolder or LabelingTask. Error-context descriptions registered alongside
 * map values of a given class to a readable label.
 */
package com.daltetra.dip.docgen.flow;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.VariableType;
import com.daltetra.dip.dataflow.exec.joinlike.JoinOutputRole;
import com.daltetra.dip.docgen.flow.placeholders.AuthorEmailPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.AuthorNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.DSSVersionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.GenerationDatePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.OutputFileNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.ProjectLinkPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.chart.ChartNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.RelatedChartsIterable;
import com.daltetra.dip.docgen.flow.placeholders.dataset.RelatedWorksheetsIterable;
import com.daltetra.dip.docgen.flow.placeholders.dataset.SchemaColumnsIterable;
import com.daltetra.dip.docgen.flow.placeholders.dataset.details.DatasetConnectionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.details.DatasetDataStewardPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.details.DatasetFullNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.details.DatasetIsPartitionedPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.details.DatasetTypePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.recipes.SourceFolderIterable;
import com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column.SchemaColumnDescriptionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column.SchemaColumnNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.schema.column.SchemaColumnTypePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.status.LastBuildPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.status.PartitionCountPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.status.RecordCountPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.dataset.status.TotalSizePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.folder.FilesInFolderDatasetsIterable;
import com.daltetra.dip.docgen.flow.placeholders.folder.FolderFileListIterable;
import com.daltetra.dip.docgen.flow.placeholders.folder.FolderLastBuildDatePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.folder.details.FolderConnectionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.folder.details.FolderFullIdPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.folder.details.FolderIsPartitionedPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.folder.details.FolderTypePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.labeling.LabelingTaskInputsOutputsIterable;
import com.daltetra.dip.docgen.flow.placeholders.labeling.LabelingTaskTypePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.labeling.LabelingTasksIterable;
import com.daltetra.dip.docgen.flow.placeholders.labeling.RelatedLabelingTasksIterable;
import com.daltetra.dip.docgen.flow.placeholders.model.details.ModelActiveVersionNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.project.DatasetsIterable;
import com.daltetra.dip.docgen.flow.placeholders.project.FlowExportPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.project.ManagedFoldersIterable;
import com.daltetra.dip.docgen.flow.placeholders.project.ModelEvaluationStoresIterable;
import com.daltetra.dip.docgen.flow.placeholders.project.ModelsIterable;
import com.daltetra.dip.docgen.flow.placeholders.project.ProjectCurrentBranchPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.project.ProjectKeyPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.project.ProjectStatusPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.project.RecipesIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.BaseConditionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.BaseJoinConditionIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.BaseJoinPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.DataRelationshipJoinConditionIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.DataRelationshipPlaceHolder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.DistinctRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.ExtractFailedRowsRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.GenerateFeaturesRecipePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.GroupRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.JoinUnmatchedRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.PivotRecipePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeBaseJoinIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeCodeEnvPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeGenerateFeaturesRelationshipIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeInputsOutputsIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeIsCodePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeIsJoinPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipePayloadPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipePrepareStepPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipePrepareStepsIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RecipeTypePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.RelatedRecipesIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.SamplingRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.SortingColumnPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.SplitRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.TimeWindowIterable;
import com.daltetra.dip.docgen.flow.placeholders.recipe.TimeWindowPlaceHolder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.TopNPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.recipe.UpdateRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.UpsertRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.VStackRecipePlaceholders;
import com.daltetra.dip.docgen.flow.placeholders.recipe.WindowPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TagNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableCreationDatePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableCreationUserPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableIdPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableIsForeignPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableLastModifDatePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableLastModifUserPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableLongDescPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableProjectKeyPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableProjectNamePlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableShortDescriptionPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TaggableTagsListPlaceholder;
import com.daltetra.dip.docgen.flow.placeholders.taggable.TagsIterable;
import com.daltetra.dip.docgen.flow.placeholders.worksheet.WorksheetNamePlaceholder;
import com.daltetra.dip.docgen.resolver.IterableDescription;
import com.daltetra.dip.docgen.resolver.IterableUnionPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.docgen.resolver.PlaceholderStore;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;

import java.util.Collection;
import java.util.function.Function;

/**
 * Store specialised to FlowDocumentContext; all of its content is set up in the constructor, and
 * the private helpers only add entries to the inherited registry.
 */
public class FlowDocumentPlaceholderStore extends PlaceholderStore<FlowDocumentContext> {
    /**
     * Registers root entries first (project metadata, then the flow.* collections), then per-kind
     * item placeholders, and finally the config.* entries; each helper is called once.
     */
    public FlowDocumentPlaceholderStore() {
        // Project metadata goes through wrapForProject so the taggable placeholders read the
        // project held by the context instead of an iterated item.
        registerProjectMetadataPlaceholders();
        // The flow.* keys are the root collections of the flow; each is registered as its own
        // iterable instance.
        register("flow.datasets", new DatasetsIterable());
        register("flow.folders", new ManagedFoldersIterable());
        register("flow.recipes", new RecipesIterable());
        register("flow.models", new ModelsIterable());
        register("flow.model_evaluation_stores", new ModelEvaluationStoresIterable());
        register("flow.labeling_tasks", new LabelingTasksIterable());

        // Taggable objects are labelled as display name followed by full id in parentheses, for
        // example "Orders (PROJ.orders)".
        registerErrorContextDescription(TaggableObjectsService.TaggableObject.class, to -> to.getDisplayName() + " (" + to.getFullId() + ")");
        // Screenshot keys are root entries, registered before the per-kind item placeholders.
        registerFlowScreenshotPlaceholders();

        // The per-kind helpers each register one object kind's keys plus the nested item keys
        // reached from it (columns, steps, joins, files).
        registerDatasetPlaceholders();
        registerRecipePlaceholders();
        registerFolderPlaceholders();
        registerLabelingTaskPlaceholders();

        // Charts have no taggable description, so their label is the name stored in the chart
        // definition.
        registerErrorContextDescription(DatasetExploreSettings.DatasetChart.class, chart -> chart.def.name);
        register("$chart.name", new ChartNamePlaceholder());

        register("$worksheet.name", new WorksheetNamePlaceholder());

        // Strings are described by their own value, since Function.identity() returns the input
        // unchanged.
        registerErrorContextDescription(String.class, Function.identity());
        register("$tag.name", new TagNamePlaceholder());

        // Models pass canBeForeign = true, so they get the 10 base taggable keys plus project.key,
        // project.name and is_foreign, 13 in all.
        registerTaggablePlaceholders("$model", SavedModel.class, true);
        register("$model.active_version.name", new ModelActiveVersionNamePlaceholder());
        // The boolean picks the direction: false registers the parent recipes, true the successor
        // recipes; the same convention holds for every RelatedRecipesIterable and
        // RelatedLabelingTasksIterable in this store.
        register("$model.parent.recipes", new RelatedRecipesIterable.Model(false));
        register("$model.successors.recipes", new RelatedRecipesIterable.Model(true));

        // Model evaluation stores also get the foreign-project keys, and their parent and
        // successor recipe lists use the Mes variant with the same false/true convention.
        registerTaggablePlaceholders("$model_evaluation_store", ModelEvaluationStore.class, true);
        register("$model_evaluation_store.parent.recipes", new RelatedRecipesIterable.Mes(false));
        register("$model_evaluation_store.successors.recipes", new RelatedRecipesIterable.Mes(true));

        // The config.* keys are root entries registered directly, without wrapForProject.
        register("config.author.name", new AuthorNamePlaceholder());
        register("config.author.email", new AuthorEmailPlaceholder());
        register("config.dss.version", new DSSVersionPlaceholder());
        register("config.generation_date", new GenerationDatePlaceholder());
        register("config.output_file.name", new OutputFileNamePlaceholder());
        register("config.project.link", new ProjectLinkPlaceholder());
    }


    /**
     * Registers the four combinations of orientation and the boolean flag: plain keys pass false,
     * the keys containing .full pass true.
     */
    private void registerFlowScreenshotPlaceholders() {
        register("flow.picture.landscape", new FlowExportPlaceholder(ExportFormat.Orientation.LANDSCAPE, false));
        register("flow.picture.portrait", new FlowExportPlaceholder(ExportFormat.Orientation.PORTRAIT, false));
        register("flow.picture.full.landscape", new FlowExportPlaceholder(ExportFormat.Orientation.LANDSCAPE, true));
        register("flow.picture.full.portrait", new FlowExportPlaceholder(ExportFormat.Orientation.PORTRAIT, true));
    }

    /**
     * Registers the shared taggable keys under the given prefix, each placeholder built with clazz
     * so it works on that item type; for example prefix "$recipe" yields "$recipe.id",
     * "$recipe.name" and so on.
     */
    private <T extends TaggableObjectsService.TaggableObject> void registerTaggablePlaceholders(String prefix, Class<T> clazz, boolean canBeForeign) {
        // These ten keys are registered for every prefix, whatever canBeForeign is.
        register(prefix + ".id", new TaggableIdPlaceholder(clazz));
        register(prefix + ".name", new TaggableNamePlaceholder(clazz));
        register(prefix + ".creation.date", new TaggableCreationDatePlaceholder(clazz));
        register(prefix + ".creation.user", new TaggableCreationUserPlaceholder(clazz));
        register(prefix + ".last_modification.date", new TaggableLastModifDatePlaceholder(clazz));
        register(prefix + ".last_modification.user", new TaggableLastModifUserPlaceholder(clazz));
        register(prefix + ".short_desc", new TaggableShortDescriptionPlaceholder(clazz));
        register(prefix + ".long_desc", new TaggableLongDescPlaceholder(clazz));
        // ".tags" is an iterable over the tags, while ".tags.list" is a single placeholder built
        // from the same class.
        register(prefix + ".tags", new TagsIterable(clazz));
        register(prefix + ".tags.list", new TaggableTagsListPlaceholder(clazz));
        // Only kinds whose items may come from another project get the project key, project name
        // and is_foreign keys; recipes and labeling tasks pass false.
        if (canBeForeign) {
            register(prefix + ".project.key", new TaggableProjectKeyPlaceholder(clazz));
            register(prefix + ".project.name", new TaggableProjectNamePlaceholder(clazz));
            register(prefix + ".is_foreign", new TaggableIsForeignPlaceholder(clazz));
        }
    }

    /**
     * Adapts a text placeholder that takes a SerializedProject into a root text placeholder by
     * resolving it against the context's serializedProject; the second lambda argument is ignored.
     */
    private FlowPlaceholder.RootTextPlaceholder wrapForProject(FlowPlaceholder.TextPlaceholder<SerializedProject> placeholder) {
        // resolve's result is cast to PlaceholderOutput.Text, so a result of any other type raises
        // ClassCastException when the placeholder is resolved, not when it is registered.
        return (flowDocumentContext, e) -> (PlaceholderOutput.Text) placeholder.resolve(flowDocumentContext, flowDocumentContext.serializedProject);
    }

    /**
     * Iterable counterpart of the text adapter: the returned anonymous root iterable keeps the
     * wrapped placeholder's output and replacement descriptions but takes no input of its own.
     */
    private <O> FlowPlaceholder.RootIterablePlaceholder<O> wrapForProject(FlowPlaceholder.IterablePlaceholder<SerializedProject, O> placeholder) {
        return new FlowPlaceholder.RootIterablePlaceholder<O>() {
            @Override
            public IterableDescription<Void, O> getDescription() {
                // The wrapped description is typed on SerializedProject; only its output and
                // replacement fields are carried over.
                IterableDescription<SerializedProject, O> desc = placeholder.getDescription();
                // iterablePlaceholder rebuilds the description with a Void input type, matching
                // the root placeholder's signature.
                return IterableDescription.iterablePlaceholder(desc.output, desc.replacement);
            }

            @Override
            public Collection<O> resolve(FlowDocumentContext context, Void unused) throws PlaceholderExpectedException {
                // The raw Collection cast is unchecked, so the element type O is not verified at
                // runtime; the elements are whatever the wrapped placeholder returns for the
                // project.
                return (Collection) placeholder.resolve(context, context.serializedProject);
            }
        };
    }

    /**
     * Registers the root project.* keys. The taggable ones are wrapped so they read
     * context.serializedProject; id and the foreign-project keys are not registered here.
     */
    private void registerProjectMetadataPlaceholders() {
        register("project.name", wrapForProject(new TaggableNamePlaceholder(SerializedProject.class)));

        register("project.creation.date", wrapForProject(new TaggableCreationDatePlaceholder(SerializedProject.class)));
        register("project.creation.user", wrapForProject(new TaggableCreationUserPlaceholder(SerializedProject.class)));

        register("project.last_modification.date", wrapForProject(new TaggableLastModifDatePlaceholder(SerializedProject.class)));
        register("project.last_modification.user", wrapForProject(new TaggableLastModifUserPlaceholder(SerializedProject.class)));

        register("project.short_desc", wrapForProject(new TaggableShortDescriptionPlaceholder(SerializedProject.class)));
        register("project.long_desc", wrapForProject(new TaggableLongDescPlaceholder(SerializedProject.class)));
        register("project.tags", wrapForProject(new TagsIterable(SerializedProject.class)));
        register("project.tags.list", wrapForProject(new TaggableTagsListPlaceholder(SerializedProject.class)));

        // Key, status and current git branch use project-specific placeholder classes registered
        // as they are, without wrapForProject.
        register("project.key", new ProjectKeyPlaceholder());
        register("project.status", new ProjectStatusPlaceholder());
        register("project.current.git.branch", new ProjectCurrentBranchPlaceholder());

    }

    /**
     * Registers the $dataset keys, the nested $schema_column keys reached through the column
     * iterable, and the dataset's lineage and related-object iterables.
     */
    private void registerDatasetPlaceholders() {
        register("$dataset.full_name", new DatasetFullNamePlaceholder());
        register("$dataset.type", new DatasetTypePlaceholder());
        // Datasets pass canBeForeign = true, adding the foreign-project keys to the
        // dataset-specific details registered around this call.
        registerTaggablePlaceholders("$dataset", SerializedDataset.class, true);
        register("$dataset.connection", new DatasetConnectionPlaceholder());
        register("$dataset.is_partitioned", new DatasetIsPartitionedPlaceholder());

        // The status.* keys each use a separate placeholder class for build and size information.
        register("$dataset.status.last_build", new LastBuildPlaceholder());
        register("$dataset.status.total_size", new TotalSizePlaceholder());
        register("$dataset.status.record_count", new RecordCountPlaceholder());
        register("$dataset.status.partition_count", new PartitionCountPlaceholder());

        // Parent lineage is exposed three ways: recipes only, labeling tasks only, and a union of
        // both.
        register("$dataset.parent.recipes", new RelatedRecipesIterable.Dataset(false));
        register("$dataset.parent.labeling_tasks", new RelatedLabelingTasksIterable.Dataset(false));
        // The union is typed on SerializedDataset with Object elements so recipes and labeling
        // tasks can share one list; it is built from new instances added in this order, not from
        // the placeholders registered on the lines above.
        register("$dataset.parent.all",
                new IterableUnionPlaceholder<SerializedDataset, Object>(SerializedDataset.class)
                        .add(new RelatedRecipesIterable.Dataset(false))
                        .add(new RelatedLabelingTasksIterable.Dataset(false)));

        // Successor lineage mirrors the parent keys with the boolean set to true.
        register("$dataset.successors.recipes", new RelatedRecipesIterable.Dataset(true));
        register("$dataset.successors.labeling_tasks", new RelatedLabelingTasksIterable.Dataset(true));
        register("$dataset.successors.all",
                new IterableUnionPlaceholder<SerializedDataset, Object>(SerializedDataset.class)
                        .add(new RelatedRecipesIterable.Dataset(true))
                        .add(new RelatedLabelingTasksIterable.Dataset(true)));

        register("$dataset.charts", new RelatedChartsIterable());
        register("$dataset.worksheets", new RelatedWorksheetsIterable());

        // Columns come from the dataset's schema; each column is then the input of the
        // $schema_column keys below.
        register("$dataset.schema.columns", new SchemaColumnsIterable());
        // Columns are labelled by their name through SchemaColumn::getName.
        registerErrorContextDescription(SchemaColumn.class, SchemaColumn::getName);
        register("$schema_column.name", new SchemaColumnNamePlaceholder());
        register("$schema_column.type", new SchemaColumnTypePlaceholder());
        register("$schema_column.description", new SchemaColumnDescriptionPlaceholder());

        // Reaches from a dataset to a folder through SourceFolderIterable, which sits in the
        // dataset.recipes package.
        register("$dataset.containing.folder", new SourceFolderIterable());
        register("$dataset.data_steward", new DatasetDataStewardPlaceholder());

    }

    /**
     * Registers the $recipe keys and the nested item keys reached from recipes: prepare steps,
     * joins and their conditions, data relationships, time windows, windows, sorted columns and
     * rules.
     */
    private void registerRecipePlaceholders() {
        register("$recipe.type", new RecipeTypePlaceholder());
        // Recipes pass canBeForeign = false, so no project.key, project.name or is_foreign key
        // exists under $recipe.
        registerTaggablePlaceholders("$recipe", SerializedRecipe.class, false);
        // In RecipeInputsOutputsIterable the boolean selects the side: true for outputs, false for
        // inputs.
        register("$recipe.outputs.datasets", new RecipeInputsOutputsIterable.Datasets(true));
        register("$recipe.outputs.folders", new RecipeInputsOutputsIterable.Folders(true));
        register("$recipe.outputs.models", new RecipeInputsOutputsIterable.SavedModels(true));
        register("$recipe.outputs.model_evaluation_stores", new RecipeInputsOutputsIterable.ModelEvaluationStores(true));
        // The outputs union combines four separately built iterables, in the order datasets,
        // folders, models and model evaluation stores, into one Object-typed list.
        register("$recipe.outputs.all", new IterableUnionPlaceholder<SerializedRecipe, Object>(SerializedRecipe.class)
                .add(new RecipeInputsOutputsIterable.Datasets(true))
                .add(new RecipeInputsOutputsIterable.Folders(true))
                .add(new RecipeInputsOutputsIterable.SavedModels(true))
                .add(new RecipeInputsOutputsIterable.ModelEvaluationStores(true)));
        // Inputs repeat the four output kinds with the boolean set to false, plus a matching
        // union.
        register("$recipe.inputs.datasets", new RecipeInputsOutputsIterable.Datasets(false));
        register("$recipe.inputs.folders", new RecipeInputsOutputsIterable.Folders(false));
        register("$recipe.inputs.models", new RecipeInputsOutputsIterable.SavedModels(false));
        register("$recipe.inputs.model_evaluation_stores", new RecipeInputsOutputsIterable.ModelEvaluationStores(false));
        register("$recipe.inputs.all", new IterableUnionPlaceholder<SerializedRecipe, Object>(SerializedRecipe.class)
                .add(new RecipeInputsOutputsIterable.Datasets(false))
                .add(new RecipeInputsOutputsIterable.Folders(false))
                .add(new RecipeInputsOutputsIterable.SavedModels(false))
                .add(new RecipeInputsOutputsIterable.ModelEvaluationStores(false)));

        register("$recipe.is_code_recipe", new RecipeIsCodePlaceholder());
        register("$recipe.payload", new RecipePayloadPlaceholder());
        // has_code_env uses the nested HasCodeEnv class, while code_env uses the outer
        // RecipeCodeEnvPlaceholder.
        register("$recipe.has_code_env", new RecipeCodeEnvPlaceholder.HasCodeEnv());
        register("$recipe.code_env", new RecipeCodeEnvPlaceholder());
        // Each prepare step produced by this iterable is the input of the $step.type and
        // $step.comment keys.
        register("$recipe.prepare.steps", new RecipePrepareStepsIterable());
        register("$step.type", new RecipePrepareStepPlaceholder.Type());
        register("$step.comment", new RecipePrepareStepPlaceholder.Comment());

        // Join keys form a chain: $recipe.joins yields joins for the $join keys, and
        // $join.conditions yields conditions for the $condition keys.
        register("$recipe.is_join", new RecipeIsJoinPlaceholder());
        register("$recipe.joins", new RecipeBaseJoinIterable());
        // Left and right unmatched-output keys use the same classes, distinguished only by the
        // JoinOutputRole passed in: UNMATCHED_ROWS_LEFT or UNMATCHED_ROWS_RIGHT.
        register("$recipe.left_unmatched_output.may_exist", new JoinUnmatchedRecipePlaceholders.CanHaveUnmatchedOutput(JoinOutputRole.UNMATCHED_ROWS_LEFT));
        register("$recipe.right_unmatched_output.may_exist", new JoinUnmatchedRecipePlaceholders.CanHaveUnmatchedOutput(JoinOutputRole.UNMATCHED_ROWS_RIGHT));
        register("$recipe.left_unmatched_output.name", new JoinUnmatchedRecipePlaceholders.UnmatchedOutputRef(JoinOutputRole.UNMATCHED_ROWS_LEFT));
        register("$recipe.right_unmatched_output.name", new JoinUnmatchedRecipePlaceholders.UnmatchedOutputRef(JoinOutputRole.UNMATCHED_ROWS_RIGHT));
        register("$recipe.left_unmatched_output.datasets", new JoinUnmatchedRecipePlaceholders.UnmatchedOutput(JoinOutputRole.UNMATCHED_ROWS_LEFT));
        register("$recipe.right_unmatched_output.datasets", new JoinUnmatchedRecipePlaceholders.UnmatchedOutput(JoinOutputRole.UNMATCHED_ROWS_RIGHT));
        // Type, condition mode and the left and right dataset names each use a nested class of
        // BaseJoinPlaceholder.
        register("$join.type", new BaseJoinPlaceholder.Type());
        register("$join.condition_mode", new BaseJoinPlaceholder.ConditionMode());
        register("$join.left_dataset.name", new BaseJoinPlaceholder.Left());
        register("$join.right_dataset.name", new BaseJoinPlaceholder.Right());
        register("$join.conditions", new BaseJoinConditionIterable());
        register("$condition.left_column.name", new BaseConditionPlaceholder.Left());
        register("$condition.right_column.name", new BaseConditionPlaceholder.Right());
        register("$condition.description", new BaseConditionPlaceholder.Description());

        // Feature generation keys: primary dataset, cutoff time column, transformations per
        // variable type, and the data relationship chain.
        register("$recipe.primary_dataset", new GenerateFeaturesRecipePlaceholder.PrimaryDatasetName());
        register("$recipe.cutoff_time", new GenerateFeaturesRecipePlaceholder.CutoffTimeColumn());
        // The general list is built with null, while the categorical, date, numerical and text
        // lists pass the matching VariableType.
        register("$recipe.feature_transformations.general", new GenerateFeaturesRecipePlaceholder.FeatureTransformations(null));
        register("$recipe.feature_transformations.categorical", new GenerateFeaturesRecipePlaceholder.FeatureTransformations(VariableType.CATEGORY));
        register("$recipe.feature_transformations.date", new GenerateFeaturesRecipePlaceholder.FeatureTransformations(VariableType.DATE));
        register("$recipe.feature_transformations.numerical", new GenerateFeaturesRecipePlaceholder.FeatureTransformations(VariableType.NUMERIC));
        register("$recipe.feature_transformations.text", new GenerateFeaturesRecipePlaceholder.FeatureTransformations(VariableType.TEXT));
        // Each data relationship yields condition and time-window iterables; the $time_window keys
        // read the windows returned by the left or right TimeWindowIterable.
        register("$recipe.data_relationships", new RecipeGenerateFeaturesRelationshipIterable());
        register("$data_relationship.left_dataset.name", new DataRelationshipPlaceHolder.LeftName());
        register("$data_relationship.right_dataset.name", new DataRelationshipPlaceHolder.RightName());
        register("$data_relationship.type", new DataRelationshipPlaceHolder.Type());
        register("$data_relationship.conditions", new DataRelationshipJoinConditionIterable());
        register("$data_relationship.right_dataset.time_index", new DataRelationshipPlaceHolder.RightTimeIndex());
        register("$data_relationship.left_dataset.time_index", new DataRelationshipPlaceHolder.LeftTimeIndex());
        // Right and Left are separate TimeWindowIterable classes, one per side of the
        // relationship.
        register("$data_relationship.right_dataset.time_windows", new TimeWindowIterable.Right());
        register("$data_relationship.left_dataset.time_windows", new TimeWindowIterable.Left());
        register("$data_relationship.right_dataset.participant_index", new DataRelationshipPlaceHolder.RightParticipantIndex());
        register("$data_relationship.left_dataset.participant_index", new DataRelationshipPlaceHolder.LeftParticipantIndex());
        register("$time_window.from", new TimeWindowPlaceHolder.From());
        register("$time_window.to", new TimeWindowPlaceHolder.To());
        register("$time_window.units", new TimeWindowPlaceHolder.Units());
        // Each window produced here is the input of the $window.name and
        // $window.partitioning_columns keys.
        register("$recipe.windows", new WindowPlaceholder.WindowsIterable());
        register("$window.name", new WindowPlaceholder.Name());
        register("$window.partitioning_columns", new WindowPlaceholder.PartitioningColumns());

        // Each sorting column produced here is the input of the $sorted_column name and direction
        // keys.
        register("$recipe.sorting_columns", new SortingColumnPlaceholder.SortingColumnsIterable());
        register("$sorted_column.name", new SortingColumnPlaceholder.Name());
        register("$sorted_column.direction", new SortingColumnPlaceholder.Direction());

        // First and last row counts come from two nested classes of TopNPlaceholder.
        register("$recipe.top_rows.count", new TopNPlaceholder.FirstRows());
        register("$recipe.bottom_rows.count", new TopNPlaceholder.LastRows());

        // Pivot keys: row identifiers, pivots and populated columns, each a nested class of
        // PivotRecipePlaceholder.
        register("$recipe.row_identifiers", new PivotRecipePlaceholder.RowIdentifiers());
        register("$recipe.pivots", new PivotRecipePlaceholder.Pivots());
        register("$recipe.populated_columns", new PivotRecipePlaceholder.Populate());

        // Filtering and sampling flags each use a nested class of SamplingRecipePlaceholders.
        register("$recipe.is_filtered", new SamplingRecipePlaceholders.IsFiltered());
        register("$recipe.is_sampled", new SamplingRecipePlaceholders.IsSampled());

        // The group, upsert, distinct and unique key lists, and the split and stack modes, each
        // map to a single nested class of their recipe-specific holder.
        register("$recipe.group_keys", new GroupRecipePlaceholders.GroupKeys());

        register("$recipe.upsert_keys", new UpsertRecipePlaceholders.UpsertKeys());

        register("$recipe.distinct_keys", new DistinctRecipePlaceholders.DistinctKeys());

        register("$recipe.split_mode", new SplitRecipePlaceholders.Mode());

        register("$recipe.stack_mode", new VStackRecipePlaceholders.Mode());

        register("$recipe.unique_keys", new UpdateRecipePlaceholders.UniqueKeys());

        // Extract-failed-rows keys: one flag for automatic rule selection, and an iterable of
        // rules whose items feed the $rule keys.
        register("$recipe.auto_select_all_compatible_rules", new ExtractFailedRowsRecipePlaceholders.AutoSelectAllCompatibleRules());
        register("$recipe.rules", new ExtractFailedRowsRecipePlaceholders.RulesIterable());
        register("$rule.id", new ExtractFailedRowsRecipePlaceholders.RuleId());
        register("$rule.name", new ExtractFailedRowsRecipePlaceholders.RuleName());
        register("$rule.rule_column", new ExtractFailedRowsRecipePlaceholders.RuleColumn());
        register("$rule.is_selected", new ExtractFailedRowsRecipePlaceholders.RuleIsSelected());
    }

    /**
     * Registers the $folder keys, the folder's lineage, and the file listing whose entries are the
     * input of the $file keys.
     */
    private void registerFolderPlaceholders() {
        register("$folder.full_id", new FolderFullIdPlaceholder());
        register("$folder.type", new FolderTypePlaceholder());
        register("$folder.connection", new FolderConnectionPlaceholder());
        // Folders pass canBeForeign = true, so they get the foreign-project keys next to the
        // folder-specific details.
        registerTaggablePlaceholders("$folder", ManagedFolder.class, true);
        register("$folder.is_partitioned", new FolderIsPartitionedPlaceholder());

        register("$folder.status.last_build", new FolderLastBuildDatePlaceholder());

        // On the parent side folders list recipes only; the successor side adds labeling tasks and
        // a union of both.
        register("$folder.parent.recipes", new RelatedRecipesIterable.Folder(false));

        register("$folder.successors.recipes", new RelatedRecipesIterable.Folder(true));
        register("$folder.successors.labeling_tasks", new RelatedLabelingTasksIterable.Folder(true));
        // The successor union is typed on ManagedFolder and built from new instances, recipes
        // first and labeling tasks second.
        register("$folder.successors.all",
                new IterableUnionPlaceholder<ManagedFolder, Object>(ManagedFolder.class)
                        .add(new RelatedRecipesIterable.Folder(true))
                        .add(new RelatedLabelingTasksIterable.Folder(true)));


        // files_in_folder.datasets and files.list use different iterable classes; the $file path,
        // size and last-modified keys are nested classes of FolderFileListIterable.
        register("$folder.files_in_folder.datasets", new FilesInFolderDatasetsIterable());
        register("$folder.files.list", new FolderFileListIterable());
        register("$file.path", new FolderFileListIterable.PathPlaceholder());
        register("$file.size", new FolderFileListIterable.SizePlaceholder());
        register("$file.last_modified", new FolderFileListIterable.LastModifiedPlaceholder());
    }

    /**
     * Registers the $labeling_task keys: type, the base taggable keys, and input/output iterables
     * where false means inputs and true means outputs.
     */
    private void registerLabelingTaskPlaceholders() {
        register("$labeling_task.type", new LabelingTaskTypePlaceholder());
        // Labeling tasks pass canBeForeign = false, like recipes.
        registerTaggablePlaceholders("$labeling_task", LabelingTask.class, false);
        register("$labeling_task.inputs.datasets", new LabelingTaskInputsOutputsIterable.Datasets(false));
        register("$labeling_task.inputs.folders", new LabelingTaskInputsOutputsIterable.Folders(false));
        // The inputs union combines datasets and folders, in that order, into one Object-typed
        // list typed on LabelingTask.
        register("$labeling_task.inputs.all",
                new IterableUnionPlaceholder<LabelingTask, Object>(LabelingTask.class)
                        .add(new LabelingTaskInputsOutputsIterable.Datasets(false))
                        .add(new LabelingTaskInputsOutputsIterable.Folders(false)));
        // Outputs are registered for datasets only, with no folder or union variant.
        register("$labeling_task.outputs.datasets", new LabelingTaskInputsOutputsIterable.Datasets(true));
    }


}
