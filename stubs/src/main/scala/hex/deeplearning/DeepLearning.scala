// Stand-in for H2O's deep learning algorithm and model, which the registries do not serve for this Spark version.
package hex.deeplearning

import hex.{Model, ModelBuilder}
import hex.deeplearning.DeepLearningModel.{DeepLearningModelOutput, DeepLearningParameters}

class DeepLearning(p: DeepLearningParameters) extends ModelBuilder[DeepLearningModel, DeepLearningParameters, DeepLearningModelOutput](p)

abstract class DeepLearningModel extends Model[DeepLearningModel, DeepLearningParameters, DeepLearningModelOutput] {
  def model_info(): DeepLearningModelInfo
}

/** The trained network: the engine fills the biases and weights of each layer. */
abstract class DeepLearningModelInfo {
  val parameters: DeepLearningParameters
}

object DeepLearningModel {
  class DeepLearningModelOutput extends Model.Output

  class DeepLearningParameters extends Model.Parameters {
    var _l1, _l2, _epochs, _input_dropout_ratio, _rate, _rate_annealing, _rate_decay, _momentum_ramp, _momentum_stable, _momentum_start, _epsilon, _rho: Double = 0
    var _hidden: Array[Int] = _
    var _hidden_dropout_ratios: Array[Double] = _
    var _activation: DeepLearningParameters.Activation = _
    var _loss: AnyRef = _
    var _adaptive_rate, _nesterov_accelerated_gradient: Boolean = false
    var _max_w2: Float = Float.PositiveInfinity
  }

  object DeepLearningParameters {
    sealed abstract class Activation(name: String) { override def toString: String = name }
    object Activation {
      case object Tanh extends Activation("Tanh")
      case object TanhWithDropout extends Activation("TanhWithDropout")
      case object Rectifier extends Activation("Rectifier")
      case object RectifierWithDropout extends Activation("RectifierWithDropout")
      case object Maxout extends Activation("Maxout")
      case object MaxoutWithDropout extends Activation("MaxoutWithDropout")
      case object ExpRectifier extends Activation("ExpRectifier")
      case object ExpRectifierWithDropout extends Activation("ExpRectifierWithDropout")
    }
  }
}

/** The engine's storage of the network's layers. */
object Storage {
  abstract class DenseVector { def raw(): Array[Double] }
  abstract class DenseRowMatrix { def raw(): Array[Float]; def rows(): Int }
}
