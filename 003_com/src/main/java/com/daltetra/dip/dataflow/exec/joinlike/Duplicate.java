/*
 * Pairs two column names, each with an int for its dataset.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

public class Duplicate {

    public Duplicate(int dataset1, String column1, int dataset2, String column2) {
        this.dataset1 = dataset1;
        this.column1 = column1;
        this.dataset2 = dataset2;
        this.column2 = column2;
    }

    /**
     * Dataset ints are package-private, unlike the column names.
     */
    int dataset1;
    public String column1;
    int dataset2;
    public String column2;
}
