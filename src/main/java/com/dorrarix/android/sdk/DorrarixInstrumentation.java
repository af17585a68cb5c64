/*
 * Keeps one shared timer for all ad views. benchmarkStart appends a step name to a path and notes
 * the time. benchmarkFinishPath records the elapsed ms under the path's first segment and returns
 * the parent path, so calls nest like a stack. Every entry method is synchronized because request
 * threads and the main thread share both maps. finishGroup drops a group's records, so they can be
 * read only until then.
 */
package com.dorrarix.android.sdk;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Times the steps of each ad view's requests and responses. A path is the group followed by the
 * names of the steps started in it, as in "group/handle_response/a_decode_json". Each finished
 * step's time and each added info is recorded under its group and written to the log.
 */
public class DorrarixInstrumentation {
    private static final String TAG = "DorrarixInstrumentation";

    static final String ADVIEW = "adview";

    private static final DorrarixInstrumentation instance = new DorrarixInstrumentation();

    /** Per group, its type, the time in ms of each finished path and each added info. */
    final Map<String, Map<String, Object>> groups = new HashMap<String, Map<String, Object>>();

    private final Map<String, Long> started = new HashMap<String, Long>();

    static DorrarixInstrumentation getInstance() {
        return instance;
    }

    synchronized String startGroup(String group, String type) {
        record(group, "type", type);
        return group;
    }

    synchronized String benchmarkStart(String path, String name) {
        path = path + "/" + name;
        // elapsedRealtime is monotonic, so a change of the wall clock does not skew a step's time.
        started.put(path, SystemClock.elapsedRealtime());
        return path;
    }

    /** Records the time of the step that path ends with and returns the path above it. */
    synchronized String benchmarkFinishPath(String path) {
        // A path that was never started, or is finished a second time, comes back unchanged and
        // records nothing.
        Long start = started.remove(path);
        int end = path.lastIndexOf('/');
        if (start == null || end < 0)
            return path;
        // The group is the text before the first slash. Finishing
        // "g/handle_response/a_decode_json" records under "g" with the full path as the key and
        // returns "g/handle_response".
        record(path.substring(0, path.indexOf('/')), path, SystemClock.elapsedRealtime() - start);
        return path.substring(0, end);
    }

    synchronized void addInfo(Object info, String name, String group) {
        record(group, name, info);
    }

    synchronized void finishGroup(String group) {
        // A later record under the same group name starts a fresh map.
        groups.remove(group);
        Log.i(TAG, group + " finished");
    }

    private void record(String group, String name, Object value) {
        Map<String, Object> records = groups.get(group);
        if (records == null) {
            // A LinkedHashMap keeps a group's records in the order they were first added.
            records = new LinkedHashMap<String, Object>();
            groups.put(group, records);
        }
        records.put(name, value);
        Log.i(TAG, group + " " + name + ": " + value);
    }
}
