/*
 * Defines a Livy job whose run always returns the constant string "pong".
 */
package com.daltetra.dip.spark.notebook

import org.apache.livy._

class DkuPingSparkSQL extends Job[String] {
  override def call(jobContext: JobContext): String = {
    doPing()
  }

  def doPing() = {
    "pong"
  }
}
