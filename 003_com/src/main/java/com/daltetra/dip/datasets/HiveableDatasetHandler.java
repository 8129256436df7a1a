/*
 * Adds no members to MetastoreAwareDatasetHandler, so it acts only as a marker type.
 */
package com.daltetra.dip.datasets;

public interface HiveableDatasetHandler extends MetastoreAwareDatasetHandler  {
}
