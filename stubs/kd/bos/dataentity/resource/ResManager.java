// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: gives back the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
