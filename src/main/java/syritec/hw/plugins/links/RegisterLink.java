/*
 * Generates a register stage for a link channel, on the same wire pattern as the buffered wire
 * link with the __REGLINK_ prefix. generate sizes the Channel from the message widths, and getWires
 * declares data and ready in the given direction, with read and done running back.
 * generateOutputPort keeps one word in a register with a Full flag: the receiver sees only the
 * register, never the sender's word in the cycle it is written. generateInputPort only forwards
 * the receiver's strobes and returns the data wire. Both methods need the wires already present
 * in portModule under the same wireSuffix.
 */
package syritec.hw.plugins.links;

import java.util.List;
import java.util.Vector;

import syritec.error.Handler;
import syritec.error.Location;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;
import syritec.hw.plugins.Link;
import syritec.hw.plugins.LinkGenerator;
import syritec.hw.plugins.ModuleLibrary;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Dynamic_Platform;
import syritec.rdl.End2EndChannel;
import syritec.rdl.End2EndLink;
import syritec.rdl.Message;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;
import syritec.util.Pair;

/**
 * Register link: the default link generator of the map.
 */
public class RegisterLink extends AbstractPlugin implements LinkGenerator {

	/**
	 * Register channel implementation.
	 */
	public static class Channel implements syritec.hw.plugins.Channel {

		/**
		 * The data width of the channel; zero or less leaves only the handshake.
		 */
		private final int dataWidth;

		public Channel(int _dataWidth) {
			this.dataWidth = _dataWidth;
		}

		@Override
		public Expression generateInputPort(Dynamic.Branch portModule, String wireSuffix, Expression portRead, Expression portReady) {
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__REGLINK_READ_" + wireSuffix)), portRead);
			new Dynamic_Logic(null, portModule, portReady, new Expression_Reference(portModule.get("__REGLINK_READY_" + wireSuffix)));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__REGLINK_Done_" + wireSuffix)), new Expression_Reference(portModule.get("__Done")));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			if (dataWidth > 0) {
				return new Expression_Reference(portModule.get("__REGLINK_DATA_" + wireSuffix));
			}
			return null;
		}

		@Override
		public boolean generateOutputPort(Dynamic.Branch portModule, String wireSuffix, Expression marshaledData, Expression marshaledWidth, int widthWidth, int maxWidth, Expression portWrite, Expression portReady) {
			Expression clock = new Expression_Reference(portModule.get("__Clock"));
			Expression reset = new Expression_Reference(portModule.get("__Reset"));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			Expression linkRead = new Expression_Reference(portModule.get("__REGLINK_READ_" + wireSuffix));
			Expression linkDone = new Expression_Reference(portModule.get("__REGLINK_Done_" + wireSuffix));
			// As in the other links, a strobe held high counts once until the matching done.
			Expression alreadyWritten = new Dynamic_Register("AlreadyWritten", portModule, clock, new Expression_Operation(Operation.BitOr, reset, new Expression_Reference(portModule.get("__Done"))), portWrite, new Expression_ConstantInt(1)).getOut();
			Expression alreadyRead = new Dynamic_Register("AlreadyRead", portModule, clock, new Expression_Operation(Operation.BitOr, reset, linkDone), linkRead, new Expression_ConstantInt(1)).getOut();
			// Full and the words moving are declared first, so the logic below can refer to them
			// before it drives them.
			Expression full = new Expression_Reference(new Dynamic_Wire("Full", portModule, Dynamic_Wire.Type.Wire, null, "Wires").getDynamicNode());
			Expression read = new Expression_Reference(new Dynamic_Wire("Read", portModule, Dynamic_Wire.Type.Wire, null, "Wires").getDynamicNode());
			Expression write = new Expression_Reference(new Dynamic_Wire("Write", portModule, Dynamic_Wire.Type.Wire, null, "Wires").getDynamicNode());
			// Only a full register can be read; a write is taken while the register is empty or
			// read in the same cycle, so no word is lost.
			new Dynamic_Logic(null, portModule, read, new Expression_Operation(Operation.BitAndAll, linkRead, new Expression_Operation(Operation.BitNot, alreadyRead), full));
			Expression free = new Expression_Operation(Operation.BitOr, new Expression_Operation(Operation.BitNot, full), read);
			new Dynamic_Logic(null, portModule, write, new Expression_Operation(Operation.BitAndAll, portWrite, new Expression_Operation(Operation.BitNot, alreadyWritten), free));
			// Full rises on a write and falls on a read without one.
			new Dynamic_Logic(null, portModule, full, new Dynamic_Register("RegFull", portModule, clock, new Expression_Operation(Operation.BitOr, reset,
					new Expression_Operation(Operation.BitAnd, read, new Expression_Operation(Operation.BitNot, write))), write, new Expression_ConstantInt(1)).getOut());
			new Dynamic_Logic(null, portModule, portReady, free);
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__REGLINK_READY_" + wireSuffix)), full);
			if (dataWidth > 0) {
				Expression contents = new Dynamic_Register("Contents", portModule, clock, reset, null, write, marshaledData, new Expression_ConstantInt(maxWidth)).getOut();
				new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__REGLINK_DATA_" + wireSuffix)), contents);
			}
			return true;
		}

		@Override
		public int getAddedWidth() {
			// The channel adds no bits to the marshaled width.
			return 0;
		}

		@Override
		public List<Pair<Dynamic_Wire, Boolean>> getWires(Dynamic_Wire.Type type, String groupName) {
			List<Pair<Dynamic_Wire, Boolean>> wires = new Vector<Pair<Dynamic_Wire, Boolean>>(4);
			if (dataWidth > 0) {
				wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__REGLINK_DATA_", null, type, new Expression_ConstantInt(dataWidth), groupName), false));
			}
			// READ and Done run opposite to type, from the receiver back to the sender, and are
			// the entries flagged true.
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__REGLINK_READ_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__REGLINK_READY_", null, type, new Expression_ConstantInt(1), groupName), false));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__REGLINK_Done_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			return wires;
		}
	}

	@Override
	public Channel generate(End2EndChannel channel, ModuleLibrary library, Handler handler) {
		Message.Actual messageActual = ((Message) channel.getSource()).getMessageActual();
		return new Channel(messageActual.getMaxDataWidth() + messageActual.getMaxTagWidth());
	}

	@Override
	public Link generate(End2EndLink link, Dynamic_Platform platform, ModuleLibrary library, Handler handler) {
		// Channels only: a link gets no hardware of its own.
		return null;
	}

	@Override
	public boolean resolveComplete(Dynamic_External _dynamic, Parameter_Value[] arguments, Handler _handler, ResolveTable resolveTable, Location _location) {
		// Takes no arguments and needs none.
		return true;
	}
}
