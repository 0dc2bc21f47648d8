/*
 * Builds a two-kind graph from plan NBT: one node per entry in "items" and in "recipes", with each
 * recipe linked to its input and output items. The constructor loads and then lays out. Layout
 * gives each node a column by breadth-first distance from the target item and orders each column
 * with repeated barycentre sweeps. It then turns column and rank into pixel positions and sets
 * graphW and graphH. Node indices are their positions in the NBT lists, and position looks nodes
 * up by them.
 */
package com.quavoro.aegraph.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * The plan's node/edge graph in layout space: item nodes and recipe nodes,
 * laid out in columns by dependency depth (column 0 = the target item, drawn
 * rightmost; deeper requirements go leftwards), with barycentre sweeps to
 * keep related nodes aligned. Coordinates are unscaled pixels.
 */
final class PlanGraphModel {

    /**
     * Each node occupies a COL_W by ROW_H cell; NODE is the side of the square node drawn inside
     * it.
     */
    static final int COL_W = 74;
    static final int ROW_H = 34;
    static final int NODE = 20;

    final NBTTagCompound data;

    static final class Node {
        final boolean recipe;
        final int index;
        int column;
        /**
         * Sort key during layout; after each sortAndRank it equals the node's rank within its
         * column.
         */
        double order;
        int x, y; // layout-space top-left

        // item nodes
        ItemStack stack;
        boolean fluid, any;
        long take, missing, produced, consumed;
        // recipe nodes
        long runs;
        /**
         * -1 means the tag had no remaining value.
         */
        long remaining = -1;
        boolean crafting, substitution;
        /**
         * Each entry is {item index, amount}; readStacks drops out-of-range indices, so lookups
         * into itemNodes by e[0] stay in range.
         */
        final List<long[]> in = new ArrayList<>();
        final List<long[]> out = new ArrayList<>();

        /**
         * Each edge adds both ends, so an item that is both input and output of one recipe appears
         * twice and counts double in the barycentre.
         */
        final List<Node> neighbours = new ArrayList<>();

        Node(boolean recipe, int index) {
            this.recipe = recipe;
            this.index = index;
        }
    }

    final List<Node> nodes = new ArrayList<>();
    final List<Node> itemNodes = new ArrayList<>();
    final List<Node> recipeNodes = new ArrayList<>();
    Node targetNode;
    int graphW, graphH;

    PlanGraphModel(NBTTagCompound data) {
        this.data = data;
        load();
        layout();
    }

    private void load() {
        NBTTagList items = data.func_150295_c("items", 10);
        for (int i = 0; i < items.func_74745_c(); i++) {
            NBTTagCompound tag = items.func_150305_b(i);
            Node node = new Node(false, i);
            node.stack = ItemStack.func_77949_a(tag.func_74775_l("item"));
            node.fluid = tag.func_74767_n("fluid");
            node.any = tag.func_74767_n("any");
            node.take = tag.func_74763_f("take");
            node.missing = tag.func_74763_f("missing");
            node.produced = tag.func_74763_f("produced");
            node.consumed = tag.func_74763_f("consumed");
            itemNodes.add(node);
            nodes.add(node);
        }
        int target = data.func_74762_e("target");
        // An out-of-range target leaves targetNode null; layout then reaches nothing and puts
        // every node in column 0.
        targetNode = (target >= 0 && target < itemNodes.size()) ? itemNodes.get(target) : null;

        NBTTagList recipes = data.func_150295_c("recipes", 10);
        for (int r = 0; r < recipes.func_74745_c(); r++) {
            NBTTagCompound tag = recipes.func_150305_b(r);
            Node node = new Node(true, r);
            node.runs = tag.func_74763_f("runs");
            // A missing "remaining" keeps -1 instead of reading as 0.
            if (tag.func_74764_b("remaining")) node.remaining = tag.func_74763_f("remaining");
            node.crafting = tag.func_74767_n("crafting");
            node.substitution = tag.func_74767_n("substitution");
            readStacks(tag.func_150295_c("in", 10), node.in, itemNodes.size());
            readStacks(tag.func_150295_c("out", 10), node.out, itemNodes.size());
            if (tag.func_74764_b("icon")) {
                node.stack = ItemStack.func_77949_a(tag.func_74775_l("icon"));
            }
            // Without an icon the recipe borrows its first output's stack; it stays null if there
            // is no output.
            if (node.stack == null && !node.out.isEmpty()) {
                node.stack = itemNodes.get((int) node.out.get(0)[0]).stack;
            }
            // Edges: input item - recipe, recipe - output item.
            for (long[] e : node.in) link(node, itemNodes.get((int) e[0]));
            for (long[] e : node.out) link(node, itemNodes.get((int) e[0]));
            recipeNodes.add(node);
            nodes.add(node);
        }
    }

    private static void readStacks(NBTTagList list, List<long[]> into, int itemCount) {
        for (int k = 0; k < list.func_74745_c(); k++) {
            NBTTagCompound tag = list.func_150305_b(k);
            int i = tag.func_74762_e("i");
            // Entries that point outside the item list are dropped without notice.
            if (i < 0 || i >= itemCount) continue;
            into.add(new long[] {i, tag.func_74763_f("a")});
        }
    }

