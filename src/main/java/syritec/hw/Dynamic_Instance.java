/*
 * A branch node that records a module name; copy passes the name on and childCopy copies every
 * child.
 */
package syritec.hw;

public class Dynamic_Instance extends AbstractDynamic {

	private final String moduleName;

	public Dynamic_Instance(final String _name, final Dynamic.Branch _parent, final String _moduleName) {
		super(_name, _parent, -1, true);
		// A null module name throws NullPointerException here.
		this.moduleName = new String(_moduleName);
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		final Dynamic_Instance retVal = new Dynamic_Instance(_name, _parent, this.moduleName);
		this.childCopy(retVal);
		return retVal;
	}

	public String getModuleName() {
		return this.moduleName;
	}

}
