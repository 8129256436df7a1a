/*
 * Features-column param shared by selectors and selection models. Its internal Param name is
 * featureColumn, and the setter returns this.type for chaining.
 */
package com.daltetra.dip.spark.ml.prediction

import com.daltetra.dip.spark.ml.NoSchemaChange
import org.apache.spark.ml.param._

trait SelectionParams extends Params with NoSchemaChange {
    private val featuresColumn = new Param[String](this, "featureColumn", "Features column")
    def getFeaturesColumn: String = $(featuresColumn)
    def setFeaturesColumn(s: String): this.type = set(featuresColumn, s)
}
