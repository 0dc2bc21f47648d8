/*
 * Builds a six-item, two-recipe plan as NBT and checks how PlanGraphModel places it in columns and
 * pixels, then opens GuiPlanGraph on the same plan to check its view after the first fit, a drag,
 * a resize and the R key. The view is read by reflection from GuiPlanGraph's private zoom, panX
 * and panY fields.
 */
package com.quavoro.aegraph.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavoro.aegraph.GameRunner;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.input.Keyboard;

/** Issue 5: the plan graph viewer's layout and input. */
@RunWith(GameRunner.class)
public class PlanGraphTest {

    /** Items 0 (target) to 5; recipe 0: 1 + 2 make 0 and 3, recipe 1: 4 makes 1; 5 is on no recipe. */
    static NBTTagCompound plan() {
        final NBTTagList items = new NBTTagList();
        // Each item is the same block with damage i, so the six stacks differ and list index i is
        // the item number the recipes use.
        for (int i = 0; i < 6; i++) {
            final NBTTagCompound item = new NBTTagCompound();
            item.func_74782_a("item", new ItemStack(Blocks.field_150348_b, 1, i).func_77955_b(new NBTTagCompound()));
            items.func_74742_a(item);
        }
        final NBTTagList recipes = new NBTTagList();
        recipes.func_74742_a(recipe(new int[]{1, 2}, new int[]{0, 3}));
        recipes.func_74742_a(recipe(new int[]{4}, new int[]{1}));
        final NBTTagCompound plan = new NBTTagCompound();
        plan.func_74768_a("target", 0);
        plan.func_74782_a("items", items);
        plan.func_74782_a("recipes", recipes);
        return plan;
    }

    /**
     * The first array lists the input item indices and the second the output indices, each with
     * amount 1; any further arrays are ignored.
     */
    static NBTTagCompound recipe(final int[]... inOut) {
        final NBTTagCompound rec = new NBTTagCompound();
        rec.func_74772_a("runs", 1);
        for (int side = 0; side < 2; side++) {
            final NBTTagList list = new NBTTagList();
            for (int i : inOut[side]) {
                final NBTTagCompound s = new NBTTagCompound();
                s.func_74768_a("i", i);
                s.func_74772_a("a", 1);
                list.func_74742_a(s);
            }
            rec.func_74782_a(side == 0 ? "in" : "out", list);
        }
        return rec;
    }

    @Test
    public void deeperRequirementsGoFurtherLeftAndEveryNodeFits() {
        final PlanGraphModel m = new PlanGraphModel(plan());
        // Columns 0 to 4 are all used, giving five widths; three rows come from column 0, which
        // holds items 0, 3 and 5.
        assertEquals(5 * PlanGraphModel.COL_W, m.graphW);
        assertEquals(3 * PlanGraphModel.ROW_H, m.graphH);
        // Traced: target 0 and its coproduct 3 sit in column 0, recipe 0 in column 1, its inputs 1
        // and 2 in column 2, recipe 1 in column 3, and its input 4 in column 4. Item 5 is on no
        // recipe and stays in column 0.
        final int[] columns = {0, 2, 2, 0, 4, 0, 1, 3}; // items, then recipes
        for (int k = 0; k < 8; k++) {
            final PlanGraphModel.Node n = m.nodes.get(k);
            assertEquals(columns[k], n.column);
            // Columns run right to left: column 0 is at 4 * COL_W + 27 and column 4 at x = 27.
            assertEquals((4 - n.column) * PlanGraphModel.COL_W + 27, n.x);
            assertTrue(n.y >= 0 && n.y + PlanGraphModel.NODE <= m.graphH);
        }
        // the column of recipe 0 (one node) is centred on the tallest column's three rows
        assertArrayEquals(new int[]{1, 249, 37}, m.position(true, 0));
    }

    @Test
    public void dragPansAndRRefitsToTheScreen() throws Exception {
        final Minecraft mc = Minecraft.func_71410_x();
        final GuiPlanGraph gui = new GuiPlanGraph(plan());
        mc.func_147108_a(gui);
        // 370 x 102 on 427 x 240: zoom 407 / 370
        final double zoom = 407.0 / 370;
        // With zoom 1.1 the scaled height is 112.2, so panY = 38 + (180 - 112.2) / 2 = 71.9.
        final double[] fitted = {zoom, 10, 38 + (180 - 102 * zoom) / 2};
        assertView(gui, fitted);

        // A press at (100, 100) followed by moves to (130, 90) and then (140, 95) shifts the pan
        // by +40 and -5 in total, because the release with button -1 does not end the drag.
        gui.func_73864_a(100, 100, 0);
        gui.func_146273_a(130, 90, 0, 0L);
        gui.func_146286_b(130, 90, -1); // button -1: no release
        gui.func_146273_a(140, 95, 0, 0L);
        final double[] dragged = {zoom, 50, fitted[2] - 5};
        assertView(gui, dragged);
        // After the real release, later mouse moves leave the view unchanged.
        gui.func_146286_b(140, 95, 0);
        gui.func_146273_a(200, 200, 0, 0L);
        assertView(gui, dragged);
        // a new size keeps the view until R fits it again
        gui.func_146280_a(mc, 300, 200);
        assertView(gui, dragged);
        gui.func_73869_a('r', Keyboard.KEY_R);
        // At 300 x 200 the usable space is 280 x 140, so panY = 38 + (140 - 77.2) / 2, about 69.4.
        final double small = 280.0 / 370;
        assertView(gui, new double[]{small, 10, 38 + (140 - 102 * small) / 2});
        // The screen is closed so the client does not keep it open after this test.
        mc.func_147108_a(null);
    }

    /**
     * The field name is the failure message, and values may differ by at most 1e-9.
     */
    private static void assertView(final GuiPlanGraph gui, final double[] view) throws Exception {
        final String[] names = {"zoom", "panX", "panY"};
        for (int k = 0; k < 3; k++) {
            final Field f = GuiPlanGraph.class.getDeclaredField(names[k]);
            f.setAccessible(true);
            assertEquals(names[k], view[k], f.getDouble(gui), 1e-9);
        }
    }
}
