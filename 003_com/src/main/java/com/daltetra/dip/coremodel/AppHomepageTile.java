package com.daltetra.dip.coremodel;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.scheduler.runnables.PythonRunnableDesc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Base class for all tiles in an App homepage
 */
public abstract class AppHomepageTile {

    /**
     * Each value is the JSON "type" tag that registerAdapter maps to a subclass. A new value needs
     * a case there, or deserializing it throws "Invalid tile type". VARIABLE_DISPLAY and
     * TEXT_DISPLAY both map to TextDisplayTile.
     */
    public enum AppHomepageTileType {
        UPLOAD_DATASET_SET_FILE,
        INLINE_DATASET_EDIT,
        MANAGED_FOLDER_ADD_FILE,
        DATASET_EDIT_SETTINGS,
        REPLACE_INPUT_DATASET,
        STREAMING_ENDPOINT_EDIT_SETTINGS,
        FILES_BASED_DATASET_BROWSE_AND_PREVIEW,
        MANAGED_FOLDER_BROWSE,
        CONNECTION_EXPLORER_TO_REPLACE_THE_SETTINGS_OF_A_DATASET_WITH_A_NEW_TABLE_REFERENCE,
        PROJECT_VARIABLES_EDIT,
        PERFORM_SCHEMA_PROPAGATION,
        GUESS_TRAIN_DEPLOY,
        SCENARIO_RUN,
        INLINE_PYTHON_RUN,
        DATASET_LINK,
        DASHBOARD_LINK,
        WEBAPP_LINK,
        MANAGED_FOLDER_LINK,
        DOWNLOAD_DATASET,
        DOWNLOAD_RMARKDOWN,
        DOWNLOAD_MANAGED_FOLDER_FILE,
        DOWNLOAD_DASHBOARD_EXPORT,
        CHART_VIEW,
        IMAGE_DISPLAY,
        VARIABLE_DISPLAY,
        TEXT_DISPLAY,
    }

    /**
     * Required in JSON, because deserialization dispatches on it. Subclasses do not set it, so a
     * tile built in code must be given the value matching its class.
     */
    public AppHomepageTileType type;
    /**
     * Short description of what the action buttons does
     */
    public String prompt;
    /**
     * Help text. Longer (multi-line) description of what the action buttons does.
     */
    public String help;
    public String helpTitle;
    /**
     * Javascript code to evaluate before displaying or hiding the tile.
     */
    public String visibilityCondition;

    /**
     * Upload File Tile
     *
     * Display an action button to set a file into a dataset.
     */
    public static class UploadDatasetSetFileTile extends AppHomepageTile {
        /**
         * Simple name of the dataset to which the file should be added
         */
        public String datasetName;
        /**
         * Whether to redirect to the dataset's settings or do inline upload
         */
        public UploadDatasetSetFileTileBehavior behavior = UploadDatasetSetFileTileBehavior.GO_TO_DATASET;
    };
    public enum UploadDatasetSetFileTileBehavior {
        GO_TO_DATASET,
        INLINE_UPLOAD_ONLY,
        INLINE_UPLOAD_AND_REDETECT,
        INLINE_UPLOAD_REDETECT_AND_INFER;
    }

    /**
     * Editable Managed Folder Tile
     *
     * Display an action button to set a file into a managed folder
     */
    public static class ManagedFolderSetFileTile extends AppHomepageTile {
        /**
         * ID of the managed folder to which the file should be added
         */
        public String folderId;
        /**
         * Whether to redirect to the managed folder's details or do an inline upload
         */
        AppHomepageTile.ManagedFolderSetFileTileBehavior behavior = AppHomepageTile.ManagedFolderSetFileTileBehavior.GO_TO_FOLDER;
    };
    public enum ManagedFolderSetFileTileBehavior {
        GO_TO_FOLDER,
        INLINE_UPLOAD;
    }

