// Stand-in for the platform class kd.bos.dataentity.trace.EntityTraceSpan: a span with nothing to report.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
