/*
 * Shows a snapshot of one bus's state, held as an NBT compound: a status line, a grid of up to
 * three rows of export items, one line per running, queued and deliver request, and an optional
 * problem line. A new snapshot comes in through update once the caller has matched it with isFor
 * against the tile's x, y, z and side, and update then relabels the button. Both the button click
 * and the periodic poll go through send, which carries that same position plus an exclusive value.
 * The init method sets left and top, and every draw call positions itself from them.
 */
package com.quavoro.aegraph.client;

import com.quavoro.aegraph.network.AEGraphNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.StatCollector;

import org.lwjgl.opengl.GL11;

/**
 * The Remote Bus GUI: a read-only view of one Remote Bus's exports and its
 * demand requests. The one button asks the server to toggle the bus's
 * `exclusive` flag.
 *
 * The tile is addressed by world position. While the screen is open it
 * re-requests the current state every 20 ticks; the latest one is handed in
 * via `update`.
 */
public class GuiRemoteBus extends GuiScreen {

    /**
     * Panel size in pixels; COLS is the number of 18-pixel export slots per row, so 13 slots use
     * 234 of the 240 pixels inside the 8-pixel side margins.
     */
    private static final int W = 256;
    private static final int H = 222;
    private static final int COLS = 13;

    /**
     * ARGB colours with full alpha, used for plain text, the ok and failed status, and the problem
     * line.
     */
    private static final int TEXT = 0xff404040;
    private static final int GOOD = 0xff1e6e1e;
    private static final int BAD = 0xffa01818;
    private static final int WARN = 0xff8a4b00;

    /**
     * Replaced whole by update; drawing reads it fresh every frame, so nothing derived from it is
     * cached.
     */
    private NBTTagCompound state;
    private GuiButton exclusiveButton;

    private int left;
    private int top;
    /**
     * Counts tick calls since the screen was built and drives the 20-tick poll; init does not
     * reset it.
     */
    private int ticks;

    public GuiRemoteBus(NBTTagCompound state) {
        this.state = state;
    }

    /** True if the given state snapshot is for this GUI's tile. */
    boolean isFor(NBTTagCompound other) {
        // A snapshot matches only when all three coordinates and the side agree; side is read as a
        // byte, the same way send writes it.
        return other.func_74762_e("x") == state.func_74762_e("x")
            && other.func_74762_e("y") == state.func_74762_e("y")
            && other.func_74762_e("z") == state.func_74762_e("z")
            && other.func_74771_c("side") == state.func_74771_c("side");
    }

    /**
     * Swaps in the snapshot and relabels the button, so the label follows the server's flag rather
     * than the last click.
     */
    void update(NBTTagCompound newState) {
        this.state = newState;
        updateButton();
    }

    @Override
    public void func_73866_w_() {
        // Centres the panel; every later coordinate is offset from left and top.
        left = (this.field_146294_l - W) / 2;
        top = (this.field_146295_m - H) / 2;
        // Clearing first keeps exactly one button if init runs again.
        this.field_146292_n.clear();

        exclusiveButton = new GuiButton(0, left + 8, top + 34, W - 16, 20, "");
        this.field_146292_n.add(exclusiveButton);
        updateButton();
    }

    private void updateButton() {
        // update can arrive before init has created the button, so this returns early then.
        if (exclusiveButton == null) return;
        exclusiveButton.field_146126_j = StatCollector.func_74838_a(
            state.func_74767_n("exclusive") ? "aegraph.remote.gui.exclusiveOn" : "aegraph.remote.gui.exclusiveOff");
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // The shown state is not changed here; the label only flips when the next snapshot reaches
        // update.
        if (button == exclusiveButton) {
            // Ask for the opposite of the currently shown flag.
            send(state.func_74767_n("exclusive") ? 0 : 1);
        }
    }

    /**
     * exclusive is 1 or 0 from a click and -1 from the poll, so one message both changes the flag
     * and, per the class comment, requests fresh state.
     */
    private void send(int exclusive) {
        AEGraphNetwork.sendRemoteBusSetting(
            state.func_74762_e("x"), state.func_74762_e("y"), state.func_74762_e("z"),
            state.func_74771_c("side"), exclusive);
    }

