// Stand-in for Minecraft's net.minecraft.util.EnumChatFormatting: chat colour codes.
package net.minecraft.util;

/** Chat colours; {@code toString()} gives the formatting code "§x". */
public enum EnumChatFormatting {
    DARK_PURPLE('5'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e');

    private final String code;

    EnumChatFormatting(final char code) {
        this.code = "\u00a7" + code;
    }

    @Override
    public String toString() {
        return code;
    }
}
