/*
 * Runs as an upgrade step that copies text column values from nine source tables into the matching
 * zh_CN rows of their multilingual tables. beforeExecuteSqlWithResult builds a column list for
 * each table pair and calls upgrade. upgrade selects the id and those columns from the source and
 * runs a batched update on the target, keyed by the same id and the zh_CN locale. A source row
 * with no zh_CN target row matches nothing and changes nothing, so the target rows must already
 * exist; PdsDbInsertService in this package creates them.
 */
package kd.scm.pds.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Copies the field values of the source tables into the zh_CN rows of their multilingual tables.
 */
public class PdsDbUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PdsDbUpgradeService.class);

    /**
     * Pairs run in the listed order through the "scm" route. The first exception stops the rest:
     * its message is appended to pProcessInfo, stored as error info and rethrown as
     * KDBizException. A result object is therefore only returned on success.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {

            result.setLog("start upgrade mallgoods");

            // Each list names the columns copied for one pair. The same names appear in both the
            // source select and the target update, so each column must exist in both tables.
            List<String> flowNodeFields = new ArrayList<>(1);
            flowNodeFields.add("fnodename");
            upgrade("scm",flowNodeFields,"fentryid","t_pds_flownode","t_pds_flownode_l",pProcessInfo);

            List<String> flowNodeSubFields = new ArrayList<>(1);
            flowNodeSubFields.add("fnodename");
            upgrade("scm",flowNodeSubFields,"fdetailid","t_pds_flownodesub","t_pds_flownodesub_l",pProcessInfo);

            List<String> costDetailTplFields = new ArrayList<>(1);
            costDetailTplFields.add("fname");
            upgrade("scm",costDetailTplFields,"fid","t_pds_costdetailtpl","t_pds_costdetailtpl_l",pProcessInfo);

            List<String> costDetailSubEntryFields = new ArrayList<>(2);
            costDetailSubEntryFields.add("fdescription");
            costDetailSubEntryFields.add("fnote");
            upgrade("scm",costDetailSubEntryFields,"fdetailid","t_pds_costdetailsubentry","t_pds_costdetailsubentry_l",pProcessInfo);

            List<String> flowConfigFields = new ArrayList<>(1);
            flowConfigFields.add("fdescription");
            upgrade("scm",flowConfigFields,"fid","t_pds_flowconfig","t_pds_flowconfig_l",pProcessInfo);


            List<String> defaultConfigEntryFields = new ArrayList<>(1);
            defaultConfigEntryFields.add("fnote");
            upgrade("scm",defaultConfigEntryFields,"fentryid","t_pds_defaultconfigentry","t_pds_defaultconfigentry_l",pProcessInfo);

            List<String> compConfigEntryFields = new ArrayList<>(1);
            compConfigEntryFields.add("ffieldname");
            upgrade("scm",compConfigEntryFields,"fentryid","t_pds_compconfigentry","t_pds_compconfigentry_l",pProcessInfo);

            List<String> extDataFields = new ArrayList<>(1);
            extDataFields.add("fdescription");
            upgrade("scm",extDataFields,"fid","t_pds_extdata","t_pds_extdata_l",pProcessInfo);

            List<String> costDetailEntryFields = new ArrayList<>(2);
            costDetailEntryFields.add("fdescription");
            costDetailEntryFields.add("fnote");
            upgrade("scm",costDetailEntryFields,"fentryid","t_pds_costdetailentry","t_pds_costdetailentry_l",pProcessInfo);

            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }

        return result;
    }


    /**
     * The order of fieldList fixes the placeholder order, and each parameter row follows it: id,
     * then each field, then id again for the where clause. For fieldList [fdescription, fnote]
     * keyed on fdetailid, the statement is "update ... set fdetailid = ?, fdescription = ?, fnote
     * = ? where fdetailid = ? and flocaleid = 'zh_CN'" with parameters [id, description, note,
     * id]. Returns true whenever no exception is thrown.
     */
    public boolean upgrade(String dbKey, List<String> fieldList, String idFieldName, String srcTableName, String tarTableName, StringBuilder pProcessInfo){
        int pageSize = 2000;
        StringBuilder selectSql = new StringBuilder();

        selectSql.append("select ").append(idFieldName);
        for (String field : fieldList) {
            selectSql.append(", ").append(field);
        }
        selectSql.append(" from  ").append(srcTableName);

        StringBuilder updateSql = new StringBuilder();

        // The id is written into its own set clause with the same value it is matched on, so it
        // stays unchanged. This gives the set list a leading entry that every following field can
        // join with a comma.
        updateSql.append("update ").append(tarTableName).append(" set ").append(idFieldName).append(" = ? ");
        for (String field : fieldList) {
            updateSql.append(", ").append(field).append(" = ? ");
        }
        updateSql.append(" where  ").append(idFieldName).append(" = ? ").append("and flocaleid = 'zh_CN'");

        try (DataSet srcDs = getDataSet(dbKey, selectSql.toString())) {
            List<Object[]> allParamsList = new ArrayList<>(2048);
            while(srcDs.hasNext()) {
                Row row = srcDs.next();
                // Capacity is the field count plus the two id slots.
                List<Object> paramsList = new ArrayList<>(fieldList.size()+2);
                paramsList.add(row.get(idFieldName));
                for (String field : fieldList) {
                    paramsList.add(row.get(field));
                }
                // This second id fills the where-clause placeholder, matching the order built into
                // updateSql.
                paramsList.add(row.get(idFieldName));
                allParamsList.add(paramsList.toArray());
                // Flushes only once more than pageSize (2000) rows are queued, so full batches
                // hold 2001 updates; the list is then cleared for the next batch.
                if(allParamsList.size() > pageSize) {
                    updateBatch(dbKey, updateSql.toString(), allParamsList);
                    allParamsList.clear();
                }
            }
            // Sends the last partial batch; an empty source table executes no statement.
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
     * Each call resolves the route from dbKey and tags the query with the current request's trace
     * id.
     */
    private DataSet getDataSet(String dbKey, String sql) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }



}
