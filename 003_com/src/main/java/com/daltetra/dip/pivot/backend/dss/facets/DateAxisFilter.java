/*
 * Decides which rows a date filter keeps. Range filters compare timestamps against optional
 * inclusive bounds. Relative filters throw when asked. Every other type maps a timestamp to a bin
 * id with DateAxisFaceter.getBinId and checks it against a set of selected or excluded ids built
 * once from the filter's string values, with -1 standing for "no value". Rows can be checked one
 * at a time from their string value, or a block at a time by narrowing a boolean array.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

public class DateAxisFilter implements AxisFilter {
    private RowFilter filter;
    /**
     * Only one of these two sets is filled, and useSelectedValues says which one is consulted.
     */
    private TLongSet excluded = new TLongHashSet();
    private TLongSet selected = new TLongHashSet();
    private boolean useSelectedValues;
    /**
     * Set only by the two-argument constructor and used only by the per-row filter.
     */
    private Column col;
    private Calendar cal = DKUtils.getUTCCalendar();
    private AnyTemporal anyTemporalType;
    
    public DateAxisFilter(RowFilter filter) {
        this.anyTemporalType = new AnyTemporal();
        this.filter = filter;
        init();
    }

    public DateAxisFilter(RowFilter filter, Column col) {
        this.anyTemporalType = new AnyTemporal();
        this.filter = filter;
        this.col=col;
        init();
    }

    private void init() {
        if (filter.dateFilterType == ChartFilter.DateFilterType.RANGE 
                || filter.dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
            // pass
        } else { // MONTH, DAY, seconds, ...
            // Selected values take precedence; otherwise the excluded list is used, and a null
            // list leaves the set empty so every bin passes.
            useSelectedValues = FilterUtils.isASelectedValuesFilter(filter);
            if (useSelectedValues) {
                buildValues(selected, filter.selectedValues, "Include");
            } else { // excluded
                if(filter.excludedValues!=null) {
                    buildValues(excluded, filter.excludedValues, "Exclude");
                }
            }
        }
    }
    
    private void buildValues(TLongSet tLongSet, List<String> values, String verb) {
        for(String s:values) {
            logger.info(verb+" "+s);
            if(!"___dku_no_value___".equals(s)) {
                // Ids are the numeric bin ids the faceter emits as text; any other non-numeric
                // string makes parseLong throw.
                tLongSet.add(Long.parseLong(s));        
            } else {
                // -1 is the sentinel that keepNaN looks up for the no-value entry.
                tLongSet.add(-1L);
            }
        }
    }

    @Override
    public boolean filter(Row row) {
        String v = row.get(col);
        if(v==null || v.isEmpty()) {
            // On this per-row path, empty values are rejected whatever the filter's settings for
            // empty values are.
            return false;
        }
        long ts = anyTemporalType.longValue(v);
        // A result of Long.MAX_VALUE is treated as an unparseable date, and the row is dropped.
        if(ts==Long.MAX_VALUE) {
            return false;
        }
        return keep(ts);
    }

    @Override
    public void filter(LinoReader reader, int blockIdx, boolean[] ret) throws IOException {
        ColumnBlock block = reader.readColumnBlock(filter.column, blockIdx);
        for(int i = 0; i < block.nbRecords(); ++i) {
            // Only rows still kept by earlier filters are checked, and &= can only turn entries
            // off.
            if(ret[i]) {
                if(!Double.isNaN(block.doubles[i])) {
                    ret[i] &= keep((long)block.doubles[i]); 
                } else {
                    ret[i] &= keepNaN();
                }
            }
        }
    }

    /**
     * Decides for a missing timestamp: range filters follow the include-empty setting, and part
     * filters look up the -1 sentinel.
     */
    private boolean keepNaN() {
        if (filter.dateFilterType == ChartFilter.DateFilterType.RANGE) {
            return filter.getIncludeEmptyValuesOrDefault();
        } else if (filter.dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
            throw new NotImplementedException("Something went wrong, relative date encountered");
        } else {
            return useSelectedValues ? selected.contains(-1) : !excluded.contains(-1);
        }
    }

    private boolean keep(long ts) {
        if (filter.dateFilterType == ChartFilter.DateFilterType.RANGE) {
            // Both bounds are inclusive and a null bound is open: with bounds 100 and 200, 200 is
            // kept and 201 is not.
            if (filter.minValue != null && ts < filter.minValue) {
                return false;
            }
            if(filter.maxValue != null && ts > filter.maxValue) {
                return false;
            }
            return true;
        } else if (filter.dateFilterType == ChartFilter.DateFilterType.RELATIVE) {
            throw new NotImplementedException("Something went wrong, relative date encountered");
        } else {
            // Uses the same binning as the faceter, so a selected id such as "3" for month matches
            // timestamps in the fourth month.
            long binId = DateAxisFaceter.getBinId(filter.dateFilterPart, ts, cal);
            return useSelectedValues ? selected.contains(binId) : !excluded.contains(binId);
        }
    }

    /**
     * Logs each value as buildValues reads it.
     */
    private static Logger logger = Logger.getLogger("dku");
}
