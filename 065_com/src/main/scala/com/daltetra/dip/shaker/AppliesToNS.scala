/*
 * Resolves which DataFrame columns a processor acts on. An explicit column list is taken from the
 * parameters as given; a pattern is tested against schema field names; ALL takes every schema
 * field, in schema order.
 */
package com.daltetra.dip.shaker

import java.util.regex._
import scala.collection.JavaConverters._

import org.apache.spark.sql._   

import com.daltetra.dip.shaker.processors.AppliesToProcessor._

trait AppliesToNS {
	def getColumns(params: AppliesToParams, df: DataFrame) : List[String] = {
		params.appliesTo match {
			case AppliesTo.SINGLE_COLUMN | AppliesTo.COLUMNS => {
				params.columns.asScala.toList
			}
			case AppliesTo.PATTERN => {
				// The whole name must match, so pattern "a.*" selects "abc" but not "xabc".
				val p = Pattern.compile(params.appliesToPattern)
				df.schema.fields.filter { f => p.matcher(f.name).matches }.map { f => f.name }.toList
			}
			case AppliesTo.ALL => {
				df.schema.fields.map {
					_.name
				}.toList
			}
		}
	}
}
