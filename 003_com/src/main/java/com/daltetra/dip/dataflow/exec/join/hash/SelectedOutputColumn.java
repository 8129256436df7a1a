/*
 * Maps a column of one table, by table index, to its output column name.
 */
package com.daltetra.dip.dataflow.exec.join.hash;

public record SelectedOutputColumn(int tableIndex, String inputColumnName, String outputColumnName) {
}
