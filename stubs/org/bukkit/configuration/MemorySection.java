// Stand-in for Paper's API: in-memory configuration section (insertion-ordered).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inline = new HashMap<>();
    private final MemorySection parent;
    private final String fullPath;

    /** Root section. */
    protected MemorySection() {
        parent = null;
        fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.parent = parent;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /**
     * Splits on '.' only; Bukkit takes the separator from the root's options().pathSeparator().
     */
    private static String[] split(String path) {
        return path.split("\\.", -1);
    }

    private static String last(String[] parts) {
        return parts[parts.length - 1];
    }

    /** Section owning the last part of the path; missing sections are created when create is true. */
    private MemorySection holder(String[] parts, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) {
                if (!create) return null;
                o = new MemorySection(s, parts[i]);
                s.map.put(parts[i], o);
            }
            s = (MemorySection) o;
        }
        return s;
    }

    private Object local(String path) {
        String[] p = split(path);
        MemorySection s = holder(p, false);
        return s == null ? null : s.map.get(last(p));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys of the defaults never join the result here; Bukkit adds them when the root's
        // options have copyDefaults on, an option this stub cannot set.
        Set<String> out = new LinkedHashSet<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) s.collect(out, prefix + e.getKey() + ".", true);
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return path.isEmpty() || local(path) != null;
    }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) return this;
        Object v = local(path);
        if (v != null) return v;
        MemorySection root = this;
        while (root.parent != null) root = root.parent;
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, where Bukkit throws
        // IllegalArgumentException; createSection does the same with an empty path.
        String[] p = split(path);
        String key = last(p);
        if (value == null) {
            MemorySection s = holder(p, false);
            if (s != null) {
                s.map.remove(key);
                s.comments.remove(key);
                s.inline.remove(key);
            }
        } else if (value instanceof ConfigurationSection c) {
            ConfigurationSection copy = createSection(path);
            for (String k : c.getKeys(false)) copy.set(k, c.get(k));
        } else {
            holder(p, true).map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] p = split(path);
        MemorySection s = holder(p, true);
        MemorySection created = new MemorySection(s, last(p));
        s.map.put(last(p), created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> l ? l : List.of();
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path))
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof Character c) out.add((int) c);
            else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        putComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        putComments(path, lines, true);
    }

    private List<String> comments(String path, boolean inLine) {
        String[] p = split(path);
        MemorySection s = holder(p, false);
        List<String> l = s == null ? null : (inLine ? s.inline : s.comments).get(last(p));
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    private void putComments(String path, List<String> lines, boolean inLine) {
        String[] p = split(path);
        MemorySection s = holder(p, false);
        if (s == null || !s.map.containsKey(last(p))) return;
        Map<String, List<String>> target = inLine ? s.inline : s.comments;
        if (lines == null || lines.isEmpty()) target.remove(last(p));
        else target.put(last(p), new ArrayList<>(lines));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
