/*
 * Returns the input DataFrame either repartitioned or unchanged, based on the read-parameter mode
 * and how the flow dataset was opened.
 */
package com.daltetra.dip.spark

import org.apache.spark.sql.DataFrame
import com.daltetra.dip.spark.InputDatasetsReadParams.ReadParamsMode

object RepartitioningHelper {
  protected val logger = org.apache.log4j.Logger.getLogger("dku.spark.context")

  def repartitionIfNeeded(df: DataFrame, mode: FlowDatasetRef.InputDatasetDataframeReadMode, allReadParams : InputDatasetsReadParams, dsRef : FlowDatasetRef) = {
    // In AUTO mode only a REMOTE-opened dataset is repartitioned, into the shared
    // autoModeRepartitionInto count, and per-dataset parameters are ignored.
    if (allReadParams.mode == ReadParamsMode.AUTO) {
      if (mode == FlowDatasetRef.InputDatasetDataframeReadMode.REMOTE) {
        logger.info("Auto mode and opened as remote, repartitioning into " + allReadParams.autoModeRepartitionInto)
        df.repartition(allReadParams.autoModeRepartitionInto)
      } else {
        logger.info("Auto mode, not opened as remote, not repartitioning")
        df
      }
    } else {
      val readParams = allReadParams.getReadParams(dsRef.ref)
      // A manual count of 0 or 1 leaves the DataFrame as is, while a count of 4 yields 4
      // partitions.
      if (readParams.repartition > 1) {
        logger.info("Manual mode, asked to repartition into " + readParams.repartition)
        df.repartition(readParams.repartition)
      } else {
        logger.info("Manual mode, no repartition")
        df
      }
    }
  }
}