    /**
     * Editable Dataset Tile
     *
     * Display an action button to edit the settings of an inline dataset.
     */
    public static class EditInlineDatasetTile extends AppHomepageTile {
        /**
         * Simple name of the dataset to edit
         */
        public String datasetName;
    }

    /**
     * Editable Dataset Tile
     *
     * Display an action button to edit a dataset of any type
     */
    public static class EditAnyDatasetTile extends AppHomepageTile {
        /**
         * Simple name of the dataset to edit
         */
        public String datasetName;
    }

    /**
     * Every scope defaults to true, so a tile whose JSON omits sourceScopes allows all three.
     */
    public static class SourceScopes {
        public boolean project = true;
        public boolean collection = true;
        public boolean connection = true;
    }

    /**
     * Replace Input Dataset Tile
     *
     * Display an action button to open a modal dialog that will let the user choose a dataset to replace
     * this dataset.
     */
    public static class ReplaceInputDatasetTile extends AppHomepageTile {
        /**
         * Name of the dataset to replace
         */
        public String targetInputDatasetName;

        /**
         * If true, the schema of the replacement dataset will be required to match the one of the replaced dataset
         */
        public boolean requireMatchingSchema = false;

        /**
         * Starts as an empty list rather than null, as do the two lists below, so callers can
         * append without a null check.
         */
        public List<String> sourceProjectKeys = Lists.newArrayList();

        public List<String> sourceCollectionIds = Lists.newArrayList();

        public List<String> sourceConnectionNames = Lists.newArrayList();

        /**
         * Scopes from which the replacement dataset may be picked
         */
        public SourceScopes sourceScopes = new SourceScopes();
    }


    /**
     * Editable Streaming Endpoint Tile
     */
    public static class EditAnyStreamingEndpointTile extends AppHomepageTile {
        /**
         * ID of the streaming endpoint to edit
         */
        public String streamingEndpointId;
    }

    /**
     * Editable File-Based Dataset Tile
     *
     * Display an action button to browse and edit the location of a file-based dataset
     */
    public static class EditFSDatasetTile extends AppHomepageTile {
        /**
         * Simple name of the dataset
         */
        public String datasetName;
        /**
         * Whether to redirect to the dataset's settings or do inline browsing
         */
        public EditFSDatasetTileBehavior behavior = EditFSDatasetTileBehavior.GO_TO_DATASET;
    }
    public enum EditFSDatasetTileBehavior {
        GO_TO_DATASET,
        INLINE_BROWSE_ONLY,
        INLINE_BROWSE_AND_REDETECT,
        INLINE_BROWSE_REDETECT_AND_INFER,
        MODAL_BROWSE_REDETECT_AND_INFER
    }

    /**
     * Editable Managed Folder Tile
     *
     * Display an action button to browse and edit a managed folder
     */
    public static class EditFolderTile extends AppHomepageTile {
        /**
         * Name of the folder to browse/edit
         */
        public String folderId;
        /**
         * Whether to redirect to the managed folder's details or do inline browsing
         */
        public EditFolderTileBehavior behavior = EditFolderTileBehavior.GO_TO_FOLDER;

    }
    public enum EditFolderTileBehavior {
        GO_TO_FOLDER,
        INLINE_BROWSE,
        MODAL_BROWSE
    }

    /**
     * Editable SQL Dataset Tile
     *
     * Display an action button to browse and edit a SQL table
     */
    public static class EditSQLDatasetTile extends AppHomepageTile {
        /**
         * Name of the dataset to browse and edit
         */
        public String datasetName;
        /**
         * Whether to redirect to the dataset's settings or do a modal browsing
         */
        public EditSQLDatasetTileBehavior behavior = EditSQLDatasetTileBehavior.GO_TO_DATASET;
    }
    public enum EditSQLDatasetTileBehavior {
        GO_TO_DATASET,
        MODAL_BROWSE
    }

    /**
     * Dataset Link Action button
     * 
     * Display an action button linking to a dataset
     */
    public static class DatasetLinkTile extends AppHomepageTile {
        /**
         * Name of the dataset to open
         */
        public String datasetName;
    }

