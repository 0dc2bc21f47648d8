// Stand-in for FML's cpw.mods.fml.common.network.simpleimpl.IMessageHandler: handles a received packet.
package cpw.mods.fml.common.network.simpleimpl;

/** Handles a received message; a non-null result would be the reply. */
public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {

    REPLY onMessage(REQ message, MessageContext ctx);
}
