// Stand-in for H2O's k-means, which the registries do not serve for this Spark version.
package hex.kmeans

import hex.{Model, ModelBuilder, NamedConstants}
import hex.kmeans.KMeansModel.{KMeansOutput, KMeansParameters}

class KMeans(p: KMeansParameters) extends ModelBuilder[KMeansModel, KMeansParameters, KMeansOutput](p)

object KMeans {
  final class Initialization private (name: String) { override def toString: String = name }
  object Initialization extends NamedConstants[Initialization](Seq("Random", "PlusPlus", "Furthest", "User").map(new Initialization(_)))
}

abstract class KMeansModel extends Model[KMeansModel, KMeansParameters, KMeansOutput]

object KMeansModel {
  class KMeansOutput extends Model.Output

  class KMeansParameters extends Model.Parameters {
    var _init: KMeans.Initialization = _
    var _k, _max_iterations: Int = 0
  }
}
