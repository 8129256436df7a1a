/*
 * Execution options sent with a query: a forceMr flag and a list of extra Hive configuration
 * entries. equals and hashCode both use these two fields. extraConf is compared by list equality,
 * so two instances are equal only when the flags match and the entries match in the same order,
 * using HiveConfEntry's own equals. toString renders the flag and then each entry as key=value.
 */
package com.daltetra.hproxy.model.hive;

import java.util.ArrayList;
import java.util.List;

public class ExecutionQueryParams {
	
    public boolean forceMr = false;
	/**
	 * Both constructors start this as an empty, mutable list that callers append to.
	 */
	public List<HiveConfEntry> extraConf ;

    public ExecutionQueryParams() {
        extraConf = new ArrayList<HiveConfEntry>();
    }
    
    public ExecutionQueryParams(boolean forceMr) {
        extraConf = new ArrayList<HiveConfEntry>();
        this.forceMr = forceMr;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((extraConf == null) ? 0 : extraConf.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (forceMr ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance is never
        // equal to a plain ExecutionQueryParams.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExecutionQueryParams other = (ExecutionQueryParams) obj;
        if (extraConf == null) {
            if (other.extraConf != null) {
                return false;
            }
        } else if (!extraConf.equals(other.extraConf)) {
            return false;
        }
        if (forceMr != other.forceMr) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("forceMr=");
        sb.append(forceMr);
        // For example, forceMr true with one entry whose key is k and value is v gives
        // "forceMr=true k=v".
        for (HiveConfEntry conf : extraConf) {
            sb.append(" ");
            sb.append(conf.key);
            sb.append("=");
            sb.append(conf.value);
        }
        return sb.toString();
    }
}
