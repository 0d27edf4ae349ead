// Example that plays the platform's upgrade framework: creates each IUpgradeService named in args and calls it
// before the upgrade's SQL scripts, on the route scm. A KDBizException aborts the run, as it aborts the upgrade.
package kd.bos.service.upgrade;

import kd.bos.exception.KDBizException;

public class UpgradeExample {

    public static void main(String[] args) throws ReflectiveOperationException {
        for (String className : args) {
            IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
            try {
                UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "scm", "pds_upgrade.sql");
                System.out.println(className + ": success=" + result.isSuccess() + " el=" + result.getEl()
                        + " log=" + result.getLog());
            } catch (KDBizException e) {
                System.err.println(className + ": " + e.getMessage());
                System.exit(1);
            }
        }
    }
}
