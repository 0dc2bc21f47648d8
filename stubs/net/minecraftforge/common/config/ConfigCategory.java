// Stand-in for Forge's net.minecraftforge.common.config.ConfigCategory: a named group of config entries.
package net.minecraftforge.common.config;

import java.util.TreeMap;

/** A category: its entries by key, written in key order. */
public class ConfigCategory extends TreeMap<String, Property> {
}
