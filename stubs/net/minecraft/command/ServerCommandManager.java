// Stand-in for Minecraft's net.minecraft.command.ServerCommandManager: the server's registered commands.
package net.minecraft.command;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import org.apache.logging.log4j.LogManager;

/** Commands by name; failures are replied to the sender in red. */
public class ServerCommandManager implements ICommandManager {

    private final Map<String, ICommand> commands = new TreeMap<>();

    public ICommand func_71560_a(final ICommand command) {
        // Only the name is mapped here; the real manager also maps each of the command's aliases.
        commands.put(command.func_71517_b(), command);
        return command;
    }

    @Override
    public int func_71556_a(final ICommandSender sender, final String line) {
        final String[] words = (line.startsWith("/") ? line.substring(1) : line).trim().split(" +");
        final ICommand command = commands.get(words[0]);
        if (command == null) {
            reply(sender, new ChatComponentText("No command named " + words[0]));
            return 0;
        }
        try {
            // No permission check runs first, unlike the real manager, which refuses a sender the
            // command does not allow.
            command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
            return 1;
        } catch (WrongUsageException e) {
            reply(sender, new ChatComponentText("Usage: ").func_150257_a(new ChatComponentTranslation(e.getMessage(), e.func_74844_a())));
        } catch (CommandException e) {
            reply(sender, new ChatComponentTranslation(e.getMessage(), e.func_74844_a()));
        } catch (RuntimeException e) {
            reply(sender, new ChatComponentText("The command failed, see the server log"));
            LogManager.getLogger("Minecraft").error("Command failed: {}", line, e);
        }
        return 0;
    }

    private static void reply(final ICommandSender sender, final IChatComponent message) {
        message.func_150256_b().func_150238_a(EnumChatFormatting.RED);
        sender.func_145747_a(message);
    }
}
