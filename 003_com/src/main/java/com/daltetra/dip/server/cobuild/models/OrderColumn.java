/*
 * Holds a column to sort by and its direction; the boolean constructor maps true to DESC and false
 * to ASC.
 */
package com.daltetra.dip.server.cobuild.models;

public class OrderColumn {
    public enum Direction {
        ASC,
        DESC
    }

    public String column;

    public Direction direction;

    public OrderColumn() {

    }

    public OrderColumn(String column, boolean descending) {
        this.column = column;
        this.direction = descending ? Direction.DESC : Direction.ASC;
    }
}
