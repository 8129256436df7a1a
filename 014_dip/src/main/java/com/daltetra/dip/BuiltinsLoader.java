/*
 * Registers the platform's builtin types at startup: JSON adapters, dataset handlers, recipes,
 * scenario steps and triggers, integrations, insights, webapps, expositions, code studio blocks,
 * agent tools, guardrails and cobuild tools. load first checks whether two optional library
 * classes can be loaded and stores each result in a static flag that the accessors expose. It then
 * builds eight Runnables, each a batch of registrations run in the written order, and submits
 * every one to an executor, with an optional delay for tests. Nothing here orders one batch
 * against another; any such order comes from the executor.
 */
package com.daltetra.dip;

import com.daltetra.dip.agents.external.AzureFoundryExternalAgentMeta;
import com.daltetra.dip.agents.external.BedrockAgentCoreExternalAgentMeta;
import com.daltetra.dip.agents.external.BedrockAgentExternalAgentMeta;
import com.daltetra.dip.agents.external.DatabricksEndpointExternalAgentMeta;
import com.daltetra.dip.agents.external.ExternalAgentsRegistry;
import com.daltetra.dip.agents.external.RemoteDSSExternalAgentMeta;
import com.daltetra.dip.agents.external.SalesforceAgentforceExternalAgentMeta;
import com.daltetra.dip.agents.external.SnowflakeExternalAgentMeta;
import com.daltetra.dip.agents.external.VertexExternalAgentMeta;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.ReporterAgentTool;
import com.daltetra.dip.agents.tools.calculator.CalculatorTool;
import com.daltetra.dip.agents.tools.datasets.DatasetRowAppendTool;
import com.daltetra.dip.agents.tools.datasets.DatasetRowLookupTool;
import com.daltetra.dip.agents.tools.generateartifact.GenerateArtifactTool;
import com.daltetra.dip.agents.tools.imagegen.ImageGenerationTool;
import com.daltetra.dip.agents.tools.inlinepython.InlinePythonTool;
import com.daltetra.dip.agents.tools.llmmesh.LLMMeshLLMQueryTool;
import com.daltetra.dip.agents.tools.mcp.GenericStdioMCPClientTool;
import com.daltetra.dip.agents.tools.mcp.RemoteMCPClientTool;
import com.daltetra.dip.agents.tools.ml.ApiEndpointTool;
import com.daltetra.dip.agents.tools.ml.ClassicalPredictionModelPredictTool;
import com.daltetra.dip.agents.tools.openapi.OpenAPITool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.model.core.BaseCustomEvaluationMeasure;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterRegistry;
import com.daltetra.dip.cluster.ManualClusterHandler;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.blocks.AddCodeEnvCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.AppendDockerfileCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioMeta;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockRegistry;
import com.daltetra.dip.codestudio.blocks.CustomActionBlockMeta;
import com.daltetra.dip.codestudio.blocks.DSSBaseImageCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.EntrypointCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.InitScriptsCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.SimpleDeploymentCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.StarterFilesBlockMeta;
import com.daltetra.dip.codestudio.manual.ManualCodeStudioMeta;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.ProjectVersionTags;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.article.ArticleInsightMeta;
import com.daltetra.dip.dashboards.insights.chart.ChartInsightMeta;
import com.daltetra.dip.dashboards.insights.dataquality.DataQualityInsightMeta;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightMeta;
import com.daltetra.dip.dashboards.insights.discussions.DiscussionsInsightMeta;
import com.daltetra.dip.dashboards.insights.eda.EdaInsightMeta;
import com.daltetra.dip.dashboards.insights.filters.FiltersInsightMeta;
import com.daltetra.dip.dashboards.insights.folder.FolderContentInsightMeta;
import com.daltetra.dip.dashboards.insights.jupyter.JupyterInsightMeta;
import com.daltetra.dip.dashboards.insights.metrics.MetricsInsightMeta;
import com.daltetra.dip.dashboards.insights.model.SavedModelReportInsightMeta;
import com.daltetra.dip.dashboards.insights.modelevaluation.ModelEvaluationReportInsightMeta;
import com.daltetra.dip.dashboards.insights.project.ProjectActivityInsightMeta;
import com.daltetra.dip.dashboards.insights.report.ReportInsightMeta;
import com.daltetra.dip.dashboards.insights.runnable.DSSRunnableInsightMeta;
import com.daltetra.dip.dashboards.insights.scenario.ScenarioLastRunsInsightMeta;
import com.daltetra.dip.dashboards.insights.scenario.ScenarioRunButtonInsightMeta;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta;
import com.daltetra.dip.dashboards.insights.webapp.WebAppInsightMeta;
import com.daltetra.dip.data.geo.CountriesGeoDataLoader;
import com.daltetra.dip.data.geo.CountriesGeoDataUtils;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeMeta;
import com.daltetra.dip.dataflow.exec.dataquality.ExtractFailedRowsRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.listaccess.ListAccessRecipeMeta;
import com.daltetra.dip.dataflow.exec.lsfolder.ListFolderContentsRecipeMeta;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.update.UpdateRecipeMeta;
import com.daltetra.dip.dataflow.exec.upsert.UpsertRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.datasets.cassandra.AbstractCassandraDatasetHandler;
import com.daltetra.dip.datasets.dynamodb.DynamoDBDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.datasets.labeling.LabelsDatasetHandler;
import com.daltetra.dip.datasets.mongodb.MongoDBDatasetHandler;
import com.daltetra.dip.datasets.sharepointonline.SharePointOnlineListDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.datasets.statsdb.StatsDBDatasetHandler;
import com.daltetra.dip.datasets.twitter.TwitterDatasetHandler;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksService;
import com.daltetra.dip.export.input.RemotableExportInput;
import com.daltetra.dip.exposition.ArbitraryYamlExposition;
import com.daltetra.dip.exposition.ClusterIPExposition;
import com.daltetra.dip.exposition.DockerDirectExposition;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionAdapter;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.exposition.GKEIngressExposition;
import com.daltetra.dip.exposition.GatewayAPIExposition;
import com.daltetra.dip.exposition.IngressExposition;
import com.daltetra.dip.exposition.LoadBalancerExposition;
import com.daltetra.dip.exposition.LocalProcessExposition;
import com.daltetra.dip.exposition.NginxIngressExposition;
import com.daltetra.dip.exposition.NodePortExposition;
import com.daltetra.dip.exposition.PortForwardExposition;
import com.daltetra.dip.exposition.PortForwardToServiceExposition;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.formats.BuiltinFormats;
import com.daltetra.dip.futures.FutureOrResultResponse;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationHooksRegistry;
import com.daltetra.dip.integrations.im.GoogleChatIntegrationHandler;
import com.daltetra.dip.integrations.im.SlackIntegrationHandler;
import com.daltetra.dip.integrations.im.TeamsIntegrationHandler;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.MailIntegrationHandler;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.integrations.misc.DatasetScenarioIntegrationHandler;
import com.daltetra.dip.integrations.misc.ShellScenarioIntegrationHandler;
import com.daltetra.dip.integrations.misc.TwilioScenarioIntegrationHandler;
import com.daltetra.dip.integrations.servicenow.ServiceNowChannelConfiguration;
import com.daltetra.dip.integrations.servicenow.ServiceNowIntegrationHandler;
import com.daltetra.dip.integrations.tracker.GithubIntegrationHandler;
import com.daltetra.dip.integrations.webhook.WebhookIntegrationHandler;
import com.daltetra.dip.llm.governance.GuardrailsRegistry;
import com.daltetra.dip.llm.governance.forbiddenterms.ForbiddenTermsDetectionGuardrail;
import com.daltetra.dip.llm.governance.formats.ResponseFormatChecker;
import com.daltetra.dip.llm.governance.pii.PIIDetectionGuardrail;
import com.daltetra.dip.llm.governance.promptinjection.PromptInjectionDetectionGuardrail;
import com.daltetra.dip.llm.governance.toxicity.ToxicityDetectionGuardrail;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.mira.cobuild.tools.ComiraCreateAlertConfigurationTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraEnableMonitoringTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraGetAgentMetadataFieldsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraGetAgentMetadataTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraGetAgentSettingsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraGetAlertConfigurationsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraListAgentsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraListInfrasTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraListMetricIdsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraListOpenAlertOccurrencesTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraNavigateToPageTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraPatchAgentMetadataTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraPatchAgentSettingsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraPatchAlertConfigurationTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadGlobalKPIDefinitionsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadMetricSeriesTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadPortfolioCostsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadRecentActivityTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadRiskAssessmentTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraReadRiskTaxonomyTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraRunAlertEvaluationTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraRunScanTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraSetAlertOccurrenceFlagsTool;
import com.daltetra.dip.mira.cobuild.tools.ComiraWriteRiskAssessmentTool;
import com.daltetra.dip.mira.conversationkpi.ConversationBusinessKPIRecipeMeta;
import com.daltetra.dip.mira.conversationreassembler.ConversationReassemblerRecipeMeta;
import com.daltetra.dip.mira.toolinference.MiraToolInferenceRecipeMeta;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.julia.JuliaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.shell.ShellScriptRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.download.DownloadRecipeMeta;
import com.daltetra.dip.recipes.eda.PCARecipeMeta;
import com.daltetra.dip.recipes.eda.StatsTestRecipeMeta;
import com.daltetra.dip.recipes.eda.UnivariateRecipeMeta;
import com.daltetra.dip.recipes.export.ExportRecipeMeta;
import com.daltetra.dip.recipes.merge_folder.MergeFolderRecipeMeta;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipeMeta;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipeMeta;
import com.daltetra.dip.recipes.nlp.embed_documents.EmbedDocumentsRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.extract_content.ExtractContentRecipeMeta;
import com.daltetra.dip.recipes.nlp.extract_fields.ExtractFieldsRecipeMeta;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipeMeta;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipeMeta;
import com.daltetra.dip.recipes.nlp.rag_embedding.RAGEmbeddingRecipeMeta;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipeMeta;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipeMeta;
import com.daltetra.dip.recipes.streaming.python.ContinuousPythonRecipeMeta;
import com.daltetra.dip.recipes.streaming.scala.StreamingSparkScalaRecipeMeta;
import com.daltetra.dip.scheduler.scenarios.CustomPythonScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner;
import com.daltetra.dip.scheduler.steps.CheckConsistencyStepRunner;
import com.daltetra.dip.scheduler.steps.CheckDatasetStepRunner;
import com.daltetra.dip.scheduler.steps.CheckExternalModelEndpointRunner;
import com.daltetra.dip.scheduler.steps.ClearItemsStepRunner;
import com.daltetra.dip.scheduler.steps.CompareTestDatasetsStepRunner;
import com.daltetra.dip.scheduler.steps.ComputeDataDriftRunner;
import com.daltetra.dip.scheduler.steps.ComputeMetricsStepRunner;
import com.daltetra.dip.scheduler.steps.CreateAnalysisModelDocumentationExportStepRunner;
import com.daltetra.dip.scheduler.steps.CreateDashboardExportStepRunner;
import com.daltetra.dip.scheduler.steps.CreateFlowDocumentationExportStepRunner;
import com.daltetra.dip.scheduler.steps.CreateJupyterExportStepRunner;
import com.daltetra.dip.scheduler.steps.CreateSavedModelDocumentationExportStepRunner;
import com.daltetra.dip.scheduler.steps.CreateWikiExportStepRunner;
import com.daltetra.dip.scheduler.steps.CustomPythonStepRunner;
import com.daltetra.dip.scheduler.steps.DSSRunnableStepRunner;
import com.daltetra.dip.scheduler.steps.DefineVariablesStepRunner;
import com.daltetra.dip.scheduler.steps.ExecuteSQLStepRunner;
import com.daltetra.dip.scheduler.steps.FinallyStepRunner;
import com.daltetra.dip.scheduler.steps.FlowTestStepRunner;
import com.daltetra.dip.scheduler.steps.InvalidateCacheStepRunner;
import com.daltetra.dip.scheduler.steps.KillScenarioStepRunner;
import com.daltetra.dip.scheduler.steps.PullGitRefsStepRunner;
import com.daltetra.dip.scheduler.steps.PytestStepRunner;
import com.daltetra.dip.scheduler.steps.RefreshChartCacheStepRunner;
import com.daltetra.dip.scheduler.steps.ReloadSchemaStepRunner;
import com.daltetra.dip.scheduler.steps.RestartCodeStudioStepRunner;
import com.daltetra.dip.scheduler.steps.RestartWebAppStepRunner;
import com.daltetra.dip.scheduler.steps.RetrieveActiveVersionOfDeployedModelRunner;
import com.daltetra.dip.scheduler.steps.RunAgentReviewStepRunner;
import com.daltetra.dip.scheduler.steps.RunGlobalVariablesUpdate;
import com.daltetra.dip.scheduler.steps.RunScenarioStepRunner;
import com.daltetra.dip.scheduler.steps.RunToolInferenceRecipesStepRunner;
import com.daltetra.dip.scheduler.steps.SchemaPropagationStepRunner;
import com.daltetra.dip.scheduler.steps.SendReportStepRunner;
import com.daltetra.dip.scheduler.steps.SetActiveModelVersionStepRunner;
import com.daltetra.dip.scheduler.steps.SetGlobalVariablesStepRunner;
import com.daltetra.dip.scheduler.steps.SetProjectVariablesStepRunner;
import com.daltetra.dip.scheduler.steps.SetupClusterStepRunner;
import com.daltetra.dip.scheduler.steps.SnapshotRMarkdownReportStepRunner;
import com.daltetra.dip.scheduler.steps.StartClusterStepRunner;
import com.daltetra.dip.scheduler.steps.StartContinuousActivityStepRunner;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepMeta;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StopClusterStepRunner;
import com.daltetra.dip.scheduler.steps.StopCodeStudioStepRunner;
import com.daltetra.dip.scheduler.steps.StopContinuousActivityStepRunner;
import com.daltetra.dip.scheduler.steps.SwapInputTestDatasetsStepRunner;
import com.daltetra.dip.scheduler.steps.SynchronizeHiveStepRunner;
import com.daltetra.dip.scheduler.steps.TearDownClusterStepRunner;
import com.daltetra.dip.scheduler.steps.UpdateDatasetFromHiveStepRunner;
import com.daltetra.dip.scheduler.steps.WebappTestStepRunner;
import com.daltetra.dip.scheduler.triggers.CustomPythonTriggerRunner;
import com.daltetra.dip.scheduler.triggers.DamScheduledFetchTriggerMeta;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner;
import com.daltetra.dip.scheduler.triggers.FollowScenarioRunTriggerRunner;
import com.daltetra.dip.scheduler.triggers.SQLQueryTriggerRunner;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.cobuild.tools.CobuildAddSourcesAttachmentTool;
import com.daltetra.dip.server.cobuild.tools.CobuildAskQuestionToUserTool;
import com.daltetra.dip.server.cobuild.tools.CobuildDeleteObjectsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetPythonDocPackageTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetRecipeTextPayloadTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetSkillReferenceFileTool;
import com.daltetra.dip.server.cobuild.tools.CobuildGetSkillTool;
import com.daltetra.dip.server.cobuild.tools.CobuildHiddenToolsDiscoveryTool;
import com.daltetra.dip.server.cobuild.tools.CobuildListConnectionsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildListDataCollectionItemsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildListDataCollectionsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildListMessageChannelsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildNavigateToPageTool;
import com.daltetra.dip.server.cobuild.tools.CobuildRenameObjectTool;
import com.daltetra.dip.server.cobuild.tools.CobuildSearchCodeEnvsTool;
import com.daltetra.dip.server.cobuild.tools.CobuildSearchPythonDocPortalTool;
import com.daltetra.dip.server.cobuild.tools.CobuildTestFormulaExpressionTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolRegistry;
import com.daltetra.dip.server.cobuild.tools.CobuildValidateSqlQueryTool;
import com.daltetra.dip.server.cobuild.tools.agenteval.CobuildCreateAgentEvaluationRecipeTool;
import com.daltetra.dip.server.cobuild.tools.agenteval.CobuildEnsureAgentInteractionLoggingTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildAgentChatControlTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildCreateAgentSkillTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildCreateAgentToolTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildCreateAgentVersionCopyTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildCreateKnowledgeBankTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildCreateVisualAgentTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentSkillTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentToolDescriptorTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentToolSettingsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentToolTypeCatalogTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentToolTypeDocumentationTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetAgentVersionSettingsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildGetDefaultLLMIdsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildListAgentSkillsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildListAgentToolsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildListAgentVersionsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildListAgentsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildPatchAgentSkillTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildPatchAgentToolSettingsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildPatchAgentVersionSettingsTool;
import com.daltetra.dip.server.cobuild.tools.agentic.CobuildSearchKnowledgeBankTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildCreateAgentReviewTestsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildCreateAgentReviewTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildDeleteTestAgentReviewTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildGenerateAgentReviewTestExpectationsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildGetAgentDefinitionAgentReviewTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildGetAgentReviewRunTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildGetAgentReviewTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildImportDatasetAsAgentReviewTestsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildListAgentReviewRunsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildListAgentReviewTestsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildListAgentReviewsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildRunAgentReviewTestsTool;
import com.daltetra.dip.server.cobuild.tools.agentreview.CobuildUpdateTestAgentReviewTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateArticleTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateChatChartTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateDatasetChartsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateInsightChartTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildCreateInsightDatasetTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDeleteChartsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDisplayInsightTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildDuplicateDatasetChartsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildEditChartInsightSamplingSettingsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildEditChartInsightsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildEditChatChartTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildEditDatasetChartsTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildGetChartGenerationContextTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildReadChartDataTool;
import com.daltetra.dip.server.cobuild.tools.charts.CobuildReadChartDefTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildGetObjectsMetadataTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildUpdateObjectsMetadataTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildCreateDashboardTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildGetDashboardTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildInstanciateTileForInsightTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildListDashboardThemesTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildListDashboardsTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildListInsightsTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildPatchDashboardTool;
import com.daltetra.dip.server.cobuild.tools.dashboards.CobuildUpdateDashboardPageTool;
import com.daltetra.dip.server.cobuild.tools.datacollections.CobuildListDataCollectionContentTool;
import com.daltetra.dip.server.cobuild.tools.dataquality.CobuildGetDatasetDataQualityRulesTool;
import com.daltetra.dip.server.cobuild.tools.dataquality.CobuildPatchDatasetDataQualityRulesTool;
import com.daltetra.dip.server.cobuild.tools.dataquality.CobuildRunDatasetDataQualityRulesTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildBuildDatasetTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildCreateDatasetTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildCreateSqlTableDatasetTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildGetDatasetPreviewTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildGetDatasetSettings;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildGetDetailedColumnAnalysisTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildImportDatasetTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildListDatasetsTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildPatchDatasetSettingsTool;
import com.daltetra.dip.server.cobuild.tools.datasets.CobuildQuerySqlDatasetsTool;
import com.daltetra.dip.server.cobuild.tools.evaluation.CobuildCreateEvaluationStoreTool;
import com.daltetra.dip.server.cobuild.tools.evaluation.CobuildGetEvaluationTool;
import com.daltetra.dip.server.cobuild.tools.evaluation.CobuildListEvaluationsTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildCreateFlowZoneTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildGetFlowOverviewTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildGetZoneMetadataTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildListObjectsInZoneTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildManageFlowZoneObjectsTool;
import com.daltetra.dip.server.cobuild.tools.flow.CobuildUpdateZoneMetadataTool;
import com.daltetra.dip.server.cobuild.tools.jobs.CobuildGetJobLogTailTool;
import com.daltetra.dip.server.cobuild.tools.jobs.CobuildGrepJobLogTool;
import com.daltetra.dip.server.cobuild.tools.jupyter.CobuildCreateJupyterNotebookTool;
import com.daltetra.dip.server.cobuild.tools.jupyter.CobuildListJupyterNotebooksTool;
import com.daltetra.dip.server.cobuild.tools.jupyter.CobuildPatchJupyterNotebookTool;
import com.daltetra.dip.server.cobuild.tools.jupyter.CobuildReadJupyterNotebookTool;
import com.daltetra.dip.server.cobuild.tools.jupyter.CobuildStopJupyterNotebookTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildCreateManagedFolderTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildGetManagedFolderSettingsTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildListManagedFolderFilesTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildListManagedFoldersTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildPatchManagedFolderSettingsTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildReadManagedFolderFileTool;
import com.daltetra.dip.server.cobuild.tools.managedfolders.CobuildWriteManagedFolderFileTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateClusteringMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateEvaluationRecipeTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateForecastingMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateMultiTargetPredictionMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreatePredictionMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateScoringRecipeTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLCreateStandaloneEvaluationRecipeTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLDeployMLTaskModelToFlowTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLGetForecastingModelFullInfo;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLGetMLTaskModelsSummaryTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLGetMLTaskSettingsTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLGetPredictionModelFullInfo;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLGetSavedModelSummaryTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLListMLTaskSessionsTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLListMLTasksTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLPatchMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLPatchModelUserMetaTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLSetSavedModelActiveVersionTool;
import com.daltetra.dip.server.cobuild.tools.ml.CobuildMLTrainMLTaskTool;
import com.daltetra.dip.server.cobuild.tools.planning.CobuildGetActivePlanTool;
import com.daltetra.dip.server.cobuild.tools.planning.CobuildGetDraftPlanTool;
import com.daltetra.dip.server.cobuild.tools.planning.CobuildUpdateActivePlanTool;
import com.daltetra.dip.server.cobuild.tools.planning.CobuildUpdateDraftPlanTool;
import com.daltetra.dip.server.cobuild.tools.projects.CobuildGetProjectMetadataPatchDocumentationTool;
import com.daltetra.dip.server.cobuild.tools.projects.CobuildGetProjectMetadataTool;
import com.daltetra.dip.server.cobuild.tools.projects.CobuildGetProjectVariablesTool;
import com.daltetra.dip.server.cobuild.tools.projects.CobuildManageProjectVariablesTool;
import com.daltetra.dip.server.cobuild.tools.projects.CobuildPatchProjectMetadataTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildCreateRecipeTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeCreationOptionsTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeDefinitionTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeStatusTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeTypeCatalogTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildGetRecipeTypeDocumentationTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildListRecipesTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildPatchRecipeDefinitionTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildRunRecipeTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildUpdateRecipeTextPayloadTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildValidatePythonRecipeTool;
import com.daltetra.dip.server.cobuild.tools.recipes.CobuildViewPrepareSampleTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildCreateScenarioTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildGetScenarioDefinitionTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildGetScenarioLogTailTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildGrepScenarioLogTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildListScenariosTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildPatchScenarioTool;
import com.daltetra.dip.server.cobuild.tools.scenarios.CobuildRunScenarioTool;
import com.daltetra.dip.server.cobuild.tools.search.CoaskSearchCatalogTool;
import com.daltetra.dip.server.cobuild.tools.search.CobuildSearchDatasetsTool;
import com.daltetra.dip.server.cobuild.tools.semanticmodels.RunSemanticModelQueryTool;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildCreateWebAppTool;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildEditWebAppTool;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildGetWebAppFileTool;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildGetWebAppMetadataTool;
import com.daltetra.dip.server.cobuild.tools.webapps.CobuildGrepWebAppLogTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildCreateWikiArticleTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildGetWikiArticleTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildListWikiArticlesTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildSearchWikiArticlesTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildSetWikiHomeArticleTool;
import com.daltetra.dip.server.cobuild.tools.wiki.CobuildUpdateWikiArticleTool;
import com.daltetra.dip.server.cobuild.tools.workspaces.CobuildListWorkspaceContentTool;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.streaming.crecipes.sync.CSyncRecipeMeta;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.httpsse.HTTPSSEStreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.kdbplustick.KDBPlusTickStreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.sqs.SQSStreamingEndpointMeta;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.PoiUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppAdapter;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.proxy.ProxyWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * All state and methods are static and the class is never instantiated here. Its work is one
 * sequence of side effects on other classes' registries and JSON adapters, so calling load a
 * second time repeats every register call against whatever those registries already hold.
 */
