// Stand-in for Minecraft's net.minecraft.client.gui.GuiButton: a clickable button on a screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** A button: id, bounds and label. */
public class GuiButton extends Gui {

    public int field_146127_k;
    public int field_146128_h;
    public int field_146129_i;
    public int field_146120_f;
    public int field_146121_g;
    public String field_146126_j;
    public boolean field_146124_l = true;
    public boolean field_146125_m = true;

    public GuiButton(final int id, final int x, final int y, final int width, final int height, final String text) {
        field_146127_k = id;
        field_146128_h = x;
        field_146129_i = y;
        field_146120_f = width;
        field_146121_g = height;
        field_146126_j = text;
    }

    /** Whether a click at the position presses this (enabled, visible) button. */
    public boolean func_146116_c(final Minecraft mc, final int x, final int y) {
        return field_146124_l && field_146125_m && x >= field_146128_h && y >= field_146129_i
            && x < field_146128_h + field_146120_f && y < field_146129_i + field_146121_g;
    }
}
