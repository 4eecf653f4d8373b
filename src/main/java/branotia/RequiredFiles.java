package branotia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The static images that must be present in the static image folder; preloaded on start.
 */
public final class RequiredFiles {
    public static final ArrayList<String> FILE_NAMES = new ArrayList<>(Arrays.asList("mk_lock.png", "mk_check.png", "mk_wrong.png"));
}
