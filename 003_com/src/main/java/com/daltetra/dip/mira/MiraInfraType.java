/*
 * Lists the infrastructure kinds a summary can report in its type field.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum MiraInfraType {
  Agentforce,
  AzureFoundry,
  Bedrock,
  Daltetra,
  Databricks,
  MicrosoftCopilotStudio,
  N8N,
  OpenTelemetryReceiver,
  Snowflake,
  Vertex
}
