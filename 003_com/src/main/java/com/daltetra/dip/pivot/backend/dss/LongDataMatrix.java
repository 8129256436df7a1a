/*
 * Stores an xLen by yLen grid of longs row-major in one flat array, plus a label array per axis.
 */
package com.daltetra.dip.pivot.backend.dss;

public class LongDataMatrix {
	public int xLen;
	public int yLen;
	public long[] matrix;
	public long[] xAxis;
	public long[] yAxis;
	
	public int loc(int x, int y) {
		// Row-major index: x=2, y=1 with xLen=3 gives 5; an index past the flat array's end throws
		// Error.
		if (y*xLen + x >= matrix.length) {
			throw new Error("asked loc x="+x+" y="+y+" but I have xlen="+xLen+" yLen= "+yLen);
		}
		return y*xLen + x;
	}
	public void put(int x, int y, long data) {
		matrix[loc(x,y)] = data;
	}
	public long get(int x, int y) {
		return matrix[loc(x,y)];
	}
	public LongDataMatrix(int xLen, int yLen) {
		this.xLen = xLen;
		this.yLen = yLen;
		this.matrix = new long[xLen*yLen];
		this.xAxis = new long[xLen];
		this.yAxis = new long[yLen];
	}
}
