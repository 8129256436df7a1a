// Stand-in for the H2O engine's frames and vectors, which the registries do not serve for this Spark version.
package water.fvec

/**
 * Stand-in for an H2O column vector. No H2O engine runs in this build, so no vector is ever made.
 */
abstract class Vec {
  def toCategoricalVec: Vec
}

/**
 * Stand-in for an H2O frame: the column operations that callers use. No H2O engine runs in this
 * build, so no frame is ever made (the stand-in H2OContext makes none).
 */
abstract class Frame {
  def numCols(): Int
  def vec(name: String): Vec
  def lastVec(): Vec
  def replace(col: Int, vec: Vec): Vec
  def add(name: String, vec: Vec): Frame
  def update(): Frame
}

abstract class H2OFrame extends Frame {
  def apply(columns: Array[String]): H2OFrame
}
