/*
 * Builds a memory from one register array per block. instantiate declares 2^aWidth words of dWidth
 * bits under the parent, and each block instance shares that array reference between its two
 * methods. connect adds a clocked write and an unclocked read of the addressed word. initialize
 * adds initial values for the content entries that land in this block.
 */
package syritec.hw.plugins.builders;

import java.util.Map;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Initial;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Register;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Operation.Operation;
import syritec.hw.Expression_Reference;

/**
 * A memory builder whose one block is the whole memory as a register array, written on the clock
 * and read without it, so any tool that takes plain hardware description builds it.
 */
public class ArrayMemoryBuilder extends AbstractMemoryBuilder {

	public ArrayMemoryBuilder() {
		super();
	}

	@Override
	protected MemoryBlock getBlock(final int _aWidth, final int _dWidth) {
		return new MemoryBlock() {
			@Override
			public int getDWidth() {
				return _dWidth;
			}

			@Override
			public int getAWidth() {
				return _aWidth;
			}

			@Override
			public boolean isSynchronousRead() {
				return false;
			}

			@Override
			public MemoryBlockInstance instantiate(String _name, Dynamic.Branch _parent) {
				// The depth is 2^aWidth words, so aWidth 4 gives 16; the element wire declared
				// next gives each word dWidth bits.
				Dynamic_Array array = new Dynamic_Array(_name, _parent, new Expression_ConstantInt(1 << _aWidth));
				new Dynamic_Wire(null, (Dynamic.Branch) array.getDynamicNode(), Dynamic_Wire.Type.Reg, new Expression_ConstantInt(_dWidth), "Memory: " + _name);
				Expression memory = new Expression_Reference(array.getDynamicNode());
				return new MemoryBlockInstance() {
					@Override
					public void connect(Expression _clock, Expression _reset, Expression _DataOut, Expression _DataIn, Expression _Address,
							Expression _Enable, Expression _WriteEnable, int _addressWidth) {
						Expression word = new Expression_Operation(Operation.ArraySelect, memory, _Address);
						// The register's output is the addressed element, so DataIn is loaded into
						// that word only on a clock edge with both Enable and WriteEnable high.
						new Dynamic_Register(_name, _parent, _clock, null, new Expression_Operation(Operation.BitAnd, _Enable, _WriteEnable), _DataIn, word);
						// The read follows the address in the same cycle, with no clock, which is
						// why isSynchronousRead returns false.
						new Dynamic_Logic(null, _parent, _DataOut, new Expression_Operation(Operation.ArraySelect, memory, _Address));
					}

					@Override
					public void initialize(Map<Integer, Expression_ConstantInt> _contents, int _addressOffset, int _dataOffset) {
						for (Map.Entry<Integer, Expression_ConstantInt> entry : _contents.entrySet()) {
							// Content keys are whole-memory addresses. The block's offset is
							// subtracted and any word outside this block is skipped. With offset
							// 32 and 16 words, keys 32 to 47 are kept as 0 to 15.
							int address = entry.getKey() - _addressOffset;
							if (address < 0 || address >= (1 << _aWidth)) continue;
							new Dynamic_Initial(null, _parent, new Expression_Operation(Operation.ArraySelect, memory, new Expression_ConstantInt(address)),
									new Expression_ConstantInt(entry.getValue().substring(_dataOffset, _dataOffset + _dWidth), 16, true));
						}
					}
				};
			}
		};
	}
}
