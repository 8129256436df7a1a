/*
 * Holds the output columns of a SELECT, split into plain column names and expressions keyed by
 * their alias. addFlatColumn and addExpression each drop the name from the other collection, so a
 * name is never in both. selectIn writes plain columns first, then aliased expressions, in hash
 * order rather than insertion order. selectFrom wraps a source query as subquery "P". flatten
 * turns the aliases into plain names, for example for selecting the same columns from that
 * subquery.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class Columns implements Iterable<String> {
    
    public Columns(Collection<String> cols) {
        this.flatColumns = new HashSet<>(cols);
        this.expressionColumns = new HashMap<>();
    }
    
    public Columns(String... cols) {
        this.flatColumns = new HashSet<>();
        for (String s: cols) {
            flatColumns.add(s);
        }
        this.expressionColumns = new HashMap<>();
    }
    
    public Columns addFlatColumn(String columnName) {
        flatColumns.add(columnName);
        if (expressionColumns.containsKey(columnName)) {
            expressionColumns.remove(columnName);
        }
        return this;
    }
    
    public Columns addExpression(ExpressionBuilder eb, String as) {
        if (flatColumns.contains(as)) {
            flatColumns.remove(as);
        }
        expressionColumns.put(as, eb);
        return this;
    }
    
    public boolean contains(String columnName) {
        return flatColumns.contains(columnName) || expressionColumns.containsKey(columnName);
    }
    
    /**
     * Checks the plain set first and only then the expressions. Because a name is never in both,
     * this removes it from whichever holds it.
     */
    public Columns remove(String columnName) {
        if (!flatColumns.remove(columnName)) {
            expressionColumns.remove(columnName);
        }
        return this;
    }
    
    public void flatten() {
        flatColumns.addAll(expressionColumns.keySet());
        expressionColumns.clear();
    }

    public SelectQueryBuilder selectFrom(SelectQueryBuilder from) {
        final SelectQueryBuilder sqb = new SelectQueryBuilder();
        selectIn(sqb);
        sqb.from(from, "P");
        return sqb;
    }
    
    public void selectIn(SelectQueryBuilder in) {
        for (String n: flatColumns) {
            in.select(n);
        }
        for (Map.Entry<String, ExpressionBuilder> e: expressionColumns.entrySet()) {
            in.select(e.getValue(), e.getKey());
        }
    }

    @Override
    public Iterator<String> iterator() {
        // Yields plain names, then expression aliases. No name appears twice, because the two
        // collections never share a name.
        return Iterators.concat(flatColumns.iterator(), expressionColumns.keySet().iterator());
    }

    private Set<String> flatColumns;
    private Map<String, ExpressionBuilder> expressionColumns;
}
