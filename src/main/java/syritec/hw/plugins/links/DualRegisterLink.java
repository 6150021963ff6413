/*
 * Generates a two-entry FIFO handshake for a link channel, on the same wire pattern as the
 * buffered wire link but with the __DUALREGLINK_ prefix. generate sizes the Channel from the
 * message widths, and getWires declares data and ready in the given direction, with read and done
 * running back. generateOutputPort keeps a two-bit count of stored words and two data registers
 * that a toggling Select bit fills in turn. generateInputPort only forwards the receiver's strobes
 * and returns the data wire. Both methods need the wires already present in portModule under the
 * same wireSuffix.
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
 * Dual register link.
 */
public class DualRegisterLink extends AbstractPlugin implements LinkGenerator {

	/**
	 * Dual register channel implementation.
	 */
	public static class Channel implements syritec.hw.plugins.Channel {

		/**
		 * The data width of the channel.
		 */
		private final int dataWidth;

		/**
		 * Constructor : initializes the data width.
		 * @param _dataWidth The data width.
		 */
		public Channel(int _dataWidth) {
			// A width of zero or less drops the DATA wire and the Select and Contents registers,
			// leaving only the handshake.
			this.dataWidth = _dataWidth;
		}

		@Override
		public Expression generateInputPort(Dynamic.Branch portModule, String wireSuffix, Expression portRead, Expression portReady) {
			// The receiver's read and done are passed to the sender-side wires, and READY is
			// passed to portReady without any register on this side.
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__DUALREGLINK_READ_" + wireSuffix)), portRead);
			new Dynamic_Logic(null, portModule, portReady, new Expression_Reference(portModule.get("__DUALREGLINK_READY_" + wireSuffix)));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__DUALREGLINK_Done_" + wireSuffix)), new Expression_Reference(portModule.get("__Done")));
			// __Ready is tied to a constant here as on the output side.
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			// A payload-free channel returns null instead of a data expression.
			if(dataWidth > 0) {
				return new Expression_Reference(portModule.get("__DUALREGLINK_DATA_" + wireSuffix));
			}
			return null;
		}

