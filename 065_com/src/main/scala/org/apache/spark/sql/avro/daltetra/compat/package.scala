/*
 * Aliases Spark's Avro deserializer and serializer under compat names.
 */
package org.apache.spark.sql.avro.daltetra

package object compat {

    type SparkAvroDeserializer = org.apache.spark.sql.avro.AvroDeserializer

    type SparkAvroSerializer = org.apache.spark.sql.avro.AvroSerializer
}