public class BuiltinsLoader {
    /**
     * Written only by load, from whether constructing GeometryMeaning succeeded. It is false from
     * class initialization until load runs, and load sets it back to false if that construction
     * throws UnsupportedClassVersionError.
     */
    private static boolean geoToolsAvailable = false;
    /**
     * Written only by load, from whether constructing PoiUtils succeeded. Like the geometry flag,
     * it starts false, so any reader that runs before load sees false whatever the runtime
     * supports.
     */
    private static boolean apachePoiAvailable = false;

    /**
     * Returns the stored flag and does no checking of its own. A caller that asks before load has
     * run gets the initial false, not a probe result, so code that depends on POI should run after
     * load.
     */
    public static boolean apachePoiAvailable() {
        return apachePoiAvailable;
    }

    /**
     * Returns the flag from the last load. It does no class loading itself, so the answer is only
     * as fresh as the most recent call to load(executorService, delayForTest).
     */
    public static boolean geoToolsAvailable() {
        return geoToolsAvailable;
    }

    /**
     * Load builtin models / adapters.
     */
    public static void load() {

        // try-with-resources closes this executor as soon as load(executorService, 0) returns.
        // That overload only submits the eight batches and does not wait for them, so whether the
        // batches have finished when close returns depends on DKUExecutor's close. Passing 0 as
        // the delay turns off the per-task test sleep.
        try (DKUExecutors.DKUExecutor executorService = new DKUExecutors.DKUExecutor(1, "builtinsLoaderExecutor", "builtinsLoader-%d", 60000)) {
            load(executorService, 0);
        }
    }

