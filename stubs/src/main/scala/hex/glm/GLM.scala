// Stand-in for H2O's generalized linear model, which the registries do not serve for this Spark version.
package hex.glm

import hex.{Model, ModelBuilder, NamedConstants}
import hex.glm.GLMModel.{GLMOutput, GLMParameters}

class GLM(p: GLMParameters) extends ModelBuilder[GLMModel, GLMParameters, GLMOutput](p)

abstract class GLMModel extends Model[GLMModel, GLMParameters, GLMOutput]

object GLMModel {
  class GLMOutput extends Model.Output

  class GLMParameters extends Model.Parameters {
    var _family: GLMParameters.Family = _
    var _alpha, _lambda: Array[Double] = _
    var _max_iterations: Int = -1
    var _beta_epsilon, _tweedie_variance_power: Double = 0
  }

  object GLMParameters {
    final class Family private (name: String) { override def toString: String = name }
    object Family extends NamedConstants[Family](Seq("gaussian", "binomial", "multinomial", "poisson", "gamma", "tweedie").map(new Family(_)))
  }
}