		@Override
		public boolean generateOutputPort(Dynamic.Branch portModule, String wireSuffix, Expression marshaledData, Expression marshaledWidth, int widthWidth, int maxWidth, Expression portWrite, Expression portReady) 
		{
			Expression clock = new Expression_Reference(portModule.get("__Clock"));
			Expression reset = new Expression_Reference(portModule.get("__Reset"));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			// These flags latch after the first write or read and clear on reset or the matching
			// done, so a strobe held high counts only once until done.
			Expression alreadyWritten = new Dynamic_Register("AlreadyWritten", portModule, clock, new Expression_Operation(Expression_Operation.Operation.BitOr, reset, new Expression_Reference(portModule.get("__Done"))), portWrite, new Expression_ConstantInt(1)).getOut();
			Expression alreadyRead = new Dynamic_Register("AlreadyRead", portModule, clock, new Expression_Operation(Expression_Operation.Operation.BitOr, reset, new Expression_Reference(portModule.get("__DUALREGLINK_Done_" + wireSuffix))),
					new Expression_Reference(portModule.get("__DUALREGLINK_READ_" + wireSuffix)), new Expression_ConstantInt(1)).getOut();
			// Read, Write, Full and Select are declared as wires first, so their references can be
			// used before the logic that drives them is built; Full is two bits wide and counts
			// the stored words, from 0 to 2.
			Expression read = new Expression_Reference(new Dynamic_Wire("Read", portModule, Dynamic_Wire.Type.Wire, null, "Wires").getDynamicNode());
			Expression write = new Expression_Reference(new Dynamic_Wire("Write", portModule, Dynamic_Wire.Type.Wire, null, "Wires").getDynamicNode());
			Expression full = new Expression_Reference(new Dynamic_Wire("Full", portModule, Dynamic_Wire.Type.Reg, new Expression_ConstantInt(2), "Wires").getDynamicNode());
			// Full changes only when exactly one of write and read happens: it rises by 1 on a
			// write and falls by 1 on a read, while both or neither leave the count unchanged.
			new Dynamic_Register("Full", portModule, clock, reset, new Expression_Operation(Expression_Operation.Operation.BitXor, write, read),
					new Expression_Operation(Expression_Operation.Operation.Ternary, write, new Expression_Operation(Expression_Operation.Operation.Plus, full, new Expression_ConstantInt(1)), new Expression_Operation(Expression_Operation.Operation.Minus, full, new Expression_ConstantInt(1))), full);
			// The sender is held off only when bit 1 of Full is set, which means the count is 2.
			new Dynamic_Logic(null, portModule, portReady, new Expression_Operation(Expression_Operation.Operation.BitNot, new Expression_Operation(Expression_Operation.Operation.BitSelect, full, new Expression_ConstantInt(1))));
			// READY is high whenever any bit of Full is set, so words come only from the registers
			// and a word written this cycle appears on the next cycle.
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__DUALREGLINK_READY_" + wireSuffix)), new Expression_Operation(Expression_Operation.Operation.BitOrAll, full));
			// A read counts only once per done, only when the FIFO is not empty, and only while
			// the receiver drives READ.
			new Dynamic_Logic(null, portModule, read, new Expression_Operation(Expression_Operation.Operation.BitAndAll,
					new Expression_Operation(Expression_Operation.Operation.BitNot, alreadyRead), new Expression_Operation(Expression_Operation.Operation.BitOrAll, full), 
					new Expression_Reference(portModule.get("__DUALREGLINK_READ_" + wireSuffix))));
			// A write counts only when a slot is free and this write has not already been taken
			// before done.
			new Dynamic_Logic(null, portModule, write, new Expression_Operation(Expression_Operation.Operation.BitAnd, 
					new Expression_Operation(Expression_Operation.Operation.BitNot, alreadyWritten),
					new Expression_Operation(Expression_Operation.Operation.BitNot, new Expression_Operation(Expression_Operation.Operation.BitSelect, full, new Expression_ConstantInt(1))), portWrite));
			if(dataWidth > 0) {
				Expression select = new Expression_Reference(new Dynamic_Wire("Select", portModule, Dynamic_Wire.Type.Reg, null, "Wires").getDynamicNode());
				// Select toggles on each accepted write and names the slot the next write fills:
				// Contents0 when Select is 0 and Contents1 when it is 1.
				new Dynamic_Register("Select", portModule, clock, reset, write, new Expression_Operation(Expression_Operation.Operation.BitNot, select), select);
				Expression contents0 = new Dynamic_Register("Contents0", portModule, clock, reset, null, new Expression_Operation(Expression_Operation.Operation.BitAnd, write, new Expression_Operation(Expression_Operation.Operation.BitNot, select)), marshaledData, new Expression_ConstantInt(maxWidth)).getOut();
				Expression contents1 = new Dynamic_Register("Contents1", portModule, clock, reset, null, new Expression_Operation(Expression_Operation.Operation.BitAnd, write, select), marshaledData, new Expression_ConstantInt(maxWidth)).getOut();
				// The oldest word sits in slot Select XOR Full[0]. Starting from reset, writing A
				// sets Contents0 to A, Select to 1 and Full to 1, and 1^1=0 picks A; writing B
				// sets Contents1 to B, Select to 0 and Full to 2, and 0^0=0 still picks A; a read
				// brings Full to 1, and 0^1=1 picks B.
				new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__DUALREGLINK_DATA_" + wireSuffix)), new Expression_Operation(Expression_Operation.Operation.Ternary, new Expression_Operation(Expression_Operation.Operation.BitXor, select, new Expression_Operation(Expression_Operation.Operation.BitSelect, full, new Expression_ConstantInt(0))), contents1, contents0));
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
			// At most four wires: the optional DATA wire plus READ, READY and Done.
			List<Pair<Dynamic_Wire, Boolean>> wires = new Vector<Pair<Dynamic_Wire, Boolean>>(4);
			if(dataWidth > 0) {
				wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__DUALREGLINK_DATA_", null, type, new Expression_ConstantInt(dataWidth), groupName), false));
			}
			// READ and Done run opposite to type, from the receiver back to the sender, and are
			// the entries flagged true.
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__DUALREGLINK_READ_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__DUALREGLINK_READY_", null, type, new Expression_ConstantInt(1),groupName), false));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__DUALREGLINK_Done_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			return wires;
		}
	}

	@Override
	public Channel generate(End2EndChannel channel, ModuleLibrary library, Handler handler) {
		// The cast throws ClassCastException for a source that is not a Message; the width is the
		// maximum data width plus the maximum tag width.
		Message.Actual messageActual = ((Message)channel.getSource()).getMessageActual();
		return new Channel(messageActual.getMaxDataWidth() + messageActual.getMaxTagWidth());
	}

	@Override
	public Link generate(End2EndLink link, Dynamic_Platform platform, ModuleLibrary library, Handler handler) {
		// Always returns null, so this generator yields only channels.
		return null;
	}


	@Override
	public boolean resolveComplete(Dynamic_External _dynamic, Parameter_Value[] arguments, Handler _handler, ResolveTable resolveTable, Location _location) {
		// Accepts every argument set without checks.
		return true;
	}
}
