// Stand-in for H2O's naive Bayes, which the registries do not serve for this Spark version.
package hex.naivebayes

import hex.{Model, ModelBuilder}
import hex.naivebayes.NaiveBayesModel.{NaiveBayesOutput, NaiveBayesParameters}

class NaiveBayes(p: NaiveBayesParameters) extends ModelBuilder[NaiveBayesModel, NaiveBayesParameters, NaiveBayesOutput](p)

abstract class NaiveBayesModel extends Model[NaiveBayesModel, NaiveBayesParameters, NaiveBayesOutput]

object NaiveBayesModel {
  class NaiveBayesOutput extends Model.Output

  class NaiveBayesParameters extends Model.Parameters {
    var _laplace, _min_sdev: Double = 0
  }
}
