// Stand-in for the H2O engine's models and model builders, which the registries do not serve for this Spark version.
package hex

import water.fvec.Frame
import water.{AutoBuffer, Job, Key, Keyed}

/** Stand-in for a trained H2O model: scoring and writing it are the engine's work, and no engine runs here. */
abstract class Model[M <: Model[M, P, O], P <: Model.Parameters, O <: Model.Output] extends Keyed {
  def score(fr: Frame): Frame
  def writeAll(ab: AutoBuffer): AutoBuffer
}

object Model {
  /** The settings that every H2O algorithm reads: the training frame and the response column. */
  class Parameters {
    var _train: Key[Frame] = _
    var _response_column: String = _
    var _seed: Long = -1L
  }

  class Output
}

/** Stand-in for an H2O algorithm: it holds its settings; training needs the engine, which this build lacks. */
abstract class ModelBuilder[M <: Model[M, P, O], P <: Model.Parameters, O <: Model.Output](val _parms: P) {
  def trainModel(): Job[M] = throw new UnsupportedOperationException("The H2O engine is not available in this build")
}

/** The named constants of an H2O setting: valueOf takes the exact name of one of them, as a Java enum does. */
abstract class NamedConstants[T](values: Seq[T]) {
  def valueOf(name: String): T = values.find(_.toString == name)
    .getOrElse(throw new IllegalArgumentException(s"No constant $name in ${getClass.getName.stripSuffix("$")}"))
}
