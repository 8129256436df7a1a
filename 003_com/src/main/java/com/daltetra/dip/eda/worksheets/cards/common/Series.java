/*
 * Holds one numeric series, keeping the array reference it is given.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.utils.ImmutableValueObject;

public class Series extends ImmutableValueObject {
	public double[] data;
	
	public Series(double[] data){
		this.data = data;
	}
}
