/*
 * Generates a one-entry buffered handshake between a sending port and a receiving port of a link
 * channel. generate sizes a Channel from the message's data and tag widths. getWires declares the
 * shared __BUFWIRELINK_ wires: data and ready run in the given direction, while read and done run
 * back. generateOutputPort builds the sender-side buffer, and generateInputPort ties the
 * receiver's strobes to the same wires. Both port methods find wires by that prefix plus
 * wireSuffix, so the wires must already exist in portModule.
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
 * Buffered wire-link generator.
 */
public class BufWireLink extends AbstractPlugin implements LinkGenerator {

	/**
	 * Buffered wire-link channel implementation.
	 */
	public static class Channel implements syritec.hw.plugins.Channel {

		/**
		 * The data-output data width.
		 */
		private final int dataWidth;

		/**
		 * Constructor : initializes the data-output data width of the wire-link channel.
		 * @param _dataWidth The data-output data width.
		 */
		public Channel(int _dataWidth) {
			// A width of zero or less means no DATA wire is declared and no payload is stored;
			// only the handshake wires remain.
			this.dataWidth = _dataWidth;
		}

		@Override
		public Expression generateInputPort(Dynamic.Branch portModule, String wireSuffix, Expression portRead, Expression portReady) {
			// The receiver's read and done strobes are copied onto wires the sender samples, and
			// the sender's ready goes straight to portReady; no register is added on this side.
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__BUFWIRELINK_READ_" + wireSuffix)), portRead);
			new Dynamic_Logic(null, portModule, portReady, new Expression_Reference(portModule.get("__BUFWIRELINK_READY_" + wireSuffix)));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__BUFWIRELINK_Done_" + wireSuffix)), new Expression_Reference(portModule.get("__Done")));
			// __Ready is tied to the same constant on both the input and the output side.
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			// For a payload-free channel the caller gets null instead of a data expression.
			if(dataWidth > 0) {
				return new Expression_Reference(portModule.get("__BUFWIRELINK_DATA_" + wireSuffix));
			} else {
				return null;
			}
		}

