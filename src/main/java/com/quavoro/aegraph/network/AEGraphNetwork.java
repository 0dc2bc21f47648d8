/*
 * Sets up one FML channel that carries three messages. Two carry compressed-NBT snapshots, one of
 * the plan graph and one of a remote bus; they go from server to client and are handed to the
 * proxy. The third is a small fixed-layout request from client to server that changes a remote
 * bus's exclusive flag. The server-side handler for that request does not touch the world itself:
 * it queues a task in SERVER_TASKS, which ServerTasks drains at the end of each server tick, and
 * the task answers with a fresh remote bus snapshot. init must run before any send method, since
 * it creates the channel and registers the tick listener.
 */
package com.quavoro.aegraph.network;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;

import com.quavoro.aegraph.AEGraphMod;
import com.quavoro.aegraph.remote.PartRemoteBus;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Network channel for the plan graph and the remote bus UI. Payloads are sent as
 * compressed NBT.
 */
public final class AEGraphNetwork {
    /**
     * Set only by init; each send method uses it directly.
     */
    private static SimpleNetworkWrapper channel;

    private AEGraphNetwork() {}

    public static void init() {
        channel = NetworkRegistry.INSTANCE.newSimpleChannel("aegraph");
        // The discriminator numbers pair each message class with its handler and must match
        // between client and server.
        channel.registerMessage(GraphHandler.class, GraphMessage.class, 0, Side.CLIENT);
        channel.registerMessage(RemoteBusHandler.class, RemoteBusMessage.class, 1, Side.CLIENT);
        channel.registerMessage(RemoteBusSetHandler.class, RemoteBusSetMessage.class, 2, Side.SERVER);
        // runs queued packet work on the server thread; a failing task is only logged
        FMLCommonHandler.instance().bus().register(new ServerTasks());
    }

    /**
     * A compression failure is logged, and the player then receives nothing.
     */
    public static void sendGraph(final EntityPlayerMP player, final NBTTagCompound snapshot) {
        try {
            AEGraphNetwork.channel.sendTo(new GraphMessage(AEGraphNetwork.compress(snapshot)), player);
        } catch (final IOException e) {
            AEGraphMod.LOG.error("Could not send the plan graph", e);
        }
    }

    public static void sendRemoteBus(final EntityPlayerMP player, final NBTTagCompound state) {
        try {
            AEGraphNetwork.channel.sendTo(new RemoteBusMessage(AEGraphNetwork.compress(state)),
                    player);
        } catch (final IOException e) {
            AEGraphMod.LOG.error("Could not send the remote bus state", e);
        }
    }

    /** exclusive: 1 = on, 0 = off, negative leaves it unchanged. */
    public static void sendRemoteBusSetting(
            final int x, final int y, final int z, final int side, final int exclusive) {
        AEGraphNetwork.channel.sendToServer(
                new RemoteBusSetMessage(x, y, z, side, exclusive));
    }

