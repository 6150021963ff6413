package syritec.hw.plugins;

import syritec.error.DefaultMessage;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.ResourceName;

/**
 * A module library whose modules are files: the ones the design used, with the modules they
 * depend on and those marked include, are copied unchanged into the output.
 */
public class CopyModuleLibrary extends AbstractModuleLibrary {

	public CopyModuleLibrary() {
		super();
	}

	/**
	 * @param _destination
	 *            where the modules go; null for the destination the library was started with.
	 * @param _resource
	 *            a name in the group the modules go into (its last part is not used); null for
	 *            the top of the destination.
	 */
	@Override
	public void renderModules(Destination _destination, ResourceName _resource) {
		Destination target = (_destination != null) ? _destination : destination;
		resolveDependancies();
		// Module files are named from where the library itself was found.
		ResourceGroup source = useInputGroup ? inputGroup : new syritec.io.jar.Package(this.getClass().getPackage());
		for (ModuleInfo info : moduleInfoMap.values()) {
			if (!info.instantiated && !info.include) continue;
			ResourceName inputName = source.translate(info.input);
			inputName.setBase(source);
			Resource input = inputName.create();
			ResourceName outputName = new ResourceName(info.output);
			if (_resource != null) {
				outputName = new ResourceName(_resource);
				outputName.remove(outputName.size() - 1);
				outputName.addAll(info.output);
			}
			Resource output = target.create(outputName, false, null);
			if (input == null || output == null || !output.create() || !output.copy(input)) {
				handler.log(new DefaultMessage(info.location, new UnresolvedMessageClass("HWModuleLibraryCopy"), info.friendlyName, outputName));
			}
		}
	}
}