    /**
     * Dashboard Link Action button
     *
     * Display an action button linking to a dashboard
     */
    public static class DashboardLinkTile extends AppHomepageTile {
        /**
         * ID of the dashboard to open
         */
        public String dashboardId;
    }

    /**
     * WebApp Link Action button
     *
     * Display an action button linking to a WebApp
     */
    public static class WebAppLinkTile extends AppHomepageTile {
        /**
         * ID of the webApp to open
         */
        public String webAppId;
    }

    /**
     * Chart View Tile
     * 
     * Display a chart
     */
    public static class ChartViewTile extends AppHomepageTile {
        /**
         * ID of the chart to show.
         */
        public String insightId;

        /**
         * Height in pixels
         */
        public int height = 300;
    }

    /**
     * Link Button to Managed Folder
     * 
     * Display a link button to navigate to a managed folder
     */
    public static class ManagedFolderLinkTile extends AppHomepageTile {
        /**
         * ID of the managed folder to open.
         */
        public String folderId;
    }
    
    /**
     * Run Scenario button
     *
     * Display an action button to run a scenario.
     */
    public static class RunScenarioTile extends AppHomepageTile {
        /**
         * Name of the scenario to run
         */
        public String scenarioId;
        /**
         * Display name of button
         */
        public String buttonText;
    }

    /**
     * Run code button
     *
     * Display an action button to run of the inline Python code provided in this tile.
     */
    public static class RunInlinePythonTile extends AppHomepageTile {
        /**
         * Gson calls this no-arg constructor, so a tile whose JSON omits envSelection or desc
         * still gets an inherited env and a fresh descriptor.
         */
        public RunInlinePythonTile() {
            envSelection = CodeEnvSelection.inherit();
            desc = new PythonRunnableDesc();
        }

        /**
         * Python code
         */
        public String code;

        /**
         * Display name of button
         */
        public String buttonText;
        /**
         * Code envs in which the inline Python have to be run
         */
        public CodeEnvSelection envSelection;

        /**
         * Non-null after construction unless the JSON explicitly sets it to null.
         */
        public PythonRunnableDesc desc;
    }

    /**
     * ProjectVariablesTile defaults to MODAL through its constructor, not through a field
     * initializer.
     */
    public enum ProjectVariablesTileBehavior {
        INLINE_AUTO_SAVE,
        INLINE_EXPLICIT_SAVE,
        MODAL
    }

    /**
     * Project Variables Edition Tile
     *
     * This tile displays a form and allow the user to set the project variables generated by an App.
     */
    public static class ProjectVariablesTile extends AppHomepageTile {
        /**
         * Also runs during deserialization, so fields absent from the JSON keep MODAL and an empty
         * params list.
         */
        public ProjectVariablesTile() {
            behavior = ProjectVariablesTileBehavior.MODAL;
            params = Lists.newArrayList();
        }

        public ProjectVariablesTileBehavior behavior;

        /**
         * Text to render in the button
         */
        public String buttonText;

        /**
         * List of parameters
         */
        public List<ParamDesc> params;

        /**
         * These four fields are left null unless set; only behavior and params get defaults.
         */
        public String html;
        public String js;
        public String module;
        public String python;
    }

    /**
     * PropagateSchemaTile defaults to MANUAL.
     */
    public enum PropagateSchemaTileBehavior {
        MANUAL,
        AUTO_NO_BUILD,
        AUTO_WITH_BUILDS
    }
    /**
     * Both bounds are plain strings; nothing here checks their format or that from comes before
     * to.
     */
    public static class PartitionDef {
        /**
         * Start of the partition range
         */
        public String from;
        /**
         * End of the partition range
         */
        public String to;
    }

    /**
     * Schema propagation tile. Every collection field starts empty rather than null.
     */
    public static class PropagateSchemaTile extends AppHomepageTile {
        /**
         * Name of the dataset from which the schema is propagated
         */
        public String datasetName;

