/*
 * Builds small modules in memory through the hardware model, writes each to a Verilog file by a
 * depth-first traversal that drives an Output writer, and checks the text for exact fragments.
 * Each test adds wires, registers, logic, muxes, instances or arrays under a module's branch node,
 * then calls write, which returns the files' text joined in argument order. Where iverilog can be
 * started, every file of a call is also compiled in one run, so an instance finds the module it
 * names. A nonzero exit fails the test and shows the compiler's messages with the text.
 */
package syritec.hw.verilog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Connection;
import syritec.hw.Dynamic_Generate;
import syritec.hw.Dynamic_Initial;
import syritec.hw.Dynamic_Instance;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Module;
import syritec.hw.Dynamic_Mux;
import syritec.hw.Dynamic_Parameter;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_ConstantInt.Bit;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;
import syritec.hw.marshal.Array;
import syritec.io.ResourceName;
import syritec.io.file.Directory;
import syritec.tree.DFS;

/**
 * Small modules built through the hardware model, written as Verilog and, where iverilog is
 * installed, compiled by it.
 */
class OutputTest {
	/**
	 * JUnit gives each test a fresh empty directory, and every written module goes into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Registers, logic and connections take expressions rather than wires, so the new wire is
	 * wrapped in a reference. The width is a constant: 8 gives "[7:0]", and 1 gives no range at
	 * all, as "reg full;" and the 1-bit inputs show.
	 */
	private static Expression wire(Dynamic.Branch module, String name, Type type, int width) {
		return new Expression_Reference(new Dynamic_Wire(name, module, type, new Expression_ConstantInt(width), null).getDynamicNode());
	}

