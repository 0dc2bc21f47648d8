package com.quavoro.aegraph.ae;

import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.cache.CraftingGridCache;

import com.google.common.collect.ImmutableList;
import com.quavoro.aegraph.AEGraphMod;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the pattern maps of AE2's {@code CraftingGridCache} by reflection. The maps are AE2's live
 * ones: changes made to them are seen by AE2's calculator and CPUs.
 *
 * <p>If AE2's fields differ, the failure is logged once and every grid reads as having no patterns.
 */
public final class GridPatterns {

    private GridPatterns() {}

    private static boolean reflectionReady = false;

    private static boolean reflectionBroken = false;

    private static Field craftableItemsField;

    private static Field craftingMethodsField;

    /** Output item to the patterns that make it; empty for a grid that is not AE2's crafting cache. */
    public static Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> of(final ICraftingGrid grid) {
        if (!(grid instanceof CraftingGridCache)) {
            return Collections.emptyMap();
        }
        return index((CraftingGridCache) grid);
    }

    /** The live {@code craftableItems} map: output item to the patterns that make it. */
    @SuppressWarnings("unchecked")
    public static Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>> index(final CraftingGridCache cache) {
        return (Map<IAEItemStack, ImmutableList<ICraftingPatternDetails>>) read(cache, false);
    }

    /** The live {@code craftingMethods} map: every pattern with the mediums that run it. */
    @SuppressWarnings("unchecked")
    public static Map<ICraftingPatternDetails, List<ICraftingMedium>> all(final CraftingGridCache cache) {
        return (Map<ICraftingPatternDetails, List<ICraftingMedium>>) read(cache, true);
    }

    private static Map<?, ?> read(final CraftingGridCache cache, final boolean methods) {
        if (reflectionBroken) {
            return Collections.emptyMap();
        }
        try {
            if (!reflectionReady) {
                initReflection();
            }
            return (Map<?, ?>) (methods ? craftingMethodsField : craftableItemsField).get(cache);
        } catch (Throwable t) {
            reflectionBroken = true;
            AEGraphMod.LOG.error("Cannot read AE2's crafting patterns, the graph planner sees none", t);
            return Collections.emptyMap();
        }
    }

    private static synchronized void initReflection() throws ReflectiveOperationException {
        if (reflectionReady) {
            return;
        }
        craftableItemsField = CraftingGridCache.class.getDeclaredField("craftableItems");
        craftableItemsField.setAccessible(true);
        craftingMethodsField = CraftingGridCache.class.getDeclaredField("craftingMethods");
        craftingMethodsField.setAccessible(true);
        reflectionReady = true;
    }
}
