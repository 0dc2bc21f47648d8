// Stand-in for Minecraft's net.minecraft.util.IChatComponent: a chat message part with style and siblings.
package net.minecraft.util;

/** A chat message. */
public interface IChatComponent {

    ChatStyle func_150256_b();

    IChatComponent func_150257_a(IChatComponent sibling);

    /** The whole text without formatting codes. */
    String func_150260_c();
}
