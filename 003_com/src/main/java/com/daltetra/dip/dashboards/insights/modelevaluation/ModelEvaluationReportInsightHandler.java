/*
 * Enforces the access and storage rules for the model evaluation report insight. The constructor
 * keeps the insight's params, and the permission list is derived from their store id. Save-time
 * checks add nothing, and no payload is stored or returned.
 */
package com.daltetra.dip.dashboards.insights.modelevaluation;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ModelEvaluationReportInsightHandler extends InsightHandler {

  private final ModelEvaluationReportInsightParams params;

  /**
   * Precondition: insight.params must be a ModelEvaluationReportInsightParams, otherwise the cast
   * throws ClassCastException.
   */
  ModelEvaluationReportInsightHandler(Insight insight) {
    params = (ModelEvaluationReportInsightParams) insight.params;
  }

  @Override
  public List<RequiredPermission> getRequiredPermissions() {
    // A null, empty or whitespace-only id yields an empty list, so no read permission is demanded.
    if (StringUtils.isBlank(params.mesSmartId)) {
      return new ArrayList<>();
    }
    return Lists.newArrayList(RequiredPermission.read(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, params.mesSmartId));
  }

  @Override
  public void checkSavePermissions(AuthCtx authCtx, Insight previous) {
    // nothing
  }

  @Override
  public void savePayload(String payload, InsightsDAO dao) {
    // Expects a blank payload; the assert is evaluated only when the JVM runs with assertions
    // enabled.
    assert StringUtils.isBlank(payload);
  }

  @Override
  public String getPayload() throws IOException {
    return null;
  }
}
