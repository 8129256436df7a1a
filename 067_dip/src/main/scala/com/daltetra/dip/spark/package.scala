/*
 * Defines SuicidalApp, an App whose body is wrapped so cleanup runs whether the body succeeds or
 * throws. The process then exits with status 0 on success. On failure, the error goes to
 * remoterun.storeError before exiting with 1.
 */
package com.daltetra.dip

package object spark {

  trait SuicidalApp extends App {
    protected lazy val exitWhenDone = true
    protected val logger: org.apache.log4j.Logger
    protected def exit(status: Int) {
      if (exitWhenDone) System.exit(status)
      // This is reached only when exitWhenDone is false, since System.exit does not return.
      logger.warn("Not exiting with status: " + status)
    }
    def cleanup() {}

    private def serializeAndExit(t: Throwable) { com.daltetra.dip.remoterun.storeError(t); exit(1) }

    override def delayedInit(body: => Unit) {
      super.delayedInit {
        var failed = false
        try {
          body
        } catch {
          case t: Throwable =>
            failed = true
            try {
              logger.info("Cleaning up.")
              cleanup()
            } catch {
              // A cleanup error is only logged, so the body's original error is the one stored.
              case t: Throwable =>
                logger.error("Failed to cleanup jobs due to error.")
            }
            serializeAndExit(t)
        }

        if (!failed) try {
          logger.info("Cleaning up.")
          cleanup()
          exit(0)
        } catch {
          // On the success path, a failing cleanup is stored and ends with status 1.
          case t: Throwable =>
            serializeAndExit(t)
        }
      }
    }
  }

}
