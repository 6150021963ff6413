package syritec.hw;

/**
 * A hardware module: its children are its ports and wires (Dynamic_Wire), parameters, arrays,
 * logic, registers, multiplexers, instances, generate, initial and defparam blocks.
 */
public class Dynamic_Module extends AbstractDynamic {

	public Dynamic_Module(final String _name, final Dynamic.Branch _parent) {
		// -1 still makes a branch, since only a null capacity gives a leaf.
		super(_name, _parent, -1, true);
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		final Dynamic_Module retVal = new Dynamic_Module(_name, _parent);
		this.childCopy(retVal);
		return retVal;
	}

}
