// Stand-in for the platform's DataSet: rows read into memory, walked once by a cursor.
package kd.bos.algo;

import java.util.HashSet;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    /** A data set of the same rows with a cursor of its own. */
    public DataSet copy() {
        return new DataSet(rows);
    }

    /** The number of rows, or of distinct values of field. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        HashSet<Object> values = new HashSet<>();
        for (Row row : rows) {
            values.add(row.get(field));
        }
        return values.size();
    }

    @Override
    public void close() {
    }
}
