// Stand-in for the platform's Row: one row of a DataSet, values as JDBC gives them.
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return ((Number) values.get(field)).longValue();
    }
}
