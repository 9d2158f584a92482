package ext.core.sdk;

import java.util.HashSet;
import java.util.Set;

/**
 * Small working replacement for the outside library's push client: this device's alias and tags are
 * kept in memory, and each call answers from them.
 */
public class PushHelper {
    private static String alias;
    private static final Set<String> tags = new HashSet<>();

    public static boolean bindAlias(String newAlias) {
        if (newAlias == null || newAlias.isEmpty()) {
            return false;
        }
        alias = newAlias;
        return true;
    }

    public static boolean unbindAlias(String oldAlias) {
        if (oldAlias == null || !oldAlias.equals(alias)) {
            return false;
        }
        alias = null;
        return true;
    }

    public static boolean setTags(String[] newTags) {
        Set<String> given = new HashSet<>();
        for (String tag : newTags) {
            if (!tag.trim().isEmpty()) {
                given.add(tag.trim());
            }
        }
        if (given.isEmpty()) {
            return false;
        }
        tags.clear();
        tags.addAll(given);
        return true;
    }
}
