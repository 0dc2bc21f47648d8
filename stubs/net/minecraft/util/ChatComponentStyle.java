// Stand-in for Minecraft's net.minecraft.util.ChatComponentStyle: shared style and siblings of chat components.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/** Base of the chat components: holds the style and the appended siblings. */
public abstract class ChatComponentStyle implements IChatComponent {

    private final List<IChatComponent> siblings = new ArrayList<>();
    private final ChatStyle style = new ChatStyle();

    /** This component's own text, without siblings. */
    public abstract String func_150261_e();

    @Override
    public ChatStyle func_150256_b() {
        return style;
    }

    @Override
    public IChatComponent func_150257_a(final IChatComponent sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String func_150260_c() {
        final StringBuilder s = new StringBuilder(func_150261_e());
        siblings.forEach(c -> s.append(c.func_150260_c()));
        return s.toString();
    }

    @Override
    public String toString() {
        return func_150260_c();
    }
}
