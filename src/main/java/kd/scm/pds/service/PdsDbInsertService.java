/*
 * Runs as an upgrade step that gives every source id in nine source/multilingual table pairs a
 * zh_CN row in its multilingual table, if it lacks one. beforeExecuteSqlWithResult calls upgrade
 * once per pair. upgrade reads the ids that already have zh_CN rows in the target, scans the
 * source ids and skips those already present. It then batch-inserts the rest, each with a freshly
 * generated FPKID value. getDataSet and updateBatch each resolve a DBRoute from the key on every
 * call, so reads and writes go through the same route.
 */
package kd.scm.pds.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Inserts the missing zh_CN rows into the multilingual tables for every row of the source tables.
 */
public class PdsDbInsertService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PdsDbInsertService.class);

    /**
     * Every pair passes the fixed key "scm". The first exception stops the remaining pairs: its
     * message is appended to pProcessInfo, stored as error info and rethrown as KDBizException. A
     * result object is therefore only returned on success.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {

            result.setLog("start upgrade mallgoods");

            upgrade("scm","pds_flowconfig","fentryid","t_pds_flownode","t_pds_flownode_l",pProcessInfo);
            upgrade("scm","pds_flowconfig","fdetailid","t_pds_flownodesub","t_pds_flownodesub_l",pProcessInfo);
            upgrade("scm","pds_costdetailtpl","fid","t_pds_costdetailtpl","t_pds_costdetailtpl_l",pProcessInfo);
            upgrade("scm","pds_costdetailcomp2","fdetailid","t_pds_costdetailsubentry","t_pds_costdetailsubentry_l",pProcessInfo);
            upgrade("scm","pds_flowconfig","fid","t_pds_flowconfig","t_pds_flowconfig_l",pProcessInfo);
            upgrade("scm","pds_defaultconfig","fentryid","t_pds_defaultconfigentry","t_pds_defaultconfigentry_l",pProcessInfo);
            upgrade("scm","pds_compconfig","fentryid","t_pds_compconfigentry","t_pds_compconfigentry_l",pProcessInfo);
            upgrade("scm","pds_extdata","fid","t_pds_extdata","t_pds_extdata_l",pProcessInfo);
            upgrade("scm","pds_costdetailcomp1","fentryid","t_pds_costdetailentry","t_pds_costdetailentry_l",pProcessInfo);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }

        return result;
    }


    /**
     * Builds a plain select of the source ids and a parameterised insert of (idFieldName, FPKID,
     * FLOCALEID), then inserts only the ids missing from the target's zh_CN rows. For example,
     * source ids {1,2,3} with target zh_CN ids {2} insert rows for 1 and 3. Returns true whenever
     * no exception is thrown.
     */
    public boolean upgrade(String dbKey, String billname, String idFieldName, String srcTableName, String tarTableName, StringBuilder pProcessInfo){
        int pageSize = 2000;
        StringBuilder selectSql = new StringBuilder();

        selectSql.append("select ").append(idFieldName);
        selectSql.append(" from  ").append(srcTableName);

        StringBuilder updateSql = new StringBuilder();

        updateSql.append("insert ").append(tarTableName).append(" ( ").append(idFieldName);
        updateSql.append(", FPKID ,FLOCALEID ");
        updateSql.append(" )");
        updateSql.append(" values ( ?,?,? ");
        updateSql.append(" )");

        // Only zh_CN rows count as present, so a row in another locale does not stop the insert
        // for that id.
        String selectFromTarSql = "select " + idFieldName + " from  " + tarTableName + " where flocaleid = 'zh_CN'";
        DataSet tarDs;
        try (DataSet tmp = getDataSet(dbKey, selectFromTarSql)) {
            tarDs = tmp.copy();
        }

        // ids that already have a zh_CN row
        Set<Long> tarIds;
        // tarDs is listed as a resource so it is closed together with its copy; the count from the
        // copy only sizes the HashSet, and the loop fills it from tarDs.
        try (tarDs; DataSet countDs = tarDs.copy()) {
            tarIds = new HashSet<>(countDs.count(idFieldName, true));
            while (tarDs.hasNext()) {
                Row row = tarDs.next();
                long id = row.getLong(idFieldName);
                tarIds.add(id);
            }
        }


        // ID.genStringIds is called once with the count from the source copy, giving one generated
        // id per counted row. The index i advances only when a row is actually inserted, so ids at
        // the end of the array go unused when some rows are skipped.
        try (DataSet srcDs = getDataSet(dbKey, selectSql.toString()); DataSet countDs = srcDs.copy()) {
            int count = countDs.count(idFieldName, true);
            String[] ids = ID.genStringIds(count);
            List<Object[]> allParamsList = new ArrayList<>(2048);
            int i = 0;
            while(srcDs.hasNext()) {
                Row row = srcDs.next();
                List<Object> paramsList = new ArrayList<>(3);
                // The id column must come back as a Long for this cast to succeed.
                long id = (long)row.get(idFieldName);
                if(tarIds.contains(id)) {
                    continue;
                }
                paramsList.add(id);
                paramsList.add(ids[i]);
                i++;
                paramsList.add("zh_CN");
                allParamsList.add(paramsList.toArray());
                // The batch is flushed only once it holds more than pageSize rows, so full batches
                // carry 2001 inserts; the list is then cleared and reused.
                if(allParamsList.size() > pageSize) {
                    updateBatch(dbKey, updateSql.toString(), allParamsList);
                    allParamsList.clear();
                }
            }
            // Sends the remainder; when every source id already has a zh_CN row, no statement is
            // executed.
            if(allParamsList.size() > 0) {
                updateBatch(dbKey, updateSql.toString(), allParamsList);
            }
        }

        return true;
    }

    private void updateBatch(String dbKey, String updateSql, List<Object[]> paramsList) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

    /**
     * The query is tagged with the current request's trace id.
     */
    private DataSet getDataSet(String dbKey, String sql) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }

}