        /**
         * MANUAL when the JSON omits the field.
         */
        public PropagateSchemaTileBehavior behavior = PropagateSchemaTileBehavior.MANUAL;
        /**
         * JSON options for the recipe schema updates
         */
        public JsonObject recipeUpdateOptions = new JsonObject();

        public List<PartitionDef> partitionByDim = Lists.newArrayList();
        public List<PartitionDef> partitionByComputable = Lists.newArrayList();
        /**
         * Sets, so a recipe listed twice is kept once.
         */
        public Set<String> excludedRecipes = Sets.newHashSet();
        public Set<String> markAsOkRecipes = Sets.newHashSet();
    }

    public static class DownloadDatasetTile extends AppHomepageTile {
        /**
         * name of the dataset to download
         */
        public String datasetName;

        /**
         * Starts from default export parameters when the JSON omits them.
         */
        public ExportParams exportParams = new ExportParams();
    }

    public static class DownloadManagedFolderTile extends AppHomepageTile {
        /**
         * ID of the folder to download file from
         */
        public String folderId;

        /**
         * Path to the file or folder to download
         */
        public String itemPath;
    }


    /**
     * format has no default, so it is null when the JSON omits it.
     */
    public static class DownloadDashboardTile extends AppHomepageTile {
        /**
         * Id of the dashboard download as file
         */
        public String dashboardId;

        /**
         * Format to export to
         */
        public ExportFormat format;
    }

    public static class DownloadReportTile extends AppHomepageTile {
        /**
         * ID of the report whose code to download as a file
         */
        public String reportId;

        /**
         * PDF_DOCUMENT when the JSON omits the field.
         */
        public Report.ReportOutputFormat format = Report.ReportOutputFormat.PDF_DOCUMENT;
    }

    /**
     * Also used for VARIABLE_DISPLAY tiles, which share this shape.
     */
    public static class TextDisplayTile extends AppHomepageTile {
        /**
         * The text as markdown
         */
        public String content;
    }

    /**
     * maxHeight is boxed, so it may be absent (null), unlike ChartViewTile.height, which defaults
     * to 300.
     */
    public static class ImageDisplayTile extends AppHomepageTile {
        /**
         * ID of the image to display
         */
        public String imageId;

        /**
         * Caption displayed next to the image
         */
        public String caption;

        /**
         * Alternative text for the image (e.g. screen-reader)
         */
        public String altText;

        /**
         * Maximum height in pixels.
         */
        public Integer maxHeight;
    }



    public static class GuessTrainDeployTile extends AppHomepageTile {
        /**
         * ID of the model
         */
        public String modelId;
    }