		@Override
		public boolean generateOutputPort(Dynamic.Branch portModule, String wireSuffix, Expression marshaledData, Expression marshaledWidth, int widthWidth, int maxWidth, Expression portWrite, Expression portReady) 
		{
			Expression clock = new Expression_Reference(portModule.get("__Clock"));
			Expression reset = new Expression_Reference(portModule.get("__Reset"));
			new Dynamic_Logic(null, portModule, new Expression_Reference(portModule.get("__Ready")), new Expression_ConstantInt(1, 2, 1));
			Expression wirelinkRead = new Expression_Reference(portModule.get("__BUFWIRELINK_READ_" + wireSuffix));
			Expression wirelinkReady = new Expression_Reference(portModule.get("__BUFWIRELINK_READY_" + wireSuffix));
			Expression wirelinkDone = new Expression_Reference(portModule.get("__BUFWIRELINK_Done_" + wireSuffix));
			Expression wirelinkData = new Expression_Reference(portModule.get("__BUFWIRELINK_DATA_" + wireSuffix));
			// AlreadyWritten and AlreadyRead latch 1 after the first write or read and are cleared
			// by reset or the matching done signal, so a strobe held high over several cycles
			// counts only once until done.
			Expression alreadyWritten = new Dynamic_Register("AlreadyWritten", portModule, clock, new Expression_Operation(Expression_Operation.Operation.BitOr, reset, new Expression_Reference(portModule.get("__Done"))), portWrite, new Expression_ConstantInt(1)).getOut();
			Expression alreadyRead = new Dynamic_Register("AlreadyRead", portModule, clock, new Expression_Operation(Expression_Operation.Operation.BitOr, reset, wirelinkDone), wirelinkRead, new Expression_ConstantInt(1)).getOut();
			Expression read = new Expression_Operation(Expression_Operation.Operation.BitAnd, wirelinkRead, new Expression_Operation(Expression_Operation.Operation.BitNot, alreadyRead));
			Expression write = new Expression_Operation(Expression_Operation.Operation.BitAnd, portWrite, new Expression_Operation(Expression_Operation.Operation.BitNot, alreadyWritten));
			// A write with no read fills the entry, and a read with no write drains it through the
			// reset term of RegFull; with both, the word passes through and RegFull keeps its
			// state.
			Expression allowWriteFull = new Expression_Operation(Expression_Operation.Operation.BitAnd, write, new Expression_Operation(Expression_Operation.Operation.BitNot, read));
			Expression regFull = new Dynamic_Register("RegFull", portModule, clock, new Expression_Operation(Expression_Operation.Operation.BitOr, reset,
					new Expression_Operation(Expression_Operation.Operation.BitAnd, read, new Expression_Operation(Expression_Operation.Operation.BitNot, write))), 
					allowWriteFull, new Expression_ConstantInt(1)).getOut();
			// Contents loads whenever the entry is empty or being drained this cycle, so a new
			// word never overwrites one that is still unread.
			Expression allowWrite = new Expression_Operation(Expression_Operation.Operation.BitOr, new Expression_Operation(Expression_Operation.Operation.BitNot, regFull), read);
			// The sender may write when the entry is empty or when the receiver reads now, since
			// that read frees the slot in the same cycle; a read strobe held on after its read
			// frees nothing.
			new Dynamic_Logic(null, portModule, portReady, new Expression_Operation(Expression_Operation.Operation.BitOr, read, 
					new Expression_Operation(Expression_Operation.Operation.BitNot, regFull)));
			// Data is offered either from the full buffer or straight from a write in progress.
			new Dynamic_Logic(null, portModule, wirelinkReady, new Expression_Operation(Expression_Operation.Operation.BitOr, regFull, portWrite));
			if(dataWidth > 0) {
				// Example: writing W with no read sets RegFull and stores W, so the next cycle the
				// receiver sees contents, which is W; writing W while a read is under way on an
				// empty buffer leaves RegFull at 0, and the receiver sees marshaledData, which is
				// W, in the same cycle.
				Expression contents = new Dynamic_Register("Contents", portModule, clock, reset, null, allowWrite, marshaledData, new Expression_ConstantInt(maxWidth)).getOut();
				new Dynamic_Logic(null, portModule, wirelinkData, new Expression_Operation(Expression_Operation.Operation.Ternary, 
						regFull, contents, marshaledData));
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
				wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__BUFWIRELINK_DATA_", null, type, new Expression_ConstantInt(dataWidth), groupName), false));
			}
			// READ and Done take the opposite direction of type because they run from the receiver
			// back to the sender; they are the entries flagged true.
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__BUFWIRELINK_READ_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__BUFWIRELINK_READY_", null, type, new Expression_ConstantInt(1),groupName), false));
			wires.add(new Pair<Dynamic_Wire, Boolean>(new Dynamic_Wire("__BUFWIRELINK_Done_", null, type.opposite(), new Expression_ConstantInt(1), groupName), true));
			return wires;
		}
	}

	@Override
	public Channel generate(End2EndChannel channel, ModuleLibrary library, Handler handler) {
		// The cast throws ClassCastException if the channel source is not a Message; the width is
		// the maximum data width plus the maximum tag width, so 32 and 4 give 36.
		Message.Actual messageActual = ((Message)channel.getSource()).getMessageActual();
		return new Channel(messageActual.getMaxDataWidth() + messageActual.getMaxTagWidth());
	}


	@Override
	public Link generate(End2EndLink link, Dynamic_Platform platform, ModuleLibrary library, Handler handler) {
		// Always returns null, so this generator yields only per-channel hardware.
		return null;
	}


	@Override
	public boolean resolveComplete(Dynamic_External _dynamic, Parameter_Value[] arguments, Handler _handler, ResolveTable resolveTable, Location _location) {
		// Accepts every argument set without checks.
		return true;
	}
}
