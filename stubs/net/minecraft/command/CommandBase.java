// Stand-in for Minecraft's net.minecraft.command.CommandBase: base of the server commands.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

/** A command with a permission level and the completion helper. */
public abstract class CommandBase implements ICommand {

    public int func_82362_a() {
        return 4;
    }

    @Override
    public List<String> func_71516_a(final ICommandSender sender, final String[] args) {
        return null;
    }

    /** The options starting with the last argument, ignoring case. */
    public static List<String> func_71530_a(final String[] args, final String... options) {
        final String last = args[args.length - 1];
        final List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.regionMatches(true, 0, last, 0, last.length())) {
                matches.add(option);
            }
        }
        return matches;
    }
}
