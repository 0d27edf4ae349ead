/*
 * Runs the two pds upgrade services against a real MariaDB reached through the JDBC URL in the
 * system property db.scm.url, rebuilding empty tables from the classpath script pds_tables.sql
 * before each test. Each test seeds source and _l tables with plain SQL, calls
 * beforeExecuteSqlWithResult or a service's upgrade method directly, then checks the outcome only
 * by row counts. Its helpers exec and count open a new connection per call in JDBC's default
 * auto-commit mode, so seeded rows are committed and visible to the services' own connections.
 */
package kd.scm.pds.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Runs the services on the MariaDB of route scm, with the tables of pds_tables.sql loaded empty.
 */
class PdsDbServiceTest {

    @BeforeEach
    void loadEmptyTables() throws Exception {
        String ddl = new String(getClass().getResourceAsStream("/pds_tables.sql").readAllBytes(), StandardCharsets.UTF_8);
        List<String> sqls = new ArrayList<>();
        // Group 1 captures the table name, and the match stops before the semicolon, so only
        // statements written as "create table if not exists" are picked up.
        Matcher create = Pattern.compile("create table if not exists (\\w+)[^;]*").matcher(ddl);
        while (create.find()) {
            sqls.add(create.group());
            // The truncate is needed because "if not exists" keeps a table that is already there,
            // rows and all, from an earlier test.
            sqls.add("truncate table " + create.group(1));
        }
        exec(sqls.toArray(new String[0]));
    }

    @Test
    void insertAddsOneZhCnRowForEachSourceIdThatLacksOne() throws SQLException {
        // Source 2 already has a zh_CN row and source 1 has none, so exactly one row should be
        // added for t_pds_flownode.
        exec("insert into t_pds_flownode values (1, 'a'), (2, 'b')",
                "insert into t_pds_flownode_l (fpkid, fentryid, flocaleid) values ('kept', 2, 'zh_CN')",
                "insert into t_pds_extdata values (5, 'e')");
        // The second pass must leave every count unchanged, which proves the insert adds nothing
        // for sources that now have a zh_CN row.
        for (int run = 0; run < 2; run++) {
            assertTrue(new PdsDbInsertService().beforeExecuteSqlWithResult("1.0", "1", "scm", "pds.sql").isSuccess());
            assertEquals(2, count("select count(*) from t_pds_flownode_l where flocaleid = 'zh_CN'"));
            assertEquals(1, count("select count(*) from t_pds_flownode_l where fentryid = 1"));
            // The existing row is kept under its own fpkid rather than being replaced.
            assertEquals(1, count("select count(*) from t_pds_flownode_l where fentryid = 2 and fpkid = 'kept'"));
            assertEquals(1, count("select count(*) from t_pds_extdata_l where fid = 5 and flocaleid = 'zh_CN'"));
        }
    }

    @Test
    void upgradeCopiesSourceValuesIntoZhCnRowsOnly() throws SQLException {
        exec("insert into t_pds_costdetailentry values (1, 'd1', 'n1'), (2, 'd2', 'n2')",
                "insert into t_pds_costdetailentry_l values ('zh', 1, 'zh_CN', 'old', 'old'), ('en', 1, 'en_US', 'en', 'en')");
        assertTrue(new PdsDbUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "pds.sql").isSuccess());
        assertEquals(1, count("select count(*) from t_pds_costdetailentry_l where fpkid = 'zh' and fdescription = 'd1' and fnote = 'n1'"));
        // The en_US row must keep its values, so only zh_CN rows are written.
        assertEquals(1, count("select count(*) from t_pds_costdetailentry_l where fpkid = 'en' and fdescription = 'en'"));
        // Source 2 has no _l row and still gets none, so the upgrade only updates rows and inserts
        // nothing.
        assertEquals(2, count("select count(*) from t_pds_costdetailentry_l"));
    }

    @Test
    void missingTableThrowsTheDatabaseError() throws SQLException {
        // Dropping the table does not leak into later tests, because the next @BeforeEach creates
        // it again.
        exec("drop table t_pds_extdata");
        for (IUpgradeService service : List.of(new PdsDbInsertService(), new PdsDbUpgradeService())) {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.beforeExecuteSqlWithResult("1.0", "1", "scm", "pds.sql"));
            // The database's own message must reach the KDBizException, and the message is also
            // printed if the assertion fails.
            assertTrue(e.getMessage().contains("t_pds_extdata' doesn't exist"), e.getMessage());
        }
    }

    @Test
    void upgradeOfOnePairWritesMoreRowsThanOneBatch() throws SQLException {
        // seq_1_to_2500 is a MariaDB Sequence engine table that yields 1 through 2500, one source
        // row each.
        exec("insert into t_pds_costdetailentry select seq, concat('d', seq), concat('n', seq) from seq_1_to_2500");
        // The insert runs first so each source has a zh_CN row, because the upgrade only updates
        // existing rows.
        new PdsDbInsertService().upgrade("scm", "pds_costdetailcomp1", "fentryid", "t_pds_costdetailentry",
                "t_pds_costdetailentry_l", new StringBuilder());
        new PdsDbUpgradeService().upgrade("scm", List.of("fdescription", "fnote"), "fentryid", "t_pds_costdetailentry",
                "t_pds_costdetailentry_l", new StringBuilder());
        assertEquals(2500, count("select count(*) from t_pds_costdetailentry_l"));
        // The join counts rows whose zh_CN values equal their source's values; 2500 means every
        // row was copied and none were dropped.
        assertEquals(2500, count("select count(*) from t_pds_costdetailentry s join t_pds_costdetailentry_l l"
                + " on l.fentryid = s.fentryid and l.flocaleid = 'zh_CN' and l.fdescription = s.fdescription and l.fnote = s.fnote"));
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.scm.url"));
    }

    private static void exec(String... sqls) throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    private static long count(String sql) throws SQLException {
        try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
