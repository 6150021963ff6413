/*
 * Sends one union word at a time from a sender module to a receiver module through a link
 * generator's channel, and checks the result in simulation. The union has two 8-bit members and a
 * 1-bit tag. simulate builds both port modules with copies of the channel's link wires, marshals
 * the data into the sender's output port, unmarshals the input port's word in the receiver, then
 * writes both modules and a bench that joins them by those wire names. Each parameterized test
 * runs its steps for each of the three generators; the test is skipped without iverilog.
 */
package syritec.hw.plugins.links;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Module;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_Reference;
import syritec.hw.marshal.Union;
import syritec.hw.plugins.Channel;
import syritec.hw.plugins.Verilog;
import syritec.rdl.Message;
import syritec.rdl.Message_Simple;
import syritec.rdl.Message_Union;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;
import syritec.util.Pair;

/**
 * A union message marshalled by hw.marshal.Union, sent through each link generator's channel
 * from a sender module to a receiver module, unmarshalled there, and simulated with iverilog.
 */
class LinksTest {
	@TempDir
	Path dir;

	/** munion { bit<8> a; bit<8> b; }: 8 data bits and a 1-bit tag. */
	private final Message_Union union = new Message_Union("u", (syritec.rdl.Dynamic.Branch) null, false, true, false, null, null);
	{
		// Both members are 8 bits wide, so the widest data is 8 and the tag tells a from b.
		for (String member : new String[] { "a", "b" })
			new Message_Simple(member, (Message.Branch) union.getMessageNode(), false, new Parameter_Value(null, new Value(8), false, null), null, null);
	}

	/**
	 * The wire is created with no width given.
	 */
	private static Expression wire(Dynamic.Branch module, String name, Type type) {
		return new Expression_Reference(new Dynamic_Wire(name, module, type, null, null).getDynamicNode());
	}

	/** A port module as the map gives one to a link: clock, reset, done, ready and the link wires. */
	private static Dynamic.Branch portModule(String name, Channel channel, Type direction, List<String> linkWires) {
		// Every port module has clock, reset and done inputs and a plain __Ready wire. Each link
		// wire of the channel in this direction is copied in under its name with c appended, and
		// its declaration text is recorded, with a [w-1:0] range only when it is wider than 1 bit.
		Dynamic.Branch module = (Dynamic.Branch) new Dynamic_Module(name, null).getDynamicNode();
		for (String port : new String[] { "__Clock", "__Reset", "__Done" }) wire(module, port, Type.Input);
		wire(module, "__Ready", Type.Wire);
		linkWires.clear();
		for (Pair<Dynamic_Wire, Boolean> pair : channel.getWires(direction, "Link")) {
			String wireName = pair.a.getDynamicNode().getName() + "c";
			pair.a.copy(wireName, module);
			Integer width = pair.a.getWidth().b;
			linkWires.add((width > 1 ? "[" + (width - 1) + ":0] " : "") + wireName);
		}
		return module;
	}

	/** The Verilog of the last simulation, for failure messages. */
	private String written;

