/*
 * Yields a MemTable's rows in order, passing each to mapRow with the table itself as the
 * ColumnFactory.
 */
package com.daltetra.dip.spark

import com.daltetra.dip.datalayer.memimpl.MemTable
import com.daltetra.dip.datalayer.{ColumnFactory, Row}

class MemTableIterator[T](mapRow: (ColumnFactory, Row) => T, val mt: MemTable) extends Iterator[T] {
  var cur = 0
  override def hasNext = cur < mt.rows.size
  override def next() = {
    cur += 1
    mapRow(mt, mt.rows.get(cur - 1))
  }
}
