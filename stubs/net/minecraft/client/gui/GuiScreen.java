// Stand-in for Minecraft's net.minecraft.client.gui.GuiScreen: a client screen with buttons and input handling.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;

/** A screen: size, buttons, default key/mouse handling; drawing does nothing headless. */
public class GuiScreen extends Gui {

    protected static RenderItem field_146296_j = new RenderItem();

    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    protected List<GuiButton> field_146292_n = new ArrayList<>();
    protected FontRenderer field_146289_q;

    /** Attaches the screen to the client at the given size and lays it out. */
    public void func_146280_a(final Minecraft mc, final int width, final int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
    }

    public void func_73866_w_() {
    }

    public void func_73863_a(final int mouseX, final int mouseY, final float partialTicks) {
    }

    public void func_73876_c() {
    }

    public boolean func_73868_f() {
        return true;
    }

    public void func_146276_q_() {
    }

    /** Escape (key 1) closes the screen. */
    protected void func_73869_a(final char typed, final int key) {
        if (key == 1) {
            field_146297_k.func_147108_a(null);
        }
    }

    /** A left click presses the button under the cursor. */
    protected void func_73864_a(final int x, final int y, final int button) {
        if (button == 0) {
            for (GuiButton b : new ArrayList<>(field_146292_n)) {
                if (b.func_146116_c(field_146297_k, x, y)) {
                    func_146284_a(b);
                }
            }
        }
    }

    protected void func_146273_a(final int x, final int y, final int button, final long time) {
    }

    protected void func_146286_b(final int x, final int y, final int button) {
    }

    protected void func_146284_a(final GuiButton button) {
    }

    /** Mouse input comes from LWJGL's Mouse, which needs a display; headless there is none. */
    public void func_146274_d() {
    }

    protected void drawHoveringText(final List<String> lines, final int x, final int y, final FontRenderer font) {
    }
}
