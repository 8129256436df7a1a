package com.daltetra.dip.shaker.processors.geo;

import com.daltetra.dip.shaker.model.StepParams;

/**
 * Settings of the GeoIP resolver: the column of IP addresses, the prefix of the created columns
 * and which pieces of location to extract. The defaults match the processor's form.
 */
public class GeoIPResolverParameter implements StepParams {
    private static final long serialVersionUID = -1L;

    public String inCol;
    public String outColPrefix;
    public boolean extract_country = true;
    public boolean extract_countrycode = false;
    public boolean extract_countrycode3 = true;
    public boolean extract_region = true;
    public boolean extract_city = true;
    public boolean extract_postalcode = false;
    public boolean extract_latlng = false;
    public boolean extract_geopoint = true;
    public boolean extract_timezone = false;
    public boolean extract_continentcode = false;

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
