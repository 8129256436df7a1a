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
abstract class Frame extends water.Keyed {
  def names: Array[String]
  def subframe(names: Array[String]): Frame
  def numCols(): Int
  def vec(name: String): Vec
  def lastVec(): Vec
  def replace(col: Int, vec: Vec): Vec
  def add(name: String, vec: Vec): Frame
  def update(): Frame
}

/** The Spark side's view of an H2O frame: it works on the columns of the frame it wraps. */
class H2OFrame(frame: Frame) extends Frame {
  def apply(columns: Array[String]): H2OFrame = new H2OFrame(frame.subframe(columns))
  def names: Array[String] = frame.names
  def subframe(names: Array[String]): Frame = frame.subframe(names)
  def numCols(): Int = frame.numCols()
  def vec(name: String): Vec = frame.vec(name)
  def lastVec(): Vec = frame.lastVec()
  def replace(col: Int, vec: Vec): Vec = frame.replace(col, vec)
  def add(name: String, vec: Vec): Frame = { frame.add(name, vec); this }
  def update(): Frame = { frame.update(); this }
}
