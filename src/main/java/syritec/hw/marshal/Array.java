package syritec.hw.marshal;

import java.util.List;

import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Array;
import syritec.hw.Dynamic_Generate;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Expression;
import syritec.hw.Expression_Reference;

/**
 * Places the hardware a marshal generates: in the list the caller gives, or inside the generate
 * block the marshal runs in.
 */
public class Array {

	/**
	 * Puts dynamic under generate, or adds it to dynamicsList without one.
	 */
	public static void storeDynamic(final Dynamic dynamic, final List<Dynamic> dynamicsList, final Dynamic_Generate generate) {
		if (generate == null) {
			dynamicsList.add(dynamic);
		}
		else {
			dynamic.getDynamicNode().setParent((Dynamic.Branch) generate.getDynamicNode());
		}
	}

	/**
	 * Declares a wire in dynamicsList and returns a reference to it. Inside a generate, every pass
	 * needs a wire of its own, so the declaration is an array with an element per pass of each
	 * enclosing generate, and the reference selects the current pass's element.
	 */
	public static Expression createWire(final String name, final Dynamic_Wire.Type type, final Expression width, final List<Dynamic> dynamicsList,
			final Dynamic_Generate generate) {
		final Dynamic_Wire wire = new Dynamic_Wire(name, null, type, width, "Marshal Group");
		if (generate == null) {
			dynamicsList.add(wire);
			return new Expression_Reference(wire.getDynamicNode());
		}
		final Dynamic_Array array = new Dynamic_Array(name, null, generate, wire);
		dynamicsList.add(array);
		return Dynamic_Generate.generateReferences(new Expression_Reference(array.getDynamicNode()), generate);
	}

}
