package com.albeto.messenger.entities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The online resources of a contact, each with its presence code (0 online ... 4 offline).
 */
public class PresenceInfo {
    public static final int ONLINE = 0;
    public static final int OFFLINE = 4;

    private final Map<String, Integer> resources = new LinkedHashMap<>();

    public synchronized void update(String resource, int code) {
        resources.put(resource == null ? "" : resource, code);
    }

    public synchronized void remove(String resource) {
        resources.remove(resource == null ? "" : resource);
    }

    public synchronized void clear() {
        resources.clear();
    }

    public synchronized int getResourceCount() {
        return resources.size();
    }

    public synchronized String[] getResources() {
        return resources.keySet().toArray(new String[0]);
    }

    /** The best (lowest) code among the resources, OFFLINE when there is none. */
    public synchronized int getCode() {
        int best = OFFLINE;
        for (int code : resources.values()) {
            best = Math.min(best, code);
        }
        return best;
    }
}
