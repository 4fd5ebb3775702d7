/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/** The engine's configuration file (.linphonerc): "[section]" lines followed by key=value lines. */
public class LpConfig {
    private final File file;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    LpConfig(String path) {
        file = path == null ? null : new File(path);
        if (file == null || !file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Map<String, String> current = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = section(line.substring(1, line.length() - 1), true);
                } else if (current != null && line.indexOf('=') > 0) {
                    // Unlike the engine's own config reader, which skips lines starting with '#'
                    // as comments, this stub stores such a line, when it holds '=', as a key
                    // beginning with '#', and sync writes it back that way.
                    current.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> section(String name, boolean create) {
        Map<String, String> s = sections.get(name);
        if (s == null && create) {
            s = new LinkedHashMap<String, String>();
            sections.put(name, s);
        }
        return s;
    }

    public String getString(String section, String key, String defaultValue) {
        Map<String, String> s = section(section, false);
        String value = s == null ? null : s.get(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String section, String key, int defaultValue) {
        String value = getString(section, key, null);
        try {
            // A value in 0x hex form or with trailing text gives defaultValue in this stub, while
            // the engine's own config reader parses hex values and leading digits.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBool(String section, String key, boolean defaultValue) {
        return getInt(section, key, defaultValue ? 1 : 0) != 0;
    }

    public void setString(String section, String key, String value) {
        if (value == null) {
            Map<String, String> s = section(section, false);
            if (s != null) {
                s.remove(key);
            }
        } else {
            section(section, true).put(key, value);
        }
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    public void setBool(String section, String key, boolean value) {
        setInt(section, key, value ? 1 : 0);
    }

    /** Removes every section whose name starts with prefix. */
    void removeSections(String prefix) {
        sections.keySet().removeIf(name -> name.startsWith(prefix));
    }

    /** Writes the file. */
    public void sync() {
        if (file == null) {
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                writer.write("[" + s.getKey() + "]\n");
                for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                    writer.write(e.getKey() + "=" + e.getValue() + "\n");
                }
                writer.write("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
