package com.daltetra.dip.spark.ml

import com.daltetra.dip.analysis.model.core.ModelUserMeta

/* Helper trait to support post-processing configuration */
trait PostProcessedModel {
  /**
   * Returns this.type so the call chains on the concrete model.
   */
  def setPostProcessing(t: ModelUserMeta): this.type
}