    private static void link(Node a, Node b) {
        a.neighbours.add(b);
        b.neighbours.add(a);
    }

    /** Column by depth from the target, barycentre ordering, centred stacking. */
    private void layout() {
        for (Node n : nodes) n.column = -1;
        // BFS from the target: recipes producing an item go one column deeper
        // than that item, and a recipe's inputs one column deeper than the recipe.
        ArrayDeque<Node> queue = new ArrayDeque<>();
        if (targetNode != null) {
            targetNode.column = 0;
            queue.add(targetNode);
        }
        while (!queue.isEmpty()) {
            Node n = queue.poll();
            if (!n.recipe) {
                for (Node r : recipeNodes) {
                    // Breadth-first order means a recipe is claimed from its shallowest output:
                    // target at 0, its recipe at 1, that recipe's inputs at 2, the recipes making
                    // those at 3.
                    if (r.column < 0 && producesItem(r, n)) {
                        r.column = n.column + 1;
                        queue.add(r);
                    }
                }
            } else {
                for (long[] e : n.in) {
                    Node item = itemNodes.get((int) e[0]);
                    if (item.column < 0) {
                        item.column = n.column + 1;
                        queue.add(item);
                    }
                }
            }
        }
        // Unreached outputs of placed recipes go one column shallower than the
        // recipe; anything still unplaced lands in column 0.
        boolean changed = true;
        // Places by-products: an unplaced output of a column-3 recipe goes to column 2, and the
        // max keeps this from going below 0.
        while (changed) {
            changed = false;
            for (Node r : recipeNodes) {
                if (r.column < 0) continue;
                for (long[] e : r.out) {
                    Node item = itemNodes.get((int) e[0]);
                    if (item.column < 0) {
                        item.column = Math.max(0, r.column - 1);
                        changed = true;
                    }
                }
            }
        }
        int maxColumn = 0;
        for (Node n : nodes) {
            // Anything still unplaced, such as recipes unrelated to the target, falls into column
            // 0.
            if (n.column < 0) n.column = 0;
            maxColumn = Math.max(maxColumn, n.column);
        }

        List<List<Node>> columns = new ArrayList<>();
        for (int c = 0; c <= maxColumn; c++) columns.add(new ArrayList<>());
        for (Node n : nodes) {
            // The starting order keeps item nodes before recipe nodes, each in NBT order, as long
            // as there are fewer than 1000 items.
            n.order = n.recipe ? 1000 + n.index : n.index;
            columns.get(n.column).add(n);
        }
        for (List<Node> column : columns) sortAndRank(column);

        // Six sweeps: even ones walk columns 1 up to max, ordering each by the mean rank of its
        // neighbours in column c-1; odd ones walk max-1 down to 0 using column c+1. Each column is
        // re-ranked at once, so the next column sees the new ranks.
        for (int sweep = 0; sweep < 6; sweep++) {
            boolean leftward = (sweep % 2 == 0); // even sweeps use the shallower neighbour column
            for (int k = 1; k <= maxColumn; k++) {
                int c = leftward ? k : maxColumn - k;
                int towards = leftward ? c - 1 : c + 1;
                for (Node n : columns.get(c)) {
                    double sum = 0;
                    int count = 0;
                    for (Node m : n.neighbours) {
                        if (m.column == towards) {
                            sum += m.order;
                            count++;
                        }
                    }
                    // Neighbours at ranks 0 and 3 give 1.5; a node with no neighbour in that
                    // column keeps its current rank as its key.
                    if (count > 0) n.order = sum / count;
                }
                sortAndRank(columns.get(c));
            }
        }

        int tallest = 0;
        for (List<Node> column : columns) tallest = Math.max(tallest, column.size());
        // The tallest column sets the height, and shorter columns are centred by offset using
        // integer halving.
        graphH = Math.max(1, tallest) * ROW_H;
        graphW = (maxColumn + 1) * COL_W;
        for (List<Node> column : columns) {
            int offset = (graphH - column.size() * ROW_H) / 2;
            for (int k = 0; k < column.size(); k++) {
                Node n = column.get(k);
                // Column 0 is drawn rightmost: x = (maxColumn - column) * 74 + 27, so with
                // maxColumn 3 the target sits at x 249.
                n.x = (maxColumn - n.column) * COL_W + (COL_W - NODE) / 2;
                // Centres the node in its 34-pixel row and then raises it 4 pixels: rank 0 of the
                // tallest column gets y = 7 - 4 = 3.
                n.y = offset + k * ROW_H + (ROW_H - NODE) / 2 - 4;
            }
        }
    }

    /** Node column and layout-space position (column, x, y). */
    int[] position(boolean recipe, int index) {
        // index is the NBT list position; an out-of-range index throws from List.get.
        Node n = (recipe ? recipeNodes : itemNodes).get(index);
        return new int[] {n.column, n.x, n.y};
    }

    private static void sortAndRank(List<Node> column) {
        // The sort is stable, so ties keep their previous relative order.
        Collections.sort(column, Comparator.comparingDouble(n -> n.order));
        for (int k = 0; k < column.size(); k++) column.get(k).order = k;
    }

    private static boolean producesItem(Node recipe, Node item) {
        for (long[] e : recipe.out) if (e[0] == item.index) return true;
        return false;
    }
}
