package syritec.plugins;

import syritec.config.Config;
import syritec.hw.plugins.ModuleLibrary;
import syritec.rdl.Dynamic_External;

/**
 * A back end for hardware: besides the written resources it is given the module library the map
 * used, whose modules the tool needs too.
 */
public abstract class BackEndHWToolflow extends BackEndToolflow {
	protected ModuleLibrary library = null;

	public BackEndHWToolflow(String _configString, Config _config, Dynamic_External _external) {
		super(_configString, _config, _external);
	}

	public void setModuleLibrary(ModuleLibrary _library) {
		library = _library;
	}
}
