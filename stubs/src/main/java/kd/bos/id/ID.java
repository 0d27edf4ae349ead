// Stand-in for the platform's ID generator: random UUIDs, which do not repeat across calls or runs.
package kd.bos.id;

import java.util.UUID;

public class ID {

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = UUID.randomUUID().toString();
        }
        return ids;
    }
}
