/*
 * Returns names unique among those it has issued: a taken name gets the first free numeric suffix,
 * so x, x, x yield x, x_1, x_2.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import java.util.HashSet;
import java.util.Set;

public class MiniTransmogrifier {
    private Set<String> assigned = new HashSet<String>();
    public String transmogrify(String input) {
        String cur = input;
        int i=0;
        while (assigned.contains(cur)) {
            cur = input + "_" + (++i);
        }
        assigned.add(cur);
        return cur;
    }
}
