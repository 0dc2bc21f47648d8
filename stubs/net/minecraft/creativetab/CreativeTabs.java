// Stand-in for Minecraft's net.minecraft.creativetab.CreativeTabs: a creative inventory tab.
package net.minecraft.creativetab;

/** A creative tab, known by its label. */
public class CreativeTabs {

    public static final CreativeTabs field_78028_d = new CreativeTabs("redstone");

    private final String label;

    public CreativeTabs(final String label) {
        this.label = label;
    }
}
