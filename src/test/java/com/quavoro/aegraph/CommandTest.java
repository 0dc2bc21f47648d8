/*
 * Runs the /aegraph command as the player "op" through the server's command manager, then checks
 * its replies and the config flags. run returns only the first message the command added. The
 * first test turns graph crafting off and on, toggles plan logging twice so it ends at its
 * starting value, and reloads. The second test checks that an unknown, empty or over-long line
 * gets the red usage reply. It also checks tab completion for a prefix, an empty word and a second
 * argument.
 */
package com.quavoro.aegraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.common.DimensionManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3: /aegraph status|on|off|log|reload, tab completion and wrong usage, run through the server's commands. */
@RunWith(GameRunner.class)
public class CommandTest {

    private final EntityPlayerMP op = new EntityPlayerMP(DimensionManager.getWorld(0), "op");

    /** The first reply to the command line. */
    private IChatComponent run(final String line) {
        // The message count is taken first, so the reply is the first message this command added;
        // a command that sends nothing makes get throw IndexOutOfBoundsException.
        final int before = op.chatMessages.size();
        Game.server.func_71187_D().func_71556_a(op, line);
        return op.chatMessages.get(before);
    }

    @Test
    public void subcommandsSwitchTheSettings() {
        assertEquals("[AEGraph] Graph crafting disabled, AE2 uses its own calculator (until restart).",
            run("/aegraph off").func_150260_c());
        assertFalse(AEGraphConfig.enabled);
        // The logging flag is read rather than assumed, so the expected text holds whatever value
        // the config starts with.
        final boolean logged = AEGraphConfig.logPlans;
        assertEquals("[AEGraph] Graph crafting: OFF, plans logged: " + logged, run("aegraph status").func_150260_c());
        run("aegraph on");
        assertTrue(AEGraphConfig.enabled);
        assertEquals("[AEGraph] Plan logging: " + !logged, run("aegraph log").func_150260_c());
        // The second toggle restores the original value, which the next assertion checks.
        run("aegraph log");
        assertEquals(logged, AEGraphConfig.logPlans);
        assertEquals("[AEGraph] Config reloaded.", run("aegraph reload").func_150260_c());
    }

    @Test
    public void wrongUsageAndTabCompletion() {
        for (String line : new String[]{"aegraph bogus", "aegraph", "aegraph on now"}) {
            final IChatComponent reply = run(line);
            assertEquals("Usage: /aegraph <status|on|off|reload|log>", reply.func_150260_c());
            assertEquals(EnumChatFormatting.RED, reply.func_150256_b().func_150215_a());
        }
        assertEquals(List.of("reload"), new CommandAEGraph().func_71516_a(op, new String[]{"re"}));
        assertEquals(List.of("status", "on", "off", "reload", "log"), new CommandAEGraph().func_71516_a(op, new String[]{""}));
        // A second argument gets null, not an empty list.
        assertNull(new CommandAEGraph().func_71516_a(op, new String[]{"on", ""}));
    }
}
