/*
 * Links one data type to a main SQL type code, a declaration string and further SQL type codes
 * accepted as matching.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DSSTypeSQLMapping {
    public Type dssType;
    public int mainSQLType;
    public List<Integer> compatibleSQLTypes = new ArrayList<Integer>();

    public String sqlDecl;

    public DSSTypeSQLMapping(Type dssType, int mainSQLType, String sqlDecl, Integer... compatibleSQLTypes) {
        this.dssType = dssType;
        this.sqlDecl = sqlDecl;
        this.mainSQLType = mainSQLType;
        this.compatibleSQLTypes.addAll(Arrays.asList(compatibleSQLTypes));
    }

    /**
     * A code matches if it equals mainSQLType or is in the extra list; with no extras passed, only
     * the main code matches.
     */
    public boolean isCompatible(int sqlTypeToCheck) {
        return (sqlTypeToCheck == mainSQLType) || compatibleSQLTypes.contains(sqlTypeToCheck);
    }


    @Override
    public String toString() {
        return sqlDecl;
    }
}
