// Stand-in for Minecraft's net.minecraft.util.ChatComponentText: a literal chat text.
package net.minecraft.util;

/** A chat component with literal text. */
public class ChatComponentText extends ChatComponentStyle {

    private final String text;

    public ChatComponentText(final String text) {
        this.text = text;
    }

    @Override
    public String func_150261_e() {
        return text;
    }
}
