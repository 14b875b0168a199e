// Stand-in for Paper's API: YAML configuration backed by SnakeYAML, keeping comments.
package org.bukkit.configuration.file;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    /** Comments after the last key (end comments of the root mapping). */
    private List<String> footer = new ArrayList<>();

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Exposes node construction so keys are turned into the same strings as in the loaded maps. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        /**
         * SafeConstructor builds plain maps, so a map with a "==" key loads as a section here,
         * while Bukkit's constructor turns it into a ConfigurationSerializable object.
         */
        Object document(Node node) {
            return constructDocument(node);
        }

        String key(Node node) {
            return String.valueOf(constructObject(node));
        }
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) set(key, null);
        footer = new ArrayList<>();
        Constructor constructor = null;
        Node root = null;
        Object data = null;
        for (boolean comments : options.parseComments() ? new boolean[] {true, false} : new boolean[] {false}) {
            // SnakeYAML's default LoaderOptions limits apply here, such as the alias count per
            // collection and the code point limit; Bukkit raises both to Integer.MAX_VALUE.
            LoaderOptions lo = new LoaderOptions();
            lo.setProcessComments(comments);
            constructor = new Constructor(lo);
            try {
                root = new Yaml(constructor, new Representer(new DumperOptions()), new DumperOptions(), lo).compose(new StringReader(contents));
                if (root != null && Tag.COMMENT.equals(root.getTag())) root.setTag(Tag.MAP); // comment-only document
                data = root == null ? null : constructor.document(root);
                break;
            } catch (YAMLException e) {
                // SnakeYAML rejects a few valid texts when reading comments (e.g. under an anchored key): retry without.
                if (!comments) throw new InvalidConfigurationException(e.getMessage(), e);
            }
        }
        if (data == null) return;
        if (!(data instanceof Map<?, ?> map)) throw new InvalidConfigurationException("Top level is not a Map.");
        fill(this, map);
        readComments((MappingNode) root, "", constructor);
        // Leading comments stay on the first key, and the footer stays in this private field;
        // Bukkit exposes them through options().getHeader() and options().getFooter().
        if (map.isEmpty()) footer.addAll(read(root.getBlockComments(), null));
        footer.addAll(read(root.getEndComments(), null));
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) fill(section.createSection(key), m);
            else if (e.getValue() != null) section.set(key, e.getValue());
        }
    }

    private void readComments(MappingNode node, String prefix, Constructor constructor) {
        for (NodeTuple t : node.getValue()) {
            String path = prefix + constructor.key(t.getKeyNode());
            setComments(path, read(t.getKeyNode().getBlockComments(), null));
            setInlineComments(path, read(t.getKeyNode().getInLineComments(), t.getValueNode().getInLineComments()));
            if (t.getValueNode() instanceof MappingNode m && isConfigurationSection(path)) readComments(m, path + ".", constructor);
        }
    }

    /** Comment lines as stored: text without '#' and one leading space, null for a blank line. */
    private static List<String> read(List<CommentLine> a, List<CommentLine> b) {
        List<String> out = new ArrayList<>();
        for (List<CommentLine> l : Arrays.asList(a, b)) {
            if (l == null) continue;
            for (CommentLine c : l) {
                String v = c.getValue();
                out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    @Override
    public String saveToString() {
        boolean comments = options.parseComments();
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Fixed at 2 here; Bukkit reads options().indent(), which defaults to 2.
        o.setIndent(2);
        o.setWidth(options.width());
        o.setProcessComments(comments);
        Yaml yaml = new Yaml(o);
        StringWriter out = new StringWriter();
        if (getKeys(false).isEmpty()) {
            if (comments) for (String line : footer) out.write(line == null ? "\n" : "# " + line + "\n");
            return out.toString();
        }
        Node root = yaml.represent(plain(this));
        if (comments) {
            writeComments((MappingNode) root, "");
            root.setEndComments(write(footer, CommentType.BLOCK));
        }
        yaml.serialize(root, out);
        return out.toString().replaceAll("(?m)^ +$", "");
    }

    /** Sections become LinkedHashMaps; values SnakeYAML cannot load safely become strings. */
    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) m.put(k, plain(s.get(k)));
            return m;
        }
        if (v instanceof Map<?, ?> map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(plain(k), plain(x)));
            return m;
        }
        if (v instanceof Object[] a) v = Arrays.asList(a);
        if (v instanceof Iterable<?> it) {
            List<Object> l = new ArrayList<>();
            for (Object x : it) l.add(plain(x));
            return l;
        }
        boolean keep = v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date || v instanceof byte[];
        // Other objects are written as strings here; Bukkit's representer writes
        // ConfigurationSerializable objects as maps with a "==" type key.
        return keep ? v : String.valueOf(v);
    }

    private void writeComments(MappingNode node, String prefix) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode k)) continue;
            String path = prefix + k.getValue();
            Node value = t.getValueNode();
            k.setBlockComments(write(getComments(path), CommentType.BLOCK));
            // Inline comment goes after the value when it is on the key's line, else after the key.
            boolean sameLine = !(value instanceof CollectionNode<?> c) || c.getValue().isEmpty()
                    || c.getFlowStyle() == DumperOptions.FlowStyle.FLOW;
            (sameLine ? value : k).setInLineComments(write(getInlineComments(path), CommentType.IN_LINE));
            if (value instanceof MappingNode m && isConfigurationSection(path)) writeComments(m, path + ".");
        }
    }

    private static List<CommentLine> write(List<String> lines, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                if (type == CommentType.BLOCK) out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            } else {
                for (String part : line.split("\n", -1)) out.add(new CommentLine(null, null, " " + part, type));
            }
        }
        return out;
    }
}
