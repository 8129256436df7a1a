/*
 * Catalog with namespace support that refuses every namespace drop and shares one log4j logger
 * under a fixed category.
 */
package com.daltetra.dip.spark.catalog

import org.apache.log4j.Logger
import org.apache.spark.sql.connector.catalog.SupportsNamespaces

class DSSTableCatalog extends DSSTableCatalogBase with SupportsNamespaces {

  override def dropNamespace(strings: Array[String], cascade: Boolean): Boolean = {
    throw new UnsupportedOperationException("Drop namespace not allowed")
  }

}

object DSSTableCatalog {
  val logger = Logger.getLogger("dip.spark.catalog")
}
