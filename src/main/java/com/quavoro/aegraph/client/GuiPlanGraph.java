/*
 * Shows a crafting plan, read from an NBT compound, as a graph that can be panned and zoomed. The
 * constructor copies the node lists and graph bounds out of a PlanGraphModel, and func_73866_w_
 * fits the view to them once. The mouse and key handlers then change panX, panY and zoom. The draw
 * method applies these as one GL translate and scale, so edges and nodes are drawn in graph units,
 * then draws the header, legend and tooltip unscaled on top. nodeAt and the wheel handler invert
 * that same mapping, screen = pan + graph × zoom, so all three must stay consistent.
 */
package com.quavoro.aegraph.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.resources.I18n;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * A zoomable, draggable graph viewer for a crafting/processing plan. Nodes are items and the
 * crafting/processing recipes that consume them; the edges run from each input item into its recipe
 * and from the recipe out to each output item. Amounts are shown on each node and in the hover
 * tooltip.
 */
public class GuiPlanGraph extends GuiScreen {

	/**
	 * Side of a node box in graph units. Hit tests, edge endpoints, item offsets and labels are
	 * all placed relative to a node's x and y by this size.
	 */
	private static final int NODE = 20;
	/**
	 * Height in screen pixels of the top bar. Fitting leaves it free, and nodeAt ignores points
	 * inside it.
	 */
	private static final int HEADER = 30;

	/**
	 * Colors are RGB without alpha. Box fills OR in 0xFF000000, while the Tessellator calls pass
	 * alpha separately.
	 */
	private static final int C_INPUT = 0x5A7FA8;
	private static final int C_OUTPUT = 0x5FB86A;
	private static final int C_LOOP = 0xE39B3B;
	private static final int C_TARGET = 0xF2C94C;
	private static final int C_RAW = 0x4FA3E0;
	private static final int C_MISSING = 0xE05050;
	private static final int C_SURPLUS = 0x7BD88F;
	private static final int C_ITEM = 0x8A8F98;
    private static final int C_RECIPE = 0xA87BE0;

	/**
	 * Kept so the header, target labels and tooltips can read keys such as "amount", "fallback"
	 * and "stockItems" at draw time.
	 */
	private final NBTTagCompound data;
	private final List<PlanGraphModel.Node> nodes;
	/**
	 * Indexed by element 0 of each recipe's in and out entries; element 1 is the per-run amount
	 * shown in the tooltip.
	 */
	private final List<PlanGraphModel.Node> itemNodes;
	private final List<PlanGraphModel.Node> recipeNodes;
	private final PlanGraphModel.Node targetNode;
	/**
	 * Graph-space extent of the layout, read only when fitting the view.
	 */
	private final int graphW;
	private final int graphH;

	private double panX;
	private double panY;
	private double zoom = 1.0;
	private int dragX;
	private int dragY;
	private boolean dragging;
	/**
	 * Makes the fit run once, so later calls to func_73866_w_ keep the user's pan and zoom until R
	 * clears it.
	 */
	private boolean fitted;

	public GuiPlanGraph(NBTTagCompound data) {
		PlanGraphModel model = new PlanGraphModel(data);
		this.data = data;
		this.nodes = model.nodes;
		this.itemNodes = model.itemNodes;
		this.recipeNodes = model.recipeNodes;
		this.targetNode = model.targetNode;
		this.graphW = model.graphW;
		this.graphH = model.graphH;
	}

	@Override
	public void func_73866_w_() {
		if (!fitted) {
			// field_146294_l and field_146295_m serve as screen width and height. Math.max(1, …)
			// avoids dividing by zero on an empty graph. Example: a 400×300 screen and a 500×200
			// graph give min(380/500, 240/200) = 0.76, which is kept by the [0.3, 1.5] clamp.
			double fit = Math.min((field_146294_l - 20.0) / Math.max(1, graphW),
					(field_146295_m - HEADER - 30.0) / Math.max(1, graphH));
			zoom = Math.max(0.3, Math.min(1.5, fit));
			// Centers horizontally; in the example panX = (400 − 380) / 2 = 10. Vertically the
			// graph starts 8 below the header, plus half of any spare height: 38 + (240 − 152) / 2
			// = 82.
			panX = (field_146294_l - graphW * zoom) / 2.0;
			panY = (HEADER + 8) + Math.max(0.0, ((field_146295_m - HEADER - 30) - graphH * zoom) / 2.0);
			fitted = true;
		}
	}

