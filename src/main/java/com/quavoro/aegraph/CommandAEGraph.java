/*
 * Operator chat command /aegraph that reports and changes the planner switches. status prints the
 * current state and the last plan summary, on, off and log change static fields in AEGraphConfig
 * only in memory, and reload re-reads the config file.
 */
package com.quavoro.aegraph;

import com.quavoro.aegraph.ae.GraphCraftingJob;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.util.ChatComponentText;

public class CommandAEGraph extends CommandBase
{

    @Override
    public String func_71517_b()
    {
        return "aegraph";
    }

    @Override
    public String func_71518_a(final ICommandSender sender)
    {
        return "/aegraph <status|on|off|reload|log>";
    }

    @Override
    public int func_82362_a()
    {
        return 2;
    }

    @Override
    public void func_71515_b(final ICommandSender sender, final String[] args)
    {
        // Exactly one argument is accepted; none or more throw the usage exception carrying the
        // usage text.
        if (args.length != 1)
            throw new WrongUsageException(func_71518_a(sender));
        switch (args[0])
        {
            case "status" ->
            {
                reply(sender, "Graph crafting: " + (AEGraphConfig.enabled ? "ON" : "OFF")
                        + ", plans logged: " + AEGraphConfig.logPlans);
                final String last = GraphCraftingJob.lastPlanSummary;
                if (last != null)
                    reply(sender, "Last plan: " + last);
            }
            case "on" ->
            {
                AEGraphConfig.enabled = true;
                reply(sender, "Graph crafting enabled (until restart; edit config/aegraph.cfg to persist).");
            }
            case "off" ->
            {
                AEGraphConfig.enabled = false;
                reply(sender, "Graph crafting disabled, AE2 uses its own calculator (until restart).");
            }
            case "log" ->
            {
                AEGraphConfig.logPlans = !AEGraphConfig.logPlans;
                reply(sender, "Plan logging: " + AEGraphConfig.logPlans);
            }
            case "reload" ->
            {
                // Reloading copies every option from the file, so it also undoes earlier on, off
                // and log changes.
                AEGraphConfig.reload();
                reply(sender, "Config reloaded.");
            }
            default -> throw new WrongUsageException(func_71518_a(sender));
        }
    }

    @Override
    public List<String> func_71516_a(final ICommandSender sender, final String[] args)
    {
        // Suggestions are offered only while the first argument is being typed, using the same
        // five words as the switch; later positions get null.
        if (args.length == 1)
            return func_71530_a(args, "status", "on", "off", "reload", "log");
        return null;
    }

    private static void reply(final ICommandSender sender, final String text)
    {
        // Every reply gets the [AEGraph] prefix and goes to the sender as a chat component.
        sender.func_145747_a(new ChatComponentText("[AEGraph] " + text));
    }

}
