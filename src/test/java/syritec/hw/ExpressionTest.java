/*
 * Builds expressions of the hardware model outside any module and checks what they print, what
 * operation they keep, that they lock, and how a reference resolves and copies.
 */
package syritec.hw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import syritec.hw.Expression_ConstantInt.Bit;
import syritec.hw.Expression_Operation.Operation;

/**
 * Expressions of the hardware model: constants as the Verilog literals they print as, operations
 * built from their operands, and references by name.
 */
class ExpressionTest {
	/** The bits of a literal's digits, most significant first. */
	private static Bit[] bits(String digits) {
		// Any character other than 1, x or z, including 0, becomes Zero, so "0000x101" keeps its
		// one don't-care bit.
		Bit[] retVal = new Bit[digits.length()];
		for (int i = 0; i < retVal.length; i++)
			retVal[i] = switch (digits.charAt(i)) {
			case '1' -> Bit.One;
			case 'x' -> Bit.DontCare;
			case 'z' -> Bit.HighZ;
			default -> Bit.Zero;
			};
		return retVal;
	}

	@Test
	void constantsPrintAsTheNumberTheyHold() {
		// With true, the literal prints in binary with its width, 8, taken from the number of
		// digits, and the x kept.
		assertEquals("8'b0000x101", new Expression_ConstantInt(bits("0000x101"), null, true).toString());
		assertEquals("8'd12", new Expression_ConstantInt(12, 8, 8).toString());
		// Forty digits with false print as plain decimal: the leading zeros drop, and binary 101
		// is 5.
		assertEquals("5", new Expression_ConstantInt(bits("0".repeat(37) + "101"), null, false).toString());
	}

	@Test
	void bitSelectOfAOneBitValueTakesAnIndexThatIsNoConstant() {
		Expression compare = new Expression_Operation(Operation.Eq, new Expression_NamedReference("a"), new Expression_NamedReference("b"));
		// The comparison's result is a single bit, and the index is a name, not a constant; the
		// operation is still kept as a bit select.
		assertEquals(Operation.BitSelect, new Expression_Operation(Operation.BitSelect, compare, new Expression_NamedReference("i")).getOperation());
	}

	@Test
	void anExpressionOutsideTheModuleTreeLocks() {
		Expression_Operation sum = new Expression_Operation(Operation.Plus, new Expression_NamedReference("a"), new Expression_ConstantInt(1));
		// The sum has no module above it, yet lockTree still locks its node.
		sum.lockTree();
		assertTrue(sum.getExpressionNode().isLocked());
	}

	@Test
	void referenceToANodeNamesAndResolvesIt() {
		// Wire w is created as a child of module m.
		Dynamic.Branch module = (Dynamic.Branch) new Dynamic_Module("m", null).getDynamicNode();
		Dynamic.Node wire = new Dynamic_Wire("w", module, Dynamic_Wire.Type.Wire, null, null).getDynamicNode();
		Expression_NamedReference reference = new Expression_NamedReference(null, module, wire);
		assertSame(wire, reference.resolveTarget());
		// A reference built from the module and the node counts as the same as one that holds only
		// the name "w".
		assertTrue(reference.isSame(new Expression_NamedReference("w")));
		// Copying with a null parent gives a reference whose target is the name "w".
		assertEquals("w", ((Expression_NamedReference) reference.copy(null, (Expression.Branch) null)).getTarget());
	}
}
