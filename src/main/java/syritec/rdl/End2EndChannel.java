package syritec.rdl;

import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * The ports a message passes through from the leaf port that sends it to the leaf port that takes
 * it, in order, joined from the channels along the way; every port on it points to it.
 */
public class End2EndChannel extends Vector<Port> {
	private static final long serialVersionUID = 1L;

	/**
	 * Joins the chain through source to the chain through destination. Both ends of a channel make
	 * this call, so joining ports already on one chain does nothing; a message type the two ends
	 * do not share is reported at location.
	 */
	public static void connect(Port source, Port destination, ResolveTable resolveTable, Location location) {
		AbstractPort.DefaultActual sourceActual = (AbstractPort.DefaultActual) source.getPortActual();
		AbstractPort.DefaultActual destinationActual = (AbstractPort.DefaultActual) destination.getPortActual();
		if ((sourceActual.end2EndChannel != null) && (sourceActual.end2EndChannel == destinationActual.end2EndChannel)) return;
		if (!source.typeMatch(destination)) resolveTable.log(new DefaultMessage(location, new UnresolvedMessageClass("ChannelTypeMismatch"), source.getDynamicNode().getLocation(), destination.getDynamicNode().getLocation()));
		End2EndChannel channel = sourceActual.end2EndChannel;
		if (channel == null) {
			channel = new End2EndChannel();
			channel.add(source);
		}
		if (destinationActual.end2EndChannel == null) channel.add(destination);
		else for (Port port : destinationActual.end2EndChannel) if (!channel.contains(port)) channel.add(port);
		for (Port port : channel) ((AbstractPort.DefaultActual) port.getPortActual()).end2EndChannel = channel;
	}

	public Port getSource() {
		return firstElement();
	}

	public Port getDestination() {
		return lastElement();
	}

	/**
	 * The end-to-end link the channel crosses: that of the terminal its source is mapped to, or
	 * null.
	 */
	public End2EndLink getLink() {
		Terminal terminal = getSource().getPortActual().getTerminal();
		return ((terminal == null) || (terminal.getTerminalActual() == null)) ? null : terminal.getTerminalActual().getEnd2EndLink();
	}
}
