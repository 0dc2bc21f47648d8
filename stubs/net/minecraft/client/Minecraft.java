// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client, its current screen, player and ticks.
package net.minecraft.client;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.player.EntityPlayer;

/** The headless client: a display size, the open screen, the player it plays as, and client ticks. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public int field_71443_c = 854;
    public int field_71440_d = 480;
    public GuiScreen field_71462_r;
    public EntityPlayer field_71439_g;
    public final FontRenderer field_71466_p = new FontRenderer();
    private final TextureManager textureManager = new TextureManager();

    public static Minecraft func_71410_x() {
        return INSTANCE;
    }

    /** Shows the screen (null closes it), sized to the GUI-scaled display and initialised. */
    public void func_147108_a(final GuiScreen screen) {
        field_71462_r = screen;
        if (screen != null) {
            screen.func_146280_a(this, (field_71443_c + 1) / 2, (field_71440_d + 1) / 2);
        }
    }

    public TextureManager func_110434_K() {
        return textureManager;
    }

    /** One client tick: START tick event, the open screen's update, END tick event. */
    public void runTick() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (field_71462_r != null) {
            field_71462_r.func_73876_c();
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
