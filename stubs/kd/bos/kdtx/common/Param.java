// Stand-in for the platform class kd.bos.kdtx.common.Param: the method and arguments a participant is called back with.
package kd.bos.kdtx.common;

import java.util.Arrays;
import java.util.List;

public class Param {

    private final String methodName;

    private final List<Object> args;

    public Param(String methodName, Object... args) {
        this.methodName = methodName;
        this.args = Arrays.asList(args);
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgs() {
        return args;
    }
}
