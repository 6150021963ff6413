/*
 * Builds memories from plugin arguments and simulates them with iverilog: an ArrayMemoryBuilder,
 * and a builder defined here whose memory is made of two-word blocks. The arguments are address
 * width, data width and contents text. simulate places the memory in a module whose ports drive
 * the builder's __ADDRESS_mem, __ENABLE_mem, __WRITE_mem and __DATAOUT_mem wires, then writes the
 * module and a bench with Verilog.write. The bench sets addresses and prints the data read. Tests
 * are skipped when iverilog is not installed.
 */
package syritec.hw.plugins.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syritec.error.DefaultMessage;
import syritec.error.LogHandler;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Initial;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Module;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;
import syritec.hw.plugins.Verilog;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Parameter;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;

/**
 * A memory built from its plugin arguments, its contents text parsed into the words the
 * simulated memory reads back; a memory of several blocks reads back the same words.
 */
class ArrayMemoryBuilderTest {
	@TempDir
	Path dir;

	/**
	 * Wraps a value as a parameter value with no location.
	 */
	private static Parameter_Value value(Value value) {
		return new Parameter_Value(null, value, false, null);
	}

	private static Expression port(Dynamic.Branch module, String name, Type type, int width) {
		// The port is a wire of the given direction and a constant width inside the module; what
		// is returned is a reference to it.
		return new Expression_Reference(new Dynamic_Wire(name, module, type, new Expression_ConstantInt(width), null).getDynamicNode());
	}

	@Test
	void contentsFillTheWordsTheyAddress() throws Exception {
		// The external is named mem, which is why simulate looks up wires whose names end in _mem.
		Dynamic_External external = new Dynamic_External("mem", (syritec.rdl.Dynamic.Branch) null, value(new Value("ArrayMemoryBuilder")), null, List.<Parameter>of(), null, null);
		ArrayMemoryBuilder builder = new ArrayMemoryBuilder();
		LogHandler log = new LogHandler();
		// Word 0, then the next word; a blank line; "6:" moves to word 6, whose extra high digit is
		// dropped; a line that is not hexadecimal is reported and skipped.
		Parameter_Value[] arguments = { value(new Value(3)), value(new Value(8)), value(new Value("0: 1\n2F\n\n6:1ff\nzz\n")) };
		assertTrue(builder.resolveComplete(external, arguments, log, null, null));

		// The clock toggles every 5, so its rising edges come at 5, 15 and 25. The prints happen
		// at 7, 17 and 27 and read words 0, 1 and 6.
		simulate(builder, 3, "\t\t#7 $display(\"%h\", data); address = 1;\n"
				+ "\t\t#10 $display(\"%h\", data); address = 6;\n"
				+ "\t\t#10 $display(\"%h\", data); $finish;\n", "01\n2f\nff");
		assertEquals(List.of(new DefaultMessage(null, new UnresolvedMessageClass("HWMemoryBuilderData"), 5, "zz").toString()), log.stream().map(Object::toString).toList());
	}

	/**
	 * Builds the memory into a module of its own, always enabled for reading, and simulates it
	 * with a bench that runs the given steps on its address and prints the data read.
	 */
	private void simulate(AbstractMemoryBuilder builder, int aWidth, String steps, String expected) throws Exception {
		Dynamic_Module module = new Dynamic_Module("memory", null);
		Dynamic.Branch branch = (Dynamic.Branch) module.getDynamicNode();
		Expression clock = port(branch, "Clock", Type.Input, 1);
		Expression address = port(branch, "Address", Type.Input, aWidth);
		Expression data = port(branch, "Data", Type.Output, 8);
		assertTrue(builder.build(branch, clock, new Expression_ConstantInt(0, 2, 1), null, null));
		// build has created the _mem wires inside the branch; these lines drive the address from
		// the port, hold enable at 1 and write at 0, and send the data out to the port.
		new Dynamic_Logic(null, branch, new Expression_Reference(branch.get("__ADDRESS_mem")), address);
		new Dynamic_Logic(null, branch, new Expression_Reference(branch.get("__ENABLE_mem")), new Expression_ConstantInt(1, 2, 1));
		new Dynamic_Logic(null, branch, new Expression_Reference(branch.get("__WRITE_mem")), new Expression_ConstantInt(0, 2, 1));
		new Dynamic_Logic(null, branch, data, new Expression_Reference(branch.get("__DATAOUT_mem")));

		List<Path> files = Verilog.write(dir, module);
		Path bench = dir.resolve("bench.v");
		// The address reg is aWidth bits wide and the data is 8 bits, matching the ports of the
		// memory module; the steps run inside the bench's initial block.
		Files.writeString(bench, "module bench;\n"
				+ "\treg clock = 0; reg [" + (aWidth - 1) + ":0] address = 0; wire [7:0] data;\n"
				+ "\tmemory m(.Clock(clock), .Address(address), .Data(data));\n"
				+ "\talways #5 clock = ~clock;\n"
				+ "\tinitial begin\n"
				+ steps
				+ "\tend\n"
				+ "endmodule\n");
		files.add(bench);
		String output = Verilog.run(dir, files);
		// Without iverilog the test is skipped, not failed.
		assumeTrue(output != null, "iverilog is not installed");
		// The printed lines are compared after trimming, and the written Verilog is the failure
		// message.
		assertEquals(expected, output.trim(), Verilog.text(files));
	}