    /**
     * AppHomepageTile is abstract, so Gson cannot instantiate it directly. This adapter must be
     * registered before any homepage section or tile list is deserialized.
     */
    public static void registerAdapter() {
        JSON.registerAdapter(AppHomepageTile.class, new JSON.Adapter<AppHomepageTile>() {
            @Override
            public AppHomepageTile deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) {
                // Throws if the element is not a JSON object.
                JsonObject jsonObj = jsonElement.getAsJsonObject();

                // Rejects a tile whose JSON has no "type" property.
                if (!jsonObj.has("type") || jsonObj.get("type").isJsonNull()) {
                   throw new IllegalArgumentException("Missing tile type");
                }

                // An exact, case-sensitive match on the enum names; any other spelling reaches the
                // default branch.
                switch (jsonObj.getAsJsonPrimitive("type").getAsString()) {
                    case "UPLOAD_DATASET_SET_FILE": return jsonDeserializationContext.deserialize(jsonElement, UploadDatasetSetFileTile.class);
                    case "MANAGED_FOLDER_ADD_FILE": return jsonDeserializationContext.deserialize(jsonElement, ManagedFolderSetFileTile.class);
                    case "INLINE_DATASET_EDIT": return jsonDeserializationContext.deserialize(jsonElement, EditInlineDatasetTile.class);
                    case "DATASET_EDIT_SETTINGS": return jsonDeserializationContext.deserialize(jsonElement, EditAnyDatasetTile.class);
                    case "REPLACE_INPUT_DATASET": return jsonDeserializationContext.deserialize(jsonElement, ReplaceInputDatasetTile.class);
                    case "STREAMING_ENDPOINT_EDIT_SETTINGS": return jsonDeserializationContext.deserialize(jsonElement, EditAnyStreamingEndpointTile.class);
                    case "FILES_BASED_DATASET_BROWSE_AND_PREVIEW": return jsonDeserializationContext.deserialize(jsonElement, EditFSDatasetTile.class);
                    case "MANAGED_FOLDER_BROWSE": return jsonDeserializationContext.deserialize(jsonElement, EditFolderTile.class);
                    case "CONNECTION_EXPLORER_TO_REPLACE_THE_SETTINGS_OF_A_DATASET_WITH_A_NEW_TABLE_REFERENCE": return jsonDeserializationContext.deserialize(jsonElement, EditSQLDatasetTile.class);
                    case "DATASET_LINK": return jsonDeserializationContext.deserialize(jsonElement, DatasetLinkTile.class);
                    case "DASHBOARD_LINK": return jsonDeserializationContext.deserialize(jsonElement, DashboardLinkTile.class);
                    case "WEBAPP_LINK": return jsonDeserializationContext.deserialize(jsonElement, WebAppLinkTile.class);
                    case "CHART_VIEW": return jsonDeserializationContext.deserialize(jsonElement, ChartViewTile.class);
                    case "MANAGED_FOLDER_LINK": return jsonDeserializationContext.deserialize(jsonElement, ManagedFolderLinkTile.class);
                    case "SCENARIO_RUN": return jsonDeserializationContext.deserialize(jsonElement, RunScenarioTile.class);
                    case "INLINE_PYTHON_RUN": return jsonDeserializationContext.deserialize(jsonElement, RunInlinePythonTile.class);
                    case "PROJECT_VARIABLES_EDIT": return jsonDeserializationContext.deserialize(jsonElement, ProjectVariablesTile.class);
                    case "PERFORM_SCHEMA_PROPAGATION": return jsonDeserializationContext.deserialize(jsonElement, PropagateSchemaTile.class);
                    case "DOWNLOAD_DATASET": return jsonDeserializationContext.deserialize(jsonElement, DownloadDatasetTile.class);
                    case "DOWNLOAD_DASHBOARD_EXPORT": return jsonDeserializationContext.deserialize(jsonElement, DownloadDashboardTile.class);
                    case "DOWNLOAD_MANAGED_FOLDER_FILE": return jsonDeserializationContext.deserialize(jsonElement, DownloadManagedFolderTile.class);
                    case "DOWNLOAD_RMARKDOWN": return jsonDeserializationContext.deserialize(jsonElement, DownloadReportTile.class);
                    case "VARIABLE_DISPLAY": return jsonDeserializationContext.deserialize(jsonElement, TextDisplayTile.class);
                    case "TEXT_DISPLAY": return jsonDeserializationContext.deserialize(jsonElement, TextDisplayTile.class);
                    case "IMAGE_DISPLAY": return jsonDeserializationContext.deserialize(jsonElement, ImageDisplayTile.class);
                    case "GUESS_TRAIN_DEPLOY": return jsonDeserializationContext.deserialize(jsonElement, GuessTrainDeployTile.class);

                    // The message shows the raw JSON value, including its quotes when it is a
                    // string.
                    default: throw new IllegalArgumentException("Invalid tile type " + jsonObj.get("type"));
                }
            }

            @Override
            public JsonElement serialize(AppHomepageTile tile, Type type, JsonSerializationContext ctx) {
                // Serialization goes by the runtime class, so subclass fields are written too.
                return ctx.serialize(tile);
            }
        });
    }

}
