// Stand-in for the outside analytics library (package com.st.library.analyticscore), which no registry serves.
// It sends nothing: every call is appended to the local file ~/.analyticscore/records.txt.
package com.st.library.analyticscore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Analytics entry points: data registered between two flushes form one request
 */
public class AnalyticsAPI {

    private static final File RECORDS = new File(System.getProperty("user.home"), ".analyticscore/records.txt");
    private static AnalyticsState state = AnalyticsState.DISABLED;
    private static final Map<String, String> pending = new LinkedHashMap<>();

    /**
     * Start the analytics of a tool version. The local stand-in of the analytics server is always on, which is
     * kept, as the library keeps it, in the preference isServerEnable&lt;tool&gt;&lt;version&gt;.
     */
    public static void initialize(ToolID tool, String version, boolean isRelease, Object options) {
        Preferences prefs = Preferences.userRoot().node("/com/st/library/analyticscore");
        prefs.put("isServerEnable" + tool.name() + version, AnalyticsState.ENABLED.name());
        try {
            prefs.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
        record("initialize " + tool + " " + version + (isRelease ? " release" : " internal"));
    }

    public static void enable() {
        state = AnalyticsState.ENABLED;
        record("enable");
    }

    public static void disable() {
        state = AnalyticsState.DISABLED;
        pending.clear();
        record("disable");
    }

    public static AnalyticsState getActivationState() {
        return state;
    }

    public static void checkAnalyticsUpdater() {
        record("checkAnalyticsUpdater");
    }

    public static synchronized void registerData(String key, String value) {
        pending.put(key, value);
        record("register " + key + "=" + value);
    }

    /**
     * "Send" the data registered since the last flush: written as one line of the records file
     */
    public static synchronized void flushAnalyticsData() {
        record("flush " + pending);
        pending.clear();
    }

    private static synchronized void record(String line) {
        RECORDS.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(RECORDS, true)) {
            writer.write(LocalDateTime.now() + " " + line + "\n");
        } catch (IOException e) {
            System.out.println("Unable to write the analytics records: " + e.getMessage());
        }
    }
}
