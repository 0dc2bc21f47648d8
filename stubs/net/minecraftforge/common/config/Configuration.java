// Stand-in for Forge's net.minecraftforge.common.config.Configuration: a Forge-style .cfg file of categories.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A config file: categories of typed entries ({@code B:name=true}, lists as {@code S:name <} ... {@code >}) with their
 * comments. Getters return the file's value and add missing entries with their default (marking the config changed).
 */
public class Configuration {

    private final File file;
    private final Map<String, ConfigCategory> categories = new TreeMap<>();
    private boolean changed;

    public Configuration(final File file) {
        this.file = file;
        load();
    }

    /** (Re)reads the file; a missing file gives an empty config. */
    public void load() {
        categories.clear();
        changed = false;
        // A missing file is left uncreated until save, unlike Forge's load, which creates the
        // parent folders and an empty file.
        if (!file.exists()) {
            return;
        }
        final List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigCategory category = null;
        Property list = null;
        final List<String> entries = new ArrayList<>();
        for (String raw : lines) {
            final String line = raw.trim();
            if (list != null) {
                if (line.equals(">")) {
                    list.values = entries.toArray(new String[0]);
                    list = null;
                } else {
                    entries.add(line);
                }
            } else if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (line.endsWith("{")) {
                category = getCategory(line.substring(0, line.length() - 1).trim());
            } else if (line.equals("}")) {
                category = null;
            } else if (category != null && line.length() > 2 && line.charAt(1) == ':') {
                final int eq = line.indexOf('=');
                if (eq < 0 && line.endsWith("<")) {
                    list = new Property(line.charAt(0), null, new String[0]);
                    entries.clear();
                    category.put(line.substring(2, line.length() - 1).trim(), list);
                } else if (eq > 0) {
                    category.put(line.substring(2, eq), new Property(line.charAt(0), line.substring(eq + 1), null));
                }
            }
        }
    }

    /** The live category map (created if missing). */
    public ConfigCategory getCategory(final String name) {
        return categories.computeIfAbsent(name, n -> new ConfigCategory());
    }

    private Property get(final String category, final String key, final char type, final String def,
                         final String[] defs, final String comment) {
        Property p = getCategory(category).get(key);
        if (p == null) {
            p = new Property(type, def, defs);
            getCategory(category).put(key, p);
            changed = true;
        }
        p.comment = comment;
        p.defaultValue = def != null ? def : "[" + String.join(", ", defs) + "]";
        return p;
    }

    public boolean getBoolean(final String name, final String category, final boolean defaultValue, final String comment) {
        final String v = get(category, name, 'B', Boolean.toString(defaultValue), null, comment).value;
        return "true".equalsIgnoreCase(v) || !"false".equalsIgnoreCase(v) && defaultValue;
    }

    /** The value clamped to [min, max]; the default when it is not a number. */
    public int getInt(final String name, final String category, final int defaultValue, final int minValue,
                      final int maxValue, final String comment) {
        final Property p = get(category, name, 'I', Integer.toString(defaultValue), null, comment);
        p.min = Integer.toString(minValue);
        p.max = Integer.toString(maxValue);
        int v;
        try {
            v = Integer.parseInt(p.value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            v = defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, v));
    }

    public Property get(final String category, final String key, final double defaultValue, final String comment) {
        return get(category, key, 'D', Double.toString(defaultValue), null, comment);
    }

    public String[] getStringList(final String name, final String category, final String[] defaultValues, final String comment) {
        final Property p = get(category, name, 'S', null, defaultValues, comment);
        return p.values != null ? p.values : new String[]{p.value};
    }

    public boolean hasChanged() {
        return changed;
    }

    /** Writes every category and entry, with comments, bounds and defaults. */
    public void save() {
        final StringBuilder out = new StringBuilder("# Configuration file\n\n");
        categories.forEach((name, category) -> {
            out.append(name).append(" {\n");
            String sep = "";
            for (Map.Entry<String, Property> e : category.entrySet()) {
                final Property p = e.getValue();
                out.append(sep);
                sep = "\n";
                if (p.comment != null) {
                    for (String c : p.comment.split("\r?\n")) {
                        out.append("    # ").append(c).append('\n');
                    }
                }
                if (p.min != null) {
                    out.append("    # Min: ").append(p.min).append("\n    # Max: ").append(p.max).append('\n');
                }
                if (p.defaultValue != null) {
                    out.append("    # Default: ").append(p.defaultValue).append('\n');
                }
                out.append("    ").append(p.type).append(':').append(e.getKey());
                if (p.values != null) {
                    out.append(" <\n");
                    for (String v : p.values) {
                        out.append("        ").append(v).append('\n');
                    }
                    out.append("     >\n");
                } else {
                    out.append('=').append(p.value).append('\n');
                }
            }
            out.append("}\n\n\n");
        });
        try {
            if (file.getParentFile() != null) {
                Files.createDirectories(file.getParentFile().toPath());
            }
            Files.writeString(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changed = false;
    }
}
