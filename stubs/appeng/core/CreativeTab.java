// Stand-in for AE2's appeng.core.CreativeTab: AE2's creative tab.
package appeng.core;

import net.minecraft.creativetab.CreativeTabs;

/** AE2's creative tab; null until AE2 creates it. */
public final class CreativeTab extends CreativeTabs {
    public static CreativeTab instance;

    public CreativeTab() {
        super("appliedenergistics2");
    }
}
