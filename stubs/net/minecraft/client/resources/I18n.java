// Stand-in for Minecraft's net.minecraft.client.resources.I18n: client-side translation.
package net.minecraft.client.resources;

import net.minecraft.util.StatCollector;

/** Client translation; shares the one translation table with {@link StatCollector}. */
public class I18n {

    public static String func_135052_a(final String key, final Object... args) {
        return StatCollector.func_74837_a(key, args);
    }
}
