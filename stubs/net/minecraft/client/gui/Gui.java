// Stand-in for Minecraft's net.minecraft.client.gui.Gui: GUI drawing helpers (draw nothing headless).
package net.minecraft.client.gui;

/** GUI drawing helpers; headless, so they draw nothing. */
public class Gui {

    public static void func_73734_a(final int left, final int top, final int right, final int bottom, final int color) {
    }
}
