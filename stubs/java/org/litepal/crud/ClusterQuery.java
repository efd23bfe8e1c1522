// Stands in for org.litepal.crud.ClusterQuery of LitePal 1.x (not served): the query that
// DataSupport.where(...) starts.
package org.litepal.crud;

import java.util.List;

/**
 * Holds the conditions given to DataSupport.where until find runs them.
 */
public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions);
    }
}