    /**
     * Runs the two library checks on the calling thread, so both flags are set before this method
     * returns, then queues the registration batches on executorService. A delayForTest above 0
     * makes each queued task sleep that many milliseconds before its batch; 0 or less runs it at
     * once. The caller owns executorService and must keep it accepting and running work until the
     * tasks are done.
     */
    public static void load(DKUExecutors.DKUExecutor executorService, int delayForTest) {

    	// Creating the object is the check itself: the instance is discarded, and only whether the
    	// class loads and its constructor returns matters. Only UnsupportedClassVersionError is
    	// caught, so any other throwable from this constructor or its class loading leaves load
    	// before a single batch is submitted.
    	try {
    	    // When running Java 7 on a JVM 8, this triggers java.lang.UnsupportedClassVersionError after class loading
    		new GeometryMeaning();
    		// Reached only when the constructor returned normally, so true means GeometryMeaning
    		// is usable in this runtime.
    		geoToolsAvailable = true;
    	} catch (UnsupportedClassVersionError e) {
			// The error object is passed to the logger and loading continues. Code that reads
			// geoToolsAvailable must therefore handle false, because startup does not stop here.
			logger.warn("Failed to load Geometry meaning, are you still using Java 7?", e);
    		// This is assigned on failure instead of being left alone. If an earlier load had set
    		// the flag to true, a later failing check still resets it, so the flag always matches
    		// the latest check.
    		geoToolsAvailable = false;
    	}
    	// This check is independent of the geometry check: a failure above does not skip it, and
    	// each flag reflects only its own class. It follows the same pattern: construct, record
    	// true, or catch only the class-version error and record false.
    	try {
    	    // When running Java 7 on a JVM 8, this triggers java.lang.UnsupportedClassVersionError after class loading
    		new PoiUtils();
    		// Set only after PoiUtils was constructed without error. Anything that reads
    		// apachePoiAvailable depends on this assignment having run.
    		apachePoiAvailable = true;
    	} catch (UnsupportedClassVersionError e) {
			// As with the geometry check, the failure is logged with the error object and not
			// rethrown. Submitting the batches below still happens.
			logger.warn("Failed to load Apache POI, are you still using Java 7?", e);
    		// Reset explicitly so that a repeated load after a failed check cannot leave an older
    		// true in place.
    		apachePoiAvailable = false;
    	}

        // Batches are collected first and submitted afterwards in list order. List order is the
        // order of submission, not a promise of completion order; only the executor decides when
        // each one runs.
        List<Runnable> toSubmit = new ArrayList<>();

        // First batch: JSON adapters for core model, connection, scheduling, integration, metrics,
        // deployment and chart types, plus a few forced class initializations. Calls inside one
        // Runnable run one after another in this order; for example, Schema adapters are
        // registered before Step adapters. There is no guarantee, however, that this batch runs
        // before the other seven.
        toSubmit.add(() -> {
            // forceInit is given the class object itself. DSSAuthCtx is not otherwise used in this
            // batch, so this call is its only reference from here, and it comes before every
            // adapter registration in the batch.
            DKUtils.forceInit(DSSAuthCtx.class);
            Schema.registerAdapters();
            ProjectVersionTags.registerAdapter();
            DSSConnection.registerAdapter();
            // Scenario, Step, Trigger, IntegrationHook and IntegrationChannel adapters are
            // registered in this batch, while ScenarioRegistry, StepRegistry, TriggerRegistry and
            // the integration registries are filled in other batches. No code here orders these
            // two kinds of registration.
            Scenario.registerAdapter();
            Step.registerAdapter();
            Trigger.registerAdapter();
            IntegrationHook.registerAdapter();
            IntegrationChannel.registerAdapter();
            // MetricsComputationService, DataQualityService and DeploymentHooksService call
            // registerAdapters, in the plural, unlike most calls here, so each call can cover more
            // than one type inside that service.
            MetricsComputationService.registerAdapters();
            DataQualityService.registerAdapters();
            // Adapters are registered on nested types directly, such as the provisioning-state
            // types inside the two AzureML data model classes and the scatter zoom options inside
            // ChartDef. To add adapters for another nested type, add another explicit call here.
            AzureMLResource.ResourceProvisioningState.registerAdapter();
            AzureMLOnlineDeployment.DeploymentProvisioningState.registerAdapter();
            DeploymentHooksService.registerAdapters();
            ChartDef.ScatterZoomOptions.registerJsonAdapter();
            ApiEndpointQuery.registerAdapter();
            GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.registerJsonAdapter();
            AbstractGlobalScopePublicAPIKey.registerAdapter();
            FutureOrResultResponse.registerJsonAdapter();
            // Dimension, DimensionDef and PartitioningScheme register adapters one after another.
            // Code that depends on all three being present should run after this batch, not merely
            // after one of them.
            Dimension.registerJsonAdapter();
            DimensionDef.registerJsonAdapter();
            PartitioningScheme.registerJsonAdapter();
            JupyterUtils.CellForWriting.registerAdapter();

            // These two forceInit calls end the batch and run only after every adapter call above
            // has returned. If an adapter call above throws, they are skipped, because the batch
            // stops at the first exception.
            DKUtils.forceInit(FSLikeDatasetTestHandler.DetectedFormat.class);
            DKUtils.forceInit(UserQueryFilter.class);
        });

        // Second batch: streaming endpoint types, file formats, filesystem and SQL dataset
        // families, the ManagedFolder adapter, external agent types, the Cluster adapter and the
        // other dataset handlers. Everything in it runs in the order shown on whichever executor
        // thread takes this task.
        toSubmit.add(() -> {
            // loadClass is called before any of the four endpoint registrations, so within this
            // batch it always runs first. New endpoint types should be registered below it to keep
            // that order.
            StreamingEndpointsRegistry.loadClass();
            // Each endpoint type is registered with a new meta instance created here. Because the
            // instances are not kept anywhere else in this class, the registry's references are
            // the only ones this code creates.
            StreamingEndpointsRegistry.register(new KafkaStreamingEndpointMeta());
            StreamingEndpointsRegistry.register(new HTTPSSEStreamingEndpointMeta());
            StreamingEndpointsRegistry.register(new SQSStreamingEndpointMeta());
            StreamingEndpointsRegistry.register(new KDBPlusTickStreamingEndpointMeta());

            // Placed between the streaming endpoints and the format loaders, so
            // RemotableExportInput is initialized after the endpoints and before any format or
            // dataset family in this batch.
            DKUtils.forceInit(RemotableExportInput.class);

            // Formats and the filesystem and SQL dataset families are handed to their own loader
            // objects, each created and used once here and then discarded. Adding a member to
            // those families belongs in those classes, not as a new line in this batch.
            new BuiltinFormats().load();
            new BuiltinFSDatasets().load();
            new BuiltinSQLDatasets().load();

            // The ManagedFolder adapter is registered after the three family loaders have
            // returned. If any of those loaders throws, this adapter and everything after it in
            // the batch are skipped.
            ManagedFolder.registerJsonAdapter();
            
            // External agent types are registered through static META fields, not through new
            // instances, so every call to load passes the same objects again. The eight
            // registrations run in the order listed.
            ExternalAgentsRegistry.register(AzureFoundryExternalAgentMeta.META);
            ExternalAgentsRegistry.register(BedrockAgentExternalAgentMeta.META);
            ExternalAgentsRegistry.register(BedrockAgentCoreExternalAgentMeta.META);
            ExternalAgentsRegistry.register(DatabricksEndpointExternalAgentMeta.META);
            ExternalAgentsRegistry.register(RemoteDSSExternalAgentMeta.META);
            ExternalAgentsRegistry.register(SnowflakeExternalAgentMeta.META);
            ExternalAgentsRegistry.register(VertexExternalAgentMeta.META);
            ExternalAgentsRegistry.register(SalesforceAgentforceExternalAgentMeta.META);

            // Only the Cluster JSON adapter is registered here. The ManualClusterHandler meta goes
            // into ClusterRegistry in a separate batch, and no ordering between the two is
            // enforced.
            Cluster.registerAdapter();

            // Each dataset handler type is added through DatasetHandlerFactory.registerDatasetType
            // using its static META. The blank-line groups that follow split them into the
            // Cassandra handler, the NoSQL stores, the two hosted-list sources, and the internal
            // database and inline types.
            DatasetHandlerFactory.registerDatasetType(AbstractCassandraDatasetHandler.META);

            // NOSQL database
            DatasetHandlerFactory.registerDatasetType(MongoDBDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(ElasticSearchDatasetHandler.META);
            // DynamoDB is last in the NoSQL group. Within this batch that group is registered
            // after Cassandra and before the Twitter and SharePoint types.
            DatasetHandlerFactory.registerDatasetType(DynamoDBDatasetHandler.META);

            DatasetHandlerFactory.registerDatasetType(TwitterDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(SharePointOnlineListDatasetHandler.META);

            // Inline, jobs, labels, stats and experiments handlers are registered back to back as
            // the final group in this batch, all through the same registerDatasetType call.
            DatasetHandlerFactory.registerDatasetType(InlineDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(JobsdbDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(LabelsDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(StatsDBDatasetHandler.META);
            DatasetHandlerFactory.registerDatasetType(ExperimentsDBDatasetHandler.META);
            // IcebergDatasetMeta supplies INSTANCE instead of META, but it goes through the same
            // registerDatasetType entry point as every other handler here. It is the last
            // registration in this batch.
            DatasetHandlerFactory.registerDatasetType(IcebergDatasetMeta.INSTANCE);
        });

        // Third batch: every recipe type, all passed to RecipeRegistry.register in written order.
        // Blank lines split them into code recipes, LLM recipes, Mira, Hive/Pig/Impala, visual
        // recipes, export and folder recipes, document recipes, Shaker, Spark, EDA, prediction,
        // clustering, streaming and failed-row extraction.
        toSubmit.add(() -> {
	       	// Code recipes come first: Python, Julia, R, the two SQL kinds and shell script. Each
	       	// is registered through its class's static META field.
	       	RecipeRegistry.register(PythonRecipeMeta.META);
	       	RecipeRegistry.register(JuliaRecipeMeta.META);
	       	RecipeRegistry.register(RRecipeMeta.META);
	       	RecipeRegistry.register(SQLQueryRecipeMeta.META);
	       	RecipeRegistry.register(SQLScriptRecipeMeta.META);
	        RecipeRegistry.register(ShellScriptRecipeMeta.META);
	        // LLM-based recipes follow: prompt, the two classification variants, summarization,
	        // fine-tuning, RAG embedding, and the LLM and agent evaluation recipes, in the order
	        // given.
	        RecipeRegistry.register(PromptRecipeMeta.META);
            RecipeRegistry.register(NLPLLMUserProvidedClassificationRecipeMeta.META);
            RecipeRegistry.register(SummarizationRecipeMeta.META);
            RecipeRegistry.register(FineTuningRecipeMeta.META);
            RecipeRegistry.register(NLPLLMModelProvidedClassificationRecipeMeta.META);
            RecipeRegistry.register(RAGEmbeddingRecipeMeta.META);
            RecipeRegistry.register(LLMEvaluationRecipeMeta.META);
            RecipeRegistry.register(AgentEvaluationRecipeMeta.META);

            // Mira
            RecipeRegistry.register(ConversationReassemblerRecipeMeta.META);
            // The three Mira recipe metas are registered together, between the agent evaluation
            // recipe and the Hive group.
            RecipeRegistry.register(ConversationBusinessKPIRecipeMeta.META);
            RecipeRegistry.register(MiraToolInferenceRecipeMeta.META);

	       	// Hive, Pig and Impala form their own group, registered after the Mira recipes and
	       	// before the sync recipe.
	       	RecipeRegistry.register(HiveRecipeMeta.META);
	        RecipeRegistry.register(PigRecipeMeta.META);
	        RecipeRegistry.register(ImpalaRecipeMeta.META);

	       	// Visual data-transformation recipes are registered from sync through sampling.
	       	// FuzzyJoin and VStack sit between Join and GeoJoin in this sequence.
	       	RecipeRegistry.register(SyncRecipeMeta.META);
    	   	RecipeRegistry.register(UpdateRecipeMeta.META);
    	   	RecipeRegistry.register(JoinRecipeMeta.META);
            RecipeRegistry.register(FuzzyJoinRecipeMeta.META);
            RecipeRegistry.register(VStackRecipeMeta.META);
    	   	RecipeRegistry.register(GeoJoinRecipeMeta.META);
    	   	RecipeRegistry.register(SplitRecipeMeta.META);
    	   	RecipeRegistry.register(TopNRecipeMeta.META);
    	   	RecipeRegistry.register(SortRecipeMeta.META);
    	   	RecipeRegistry.register(PivotRecipeMeta.META);
    	   	RecipeRegistry.register(GroupingRecipeMeta.META);
    	   	RecipeRegistry.register(DistinctRecipeMeta.META);
    	   	RecipeRegistry.register(WindowRecipeMeta.META);
    	   	RecipeRegistry.register(UpsertRecipeMeta.META);
    	   	RecipeRegistry.register(SamplingRecipeMeta.META);

            // Export, download, folder-merge, feature-generation, folder-listing and
            // access-listing recipes form the next group, registered after sampling.
            RecipeRegistry.register(ExportRecipeMeta.META);
    	   	RecipeRegistry.register(DownloadRecipeMeta.META);
    	   	RecipeRegistry.register(MergeFolderRecipeMeta.META);
    	   	RecipeRegistry.register(AutoFeatureGenerationRecipeMeta.META);
    	   	RecipeRegistry.register(ListFolderContentsRecipeMeta.META);
    	   	RecipeRegistry.register(ListAccessRecipeMeta.META);

    	   	// Document embedding, content extraction and field extraction recipes are registered
    	   	// together, just before the Shaker recipe.
    	   	RecipeRegistry.register(EmbedDocumentsRecipeMeta.META);
    	   	RecipeRegistry.register(ExtractContentRecipeMeta.META);
    	   	RecipeRegistry.register(ExtractFieldsRecipeMeta.META);

    	   	RecipeRegistry.register(ShakerRecipeMeta.META);

	       	// The four Spark variants (SQL, Scala, PySpark and R) are registered together, after
	       	// the Shaker recipe.
	       	RecipeRegistry.register(SparkSQLQueryRecipeMeta.META);
	       	RecipeRegistry.register(SparkScalaRecipeMeta.META);
	       	RecipeRegistry.register(PySparkRecipeMeta.META);
	       	RecipeRegistry.register(SparkRRecipeMeta.META);

	       	// PCA, statistical tests and univariate analysis form the EDA group, registered before
	       	// the prediction metas.
	       	RecipeRegistry.register(PCARecipeMeta.META);
	       	RecipeRegistry.register(StatsTestRecipeMeta.META);
	       	RecipeRegistry.register(UnivariateRecipeMeta.META);

	       	// PredictionRecipesMeta provides four separate constants and ClusteringRecipesMeta
	       	// provides three. Each constant is registered on its own line, so a new kind on either
	       	// class needs its own register call here.
	       	RecipeRegistry.register(PredictionRecipesMeta.TRAINING_META);
            RecipeRegistry.register(PredictionRecipesMeta.SCORING_META);
            RecipeRegistry.register(PredictionRecipesMeta.EVALUATION_META);
            RecipeRegistry.register(PredictionRecipesMeta.STANDALONE_EVALUATION_META);

	       	RecipeRegistry.register(ClusteringRecipesMeta.TRAINING_META);
	        RecipeRegistry.register(ClusteringRecipesMeta.SCORING_META);
	        RecipeRegistry.register(ClusteringRecipesMeta.CLUSTER_META);

    	   	// Streaming recipes come next: continuous sync, continuous Python, streaming Spark
    	   	// Scala and KSQL.
    	   	RecipeRegistry.register(CSyncRecipeMeta.META);
    	   	RecipeRegistry.register(ContinuousPythonRecipeMeta.META);
            RecipeRegistry.register(StreamingSparkScalaRecipeMeta.META);
    	   	RecipeRegistry.register(KsqlRecipeMeta.META);

            // The failed-row extraction recipe is the last registration in this batch. Any
            // exception from an earlier line in this batch would stop it from running.
            RecipeRegistry.register(ExtractFailedRowsRecipeMeta.META);
       });

        // Fourth batch: scenario step types registered directly, then four optional step types
        // looked up by reflection, then the scenario runner types and trigger types. Because the
        // optional lookups catch their own failures, a missing optional class does not stop the
        // scenario and trigger registrations that follow.
        toSubmit.add(() -> {
        	// Directly registered steps use their static META fields, which requires those classes
        	// to be present on the classpath when this batch runs.
        	StepRegistry.register(BuildFlowItemStepRunner.META);
            StepRegistry.register(RunToolInferenceRecipesStepRunner.META);
         	StepRegistry.register(CheckDatasetStepRunner.META);
         	StepRegistry.register(CheckConsistencyStepRunner.META);
         	StepRegistry.register(ClearItemsStepRunner.META);
         	StepRegistry.register(RefreshChartCacheStepRunner.META);
         	StepRegistry.register(InvalidateCacheStepRunner.META);
         	StepRegistry.register(SynchronizeHiveStepRunner.META);
         	StepRegistry.register(UpdateDatasetFromHiveStepRunner.META);
         	StepRegistry.register(ExecuteSQLStepRunner.META);
         	StepRegistry.register(RunGlobalVariablesUpdate.META);
         	StepRegistry.register(DefineVariablesStepRunner.META);
         	StepRegistry.register(SetProjectVariablesStepRunner.META);
         	StepRegistry.register(SetGlobalVariablesStepRunner.META);

         	// Setting the active model version has its own blank-line group, between the variable
         	// steps and the metrics steps.
         	StepRegistry.register(SetActiveModelVersionStepRunner.META);

         	// Metrics and data-drift computation steps are registered together.
         	StepRegistry.register(ComputeMetricsStepRunner.META);
         	StepRegistry.register(ComputeDataDriftRunner.META);

         	// Scenario-chaining and agent review run steps are registered together.
         	StepRegistry.register(RunScenarioStepRunner.META);
            StepRegistry.register(RunAgentReviewStepRunner.META);

         	// The export and snapshot steps cover dashboards, Jupyter, saved-model and
         	// analysis-model documentation, flow documentation, RMarkdown snapshots and wiki
         	// export.
         	StepRegistry.register(CreateDashboardExportStepRunner.META);
         	StepRegistry.register(CreateJupyterExportStepRunner.META);
         	StepRegistry.register(CreateSavedModelDocumentationExportStepRunner.META);
         	StepRegistry.register(CreateAnalysisModelDocumentationExportStepRunner.META);
         	StepRegistry.register(CreateFlowDocumentationExportStepRunner.META);
         	StepRegistry.register(SnapshotRMarkdownReportStepRunner.META);
         	StepRegistry.register(CreateWikiExportStepRunner.META);


            // Custom Python, pytest, flow test, dataset swap and compare, webapp test, report
            // sending and scenario kill steps follow, in that order.
            StepRegistry.register(CustomPythonStepRunner.META);
            StepRegistry.register(PytestStepRunner.META);
            StepRegistry.register(FlowTestStepRunner.META);
            StepRegistry.register(SwapInputTestDatasetsStepRunner.META);
            StepRegistry.register(CompareTestDatasetsStepRunner.META);
            StepRegistry.register(WebappTestStepRunner.META);
         	StepRegistry.register(SendReportStepRunner.META);
            StepRegistry.register(KillScenarioStepRunner.META);

            StepRegistry.register(DSSRunnableStepRunner.META);

            StepRegistry.register(RestartWebAppStepRunner.META);

            StepRegistry.register(RestartCodeStudioStepRunner.META);
            StepRegistry.register(StopCodeStudioStepRunner.META);

            // The four cluster lifecycle steps (setup, teardown, start and stop) are registered
            // together.
            StepRegistry.register(SetupClusterStepRunner.META);
            StepRegistry.register(TearDownClusterStepRunner.META);
            StepRegistry.register(StartClusterStepRunner.META);
            StepRegistry.register(StopClusterStepRunner.META);

            // FinallyStepRunner and PullGitRefsStepRunner are each in their own blank-line group,
            // registered after the cluster steps.
            StepRegistry.register(FinallyStepRunner.META);

            StepRegistry.register(PullGitRefsStepRunner.META);

            // The last directly registered steps cover continuous activities, deployed-model
            // versions, schema propagation and reload, and external model endpoint checks.
            StepRegistry.register(StartContinuousActivityStepRunner.META);
            StepRegistry.register(StopContinuousActivityStepRunner.META);
            StepRegistry.register(RetrieveActiveVersionOfDeployedModelRunner.META);
            StepRegistry.register(SchemaPropagationStepRunner.META);
            StepRegistry.register(ReloadSchemaStepRunner.META);
            StepRegistry.register(CheckExternalModelEndpointRunner.META);
            
       		
            // The one-argument Class.forName also initializes the class it loads, so the META
            // static field is set up before it is read. getDeclaredField finds only fields
            // declared on that class itself, not inherited ones.
            try {
                /* Using reflection instead of direct class call, 
                 * so we don't have to reference the class, maybe not included in classpath on release build*/
                Class<?> stepRunnerClass = Class.forName("com.daltetra.dip.scheduler.steps.PrepareLambdaPackageStepRunner");
                Field metaField = stepRunnerClass.getDeclaredField("META");
                    
                // get with a null receiver reads the field as a static field, and the value is
                // then cast to StepMeta. The caught list covers a missing class or field and
                // reflective access failures.
                StepMeta meta = (StepMeta)metaField.get(null);
            
                // Reached only when the class, the field and the read all succeeded. Any of the
                // five caught exceptions skips only this one step and logs a debug line through
                // the "dku" logger rather than this class's logger.
                StepRegistry.register(meta);
            } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Optional step not loaded, keep going
                Logger.getLogger("dku").debug("Lambda prepare package step not loaded: " + e.getMessage());
            }
            
            
            // This looks up the same class as the later PROJECT_DEPLOYER_META block but reads a
            // different static field. The two try blocks are independent, so a missing field in
            // one does not affect the other.
            try {
                // static init
                Class<?> stepRunnerClass = Class.forName("com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner");
                Field metaField = stepRunnerClass.getDeclaredField("API_DEPLOYER_META");
                    
                // Registers the meta read from API_DEPLOYER_META. If the class is missing, both
                // this block and the project-deployer block log a debug line and are skipped.
                StepMeta meta = (StepMeta)metaField.get(null);
            
                StepRegistry.register(meta);
            } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Optional step not loaded, keep going
                Logger.getLogger("dku").debug("Update API deployment step not loaded: " + e.getMessage());
            }
            
            // Bundle preparation is optional in the same way: if the class or its META field is
            // missing, a debug line is logged and execution moves on to the next lookup.
            try {
                // static init
                Class<?> stepRunnerClass = Class.forName("com.daltetra.dip.scheduler.steps.PrepareBundleStepRunner");
                Field metaField = stepRunnerClass.getDeclaredField("META");
                    
                StepMeta meta = (StepMeta)metaField.get(null);
            
                StepRegistry.register(meta);
            } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Optional step not loaded, keep going
                Logger.getLogger("dku").debug("Bundle creation step not loaded: " + e.getMessage());
            }
            
            // Reads PROJECT_DEPLOYER_META from UpdateDeployerDeploymentStepRunner. By this point
            // the class has already been loaded by the earlier lookup, if that lookup succeeded,
            // so this call finds it again.
            try {
                // static init
                Class<?> stepRunnerClass = Class.forName("com.daltetra.dip.scheduler.steps.UpdateDeployerDeploymentStepRunner");
                Field metaField = stepRunnerClass.getDeclaredField("PROJECT_DEPLOYER_META");
                    
                StepMeta meta = (StepMeta)metaField.get(null);
            
                // The last optional step. After it, the batch goes on to scenario runners whatever
                // happened in the four reflective lookups.
                StepRegistry.register(meta);
            } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Optional step not loaded, keep going
                Logger.getLogger("dku").debug("Update Project deployment step not loaded: " + e.getMessage());
            }

         	// The two scenario runner types, step-based and custom Python, are registered through
         	// ScenarioRegistry, separate from the step types above.
         	ScenarioRegistry.register(StepBasedScenarioRunner.META);
         	ScenarioRegistry.register(CustomPythonScenarioRunner.META);

         	// Trigger types are registered last in the batch: temporal, dataset-modified, SQL
         	// query, follow-scenario and custom Python runners, then DamScheduledFetchTriggerMeta
         	// through its INSTANCE field.
         	TriggerRegistry.register(TemporalTriggerRunner.META);
         	TriggerRegistry.register(DatasetModifiedTriggerRunner.META);
            TriggerRegistry.register(SQLQueryTriggerRunner.META);
            TriggerRegistry.register(FollowScenarioRunTriggerRunner.META);
            TriggerRegistry.register(CustomPythonTriggerRunner.META);
            TriggerRegistry.register(DamScheduledFetchTriggerMeta.INSTANCE);
        });

        // Fifth batch: integration channels, integration hooks and insight types. Channels and
        // hooks go to two different registries, and the same handler class often supplies one
        // constant to each, or several constants to the hooks registry.
        toSubmit.add(() -> {

            // Nine channel metas are registered here: six chat, ticketing and scenario channels,
            // then three mail senders after the blank line. All go through
            // IntegrationChannelsRegistry.register.
            IntegrationChannelsRegistry.register(SlackIntegrationHandler.CHANNEL_META);
            IntegrationChannelsRegistry.register(TeamsIntegrationHandler.CHANNEL_META);
            IntegrationChannelsRegistry.register(GoogleChatIntegrationHandler.CHANNEL_META);
            IntegrationChannelsRegistry.register(ServiceNowChannelConfiguration.CHANNEL_META);
            IntegrationChannelsRegistry.register(ShellScenarioIntegrationHandler.CHANNEL_META);
            IntegrationChannelsRegistry.register(TwilioScenarioIntegrationHandler.CHANNEL_META);

            // The AWS, Microsoft Graph and SMTP mail senders are channels here;
            // MailIntegrationHandler's hook metas are registered separately below.
            IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
            IntegrationChannelsRegistry.register(MicrosoftGraphMailSender.CHANNEL_META);
            IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);


            // Project-level hooks come from PROJECT_META constants, and the GitHub handler uses
            // plain META.
            IntegrationHooksRegistry.register(SlackIntegrationHandler.PROJECT_META);
            IntegrationHooksRegistry.register(TeamsIntegrationHandler.PROJECT_META);
            IntegrationHooksRegistry.register(GoogleChatIntegrationHandler.PROJECT_META);
            IntegrationHooksRegistry.register(GithubIntegrationHandler.META);

            // Scenario hooks come from each handler's SCENARIO_META. Slack, Google Chat, Teams,
            // Twilio and Shell appear here again with different constants from the ones they
            // registered above.
            IntegrationHooksRegistry.register(MailIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(SlackIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(GoogleChatIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(WebhookIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(TeamsIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(TwilioScenarioIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(ShellScenarioIntegrationHandler.SCENARIO_META);
            IntegrationHooksRegistry.register(DatasetScenarioIntegrationHandler.SCENARIO_META);

            // Direct-use hooks: Slack and Teams supply DIRECT_USE_META, while the mail handler
            // supplies DIRECT_META.
            IntegrationHooksRegistry.register(SlackIntegrationHandler.DIRECT_USE_META);
            IntegrationHooksRegistry.register(TeamsIntegrationHandler.DIRECT_USE_META);
            IntegrationHooksRegistry.register(MailIntegrationHandler.DIRECT_META);

            // Five handlers supply UNIFIED_MONITORING_ALERTING_META. The ServiceNow hook comes
            // from ServiceNowIntegrationHandler, while its channel above came from
            // ServiceNowChannelConfiguration.
            IntegrationHooksRegistry.register(MailIntegrationHandler.UNIFIED_MONITORING_ALERTING_META);
            IntegrationHooksRegistry.register(SlackIntegrationHandler.UNIFIED_MONITORING_ALERTING_META);
            IntegrationHooksRegistry.register(WebhookIntegrationHandler.UNIFIED_MONITORING_ALERTING_META);
            IntegrationHooksRegistry.register(TeamsIntegrationHandler.UNIFIED_MONITORING_ALERTING_META);
            IntegrationHooksRegistry.register(ServiceNowIntegrationHandler.UNIFIED_MONITORING_ALERTING_META);

            // loadClass runs before every insight registration in this batch, following the same
            // pattern as the streaming endpoints registry. New insight types should be registered
            // after it.
            InsightsRegistry.loadClass();
            // Insight types are registered through static META fields in a single run, from the
            // dataset table insight down to the filters insight.
            InsightsRegistry.register(DatasetTableInsightMeta.META);
            InsightsRegistry.register(ChartInsightMeta.META);
            InsightsRegistry.register(DiscussionsInsightMeta.META);
            InsightsRegistry.register(JupyterInsightMeta.META);
            InsightsRegistry.register(StaticFileInsightMeta.META);
            InsightsRegistry.register(MetricsInsightMeta.META);
            InsightsRegistry.register(DataQualityInsightMeta.META);
            InsightsRegistry.register(FolderContentInsightMeta.META);
            InsightsRegistry.register(WebAppInsightMeta.META);
            InsightsRegistry.register(ReportInsightMeta.META);
            InsightsRegistry.register(ScenarioLastRunsInsightMeta.META);
            InsightsRegistry.register(ScenarioRunButtonInsightMeta.META);
            InsightsRegistry.register(SavedModelReportInsightMeta.META);
            InsightsRegistry.register(ModelEvaluationReportInsightMeta.META);
            InsightsRegistry.register(ProjectActivityInsightMeta.META);
            InsightsRegistry.register(DSSRunnableInsightMeta.META);
            InsightsRegistry.register(ArticleInsightMeta.META);
            InsightsRegistry.register(EdaInsightMeta.META);
            InsightsRegistry.register(FiltersInsightMeta.META);
        });

        // Sixth batch: webapp types, deployer and cluster handler setup, date-time and
        // webapp/exposition adapters, exposition types, optional country geo data, code studio
        // types and blocks, and the custom evaluation measure adapter.
        toSubmit.add(() -> {

            // Seven webapp types are registered. The WebApp JSON adapter is set up later in this
            // same batch, so within the batch the registry entries come before the adapter.
            WebAppRegistry.register(StandardWebAppMeta.META);
            WebAppRegistry.register(BokehWebAppMeta.META);
            WebAppRegistry.register(DashWebAppMeta.META);
            WebAppRegistry.register(ShinyWebAppMeta.META);
            WebAppRegistry.register(StreamlitWebAppMeta.META);
            WebAppRegistry.register(ProxyWebAppMeta.META);
            WebAppRegistry.register(CodeStudioWebAppMeta.META);

            // DeployerUtils.loadClass is called by itself, between the webapp registrations and
            // the manual cluster handler.
            DeployerUtils.loadClass();

            // ManualClusterHandler.META is the only cluster handler registered in this method. The
            // Cluster adapter belongs to the second batch.
            ClusterRegistry.register(ManualClusterHandler.META);


            // Registers the three write-only date-time adapters. Placed in this batch, they run
            // after the webapp and cluster registrations above.
            registerJsonAdapterForDateTime();

            // The WebApp adapter is registered with the shared INSTANCE, and the Exposition
            // adapter follows the same pattern two lines down.
            JSON.registerAdapter(WebApp.class, WebAppAdapter.INSTANCE);
            AppHomepageTile.registerAdapter();
            // The Exposition adapter is registered before every exposition type below, so within
            // this batch all exposition metas are added after their JSON adapter.
            JSON.registerAdapter(Exposition.class, ExpositionAdapter.INSTANCE);
            ExpositionRegistry.register(LocalProcessExposition.META);
            ExpositionRegistry.register(DockerDirectExposition.META);
            ExpositionRegistry.register(PortForwardExposition.META);
            ExpositionRegistry.register(PortForwardToServiceExposition.META);
            ExpositionRegistry.register(LoadBalancerExposition.META);
            ExpositionRegistry.register(IngressExposition.META);
            ExpositionRegistry.register(GKEIngressExposition.META);
            ExpositionRegistry.register(NginxIngressExposition.META);
            ExpositionRegistry.register(ClusterIPExposition.META);
            ExpositionRegistry.register(NodePortExposition.META);
            ExpositionRegistry.register(ArbitraryYamlExposition.META);
            ExpositionRegistry.register(GatewayAPIExposition.META);

            // Geo data is loaded only when DKUApp.isConfigured() returns true. Otherwise this step
            // is skipped with no log line, and the code studio registrations below still run.
            if (DKUApp.isConfigured()) {
                logger.trace(() -> "Loading countries geo data");
                // The folder comes from CountriesGeoDataUtils. Only its existence is checked
                // before CountriesGeoDataLoader.load receives it.
                File resourceFile = CountriesGeoDataUtils.getStandardResourceFolder();
                if (resourceFile.exists()) {
                    CountriesGeoDataLoader.load(resourceFile);
                } else {
                    // A missing resource folder is logged at info level and not treated as an
                    // error, so the rest of the batch continues.
                    logger.info("Resource file " + resourceFile + " not available, skipping");
                }
            }

            // The CodeStudioTemplate adapter is registered before the two code studio metas, and
            // the CodeStudioBlock adapter before the eight block metas. Each adapter comes ahead
            // of the registrations of its kind.
            CodeStudioTemplate.registerAdapter();
            CodeStudioRegistry.register(new ManualCodeStudioMeta());
            CodeStudioRegistry.register(new BlockBasedCodeStudioMeta());
            CodeStudioBlock.registerAdapter();
            // Block metas are new instances created here. The order of these eight calls is the
            // order in which the registry receives them.
            CodeStudioBlockRegistry.register(new DSSBaseImageCodeStudioBlockMeta());
            CodeStudioBlockRegistry.register(new SimpleDeploymentCodeStudioBlockMeta());
            CodeStudioBlockRegistry.register(new AppendDockerfileCodeStudioBlockMeta());
            CodeStudioBlockRegistry.register(new EntrypointCodeStudioBlockMeta());
            CodeStudioBlockRegistry.register(new AddCodeEnvCodeStudioBlockMeta());
            CodeStudioBlockRegistry.register(new CustomActionBlockMeta());
            CodeStudioBlockRegistry.register(new StarterFilesBlockMeta());
            CodeStudioBlockRegistry.register(new InitScriptsCodeStudioBlockMeta());

            // The custom evaluation measure adapter is the last step of this batch and runs only
            // if everything above completes without throwing.
            BaseCustomEvaluationMeasure.registerAdapter();
        });

        // Seventh batch: fourteen agent tool metas go to AgentToolsRegistry, then five guardrail
        // metas to GuardrailsRegistry. Both use static META fields.
        toSubmit.add(() -> {

            // LLM Agent tools
            AgentToolsRegistry.register(DatasetRowLookupTool.META);
            AgentToolsRegistry.register(VectorStoreQueryTool.META);
            AgentToolsRegistry.register(DatasetRowAppendTool.META);
            AgentToolsRegistry.register(LLMMeshLLMQueryTool.META);
            AgentToolsRegistry.register(ReporterAgentTool.META);
            AgentToolsRegistry.register(ClassicalPredictionModelPredictTool.META);
            AgentToolsRegistry.register(ApiEndpointTool.META);
            AgentToolsRegistry.register(InlinePythonTool.META);
            AgentToolsRegistry.register(CalculatorTool.META);
            AgentToolsRegistry.register(GenerateArtifactTool.META);
            AgentToolsRegistry.register(ImageGenerationTool.META);
            // The two MCP client tools, stdio and remote, are registered one after the other,
            // followed by the OpenAPI tool.
            AgentToolsRegistry.register(GenericStdioMCPClientTool.META);
            AgentToolsRegistry.register(RemoteMCPClientTool.META);
            AgentToolsRegistry.register(OpenAPITool.META);

            // LLM Agent guardrails
            GuardrailsRegistry.register(ToxicityDetectionGuardrail.META);
            // Guardrails are registered in the order toxicity, PII, forbidden terms, prompt
            // injection and response format. ResponseFormatChecker goes through the same
            // GuardrailsRegistry call.
            GuardrailsRegistry.register(PIIDetectionGuardrail.META);
            GuardrailsRegistry.register(ForbiddenTermsDetectionGuardrail.META);
            GuardrailsRegistry.register(PromptInjectionDetectionGuardrail.META);
            GuardrailsRegistry.register(ResponseFormatChecker.META);
        });


        // Eighth batch: every cobuild tool, all passed to CobuildToolRegistry.register through
        // static META fields. The heading comments only group lines for readers; the registry
        // receives each call the same way wherever it sits.
        toSubmit.add(() -> {
            // Common tools
            CobuildToolRegistry.register(CobuildAddSourcesAttachmentTool.META);
            CobuildToolRegistry.register(CobuildAskQuestionToUserTool.META);

            // Planning tools
            CobuildToolRegistry.register(CobuildUpdateDraftPlanTool.META);
            // Four planning tools follow the two common tools: draft-plan and active-plan update
            // and get.
            CobuildToolRegistry.register(CobuildGetDraftPlanTool.META);
            CobuildToolRegistry.register(CobuildUpdateActivePlanTool.META);
            CobuildToolRegistry.register(CobuildGetActivePlanTool.META);

            // Object deletion, connection listing and workspace content listing are registered
            // after planning and before the monitoring tools.
            CobuildToolRegistry.register(CobuildDeleteObjectsTool.META);
            CobuildToolRegistry.register(CobuildListConnectionsTool.META);
            CobuildToolRegistry.register(CobuildListWorkspaceContentTool.META);

            // Monitoring tools
            CobuildToolRegistry.register(ComiraRunScanTool.META);
            // Monitoring tools come from the mira cobuild package and go into the same
            // CobuildToolRegistry as the cobuild tools. The group runs from scan through alert
            // occurrence flags.
            CobuildToolRegistry.register(ComiraEnableMonitoringTool.META);
            CobuildToolRegistry.register(ComiraReadRiskTaxonomyTool.META);
            CobuildToolRegistry.register(ComiraReadRiskAssessmentTool.META);
            CobuildToolRegistry.register(ComiraWriteRiskAssessmentTool.META);
            CobuildToolRegistry.register(ComiraListInfrasTool.META);
            CobuildToolRegistry.register(ComiraListAgentsTool.META);
            CobuildToolRegistry.register(ComiraNavigateToPageTool.META);
            CobuildToolRegistry.register(ComiraListMetricIdsTool.META);
            CobuildToolRegistry.register(ComiraReadMetricSeriesTool.META);
            CobuildToolRegistry.register(ComiraReadGlobalKPIDefinitionsTool.META);
            CobuildToolRegistry.register(ComiraReadRecentActivityTool.META);
            CobuildToolRegistry.register(ComiraReadPortfolioCostsTool.META);
            CobuildToolRegistry.register(ComiraGetAgentMetadataFieldsTool.META);
            CobuildToolRegistry.register(ComiraGetAgentMetadataTool.META);
            CobuildToolRegistry.register(ComiraPatchAgentMetadataTool.META);
            CobuildToolRegistry.register(ComiraGetAgentSettingsTool.META);
            CobuildToolRegistry.register(ComiraPatchAgentSettingsTool.META);
            CobuildToolRegistry.register(ComiraGetAlertConfigurationsTool.META);
            CobuildToolRegistry.register(ComiraPatchAlertConfigurationTool.META);
            CobuildToolRegistry.register(ComiraCreateAlertConfigurationTool.META);
            CobuildToolRegistry.register(ComiraRunAlertEvaluationTool.META);
            CobuildToolRegistry.register(ComiraListOpenAlertOccurrencesTool.META);
            CobuildToolRegistry.register(ComiraSetAlertOccurrenceFlagsTool.META);

            // Oper tools
            CobuildToolRegistry.register(CobuildListDataCollectionItemsTool.META);
            // Data collection listing, page navigation, renaming and formula testing form the next
            // group. Note that there are two separate navigate-to-page tools, one from the mira
            // package and one from the cobuild package.
            CobuildToolRegistry.register(CobuildListDataCollectionsTool.META);
            CobuildToolRegistry.register(CobuildNavigateToPageTool.META);
            CobuildToolRegistry.register(CobuildRenameObjectTool.META);
            CobuildToolRegistry.register(CobuildTestFormulaExpressionTool.META);

            // Code related tools
            CobuildToolRegistry.register(CobuildGetSkillReferenceFileTool.META);
            // Skill, code environment, message channel, Python documentation and hidden-tool
            // discovery tools follow the code-related heading.
            CobuildToolRegistry.register(CobuildGetSkillTool.META);
            CobuildToolRegistry.register(CobuildSearchCodeEnvsTool.META);
            CobuildToolRegistry.register(CobuildListMessageChannelsTool.META);
            CobuildToolRegistry.register(CobuildSearchPythonDocPortalTool.META);
            CobuildToolRegistry.register(CobuildGetPythonDocPackageTool.META);
            CobuildToolRegistry.register(CobuildHiddenToolsDiscoveryTool.META);

            // Project
            CobuildToolRegistry.register(CobuildGetProjectMetadataTool.META);
            // Project metadata and project variable tools, read, patch-documentation, patch and
            // manage, are registered together.
            CobuildToolRegistry.register(CobuildGetProjectMetadataPatchDocumentationTool.META);
            CobuildToolRegistry.register(CobuildPatchProjectMetadataTool.META);
            CobuildToolRegistry.register(CobuildGetProjectVariablesTool.META);
            CobuildToolRegistry.register(CobuildManageProjectVariablesTool.META);

            // Dashboards
            CobuildToolRegistry.register(CobuildGetDashboardTool.META);
            // Dashboard tools cover get, create, list, themes, insight listing, page update and
            // patch.
            CobuildToolRegistry.register(CobuildCreateDashboardTool.META);
            CobuildToolRegistry.register(CobuildListDashboardsTool.META);
            CobuildToolRegistry.register(CobuildListDashboardThemesTool.META);
            CobuildToolRegistry.register(CobuildListInsightsTool.META);
            CobuildToolRegistry.register(CobuildUpdateDashboardPageTool.META);
            CobuildToolRegistry.register(CobuildPatchDashboardTool.META);

            // ML
            CobuildToolRegistry.register(CobuildMLCreateClusteringMLTaskTool.META);
            // ML task creation, training, deployment, inspection and patching tools are registered
            // here. Evaluation store, listing and get tools from the evaluation package close this
            // group.
            CobuildToolRegistry.register(CobuildMLCreateForecastingMLTaskTool.META);
            CobuildToolRegistry.register(CobuildMLCreateMultiTargetPredictionMLTaskTool.META);
            CobuildToolRegistry.register(CobuildMLCreatePredictionMLTaskTool.META);
            CobuildToolRegistry.register(CobuildMLCreateScoringRecipeTool.META);
            CobuildToolRegistry.register(CobuildMLDeployMLTaskModelToFlowTool.META);
            CobuildToolRegistry.register(CobuildMLGetMLTaskModelsSummaryTool.META);
            CobuildToolRegistry.register(CobuildMLGetMLTaskSettingsTool.META);
            CobuildToolRegistry.register(CobuildMLGetSavedModelSummaryTool.META);
            CobuildToolRegistry.register(CobuildMLListMLTaskSessionsTool.META);
            CobuildToolRegistry.register(CobuildMLListMLTasksTool.META);
            CobuildToolRegistry.register(CobuildMLPatchMLTaskTool.META);
            CobuildToolRegistry.register(CobuildMLPatchModelUserMetaTool.META);
            CobuildToolRegistry.register(CobuildMLSetSavedModelActiveVersionTool.META);
            CobuildToolRegistry.register(CobuildMLTrainMLTaskTool.META);
            CobuildToolRegistry.register(CobuildMLGetForecastingModelFullInfo.META);
            CobuildToolRegistry.register(CobuildMLGetPredictionModelFullInfo.META);
            CobuildToolRegistry.register(CobuildMLCreateEvaluationRecipeTool.META);
            CobuildToolRegistry.register(CobuildMLCreateStandaloneEvaluationRecipeTool.META);
            CobuildToolRegistry.register(CobuildCreateEvaluationStoreTool.META);
            CobuildToolRegistry.register(CobuildListEvaluationsTool.META);
            CobuildToolRegistry.register(CobuildGetEvaluationTool.META);

            // Charts
            CobuildToolRegistry.register(CobuildReadChartDefTool.META);
            // Chart definition, dataset chart, chart insight and generation-context tools are
            // registered under the chart heading.
            CobuildToolRegistry.register(CobuildCreateDatasetChartsTool.META);
            CobuildToolRegistry.register(CobuildEditDatasetChartsTool.META);
            CobuildToolRegistry.register(CobuildEditChartInsightSamplingSettingsTool.META);
            CobuildToolRegistry.register(CobuildEditChartInsightsTool.META);
            CobuildToolRegistry.register(CobuildDuplicateDatasetChartsTool.META);
            CobuildToolRegistry.register(CobuildDeleteChartsTool.META);
            CobuildToolRegistry.register(CobuildGetChartGenerationContextTool.META);

            // Chat charts
            CobuildToolRegistry.register(CobuildCreateChatChartTool.META);
            // Chat chart create, edit and chart data read tools follow.
            CobuildToolRegistry.register(CobuildEditChatChartTool.META);
            CobuildToolRegistry.register(CobuildReadChartDataTool.META);

            // Agentifs
            CobuildToolRegistry.register(CobuildDisplayInsightTool.META);
            // Insight display and insight chart, article and insight dataset creation tools are
            // registered together.
            CobuildToolRegistry.register(CobuildCreateInsightChartTool.META);
            CobuildToolRegistry.register(CobuildCreateArticleTool.META);
            CobuildToolRegistry.register(CobuildCreateInsightDatasetTool.META);

            // Agents content
            CobuildToolRegistry.register(CobuildAgentChatControlTool.META);
            // Agent, skill, tool, version, knowledge bank and interaction-logging tools form the
            // largest group in this batch.
            CobuildToolRegistry.register(CobuildCreateAgentSkillTool.META);
            CobuildToolRegistry.register(CobuildCreateAgentToolTool.META);
            CobuildToolRegistry.register(CobuildCreateAgentVersionCopyTool.META);
            CobuildToolRegistry.register(CobuildCreateKnowledgeBankTool.META);
            CobuildToolRegistry.register(CobuildCreateVisualAgentTool.META);
            CobuildToolRegistry.register(CobuildGetAgentSkillTool.META);
            CobuildToolRegistry.register(CobuildGetAgentToolDescriptorTool.META);
            CobuildToolRegistry.register(CobuildGetAgentToolSettingsTool.META);
            CobuildToolRegistry.register(CobuildGetAgentToolTypeCatalogTool.META);
            CobuildToolRegistry.register(CobuildGetAgentToolTypeDocumentationTool.META);
            CobuildToolRegistry.register(CobuildGetAgentVersionSettingsTool.META);
            CobuildToolRegistry.register(CobuildGetDefaultLLMIdsTool.META);
            CobuildToolRegistry.register(CobuildListAgentSkillsTool.META);
            CobuildToolRegistry.register(CobuildListAgentsTool.META);
            CobuildToolRegistry.register(CobuildListAgentToolsTool.META);
            CobuildToolRegistry.register(CobuildListAgentVersionsTool.META);
            CobuildToolRegistry.register(CobuildPatchAgentSkillTool.META);
            CobuildToolRegistry.register(CobuildPatchAgentToolSettingsTool.META);
            CobuildToolRegistry.register(CobuildPatchAgentVersionSettingsTool.META);
            CobuildToolRegistry.register(CobuildSearchKnowledgeBankTool.META);
            CobuildToolRegistry.register(CobuildEnsureAgentInteractionLoggingTool.META);

            //  Agent Review
            CobuildToolRegistry.register(CobuildCreateAgentReviewTool.META);
            // Agent review tools cover creating reviews and tests, running them, generating
            // expectations, importing datasets and listing runs.
            CobuildToolRegistry.register(CobuildCreateAgentReviewTestsTool.META);
            CobuildToolRegistry.register(CobuildGetAgentReviewTool.META);
            CobuildToolRegistry.register(CobuildRunAgentReviewTestsTool.META);
            CobuildToolRegistry.register(CobuildGenerateAgentReviewTestExpectationsTool.META);
            CobuildToolRegistry.register(CobuildListAgentReviewTestsTool.META);
            CobuildToolRegistry.register(CobuildImportDatasetAsAgentReviewTestsTool.META);
            CobuildToolRegistry.register(CobuildListAgentReviewRunsTool.META);
            CobuildToolRegistry.register(CobuildGetAgentReviewRunTool.META);
            CobuildToolRegistry.register(CobuildListAgentReviewsTool.META);
            CobuildToolRegistry.register(CobuildDeleteTestAgentReviewTool.META);
            CobuildToolRegistry.register(CobuildUpdateTestAgentReviewTool.META);
            CobuildToolRegistry.register(CobuildGetAgentDefinitionAgentReviewTool.META);
            // CobuildValidateSqlQueryTool is registered under the agent review heading. Its
            // position there has no effect on how the registry treats it.
            CobuildToolRegistry.register(CobuildValidateSqlQueryTool.META);

            // Recipe text payload
            CobuildToolRegistry.register(CobuildGetRecipeTextPayloadTool.META);
            // Recipe text payload get and update tools and the Python recipe validation tool are
            // registered together.
            CobuildToolRegistry.register(CobuildUpdateRecipeTextPayloadTool.META);
            CobuildToolRegistry.register(CobuildValidatePythonRecipeTool.META);

            // Datasets content
            CobuildToolRegistry.register(CobuildBuildDatasetTool.META);
            // Dataset tools run from build through data-quality run. The data-quality tools and
            // CobuildInstanciateTileForInsightTool sit among them in the order shown.
            CobuildToolRegistry.register(CobuildCreateDatasetTool.META);
            CobuildToolRegistry.register(CobuildCreateSqlTableDatasetTool.META);
            CobuildToolRegistry.register(CobuildGetDatasetDataQualityRulesTool.META);
            CobuildToolRegistry.register(CobuildGetDatasetPreviewTool.META);
            CobuildToolRegistry.register(CobuildGetDatasetSettings.META);
            CobuildToolRegistry.register(CobuildGetDetailedColumnAnalysisTool.META);
            CobuildToolRegistry.register(CobuildImportDatasetTool.META);
            CobuildToolRegistry.register(CobuildListDatasetsTool.META);
            CobuildToolRegistry.register(CobuildPatchDatasetDataQualityRulesTool.META);
            CobuildToolRegistry.register(CobuildPatchDatasetSettingsTool.META);
            CobuildToolRegistry.register(CobuildInstanciateTileForInsightTool.META);
            CobuildToolRegistry.register(CobuildQuerySqlDatasetsTool.META);
            CobuildToolRegistry.register(CobuildRunDatasetDataQualityRulesTool.META);

            // Managed folders content
            CobuildToolRegistry.register(CobuildCreateManagedFolderTool.META);
            // Managed folder tools cover create, settings get and patch, listing, and file read
            // and write.
            CobuildToolRegistry.register(CobuildGetManagedFolderSettingsTool.META);
            CobuildToolRegistry.register(CobuildListManagedFoldersTool.META);
            CobuildToolRegistry.register(CobuildListManagedFolderFilesTool.META);
            CobuildToolRegistry.register(CobuildPatchManagedFolderSettingsTool.META);
            CobuildToolRegistry.register(CobuildReadManagedFolderFileTool.META);
            CobuildToolRegistry.register(CobuildWriteManagedFolderFileTool.META);

            // Recipes content
            CobuildToolRegistry.register(CobuildCreateRecipeTool.META);
            // Recipe tools cover create, options, definition, status, type catalog and
            // documentation, listing, patch, run and prepare sample.
            CobuildToolRegistry.register(CobuildGetRecipeCreationOptionsTool.META);
            CobuildToolRegistry.register(CobuildGetRecipeDefinitionTool.META);
            CobuildToolRegistry.register(CobuildGetRecipeStatusTool.META);
            CobuildToolRegistry.register(CobuildGetRecipeTypeCatalogTool.META);
            CobuildToolRegistry.register(CobuildGetRecipeTypeDocumentationTool.META);
            CobuildToolRegistry.register(CobuildListRecipesTool.META);
            CobuildToolRegistry.register(CobuildPatchRecipeDefinitionTool.META);
            CobuildToolRegistry.register(CobuildRunRecipeTool.META);
            CobuildToolRegistry.register(CobuildViewPrepareSampleTool.META);

            // Scenarios content
            CobuildToolRegistry.register(CobuildCreateScenarioTool.META);
            // Scenario tools cover create, patch, log grep and tail, definition, listing and run.
            CobuildToolRegistry.register(CobuildPatchScenarioTool.META);
            CobuildToolRegistry.register(CobuildGrepScenarioLogTool.META);
            CobuildToolRegistry.register(CobuildGetScenarioDefinitionTool.META);
            CobuildToolRegistry.register(CobuildGetScenarioLogTailTool.META);
            CobuildToolRegistry.register(CobuildListScenariosTool.META);
            CobuildToolRegistry.register(CobuildRunScenarioTool.META);

            // Search content
            CobuildToolRegistry.register(CobuildSearchDatasetsTool.META);
            // Dataset search and catalog search are grouped together; the catalog search tool's
            // class name begins with Coask instead of Cobuild.
            CobuildToolRegistry.register(CoaskSearchCatalogTool.META);

            // Wikis
            CobuildToolRegistry.register(CobuildCreateWikiArticleTool.META);
            // Wiki article tools cover create, get, list, search, home setting and update.
            CobuildToolRegistry.register(CobuildGetWikiArticleTool.META);
            CobuildToolRegistry.register(CobuildListWikiArticlesTool.META);
            CobuildToolRegistry.register(CobuildSearchWikiArticlesTool.META);
            CobuildToolRegistry.register(CobuildSetWikiHomeArticleTool.META);
            CobuildToolRegistry.register(CobuildUpdateWikiArticleTool.META);

            // Data Collection
            CobuildToolRegistry.register(CobuildListDataCollectionContentTool.META);

            // Flow Zone
            CobuildToolRegistry.register(CobuildCreateFlowZoneTool.META);
            // Flow zone tools follow the data collection content tool: create, overview, zone
            // metadata, object listing and object management.
            CobuildToolRegistry.register(CobuildGetFlowOverviewTool.META);
            CobuildToolRegistry.register(CobuildGetZoneMetadataTool.META);
            CobuildToolRegistry.register(CobuildListObjectsInZoneTool.META);
            CobuildToolRegistry.register(CobuildManageFlowZoneObjectsTool.META);
            CobuildToolRegistry.register(CobuildUpdateZoneMetadataTool.META);

            // Metadata objects
            CobuildToolRegistry.register(CobuildGetObjectsMetadataTool.META);
            // Object metadata get and update tools, then the semantic model query tool, precede
            // the job log tools.
            CobuildToolRegistry.register(CobuildUpdateObjectsMetadataTool.META);

            // Semantic models
            CobuildToolRegistry.register(RunSemanticModelQueryTool.META);

            // Jobs
            CobuildToolRegistry.register(CobuildGetJobLogTailTool.META);
            // Job log tail and grep are registered next to each other, before the Jupyter notebook
            // tools.
            CobuildToolRegistry.register(CobuildGrepJobLogTool.META);

            // Jupyter notebooks
            CobuildToolRegistry.register(CobuildCreateJupyterNotebookTool.META);
            // Jupyter notebook tools cover create, list, patch, read and stop.
            CobuildToolRegistry.register(CobuildListJupyterNotebooksTool.META);
            CobuildToolRegistry.register(CobuildPatchJupyterNotebookTool.META);
            CobuildToolRegistry.register(CobuildReadJupyterNotebookTool.META);
            CobuildToolRegistry.register(CobuildStopJupyterNotebookTool.META);

            // Web Apps
            CobuildToolRegistry.register(CobuildCreateWebAppTool.META);
            // Webapp tools cover create, edit, metadata, file and log grep. The agent evaluation
            // recipe tool is the final registration of this batch.
            CobuildToolRegistry.register(CobuildEditWebAppTool.META);
            CobuildToolRegistry.register(CobuildGetWebAppMetadataTool.META);
            CobuildToolRegistry.register(CobuildGetWebAppFileTool.META);
            CobuildToolRegistry.register(CobuildGrepWebAppLogTool.META);

            // recipe agent_evaluation
            CobuildToolRegistry.register(CobuildCreateAgentEvaluationRecipeTool.META);
        });

        // Submits the batches in list order. Each submission wraps its Runnable so that the
        // optional test delay runs inside the executor task and not on the calling thread, which
        // lets load return without waiting for any delay.
        for (Runnable runnable : toSubmit) {
            // The lambda captures delayForTest and the current runnable. Each wrapper therefore
            // applies the same delay but runs a different batch.
            executorService.submit(() -> {
                // Each batch waits on its own. With delayForTest at 250, each of the eight tasks
                // sleeps 250 ms before its batch, and how much those waits overlap depends on how
                // many tasks the executor runs at once.
                if (delayForTest > 0) {
                    logger.info("Waiting " + delayForTest + "ms for test before BuiltinsLoader.load()");
                    DKUtils.unsafeSleep(delayForTest);
                }
                // Any exception thrown by a batch propagates out of this wrapper, and later lines
                // in that batch do not run. What the executor does with the exception is decided
                // by DKUExecutor.
                runnable.run();
            });
        }

    }

    /**
     * Registers adapters for the three shaded Joda types that only serialize. Each adapter writes
     * a JSON string and throws NotImplementedException on any attempt to read that type back, so
     * JSON input that contains one of these types fails when parsed.
     */
    private static void registerJsonAdapterForDateTime() {
        // LocalDate is written with its own toString, which for Joda is the ISO year-month-day
        // form.
        JSON.registerAdapter(LocalDate.class, new JSON.Adapter<LocalDate>() {
        	@Override
			public LocalDate deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
        		throw new NotImplementedException("LocalDate deserialize not implemented");
			}
        	@Override
			public JsonElement serialize(LocalDate d, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            	// The value becomes a JSON string primitive, not an object, so readers see plain
            	// text.
            	return new JsonPrimitive(d.toString());
            }
        });

        // LocalDateTime is written using DatetimeNoTz.CANONICAL_FORMATTER rather than toString, so
        // its text form follows that formatter.
        JSON.registerAdapter(LocalDateTime.class, new JSON.Adapter<LocalDateTime>() {
        	@Override
			public LocalDateTime deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
        		throw new NotImplementedException("LocalDateTime deserialize not implemented");
        	}
        	@Override
			public JsonElement serialize(LocalDateTime d, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            	return new JsonPrimitive(DatetimeNoTz.CANONICAL_FORMATTER.print(d));
            }
        });

        // DateTime is written with Joda's toString, the ISO form that includes the zone offset.
        // Reading it back fails in the same way as for the other two types.
        JSON.registerAdapter(DateTime.class, new JSON.Adapter<DateTime>() {
        	@Override
			public DateTime deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
        		throw new NotImplementedException("DateTime deserialize not implemented");
        	}
        	@Override
			public JsonElement serialize(DateTime d, java.lang.reflect.Type type, JsonSerializationContext jsonSerializationContext) {
            	return new JsonPrimitive(d.toString());
            }
        });
    }

    /**
     * Declared last, but static initialization finishes before any static method of this class can
     * run, so load and its lambdas always see a non-null logger. It logs under the name
     * dku.builtins.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.builtins");
}
