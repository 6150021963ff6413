package syritec.hw.verilog;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Module;
import syritec.hw.TransformHierarchical;
import syritec.hw.TransformMapRoot;
import syritec.hw.TransformWrapper;
import syritec.hw.plugins.Engine;
import syritec.hw.plugins.ModuleLibrary;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.ResourceName;
import syritec.tree.DFS;
import syritec.util.Pair;

/**
 * The map onto Verilog: the top module named after the map, a module per unit with child units, a
 * wrapper (with its port modules) and a shell per leaf unit, each written by the Verilog writer
 * into a file named after it (name.v; the port modules go into their wrapper's file). Its plugins
 * (link generators, externals, builders, module libraries, engines, back ends) are those of the
 * configuration's host named after this class.
 */
public class TransformMap extends syritec.hw.TransformMap {
	@Override
	protected Class getPluginClass() {
		return TransformMap.class;
	}

	private static Resource create(Destination destination, String module) {
		return destination.create(new ResourceName(null, module + ".v"), false, null);
	}

	private static void write(Dynamic_Module module, Resource resource) {
		new DFS.Default<String, Dynamic.Node, Dynamic.Branch, Dynamic.Node>(module.getDynamicNode(), Dynamic.Branch.class, Dynamic.Node.class, false)
				.Traverse(new Output(resource));
	}

	@Override
	protected TransformHierarchical newHierarchical(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug,
			ResourceGroup inputGroup, Destination destination, TransformHierarchical parent) {
		return new TransformHierarchical(parent) {
			@Override
			protected Resource create(String moduleName) {
				return TransformMap.create(destination, moduleName);
			}

			@Override
			protected void write(Dynamic_Module module, Resource resource) {
				TransformMap.write(module, resource);
			}
		};
	}

	@Override
	protected TransformWrapper newWrapper(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug,
			ResourceGroup inputGroup, Destination destination, ModuleLibrary library, TransformHierarchical parent) {
		return new TransformWrapper(parent, library, pluginLoader) {
			@Override
			protected Resource create(String moduleName) {
				return TransformMap.create(destination, moduleName);
			}

			@Override
			protected void write(Dynamic_Module module, Resource resource) {
				TransformMap.write(module, resource);
			}
		};
	}

	@Override
	protected TransformMapRoot newMapRoot(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug,
			ResourceGroup inputGroup, Destination destination, Engine engine, ModuleLibrary library) {
		return new TransformMapRoot(engine, library) {
			@Override
			protected Resource create(String moduleName) {
				return TransformMap.create(destination, moduleName);
			}

			@Override
			protected void write(Dynamic_Module module, Resource resource) {
				TransformMap.write(module, resource);
			}
		};
	}
}
