/*
 * Builds a union message with 8-bit and 16-bit members and a hardware Union for it. Member a is
 * replaced by a Union of its own, nested inside. Declarations, marshalling and remarshalling are
 * all generated into one list, and the test checks that no two nodes in that list share a name.
 */
package syritec.hw.marshal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import syritec.hw.Dynamic;
import syritec.hw.Expression_ConstantInt;
import syritec.hw.Expression_NamedReference;
import syritec.rdl.Message;
import syritec.rdl.Message_Simple;
import syritec.rdl.Message_Union;
import syritec.rdl.Parameter_Value;
import syritec.rdl.Value;

/**
 * The hardware of a union message, whose members differ in width.
 */
class UnionTest {
	@Test
	void marshalAndRemarshalDeclareWiresOfTheirOwn() {
		// A union named u with no parent; a and b are attached to it by passing its message node
		// as their parent.
		Message_Union message = new Message_Union("u", (syritec.rdl.Dynamic.Branch) null, false, true, false, null, null);
		new Message_Simple("a", (Message.Branch) message.getMessageNode(), false, new Parameter_Value(null, new Value(8), false, null), null, null);
		new Message_Simple("b", (Message.Branch) message.getMessageNode(), false, new Parameter_Value(null, new Value(16), false, null), null, null);
		Union union = new Union("msg", message);
		union.setTags(new Expression_NamedReference("tag"), new Expression_ConstantInt(1), 1);
		// Member a is itself a union, of one member, so of a constant width.
		Message_Union inner = new Message_Union("a", (syritec.rdl.Dynamic.Branch) null, false, true, false, null, null);
		new Message_Simple("x", (Message.Branch) inner.getMessageNode(), false, new Parameter_Value(null, new Value(8), false, null), null, null);
		Union arm = new Union("a", inner);
		arm.setTags(new Expression_NamedReference("atag"), new Expression_ConstantInt(1), 1);
		// put replaces member a of the outer hardware Union with the nested Union built for inner.
		union.put("a", arm);
		List<Dynamic> dynamics = new Vector<>();
		// Declarations are generated first; the two calls after it differ only in their first
		// flag, so the list ends up holding the marshal, the remarshal and all their wires.
		union.generate(dynamics, null);
		union.generateMarshal(false, null, new Expression_ConstantInt(5), dynamics, null);
		union.generateMarshal(true, null, new Expression_ConstantInt(5), dynamics, null);

		// The module they go into holds one node per name.
		Set<String> names = new HashSet<>();
		// add returns false on a name already seen, so the failure message names the node that
		// repeats.
		for (Dynamic dynamic : dynamics)
			assertTrue(names.add(dynamic.getDynamicNode().getName()), dynamic.getDynamicNode().getName());
	}
}
