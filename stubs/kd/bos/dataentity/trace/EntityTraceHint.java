// Stand-in for the platform class kd.bos.dataentity.trace.EntityTraceHint.
package kd.bos.dataentity.trace;

public class EntityTraceHint {

    public static EntityTraceHint getHintDisLinkAPM() {
        return new EntityTraceHint();
    }
}
