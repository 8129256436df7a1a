/*
 * Stores an xLen by yLen grid in one flat array plus one axis array per dimension; loc maps (x, y)
 * to y*xLen + x, so (1, 2) on a 3-wide matrix is index 7.
 */
package com.daltetra.dip.pivot.backend.dss;

public class DoubleDataMatrix {
    public int xLen;
    public int yLen;
    public double[] matrix;

    public double[] xAxis;
    public double[] yAxis;

    public int loc(int x, int y) {
        return y*xLen + x;
    }

    public void put(int x, int y, double data) {
        matrix[loc(x,y)] = data;
    }

    public double get(int x, int y) {
        return matrix[loc(x,y)];
    }

    public DoubleDataMatrix(int xLen, int yLen) {
        this.xLen = xLen;
        this.yLen = yLen;
        this.matrix = new double[xLen * yLen];

        xAxis = new double[xLen];
        yAxis = new double[yLen];
    }
}
