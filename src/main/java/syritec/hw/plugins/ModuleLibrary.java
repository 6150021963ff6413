/*
 * Declares a plugin source of hardware modules: look one up by identifier, instantiate one under
 * an instance name, and render modules to a destination.
 */
package syritec.hw.plugins;

import syritec.hw.Dynamic_Instance;
import syritec.hw.Dynamic_Module;
import syritec.io.Destination;
import syritec.io.ResourceName;
import syritec.io.Source;
import syritec.plugins.Plugin;

public interface ModuleLibrary extends Source, Plugin {
    public Dynamic_Module lookup(String _identifier);

    public Dynamic_Instance instantiate(String _identifier, String _instanceName);

    public void renderModules(Destination _destination, ResourceName _resource);
    
}
