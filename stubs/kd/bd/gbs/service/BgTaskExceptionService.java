// Stand-in for the bd/gbs service BgTaskExceptionService of another platform app: background-task config and exception records per bill form.
package kd.bd.gbs.service;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BgTaskExceptionService {

    /** What hasExceptionInfo gives when a bill has no exception in the window. */
    public static final int NO_EXCEPTION = 4;

    public static final int HAS_EXCEPTION = 1;

    private final Set<String> configOn = new HashSet<>();

    private final List<Object[]> exceptions = new ArrayList<>();

    private final Long lastDay;

    public BgTaskExceptionService(long lastDay, String... configOnBillFormIds) {
        this.lastDay = lastDay;
        configOn.addAll(List.of(configOnBillFormIds));
    }

    public void addException(String billFormId, Timestamp time) {
        exceptions.add(new Object[] {billFormId, time});
    }

    public Boolean getBackgroundTaskConfig(String billFormId) {
        return configOn.contains(billFormId);
    }

    public Long getLastDay() {
        return lastDay;
    }

    /** The limit caps the records the real service reads; one record already decides here. */
    public Integer hasExceptionInfo(String billFormId, Timestamp since, int limit) {
        for (Object[] e : exceptions) {
            if (e[0].equals(billFormId) && !((Timestamp)e[1]).before(since)) {
                return HAS_EXCEPTION;
            }
        }
        return NO_EXCEPTION;
    }
}
