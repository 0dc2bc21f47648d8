// Stand-in for FML's cpw.mods.fml.common.network.simpleimpl.IMessage: a packet written to and read from bytes.
package cpw.mods.fml.common.network.simpleimpl;

import io.netty.buffer.ByteBuf;

/** A packet: reads itself from and writes itself to a buffer. */
public interface IMessage {

    void fromBytes(ByteBuf buf);

    void toBytes(ByteBuf buf);
}
