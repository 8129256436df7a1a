// Stand-in for H2O's random forest, which the registries do not serve for this Spark version.
package hex.tree.drf

import hex.{Model, ModelBuilder}
import hex.tree.drf.DRFModel.{DRFOutput, DRFParameters}

class DRF(p: DRFParameters) extends ModelBuilder[DRFModel, DRFParameters, DRFOutput](p)

abstract class DRFModel extends Model[DRFModel, DRFParameters, DRFOutput]

object DRFModel {
  class DRFOutput extends Model.Output

  class DRFParameters extends Model.Parameters {
    var _ntrees, _max_depth, _mtries, _nbins, _nbins_cats: Int = 0
    var _min_rows, _sample_rate: Double = 0
  }
}