	/**
	 * Builds memories of two-word blocks that register their reads, as the block memories of
	 * devices do.
	 */
	private static class TwoWordBlockBuilder extends AbstractMemoryBuilder {
		/**
		 * _aWidth is ignored: every block has a 1-bit address and two words, so a memory with a
		 * wider address is made of several blocks.
		 */
		@Override
		protected MemoryBlock getBlock(int _aWidth, int _dWidth) {
			return new MemoryBlock() {
				public int getDWidth() {
					return _dWidth;
				}

				public int getAWidth() {
					return 1;
				}

				public boolean isSynchronousRead() {
					return true;
				}

				public MemoryBlockInstance instantiate(String _name, Dynamic.Branch _parent) {
					// An array of two elements, each a reg as wide as the data.
					Dynamic_Array array = new Dynamic_Array(_name, _parent, new Expression_ConstantInt(2));
					new Dynamic_Wire(null, (Dynamic.Branch) array.getDynamicNode(), Type.Reg, new Expression_ConstantInt(_dWidth), null);
					Expression memory = new Expression_Reference(array.getDynamicNode());
					return new MemoryBlockInstance() {
						public void connect(Expression _clock, Expression _reset, Expression _DataOut, Expression _DataIn, Expression _Address, Expression _Enable,
								Expression _WriteEnable, int _addressWidth) {
							// On the clock, when enabled, the register takes memory[Address], so a
							// read shows up only after the next clock edge.
							Expression word = new Dynamic_Register(_name + "_read", _parent, _clock, null, null, _Enable, new Expression_Operation(Operation.ArraySelect, memory, _Address),
									new Expression_ConstantInt(_dWidth)).getOut();
							new Dynamic_Logic(null, _parent, _DataOut, word);
						}

						// Word i of this block is initialised to contents[i + _addressOffset], so
						// each block holds its own slice of the contents.
						public void initialize(Map<Integer, Expression_ConstantInt> _contents, int _addressOffset, int _dataOffset) {
							for (int address = 0; address < 2; address++)
								new Dynamic_Initial(null, _parent, new Expression_Operation(Operation.ArraySelect, memory, new Expression_ConstantInt(address)),
										_contents.get(address + _addressOffset));
						}
					};
				}
			};
		}
	}

	@Test
	void registeredReadsOfSeveralBlocksGiveTheWordOfTheAddressRead() throws Exception {
		Dynamic_External external = new Dynamic_External("mem", (syritec.rdl.Dynamic.Branch) null, value(new Value("TwoWordBlockBuilder")), null, List.<Parameter>of(), null, null);
		TwoWordBlockBuilder builder = new TwoWordBlockBuilder();
		// Four words: 11, 22, 33 and 44 at addresses 0 to 3. At 8 the data is what the edge at 5
		// read at address 0, which is 11. At 18 it is what the edge at 15 read at address 3, which
		// is 44. At 28 it is what the edge at 25 read at address 1, which is 22.
		assertTrue(builder.resolveComplete(external, new Parameter_Value[] { value(new Value(2)), value(new Value(8)), value(new Value("11\n22\n33\n44")) }, new LogHandler(), null, null));
		// Each address is read on the clock edge before the next one is set; the word read stays
		// until the next edge.
		simulate(builder, 2, "\t\t#7 address = 3; #1 $display(\"%h\", data);\n"
				+ "\t\t#9 address = 1; #1 $display(\"%h\", data);\n"
				+ "\t\t#9 address = 2; #1 $display(\"%h\", data); $finish;\n", "11\n44\n22");
	}
}
