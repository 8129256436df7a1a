/*
 * Pairs a Pig relation name with the name of the dataset it is stored into.
 */
package com.daltetra.dip.pig;

public class DatasetRelationMapping {
	String relation;
	String dataset;
}
