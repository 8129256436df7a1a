/*
 * Builds a fixed map of Hive and DataNucleus settings for a metastore session, with schema
 * auto-creation on, verification and concurrency off, and a marker key tagging it global.
 */
package com.daltetra.dip.spark

object GlobalMetastoreHiveConfig {
  def apply(id: String) = get(id)
  /**
   * The session id joins the caller's id and the current epoch milliseconds, e.g. id "job" at 1700
   * ms gives "job-1700".
   */
  private def get(id: String) = Map(
    "hive.session.id" -> (id + "-" + System.currentTimeMillis()),
    "hive.stats.autogather" -> "true",
    "hive.security.authorization.enabled" -> "false",

    "javax.jdo.option.ConnectionUserName" -> "",
    "javax.jdo.option.ConnectionPassword" -> "",

    "datanucleus.autoCreateSchema" -> "true",
    "datanucleus.fixedDataStore" -> "false",
    "datanucleus.schema.autoCreateAll" -> "true",

    "hive.metastore.pre.event.listeners" -> "",
    "hive.metastore.schema.verification" -> "false",

    "hive.txn.manager"->"org.apache.hadoop.hive.ql.lockmgr.DummyTxnManager",
    "hive.support.quoted.identifiers"->"column",
    "hive.support.concurrency"->"false",
    "fs.hdfs.impl.disable.cache"->"false",

    // Marks the metastore as global
    "dku.metastore.type" -> "global"
  )
}
