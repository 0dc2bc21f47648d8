// Stand-in for Minecraft's net.minecraft.util.ChatComponentTranslation: a chat text translated by key.
package net.minecraft.util;

/** A chat component whose text is the translation of a key formatted with arguments. */
public class ChatComponentTranslation extends ChatComponentStyle {

    private final String key;
    private final Object[] args;

    public ChatComponentTranslation(final String key, final Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String func_150261_e() {
        final Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof IChatComponent c ? c.func_150260_c() : args[i];
        }
        return StatCollector.func_74837_a(key, plain);
    }
}