	@Override
	public boolean func_73868_f() {
		return false;
	}

	@Override
	protected void func_73869_a(char typedChar, int key) {
		// R refits the view and is not passed on to the superclass; every other key goes to super.
		if (key == Keyboard.KEY_R) {
			fitted = false;
			func_73866_w_();
			return;
		}
        super.func_73869_a(typedChar, key);
	}

	@Override
	protected void func_73864_a(int x, int y, int button) {
        super.func_73864_a(x, y, button);
		// Any button starts a drag anchored at the press position.
		dragging = true;
		dragX = x;
		dragY = y;
	}

	@Override
	protected void func_146273_a(int x, int y, int button, long time) {
		if (!dragging) return;
		// The screen-pixel delta goes straight into pan, so the graph follows the cursor 1:1 at
		// any zoom. The anchor is moved so each call adds only the new motion.
		panX += x - dragX;
		panY += y - dragY;
		dragX = x;
		dragY = y;
	}

	@Override
	protected void func_146286_b(int x, int y, int button) {
        super.func_146286_b(x, y, button);
		// Only non-negative button values end a drag.
		if (button >= 0) dragging = false;
	}

	@Override
	public void func_146274_d() {
        super.func_146274_d();
		int wheel = Mouse.getEventDWheel();
		if (wheel == 0) return;
		// Mouse event coordinates start at the bottom-left in display pixels. They are scaled to
		// GUI units and y is flipped, so they match the pan coordinates.
		int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
		int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
		// Each wheel event scales zoom by 15%, clamped to [0.15, 4.0]. This range is wider than
		// the [0.3, 1.5] used by fitting.
		double factor = wheel > 0 ? 1.15 : 1 / 1.15;
		double newZoom = Math.max(0.15, Math.min(4.0, zoom * factor));
        // Keeps the graph point under the cursor fixed. Example: mx = 200, panX = 100 and zoom
        // going from 1 to 1.15 give panX = 200 − 100 × 1.15 = 85, and graph x 100 still lands at
        // 85 + 115 = 200.
        panX = mx - (mx - panX) * newZoom / zoom;
        panY = my - (my - panY) * newZoom / zoom;
		zoom = newZoom;
	}

	@Override
	public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
		func_73734_a(0, 0, field_146294_l, field_146295_m, 0xE0101318);

