// Stand-in for AE2's appeng.api.config.FuzzyMode: how loosely stacks compare.
package appeng.api.config;

/** Fuzzy comparison mode; IGNORE_ALL ignores damage and NBT. */
public enum FuzzyMode {
    IGNORE_ALL
}