    /**
     * Writes the tag compressed into an in-memory buffer; decompress reverses this on the
     * receiving side.
     */
    private static byte[] compress(final NBTTagCompound tag) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(tag, out);
        return out.toByteArray();
    }

    private static NBTTagCompound decompress(final byte[] data) throws IOException {
        // The size tracker's limit is 64 << 20 = 67,108,864, which bounds how much a single
        // payload may expand to when read.
        return CompressedStreamTools.func_152457_a(data, new NBTSizeTracker(64 << 20));
    }

    public static class GraphMessage implements IMessage {
        byte[] data;

        /**
         * FML creates message instances through this public no-argument constructor before calling
         * fromBytes.
         */
        public GraphMessage() {}

        GraphMessage(final byte[] data) {
            this.data = data;
        }

        @Override
        public void fromBytes(final ByteBuf buf) {
            // The format is a 4-byte length followed by that many compressed bytes, mirroring
            // toBytes.
            this.data = new byte[buf.readInt()];
            buf.readBytes(this.data);
        }

        @Override
        public void toBytes(final ByteBuf buf) {
            buf.writeInt(this.data.length);
            buf.writeBytes(this.data);
        }
    }

    public static final class GraphHandler
            implements IMessageHandler<GraphMessage, IMessage> {
        @Override
        public IMessage onMessage(final GraphMessage pkt, final MessageContext ctx) {
            try {
                AEGraphMod.proxy.openGraph(AEGraphNetwork.decompress(pkt.data));
            } catch (final IOException e) {
                AEGraphMod.LOG.error("Could not read the plan graph", e);
            }
            // Returning null sends no reply packet.
            return null;
        }
    }

    /**
     * Same byte layout as GraphMessage, but as a separate class it gets its own discriminator and
     * handler, so it opens the remote bus screen instead of the graph.
     */
    public static final class RemoteBusMessage extends GraphMessage {
        public RemoteBusMessage() {}

        RemoteBusMessage(final byte[] data) {
            super(data);
        }
    }

    public static final class RemoteBusHandler
            implements IMessageHandler<RemoteBusMessage, IMessage> {
        @Override
        public IMessage onMessage(final RemoteBusMessage pkt, final MessageContext ctx) {
            try {
                AEGraphMod.proxy.openRemoteBus(AEGraphNetwork.decompress(pkt.data));
            } catch (final IOException e) {
                AEGraphMod.LOG.error("Could not read the remote bus state", e);
            }
            return null;
        }
    }

    public static final class RemoteBusSetMessage implements IMessage {
        int x, y, z, side, exclusive;

        public RemoteBusSetMessage() {}

        RemoteBusSetMessage(
                final int x,
                final int y,
                final int z,
                final int side,
                final int exclusive) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.exclusive = exclusive;
        }

        @Override
        public void fromBytes(final ByteBuf buf) {
            this.x = buf.readInt();
            this.y = buf.readInt();
            this.z = buf.readInt();
            // side and exclusive travel as single signed bytes, so a negative exclusive such as -1
            // survives the round trip as -1 and keeps meaning unchanged.
            this.side = buf.readByte();
            this.exclusive = buf.readByte();
        }

        @Override
        public void toBytes(final ByteBuf buf) {
            buf.writeInt(this.x);
            buf.writeInt(this.y);
            buf.writeInt(this.z);
            buf.writeByte(this.side);
            buf.writeByte(this.exclusive);
        }
    }

    public static final class RemoteBusSetHandler
            implements IMessageHandler<RemoteBusSetMessage, IMessage> {
        @Override
        public IMessage onMessage(final RemoteBusSetMessage pkt, final MessageContext ctx) {
            // runs on the network thread, so the world access is queued for the server thread
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The player is captured now, and the task runs later on the server tick.
            AEGraphNetwork.SERVER_TASKS.add(() -> RemoteBusSetHandler.apply(pkt, player));
            return null;
        }

        /**
         * Checks run in this order: player present and in range, valid side, a part host at the
         * coordinates, and a remote bus on that face. Any failed check returns without a reply.
         */
        private static void apply(
                final RemoteBusSetMessage pkt, final EntityPlayerMP player) {
            // only a player within 8 blocks (squared distance 64) may change the bus
            if (player == null
                    || player.func_70092_e(
                                    pkt.x + 0.5D,
                                    pkt.y + 0.5D,
                                    pkt.z + 0.5D)
                            > 64.0D) {
                return;
            }
            // A side outside 0 to VALID_DIRECTIONS.length - 1 is rejected before it reaches
            // getOrientation, so only a real face is looked up.
            if (pkt.side < 0 || pkt.side >= ForgeDirection.VALID_DIRECTIONS.length) {
                return;
            }

            final TileEntity te = player.field_70170_p.func_147438_o(pkt.x, pkt.y, pkt.z);
            if (!(te instanceof IPartHost)) {
                return;
            }
            final IPart part = ((IPartHost) te)
                    .getPart(ForgeDirection.getOrientation(pkt.side));
            if (!(part instanceof PartRemoteBus)) {
                return;
            }
            final PartRemoteBus bus = (PartRemoteBus) part;
            // Any non-negative value other than 1 turns exclusive off; for example, 2 sets it to
            // false.
            if (pkt.exclusive >= 0) {
                bus.setExclusive(pkt.exclusive == 1);
            }

            // A reply is sent even when exclusive was left unchanged, so a negative value works as
            // a request to refresh the client's view.
            AEGraphNetwork.sendRemoteBus(player, bus.describe());
        }
    }

    /**
     * This is a concurrent queue because handlers add to it from the network thread while
     * ServerTasks polls it on the server thread.
     */
    private static final Queue<Runnable> SERVER_TASKS = new ConcurrentLinkedQueue<>();

    public static final class ServerTasks {
        @SubscribeEvent
        public void onServerTick(final TickEvent.ServerTickEvent evt) {
            // Ticks fire in a START phase and an END phase; filtering to END drains the queue once
            // per tick.
            if (evt.phase != TickEvent.Phase.END) {
                return;
            }
            Runnable task;
            // Polls until the queue is empty, so the loop also picks up tasks added while it runs.
            while ((task = AEGraphNetwork.SERVER_TASKS.poll()) != null) {
                // Catching each task separately keeps one failure from dropping the tasks queued
                // after it.
                try {
                    task.run();
                } catch (final Throwable t) {
                    AEGraphMod.LOG.error("AEGraph packet task failed", t);
                }
            }
        }
    }
}
