// Stand-in for Minecraft's net.minecraft.client.gui.FontRenderer: text measuring and wrapping (drawing is a no-op).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** A fixed-width font: every character is 6 px wide, formatting codes ("§x") take no room. */
public class FontRenderer {

    public int func_78256_a(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7') {
                i++;
            } else {
                width += 6;
            }
        }
        return width;
    }

    /** The longest start of the text that fits the width. */
    public String func_78269_a(final String text, final int width) {
        int used = 0;
        int end = 0;
        while (end < text.length()) {
            final int step = text.charAt(end) == '\u00a7' ? 0 : 6;
            if (used + step > width) {
                break;
            }
            used += step;
            end += step == 0 ? Math.min(2, text.length() - end) : 1;
        }
        return text.substring(0, end);
    }

    /** Splits the text into lines that fit the width, breaking at spaces where possible. */
    public List<String> func_78271_c(final String text, final int width) {
        final List<String> lines = new ArrayList<>();
        for (String rest : text.split("\n", -1)) {
            while (func_78256_a(rest) > width) {
                final int fit = Math.max(1, func_78269_a(rest, width).length());
                final int space = rest.lastIndexOf(' ', fit);
                final int cut = space > 0 ? space : fit;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(space > 0 ? cut + 1 : cut);
            }
            lines.add(rest);
        }
        return lines;
    }

    public int func_78276_b(final String text, final int x, final int y, final int color) {
        return x + func_78256_a(text);
    }

    public int func_78261_a(final String text, final int x, final int y, final int color) {
        return x + func_78256_a(text) + 1;
    }
}
