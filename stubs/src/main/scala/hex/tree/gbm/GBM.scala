// Stand-in for H2O's gradient boosting, which the registries do not serve for this Spark version.
package hex.tree.gbm

import hex.{Model, ModelBuilder}
import hex.tree.gbm.GBMModel.{GBMOutput, GBMParameters}

class GBM(p: GBMParameters) extends ModelBuilder[GBMModel, GBMParameters, GBMOutput](p)

abstract class GBMModel extends Model[GBMModel, GBMParameters, GBMOutput]

object GBMModel {
  class GBMOutput extends Model.Output

  class GBMParameters extends Model.Parameters {
    var _learn_rate, _max_after_balance_size: Float = 0
    var _ntrees, _max_depth, _nbins, _nbins_cats: Int = 0
    var _min_rows, _tweedie_power: Double = 0
    var _balance_classes: Boolean = false
  }
}
