/*
 * Supplies a transformSchema that returns the given StructType unchanged.
 */
package com.daltetra.dip.spark.ml

import org.apache.spark.sql.types.StructType

trait NoSchemaChange {
  def transformSchema(schema: StructType): StructType = {
    schema
  }
}