		// The transform covers only edges and nodes; it is popped before the overlays, so the
		// header, legend and tooltip stay at screen scale.
		GL11.glPushMatrix();
		GL11.glTranslated(panX, panY, 0.0);
		GL11.glScaled(zoom, zoom, 1.0);
		drawEdges();
		drawNodes();
		GL11.glPopMatrix();
		// Clears depth left by the graph pass so it cannot hide the header, legend or tooltip
		// drawn next.
		GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);

		PlanGraphModel.Node hovered = nodeAt(mouseX, mouseY);
		drawHeader();
		drawLegend();
		if (hovered != null) drawTooltip(hovered, mouseX, mouseY);
		super.func_73863_a(mouseX, mouseY, partialTicks);
	}

	private PlanGraphModel.Node nodeAt(int mouseX, int mouseY) {
		// Nodes panned under the header cannot be hovered there.
		if (mouseY < HEADER) return null;
		double gx = (mouseX - panX) / zoom;
		double gy = (mouseY - panY) / zoom;
		// The 2-unit margin matches the outer border drawn by drawNodes. When nodes overlap, the
		// first in list order wins.
		for (PlanGraphModel.Node n : nodes)
			if (gx >= n.x - 2 && gx <= n.x + NODE + 2 && gy >= n.y - 2 && gy <= n.y + NODE + 2) return n;
		return null;
	}

    /** Curved links in graph coordinates; backward links loop underneath the nodes. */
	private void drawEdges() {
		// Texturing is off so the line strips come out as plain color. Line width grows with zoom
		// but never drops below 1.
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		OpenGlHelper.func_148821_a(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
		GL11.glEnable(GL11.GL_LINE_SMOOTH);
		GL11.glLineWidth((float) Math.max(1.0, 1.6 * zoom));
		Tessellator t = Tessellator.field_78398_a;
		for (PlanGraphModel.Node r : recipeNodes) {
			// Inputs run item→recipe in blue and outputs run recipe→item in green; edge() replaces
			// either color with C_LOOP when the link does not go rightward.
			for (long[] e : r.in) edge(t, itemNodes.get((int) e[0]), r, C_INPUT);
			for (long[] e : r.out) edge(t, r, itemNodes.get((int) e[0]), C_OUTPUT);
		}
		GL11.glDisable(GL11.GL_LINE_SMOOTH);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

    /** Forward edges are S-shaped curves between node sides; backward edges use the loop color. */
	private void edge(Tessellator t, PlanGraphModel.Node from, PlanGraphModel.Node to, int color) {
		// Links attach at the vertical center of each node.
		double y1 = from.y + NODE / 2.0;
		double y2 = to.y + NODE / 2.0;
		t.func_78371_b(GL11.GL_LINE_STRIP);
		if (from.x < to.x) {
			t.func_78384_a(color, 200);
			// Leaves the source's right side and enters the target's left side with a 1-unit gap.
			// Both inner control points sit at mid x and use the end y values, so the curve is
			// horizontal at both ends. It is traced with 13 points.
			double x1 = from.x + NODE + 1;
			double x2 = to.x - 1;
			double mid = (x1 + x2) / 2.0;
			for (int s = 0; s <= 12; s++) {
				double u = s / 12.0;
				double x = cubic(x1, mid, mid, x2, u);
				double y = cubic(y1, y1, y2, y2, u);
				t.func_78377_a(x, y, 0.0);
			}
		} else {
			// Target is at or left of the source: route the link below both nodes
			// so it is distinguishable from ordinary forward edges.
			t.func_78384_a(C_LOOP, 220);
			double x1 = from.x + NODE / 2.0;
			double x2 = to.x + NODE / 2.0;
			// Dips below the lower node by NODE + 10, plus 15% of the horizontal span. Example:
			// centers at y 50 and 110, 200 apart in x, give a drop of 110 + 30 + 30 = 170. The
			// loop starts and ends just under each node's bottom edge and is traced with 21
			// points.
			double drop = Math.max(y1, y2) + NODE + 10 + Math.abs(x1 - x2) * 0.15;
			for (int s = 0; s <= 20; s++) {
				double u = s / 20.0;
				double x = cubic(x1, x1, x2, x2, u);
				double y = cubic(from.y + NODE + 1.0, drop, drop, to.y + NODE + 1.0, u);
				t.func_78377_a(x, y, 0.0);
			}
		}
		t.func_78381_a();
	}

	/**
	 * Cubic Bézier in Bernstein form: u = 0 returns a and u = 1 returns d.
	 */
	private static double cubic(double a, double b, double c, double d, double u) {
		double v = 1.0 - u;
		return v * v * v * a + 3.0 * v * v * u * b + 3.0 * v * u * u * c + u * u * u * d;
	}

	/** Draws node boxes and the 16x item, then the scaled-down count/status text. */
    private void drawNodes() {
		for (PlanGraphModel.Node n : nodes) {
			int color = n.recipe ? C_RECIPE : itemColor(n);
			// A category-colored outer frame with a darker fill inset by 1 unit, so a 1-unit
			// colored border remains.
			func_73734_a(n.x - 2, n.y - 2, n.x + NODE + 2, n.y + NODE + 2, 0xFF000000 | color);
			func_73734_a(n.x - 1, n.y - 1, n.x + NODE + 1, n.y + NODE + 1,
					n.recipe ? 0xFF2A2140 : 0xFF1C2028);
			// A negative remaining value hides the bar, and runs > 0 prevents division by zero.
			// Example: runs 10 and remaining 4 give round(22 × 6 / 10) = 13 of 22 units filled.
			if (n.recipe && n.remaining >= 0 && n.runs > 0) {
				int done = (int) Math.round((NODE + 2) * (n.runs - n.remaining) / (double) n.runs);
				func_73734_a(n.x - 1, n.y + NODE + 3, n.x - 1 + done, n.y + NODE + 5, 0xFF7BD88F);
			}
		}

		RenderHelper.func_74520_c();
		GL11.glEnable(GL12.GL_RESCALE_NORMAL);
		// Items are drawn in a second pass with item lighting enabled. The offset of 2 centers a
		// 16-unit item in the 20-unit box.
		for (PlanGraphModel.Node n : nodes) {
			if (n.stack == null) continue;
			try {
				field_146296_j.func_82406_b(field_146289_q, field_146297_k.func_110434_K(), n.stack, n.x + 2, n.y + 2);
			} catch (Throwable ignored) {
				// Defensive: mod items that throw during stack rendering must not take down the GUI.
			}
		}
		GL11.glDisable(GL12.GL_RESCALE_NORMAL);
		RenderHelper.func_74518_a();
		GL11.glDisable(GL11.GL_LIGHTING);
		GL11.glDisable(GL11.GL_DEPTH_TEST);

		// The third pass draws text with depth testing off, so labels show over items and boxes.
		for (PlanGraphModel.Node n : nodes) {
			String label;
			int color;
			// Label precedence: recipe run count, then the target's requested amount, then
			// missing, taken, surplus, and finally produced. This mirrors itemColor, except that
			// the surplus label appears even when some of the item is consumed.
			if (n.recipe) {
				label = "×" + fmt(n.runs);
				color = 0xD9C2FF;
			} else if (n == targetNode) {
				label = fmtAmount(n, data.func_74763_f("amount"));
				color = C_TARGET;
			} else if (n.missing > 0) {
				label = "!" + fmtAmount(n, n.missing);
				color = C_MISSING;
			} else if (n.take > 0) {
				label = "-" + fmtAmount(n, n.take);
				color = C_RAW;
			} else if (surplus(n) > 0) {
				label = "+" + fmtAmount(n, surplus(n));
				color = C_SURPLUS;
			} else {
				label = fmtAmount(n, n.produced);
				color = 0xC8CCD2;
			}
			// Recipe labels move down 2 units when the progress bar sits under the box.
			drawSmallCentered(label, n.x + NODE / 2, n.y + NODE + (n.recipe && n.remaining >= 0 ? 6 : 4), color);
		}
		GL11.glEnable(GL11.GL_DEPTH_TEST);
	}

	private int itemColor(PlanGraphModel.Node n) {
		if (n == targetNode) return C_TARGET;
		if (n.missing > 0) return C_MISSING;
		if (n.take > 0) return C_RAW;
		if (surplus(n) > 0 && n.consumed == 0) return C_SURPLUS;
		return C_ITEM;
	}

	/** Amount available (taken, missing and produced) beyond what the plan consumes. */
	private static long surplus(PlanGraphModel.Node n) {
		// Example: take 5, missing 0, produced 64 and consumed 60 give a surplus of 9.
		return n.take + n.missing + n.produced - n.consumed;
	}

	private void drawSmallCentered(String text, int cx, int y, int color) {
		GL11.glPushMatrix();
		GL11.glTranslated(cx, y, 0.0);
		GL11.glScaled(0.6, 0.6, 1.0);
		// Inside the 0.6 scale, half the unscaled text width is still half the drawn width, so the
		// text is centered on cx.
		field_146289_q.func_78261_a(text, -field_146289_q.func_78256_a(text) / 2, 0, color);
		GL11.glPopMatrix();
	}

	private void drawHeader() {
		func_73734_a(0, 0, field_146294_l, HEADER, 0xF0181C24);
		func_73734_a(0, HEADER, field_146294_l, HEADER + 1, 0xFF3A4150);
		String title = I18n.func_135052_a("aegraph.gui.title");
		if (targetNode != null && targetNode.stack != null)
			title += ": " + targetNode.stack.func_82833_r() + " ×" + fmtAmount(targetNode, data.func_74763_f("amount"));
		// A fallback notice outranks preview, and preview outranks running. The fallback key's
		// stored string is itself a translation key, filled in with fallbackArg.
		if (data.func_74764_b("fallback"))
			title += "  " + EnumChatFormatting.RED + I18n.func_135052_a("aegraph.gui.fallback",
					I18n.func_135052_a(data.func_74779_i("fallback"),
							data.func_74779_i("fallbackArg")));
		else if (data.func_74767_n("preview")) title += "  " + EnumChatFormatting.YELLOW + I18n.func_135052_a("aegraph.gui.preview");
		else if (data.func_74767_n("running")) title += "  " + EnumChatFormatting.GREEN + I18n.func_135052_a("aegraph.gui.running");
		field_146289_q.func_78261_a(title, 6, 5, 0xFFFFFF);

		long runs = 0;
		// Total runs across all recipe nodes, shown in the stats line.
		for (PlanGraphModel.Node r : recipeNodes) runs += r.runs;
		String stats = I18n.func_135052_a("aegraph.gui.stats", fmt(data.func_74763_f("takeItems")),
				fmtFluid(data.func_74763_f("takeFluid")), recipeNodes.size(), fmt(runs));
		// The stock section appears only when the stockItems key is present.
		if (data.func_74764_b("stockItems")) {
			stats += "   " + EnumChatFormatting.GRAY + I18n.func_135052_a("aegraph.gui.stock",
					fmt(data.func_74763_f("stockItems")), fmtFluid(data.func_74763_f("stockFluid")))
					+ (data.func_74767_n("stockMissing") ? " " + I18n.func_135052_a("aegraph.gui.stockMissing") : "");
		}
		if (data.func_74767_n("missing")) stats += "   " + EnumChatFormatting.RED
				+ I18n.func_135052_a("aegraph.gui.missing");
		field_146289_q.func_78261_a(stats, 6, 17, 0xB8C0CC);
	}

	private void drawLegend() {
		int y = field_146295_m - 12;
		func_73734_a(0, y - 3, field_146294_l, field_146295_m, 0xE0181C24);
		int x = 6;
		x = legend(x, y, C_TARGET, "aegraph.gui.legend.target");
		x = legend(x, y, C_RAW, "aegraph.gui.legend.raw");
		x = legend(x, y, C_RECIPE, "aegraph.gui.legend.pattern");
		x = legend(x, y, C_SURPLUS, "aegraph.gui.legend.surplus");
		x = legend(x, y, C_MISSING, "aegraph.gui.legend.missing");
		x = legend(x, y, C_LOOP, "aegraph.gui.legend.loop");
		String help = I18n.func_135052_a("aegraph.gui.help");
		// Right-aligned, but never placed closer than 10 pixels after the last legend entry.
		field_146289_q.func_78276_b(help, Math.max(x + 10, field_146294_l - field_146289_q.func_78256_a(help) - 6), y, 0x8A93A0);
	}

	private int legend(int x, int y, int color, String key) {
		func_73734_a(x, y + 1, x + 7, y + 8, 0xFF000000 | color);
		String text = I18n.func_135052_a(key);
		field_146289_q.func_78276_b(text, x + 10, y, 0xC8CCD2);
		// Next x = swatch 7 + gap 3 + text width + 10 spacing.
		return x + 10 + field_146289_q.func_78256_a(text) + 10;
	}

    /** Hover details for a substitution recipe, a regular recipe or an item node. */
	private void drawTooltip(PlanGraphModel.Node n, int mouseX, int mouseY) {
		List<String> lines = new ArrayList<>();
		// Substitution recipes list only their inputs by name, with no amounts or outputs.
		if (n.recipe && n.substitution) {
			lines.add(EnumChatFormatting.LIGHT_PURPLE + I18n.func_135052_a("aegraph.gui.substitution"));
			for (long[] e : n.in) lines.add("  " + name(itemNodes.get((int) e[0])));
			lines.add(I18n.func_135052_a("aegraph.gui.runs", fmt(n.runs)));
		} else if (n.recipe) {
			lines.add(EnumChatFormatting.LIGHT_PURPLE + I18n.func_135052_a(
					n.crafting ? "aegraph.gui.craftPattern" : "aegraph.gui.processPattern")
					+ (n.stack != null ? ": " + n.stack.func_82833_r() : ""));
			lines.add(I18n.func_135052_a("aegraph.gui.runs", fmt(n.runs)));
			if (n.remaining >= 0) lines.add(EnumChatFormatting.GREEN
					+ I18n.func_135052_a("aegraph.gui.remaining", fmt(n.remaining)));
			lines.add(EnumChatFormatting.GRAY + I18n.func_135052_a("aegraph.gui.perRunIn"));
			for (long[] e : n.in)
                lines.add("  " + fmtAmount(itemNodes.get((int) e[0]), e[1]) + "  " + name(itemNodes.get((int) e[0])));
			lines.add(EnumChatFormatting.GRAY + I18n.func_135052_a("aegraph.gui.perRunOut"));
			for (long[] e : n.out)
                lines.add("  " + fmtAmount(itemNodes.get((int) e[0]), e[1]) + "  " + name(itemNodes.get((int) e[0])));
        } else {
			lines.add(name(n));
			if (n.any) lines.add(EnumChatFormatting.LIGHT_PURPLE + I18n.func_135052_a("aegraph.gui.any"));
			if (n == targetNode) lines.add(EnumChatFormatting.YELLOW
					+ I18n.func_135052_a("aegraph.gui.target", fmtAmount(n, data.func_74763_f("amount"))));
			if (n.take > 0) lines.add(EnumChatFormatting.AQUA + I18n.func_135052_a("aegraph.gui.take", fmtAmount(n, n.take)));
			if (n.missing > 0) lines.add(EnumChatFormatting.RED + I18n.func_135052_a("aegraph.gui.lack", fmtAmount(n, n.missing)));
			if (n.produced > 0) lines.add(I18n.func_135052_a("aegraph.gui.produced", fmtAmount(n, n.produced)));
			if (n.consumed > 0) lines.add(I18n.func_135052_a("aegraph.gui.consumed", fmtAmount(n, n.consumed)));
			long surplus = surplus(n);
			// The target's leftover is not reported as surplus.
			if (n != targetNode && surplus > 0) lines.add(EnumChatFormatting.GREEN
					+ I18n.func_135052_a("aegraph.gui.surplus", fmtAmount(n, surplus)));
		}
		drawHoveringText(lines, mouseX, mouseY, field_146289_q);
	}

	private static String name(PlanGraphModel.Node n) {
		// Without a stack the name is "?". If the display-name call throws, it falls back to
		// String.valueOf of func_77973_b.
		if (n.stack == null) return "?";
		try {
			return n.stack.func_82833_r();
		} catch (Throwable t) {
			return String.valueOf(n.stack.func_77973_b());
		}
	}

	private static String fmtAmount(PlanGraphModel.Node n, long amount) {
		// A null node formats as a plain count.
		return n != null && n.fluid ? fmtFluid(amount) : fmt(amount);
	}

	private static String fmtFluid(long mb) {
		// Example: 1500 gives "1.5 B", 2000 gives "2 B", and 999 stays "999 mB".
		if (mb < 1000) return mb + " mB";
		return trim(mb / 1000.0) + " B";
	}

	private static String fmt(long v) {
		// Values below 10000, negatives included, print in full. Example: 12345 gives "12.3k" and
		// 1500000 gives "1.5M".
		if (v < 10000) return Long.toString(v);
		if (v < 1000000) return trim(v / 1000.0) + "k";
		if (v < 1000000000) return trim(v / 1_000_000.0) + "M";
		return trim(v / 1_000_000_000.0) + "G";
	}

	private static String trim(double d) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the user's locale, and a
		// trailing ".0" is dropped.
		String s = String.format(Locale.ROOT, "%.1f", d);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
