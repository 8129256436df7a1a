// Stand-in for the H2O engine's node object, which the registries do not serve for this Spark version.
package water

/**
 * Stand-in for the H2O node. No H2O node ever runs in this build: there is no embedded
 * configuration, and a shutdown has nothing to stop.
 */
object H2O {
  trait EmbeddedConfig {
    def exit(status: Int): Unit
  }

  val embeddedH2OConfig: EmbeddedConfig = null

  def orderlyShutdown(timeoutMillis: Int): Int = 0
}