	/** Writes each module to its own file, as the map drives the writer, and checks them with iverilog. */
	private String write(Dynamic_Module... modules) throws Exception {
		Directory root = new Directory(dir.toFile());
		// A growable list, because the path of each written file is appended to the command; "-t
		// null" selects iverilog's null target, so it only parses and elaborates and writes no
		// output.
		List<String> command = new Vector<>(List.of("iverilog", "-t", "null"));
		String text = "";
		for (Dynamic_Module module : modules) {
			// The file is named after the module node, for example "counter.v"; the same name is
			// used to read the file back and to pass it to iverilog.
			String name = module.getDynamicNode().getName() + ".v";
			// The traversal starts at the module's own node, so only dynamics parented under it
			// are written.
			new DFS.Default<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node>(module.getDynamicNode(), Dynamic.Branch.class, Dynamic.Node.class, false)
					.Traverse(new Output(root.create(new ResourceName(null, name), false, null)));
			// The file is read only after the traversal has finished with it. Text from several
			// modules is concatenated, so one assertion can match a fragment of any of them.
			text += Files.readString(dir.resolve(name));
			command.add(dir.resolve(name).toString());
		}
		Process process;
		try {
			// Errors are merged into the output stream so that one read collects every diagnostic.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (IOException e) {
			// Without iverilog only the text is checked.
			return text;
		}
		// The output is read to its end before waitFor, so a full pipe cannot block the compiler
		// while the test waits for it.
		String errors = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), errors + "\n" + text);
		return text;
	}

	@Test
	void registersAreClockedBlocksWithResetAndEnable() throws Exception {
		Dynamic_Module module = new Dynamic_Module("counter", null);
		Dynamic.Branch branch = (Dynamic.Branch) module.getDynamicNode();
		Expression clock = wire(branch, "clk", Type.Input, 1);
		Expression reset = wire(branch, "rst", Type.Input, 1);
		Expression enable = wire(branch, "en", Type.Input, 1);
		Expression count = wire(branch, "count", Type.Reg, 8);
		// The register is given count as its output and count + 1 as its next value. The expected
		// text shows reset clearing it to 0 before the enable is tested.
		new Dynamic_Register("count", branch, clock, reset, enable, new Expression_Operation(Operation.Plus, count, new Expression_ConstantInt(1)), count);
		// With no output given, the register declares its own 1-bit reg named after itself ("reg
		// full;"). Its enable here is the comparison with 255, so full is set to 1 once count
		// reaches 255.
		Expression full = new Dynamic_Register("full", branch, clock, reset, new Expression_Operation(Operation.Eq, count, new Expression_ConstantInt(255)),
				new Expression_ConstantInt(1)).getOut();
		// A logic with no name and an output-wire target becomes a continuous assign.
		new Dynamic_Logic(null, branch, wire(branch, "done", Type.Output, 1), full);

		String text = write(module);

		assertTrue(text.contains("reg [7:0] count;"), text);
		assertTrue(text.contains("always @(posedge clk) begin\n\t\tif (rst) count <= 0;\n\t\telse if (en) count <= (count + 1);\n\tend"), text);
		assertTrue(text.contains("reg full;"), text);
		// Every binary operation is printed inside parentheses, which is why the condition shows
		// two pairs.
		assertTrue(text.contains("else if ((count == 255)) full <= 1;"), text);
		assertTrue(text.contains("assign done = full;"), text);
	}

	@Test
	void subtractionKeepsEachOperandInItsPlace() throws Exception {
		Dynamic_Module module = new Dynamic_Module("subtract", null);
		Dynamic.Branch branch = (Dynamic.Branch) module.getDynamicNode();
		Expression a = wire(branch, "a", Type.Input, 8);
		Expression b = wire(branch, "b", Type.Input, 8);
		Expression c = wire(branch, "c", Type.Input, 8);
		// The right operand is itself a subtraction, so the expected "(a - (b - c))" fails if
		// operands are swapped or the grouping is flattened.
		new Dynamic_Logic(null, branch, wire(branch, "d", Type.Output, 8), new Expression_Operation(Operation.Minus, a, new Expression_Operation(Operation.Minus, b, c)));
		// Negation is expressed as 0 minus a, and the constant stays on the left.
		new Dynamic_Logic(null, branch, wire(branch, "n", Type.Output, 8), new Expression_Operation(Operation.Minus, new Expression_ConstantInt(0), a));

		String text = write(module);

		assertTrue(text.contains("assign d = (a - (b - c));"), text);
		assertTrue(text.contains("assign n = (0 - a);"), text);
	}

	@Test
	void multiplexerIsACaseOnItsSelect() throws Exception {
		Dynamic_Module module = new Dynamic_Module("choose", null);
		Dynamic.Branch branch = (Dynamic.Branch) module.getDynamicNode();
		Expression select = wire(branch, "sel", Type.Input, 2);
		Expression a = wire(branch, "a", Type.Input, 4);
		Expression b = wire(branch, "b", Type.Input, 4);
		Expression out = wire(branch, "m", Type.Reg, 4);
		// Logic nodes placed under the mux branch become its case items: a constant target is the
		// case label, and the right side is assigned to m.
		Dynamic.Branch mux = (Dynamic.Branch) new Dynamic_Mux("Mux: m", branch, out, select).getDynamicNode();
		new Dynamic_Logic(null, mux, new Expression_ConstantInt(0), a);
		new Dynamic_Logic(null, mux, new Expression_ConstantInt(1), b);
		// A null target makes the default item; a single don't-care bit replicated 4 times prints
		// as {4{1'bx}}, matching m's width of 4.
		new Dynamic_Logic(null, mux, null,
				new Expression_Operation(Operation.Replicate, new Expression_ConstantInt(4), new Expression_ConstantInt(new Bit[] { Bit.DontCare }, null, true)));
		new Dynamic_Logic(null, branch, wire(branch, "y", Type.Output, 4), out);

		String text = write(module);

		// m is a Reg, not a port, so the port list holds only sel, a, b and y.
		assertTrue(text.contains("module choose(\n\tsel,\n\ta,\n\tb,\n\ty\n);"), text);
		assertTrue(text.contains("input [1:0] sel;"), text);
		assertTrue(text.contains("always @(*) begin\n\t\tcase (sel)\n\t\t\t0: m = a;\n\t\t\t1: m = b;\n\t\t\tdefault: m = {4{1'bx}};\n\t\tendcase\n\tend"), text);
	}

	@Test
	void instanceConnectsItsPortsAndSetsItsParameters() throws Exception {
		Dynamic_Module inner = new Dynamic_Module("invert", null);
		Dynamic.Branch innerBranch = (Dynamic.Branch) inner.getDynamicNode();
		// The parameter's default is 8, and both ports take their width from a reference to it,
		// which prints as "[W - 1:0]".
		Expression width = new Expression_Reference(new Dynamic_Parameter("W", innerBranch, new Expression_ConstantInt(8), false, null).getDynamicNode());
		Expression d = new Expression_Reference(new Dynamic_Wire("d", innerBranch, Type.Input, width, null).getDynamicNode());
		Expression q = new Expression_Reference(new Dynamic_Wire("q", innerBranch, Type.Output, width, null).getDynamicNode());
		new Dynamic_Logic(null, innerBranch, q, new Expression_Operation(Operation.BitNot, d));
		Dynamic_Module outer = new Dynamic_Module("top", null);
		Dynamic.Branch outerBranch = (Dynamic.Branch) outer.getDynamicNode();
		Expression x = wire(outerBranch, "x", Type.Input, 4);
		Expression y = wire(outerBranch, "y", Type.Output, 4);
		// The instance names its module by the string "invert", so the inner module must be
		// written and compiled in the same call.
		Dynamic.Branch instance = (Dynamic.Branch) new Dynamic_Instance("u0", outerBranch, "invert").getDynamicNode();
		// A parameter under the instance node overrides W to 4, matching the 4-bit x and y it
		// connects.
		new Dynamic_Parameter("W", instance, new Expression_ConstantInt(4), false, null);
		new Dynamic_Connection("d", instance, x);
		new Dynamic_Connection("q", instance, y);

		// Inner comes first, so its text precedes top's in the returned string.
		String text = write(inner, outer);

		assertTrue(text.contains("parameter W = 8;\n\tinput [W - 1:0] d;"), text);
		assertTrue(text.contains("assign q = ~d;"), text);
		assertTrue(text.contains("invert #(.W(4)) u0 (\n\t\t.d(x),\n\t\t.q(y)\n\t);"), text);
	}

	@Test
	void memoryArrayIsWrittenReadInitialisedAndCopiedInAGenerate() throws Exception {
		Dynamic_Module module = new Dynamic_Module("ram", null);
		Dynamic.Branch branch = (Dynamic.Branch) module.getDynamicNode();
		Expression clock = wire(branch, "clk", Type.Input, 1);
		Expression writeEnable = wire(branch, "we", Type.Input, 1);
		Expression address = wire(branch, "addr", Type.Input, 4);
		Expression data = wire(branch, "din", Type.Input, 8);
		Dynamic_Array array = new Dynamic_Array("mem", branch, new Expression_ConstantInt(16));
		// The array's element is a child wire of width 8, and the array gives the depth of 16,
		// hence "reg [7:0] mem [0:15];".
		new Dynamic_Wire(null, (Dynamic.Branch) array.getDynamicNode(), Type.Reg, new Expression_ConstantInt(8), null);
		Expression memory = new Expression_Reference(array.getDynamicNode());
		// With a null reset, the clocked block has only the enable test, and a selected array
		// element can serve as a register's output.
		new Dynamic_Register("store", branch, clock, null, writeEnable, data, new Expression_Operation(Operation.ArraySelect, memory, address));
		new Dynamic_Logic(null, branch, wire(branch, "dout", Type.Output, 8), new Expression_Operation(Operation.ArraySelect, memory, address));
		// The 8-bit constant 0x12 prints as 8'h12 in an initial statement on element 0.
		new Dynamic_Initial(null, branch, new Expression_Operation(Operation.ArraySelect, memory, new Expression_ConstantInt(0)),
				new Expression_ConstantInt(0x12, 16, 8));
		// What a marshal builds inside a generate: a wire per pass, and logic in the loop.
		Dynamic_Generate generate = new Dynamic_Generate("i", branch, new Expression_ConstantInt(16));
		// Array.createWire and storeDynamic put what they build into this list rather than into
		// the module.
		List<Dynamic> dynamics = new Vector<>();
		Expression word = Array.createWire("word", Type.Wire, new Expression_ConstantInt(8), dynamics, generate);
		Array.storeDynamic(new Dynamic_Logic(word, Dynamic_Generate.generateReference(memory, generate)), dynamics, generate);
		// Each collected dynamic is reparented under the module, so the traversal from the module
		// node reaches and writes them. The 16-pass generate turns "word" into an array of 16 and
		// indexes both sides by i.
		for (Dynamic dynamic : dynamics)
			dynamic.getDynamicNode().setParent(branch);

		String text = write(module);

		assertTrue(text.contains("reg [7:0] mem [0:15];"), text);
		assertTrue(text.contains("always @(posedge clk) begin\n\t\tif (we) mem[addr] <= din;\n\tend"), text);
		assertTrue(text.contains("assign dout = mem[addr];"), text);
		assertTrue(text.contains("initial mem[0] = 8'h12;"), text);
		assertTrue(text.contains("genvar i;"), text);
		assertTrue(text.contains("wire [7:0] word [0:15];"), text);
		assertTrue(text.contains("generate\n\t\tfor (i = 0; i < 16; i = i + 1) begin\n\t\t\tassign word[i] = mem[i];\n\t\tend\n\tendgenerate"), text);
	}
}
