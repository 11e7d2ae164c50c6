// Stand-in for the platform class kd.bos.dataentity.trace.EntityTracer: opens a span that only counts time.
package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan();
    }
}
