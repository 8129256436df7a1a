/*
 * Bundles input-column, null-only and unchanged-schema params for imputing pipeline stages.
 */
package com.daltetra.dip.spark.ml.preprocessing

import org.apache.spark.ml.PipelineStage
import com.daltetra.dip.spark.ml._

trait ImputeWithParams extends HasInputCol with NullOnlyParam with NoSchemaChange { this: PipelineStage =>
}
