// Stand-in for Minecraft's net.minecraft.command.WrongUsageException: a command was used wrongly; its usage is told.
package net.minecraft.command;

/** Wrong command usage; the message is the usage text. */
public class WrongUsageException extends CommandException {

    public WrongUsageException(final String message, final Object... args) {
        super(message, args);
    }
}
