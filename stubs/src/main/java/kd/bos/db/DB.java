// Stand-in for the platform's DB: runs each statement on the route's MariaDB through JDBC.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DB {

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection(System.getProperty("db." + route.getRouteKey() + ".url"));
    }

    /** Reads all rows of the query; algoKey only names the data set on the platform. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (Connection con = connect(route); ResultSet rs = con.createStatement().executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Runs sql once for each parameter row as one batch, in one transaction. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection con = connect(route); PreparedStatement ps = con.prepareStatement(sql)) {
            con.setAutoCommit(false);
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
            con.commit();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