	/**
	 * Simulates a sender and a receiver joined by the generator's channel; what the bench prints
	 * after running steps, or null when iverilog is not installed.
	 */
	private String simulate(String generator, String steps) throws Exception {
		// 8 bits of data plus 1 bit of tag gives a link 9 bits wide.
		int width = union.getMessageActual().getMaxDataWidth() + union.getMessageActual().getMaxTagWidth();
		Channel channel = switch (generator) {
		case "RegisterLink" -> new RegisterLink.Channel(width);
		case "BufWireLink" -> new BufWireLink.Channel(width);
		// Any other name gives the DualRegisterLink channel.
		default -> new DualRegisterLink.Channel(width);
		};
		List<String> linkWires = new Vector<>();

		// The sender's link wire declarations feed the bench, which connects the same names to
		// both instances; this works because the receiver's copies are named the same.
		Dynamic.Branch sender = portModule("sender", channel, Type.Output, linkWires);
		Expression write = wire(sender, "Put", Type.Input);
		Expression ready = wire(sender, "PutReady", Type.Output);
		Union marshal = new Union("msg", union);
		marshal.setTags(wire(sender, "Tag", Type.Input), new Expression_ConstantInt(1), 1);
		List<syritec.hw.Dynamic> dynamics = new Vector<>();
		marshal.generate(dynamics, null);
		// The marshal and its wires are generated with no parent, so the loop below moves them
		// into the sender.
		Expression data = marshal.generateMarshal(false, null, null, dynamics, null);
		for (syritec.hw.Dynamic dynamic : dynamics) dynamic.getDynamicNode().setParent(sender);
		// The marshalled data goes out through port c from bit 0 for width bits, with Put as write
		// and PutReady as ready.
		channel.generateOutputPort(sender, "c", data, null, 0, width, write, ready);

		Dynamic.Branch receiver = portModule("receiver", channel, Type.Input, new Vector<>());
		Expression read = wire(receiver, "Get", Type.Input);
		// The input port gives the word read, with Get as read and OutReady reporting a word
		// waiting.
		Expression in = channel.generateInputPort(receiver, "c", read, wire(receiver, "OutReady", Type.Output));
		Union unmarshal = new Union("msg", union);
		unmarshal.setTags(wire(receiver, "OutTag", Type.Output), new Expression_ConstantInt(1), 1);
		// The list is cleared so that only the unmarshal's nodes are moved into the receiver.
		dynamics.clear();
		unmarshal.generate(dynamics, null);
		unmarshal.generateUnmarshal(false, in, dynamics, null);
		for (syritec.hw.Dynamic dynamic : dynamics) dynamic.getDynamicNode().setParent(receiver);

		List<Path> files = Verilog.write(dir, (Dynamic_Module) sender.getDynamic(), (Dynamic_Module) receiver.getDynamic());
		String declarations = "", connections = "";
		for (String linkWire : linkWires) {
			// The name is the text after the last space, so a range such as [8:0] is dropped.
			String name = linkWire.substring(linkWire.lastIndexOf(' ') + 1);
			declarations += "\twire " + linkWire + ";\n";
			connections += ", ." + name + "(" + name + ")";
		}
		Path bench = dir.resolve("bench.v");
		// Reset is held until 22, covering the edges at 5 and 15; right after it an empty link
		// must show outReady low and ready high, or the bench prints a FAIL line.
		Files.writeString(bench, "module bench;\n"
				+ "\treg clock = 0, reset = 1, sdone = 0, write = 0, tag = 0, rdone = 0, read = 0;\n"
				+ "\twire ready, outReady, outTag;\n" + declarations
				+ "\tsender s(.__Clock(clock), .__Reset(reset), .__Done(sdone), .Put(write), .PutReady(ready), .Tag(tag)" + connections + ");\n"
				+ "\treceiver r(.__Clock(clock), .__Reset(reset), .__Done(rdone), .Get(read), .OutReady(outReady), .OutTag(outTag)" + connections + ");\n"
				+ "\talways #5 clock = ~clock;\n"
				+ "\tinitial begin\n"
				+ "\t\t#22 reset = 0;\n"
				+ "\t\tif (outReady || !ready) $display(\"FAIL: empty link\");\n"
				+ steps
				+ "\t\t$display(\"DONE\"); $finish;\n"
				+ "\tend\n"
				+ "endmodule\n");
		files.add(bench);
		written = Verilog.text(files);
		String output = Verilog.run(dir, files);
		// null means iverilog is not installed; otherwise the trimmed printout is returned.
		return output == null ? null : output.trim();
	}

	@ParameterizedTest
	@ValueSource(strings = { "RegisterLink", "BufWireLink", "DualRegisterLink" })
	void aWordCrossesTheLinkOnceWithItsTag(String generator) throws Exception {
		// One write with tag 1, then done; up to four negative edges are waited for outReady. The
		// tag must arrive as 1, one read and done follow, and outReady must then be low, so the
		// word came through exactly once.
		String output = simulate(generator, "\t\ttag = 1; write = 1; @(negedge clock) write = 0; sdone = 1; @(negedge clock) sdone = 0;\n"
				+ "\t\trepeat (4) if (!outReady) @(negedge clock);\n"
				+ "\t\tif (!outReady || outTag !== 1) $display(\"FAIL: word not delivered\");\n"
				+ "\t\tread = 1; @(negedge clock) read = 0; rdone = 1; @(negedge clock) rdone = 0;\n"
				+ "\t\tif (outReady) $display(\"FAIL: word delivered twice\");\n");
		assumeTrue(output != null, "iverilog is not installed");
		// Only DONE printed means no FAIL line was printed along the way.
		assertEquals("DONE", output, written);
	}

	/**
	 * While the receiver holds its read high, before its done, it takes one word; the sender may
	 * write while it sees ready, and every word it writes then is delivered in turn.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "RegisterLink", "BufWireLink", "DualRegisterLink" })
	void noWordIsLostWhileTheReceiverHoldsItsRead(String generator) throws Exception {
		// The sender waits for ready, writes for one clock, then raises done for one clock.
		String send = "while (!ready) @(negedge clock); write = 1; @(negedge clock) write = 0; sdone = 1; @(negedge clock) sdone = 0;";
		String receive = "repeat (4) if (!outReady) @(negedge clock); $display(\"%b %b\", outReady, outTag); read = 1; @(negedge clock) read = 0; rdone = 1; @(negedge clock) rdone = 0;";
		// A tag 0 word is sent first. Then the receiver holds read high for eight negative edges
		// and so takes that word, while the sender sends tag 1 and then tag 0. The two prints that
		// follow must show both words ready, in order: 1 1, then 1 0.
		String output = simulate(generator, "\t\ttag = 0; " + send + "\n"
				+ "\t\tfork\n"
				+ "\t\t\tbegin read = 1; repeat (8) @(negedge clock); read = 0; rdone = 1; @(negedge clock) rdone = 0; " + receive + " " + receive + " end\n"
				+ "\t\t\tbegin tag = 1; " + send + " tag = 0; " + send + " end\n"
				+ "\t\tjoin\n");
		assumeTrue(output != null, "iverilog is not installed");
		assertEquals("1 1\n1 0\nDONE", output, written);
	}
}
