// Stand-in for the H2O engine's keys, jobs and serialization buffer, which the registries do not serve for this Spark version.
package water

import java.io.{Closeable, InputStream, OutputStream}

/** Stand-in for an H2O key: the name under which the engine would store a value. */
class Key[T](val name: String)

/** Stand-in for an object that the H2O engine stores under a key. No engine runs here, so none is ever read back. */
abstract class Keyed

object Keyed {
  def readAll(ab: AutoBuffer): Keyed = throw new UnsupportedOperationException("The H2O engine is not available in this build")
}

/** Stand-in for a running H2O job: get waits for its result. */
abstract class Job[T] {
  def get(): T
}

/**
 * Stand-in for H2O's serialization buffer over a stream: it holds the stream and closes it; no H2O
 * model exists in this build to be written into it.
 */
class AutoBuffer private (stream: Closeable) {
  def this(os: OutputStream, persist: Boolean) = this(os: Closeable)
  def this(is: InputStream) = this(is: Closeable)

  def close(): AutoBuffer = {
    stream.close()
    this
  }
}
