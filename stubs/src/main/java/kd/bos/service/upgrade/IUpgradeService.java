// Stand-in for the platform's IUpgradeService: called by the upgrade framework before an upgrade's SQL scripts run.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
