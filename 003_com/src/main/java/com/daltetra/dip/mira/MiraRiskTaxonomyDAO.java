package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;

import java.io.IOException;

/**
 * Persistence for the risk taxonomy. Only getDefaults declares no IOException.
 */
public interface MiraRiskTaxonomyDAO {
    MiraRiskTaxonomy get() throws IOException;

    MiraRiskTaxonomy getUnsafe() throws IOException;

    MiraRiskTaxonomy getDefaults();

    void save(MiraRiskTaxonomy taxonomy) throws IOException;
}
