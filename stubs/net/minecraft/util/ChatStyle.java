// Stand-in for Minecraft's net.minecraft.util.ChatStyle: the colour of a chat component.
package net.minecraft.util;

/** A chat component's style (its colour). */
public class ChatStyle {

    private EnumChatFormatting color;

    public ChatStyle func_150238_a(final EnumChatFormatting color) {
        this.color = color;
        return this;
    }

    public EnumChatFormatting func_150215_a() {
        return color;
    }
}