    @Override
    public void func_73876_c() {
        // Poll the server for fresh state every 20 ticks.
        if (++ticks % 20 == 0) {
            // The first poll goes out on the 20th tick, not when the screen opens.
            send(-1);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Background and panel come first so text, slots and buttons land on top of them.
        func_146276_q_();
        drawPanel(left, top, W, H);

        field_146289_q.func_78276_b(StatCollector.func_74838_a("aegraph.remote.gui.title"),
            left + 8, top + 7, TEXT);

        // Status line: good colour when ok, bad colour otherwise.
        boolean ok = "aegraph.remote.state.ok".equals(state.func_74779_i("state"));
        // The state value is itself a translation key, formatted with stateArg; ok compares that
        // raw key, not the translated text.
        drawWrapped(StatCollector.func_74837_a(state.func_74779_i("state"),
            state.func_74779_i("stateArg")),
            left + 8, top + 19, ok ? GOOD : BAD, 1);

        // Buttons are drawn after the status line but before slots and tooltips, so a tooltip
        // covers them.
        super.func_73863_a(mouseX, mouseY, partialTicks);

        int y = top + 60;
        NBTTagList exports = state.func_150295_c("exports", 10);
        field_146289_q.func_78276_b(
            StatCollector.func_74837_a("aegraph.remote.gui.exports", exports.func_74745_c()),
            left + 8, y, TEXT);
        y += 11;

        List<String> tooltip = new ArrayList<>();
        // Rows needed for all exports, rounded up and capped at 3: 14 exports give (14+12)/13 = 2
        // rows, 50 give 4, which is capped to 3.
        int rows = Math.min(3, (exports.func_74745_c() + COLS - 1) / COLS);
        // At least one empty row of slots is drawn even when there are no exports.
        for (int k = 0; k < Math.max(1, rows) * COLS; k++) {
            drawSlot(left + 8 + k % COLS * 18, y + k / COLS * 18);
        }
        // Item icons need GUI item lighting and the depth test; both are turned off again
        // afterwards so later flat text and rectangles draw normally.
        GL11.glPushMatrix();
        RenderHelper.func_74520_c();
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // Only the first rows*COLS entries, at most 39, are drawn; a stack that fails to load
        // skips its slot, leaving a gap instead of shifting later items.
        for (int k = 0; k < exports.func_74745_c() && k < rows * COLS; k++) {
            NBTTagCompound e = exports.func_150305_b(k);
            ItemStack stack = ItemStack.func_77949_a(e.func_74775_l("item"));
            if (stack == null) continue;
            // Icons sit one pixel inside the 18-pixel slot frame, and the hover test covers the
            // 16-pixel icon area.
            int ix = left + 9 + k % COLS * 18;
            int iy = y + 1 + k / COLS * 18;
            field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), stack, ix, iy);
            if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) {
                tooltip.add(stack.func_82833_r());
                tooltip.add(StatCollector.func_74837_a("aegraph.remote.gui.perRun",
                    e.func_74763_f("amount")));
            }
        }
        RenderHelper.func_74518_a();
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glPopMatrix();
        // Counts the hidden exports, e.g. 45 exports show 39 and "+6"; the extra 10 pixels push
        // the requests section down.
        if (exports.func_74745_c() > rows * COLS) {
            field_146289_q.func_78276_b("+" + (exports.func_74745_c() - rows * COLS), left + 8, y + rows * 18 + 2, TEXT);
            y += 10;
        }
        // Skips past the slot grid, at least one row, plus a 5-pixel gap.
        y += Math.max(1, rows) * 18 + 5;

        // One line per running, queued and deliver record.
        field_146289_q.func_78276_b(StatCollector.func_74838_a("aegraph.remote.gui.requests"),
            left + 8, y, TEXT);
        y += 11;
        List<String> lines = new ArrayList<>();
        NBTTagList running = state.func_150295_c("running", 10);
        for (int k = 0; k < running.func_74745_c(); k++) {
            NBTTagCompound r = running.func_150305_b(k);
            lines.add(StatCollector.func_74837_a("aegraph.remote.gui.running",
                r.func_74763_f("delivered"), r.func_74763_f("amount"), name(r)));
        }
        NBTTagList queued = state.func_150295_c("queued", 10);
        for (int k = 0; k < queued.func_74745_c(); k++) {
            NBTTagCompound q = queued.func_150305_b(k);
            lines.add(StatCollector.func_74837_a("aegraph.remote.gui.queued",
                q.func_74763_f("amount"), name(q)));
        }
        NBTTagList deliver = state.func_150295_c("deliver", 10);
        for (int k = 0; k < deliver.func_74745_c(); k++) {
            NBTTagCompound d = deliver.func_150305_b(k);
            lines.add(StatCollector.func_74837_a("aegraph.remote.gui.deliver",
                d.func_74763_f("amount"), name(d)));
        }
        if (lines.isEmpty()) {
            lines.add(StatCollector.func_74838_a("aegraph.remote.gui.idle"));
        }
        // How many 10-pixel lines fit between y and the problem line at H-22.
        int maxLines = (top + H - 22 - y) / 10;
        for (int k = 0; k < lines.size() && k < maxLines; k++) {
            // On overflow the last visible line becomes a count that includes itself: with 8 lines
            // and room for 5, four lines show and then "... (+4)".
            String line = (k == maxLines - 1 && lines.size() > maxLines)
                ? "... (+" + (lines.size() - k) + ")" : lines.get(k);
            // Each line is cut to the panel's inner width instead of wrapping, so one request
            // never takes two lines.
            field_146289_q.func_78276_b(field_146289_q.func_78269_a(line, W - 16),
                left + 8, y, TEXT);
            y += 10;
        }

        // Last problem, in the warning colour.
        if (state.func_74764_b("problem")) {
            // At most two wrapped lines at a fixed spot, which is where the request list stops.
            drawWrapped(StatCollector.func_74837_a(state.func_74779_i("problem"),
                state.func_74779_i("problemArg")), left + 8, top + H - 22, WARN, 2);
        }

        // Button help tooltip when hovered.
        if (mouseX >= exclusiveButton.field_146128_h && mouseX < exclusiveButton.field_146128_h + exclusiveButton.field_146120_f
            && mouseY >= exclusiveButton.field_146129_i && mouseY < exclusiveButton.field_146129_i + 20) {
            // The regex matches a literal backslash followed by n in the translated text, so one
            // entry can hold several tooltip lines.
            for (String line : StatCollector.func_74838_a("aegraph.remote.gui.exclusiveHelp").split("\\\\n")) {
                tooltip.add(line);
            }
        }
        // Drawn last so the tooltip sits above everything else.
        if (!tooltip.isEmpty()) {
            drawHoveringText(tooltip, mouseX, mouseY, field_146289_q);
        }
    }

    /**
     * Layered rectangles: a black outline with clipped corners, a dark bottom-right shade, a white
     * top-left highlight, the grey face, then two grey patches where the bevel edges meet.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        func_73734_a(x + 1, y, x + w - 1, y + h, 0xff000000);
        func_73734_a(x, y + 1, x + w, y + h - 1, 0xff000000);
        func_73734_a(x + 1, y + 1, x + w - 1, y + h - 1, 0xff555555);
        func_73734_a(x + 1, y + 1, x + w - 3, y + h - 3, 0xffffffff);
        func_73734_a(x + 3, y + 3, x + w - 3, y + h - 3, 0xffc6c6c6);
        func_73734_a(x + w - 3, y + 1, x + w - 1, y + 3, 0xffc6c6c6);
        func_73734_a(x + 1, y + h - 3, x + 3, y + h - 1, 0xffc6c6c6);
    }

    /**
     * An 18-pixel slot: the white fill stays visible on the bottom and right edges, the dark one
     * on the top and left, and the inside is grey.
     */
    private static void drawSlot(int x, int y) {
        func_73734_a(x, y, x + 18, y + 18, 0xffffffff);
        func_73734_a(x, y, x + 17, y + 17, 0xff373737);
        func_73734_a(x + 1, y + 1, x + 17, y + 17, 0xff8b8b8b);
    }

    /**
     * Wraps to the inner width and draws at most maxLines lines; the rest is dropped.
     */
    private void drawWrapped(String text, int x, int y, int color, int maxLines) {
        List<String> lines = field_146289_q.func_78271_c(text, W - 16);
        for (int k = 0; k < lines.size() && k < maxLines; k++) {
            field_146289_q.func_78276_b(lines.get(k), x, y + k * 10, color);
        }
    }

    /**
     * "?" marks a request whose item tag does not load.
     */
    private static String name(NBTTagCompound tag) {
        ItemStack stack = ItemStack.func_77949_a(tag.func_74775_l("item"));
        return stack == null ? "?" : stack.func_82833_r();
    }
}
