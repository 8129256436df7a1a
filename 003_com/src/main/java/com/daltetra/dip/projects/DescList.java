/*
 * Wraps a list of Desc items that starts empty, not null.
 */
package com.daltetra.dip.projects;

import java.util.ArrayList;
import java.util.List;

public class DescList {
    public List<Desc> items = new ArrayList<>();
}
