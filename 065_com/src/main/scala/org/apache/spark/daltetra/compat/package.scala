/*
 * Wraps a raw function object as a Spark user-defined function with the given result type and
 * argument encoders.
 */
package org.apache.spark.daltetra

import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.expressions.SparkUserDefinedFunction

package object compat {

  def makeUdf(f: AnyRef, outType: DataType, inTypes: Seq[Option[ExpressionEncoder[_]]]) : SparkUserDefinedFunction = {
    // Only these three fields are set, so every other constructor field keeps its default.
    SparkUserDefinedFunction(f, outType, inputEncoders = inTypes)
  }
}
