// Stand-in for FML's cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper: an in-process packet channel.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * A channel between the server and the in-process client: a message is written to bytes, read back into a new
 * instance of its class and handed to the handler registered for the receiving side.
 */
public class SimpleNetworkWrapper {

    private final String name;
    private final Map<Side, Map<Class<?>, IMessageHandler<IMessage, ?>>> handlers = new EnumMap<>(Side.class);

    public SimpleNetworkWrapper(final String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            final Class<? extends IMessageHandler<REQ, REPLY>> handler, final Class<REQ> type, final int discriminator,
            final Side side) {
        handlers.computeIfAbsent(side, s -> new HashMap<>()).put(type, (IMessageHandler<IMessage, ?>) create(handler));
    }

    /** Sends to the client (the in-process client plays as that player). */
    public void sendTo(final IMessage message, final EntityPlayerMP player) {
        deliver(message, new MessageContext(Side.CLIENT, null));
    }

    /** Sends to the server, from the client's player. */
    public void sendToServer(final IMessage message) {
        deliver(message, new MessageContext(Side.SERVER, ((EntityPlayerMP) Minecraft.func_71410_x().field_71439_g).field_71135_a));
    }

    private void deliver(final IMessage message, final MessageContext ctx) {
        final IMessageHandler<IMessage, ?> handler = handlers.getOrDefault(ctx.side, Map.of()).get(message.getClass());
        if (handler == null) {
            throw new IllegalStateException("No " + ctx.side + " handler for " + message.getClass().getName() + " on channel " + name);
        }
        final ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        final IMessage received = create(message.getClass());
        received.fromBytes(buf);
        handler.onMessage(received, ctx);
    }

    private static <T> T create(final Class<T> type) {
        try {
            final Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
