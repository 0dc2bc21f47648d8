// Stand-in for Minecraft's net.minecraft.util.StatCollector: the translation table.
package net.minecraft.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Translates keys through the table filled from the loaded mods' en_US.lang files. */
public class StatCollector {

    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    /** Adds the {@code key=value} lines of a .lang file to the table. */
    public static void inject(final InputStream in) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                final int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    TABLE.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
    }

    /** The translation, or the key itself when unknown. */
    public static String func_74838_a(final String key) {
        return TABLE.getOrDefault(key, key);
    }

    /** The translation with its {@code %s} filled from the arguments. */
    public static String func_74837_a(final String key, final Object... args) {
        return String.format(func_74838_a(key), args);
    }
}
