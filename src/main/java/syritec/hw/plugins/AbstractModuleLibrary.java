/*
 * Loads an XML module library, checked against ModuleLibrary.xsd, and records each module under
 * its friendly name. setup() must run first, since resolveComplete() reads inputGroup and the
 * handler from it. resolveComplete() looks up the single named library in the input group, falls
 * back to this class's jar package, and fills moduleInfoMap through Loader. instantiate() marks a
 * module as used, and resolveDependancies(), run after all instantiations, marks every module
 * those depend on.
 */
package syritec.hw.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.Dynamic_Instance;
import syritec.hw.Dynamic_Module;
import syritec.io.Destination;
import syritec.io.Resource;
import syritec.io.ResourceGroup;
import syritec.io.ResourceName;
import syritec.io.jar.ClassResource;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;
import syritec.tree.DFS.NextAction;
import syritec.tree.DFS.Visitor;
import syritec.util.Pair;
import syritec.xml.Attribute;
import syritec.xml.Element;
import syritec.xml.Input;
import syritec.xml.Node;

public abstract class AbstractModuleLibrary extends AbstractPlugin implements
		ModuleLibrary {

	/**
	 * Settings for one <module> element. The dependency names are copied, so the Loader can clear
	 * its set for the next module, and an empty set is stored as null.
	 */
	protected static class ModuleInfo {
		public final String friendlyName;
		public final ResourceName input;
		public final ResourceName output;
		public final String module;
		public final Location location;
		/**
		 * Set by instantiate() or by dependency resolution, and never reset.
		 */
		public boolean instantiated;
		public final Set<String> dependancies;
		public final boolean include;

		public ModuleInfo(Element configElement, Handler handler,
				Set<String> _dependancies) {
			instantiated = false;
			friendlyName = configElement.extractAttribute("friendly");
			String resourceString = configElement.extractAttribute("input");
			input = new ResourceName(null, resourceString);
			resourceString = configElement.extractAttribute("output");
			output = new ResourceName(null, resourceString);
			module = configElement.extractAttribute("name");
			location = configElement.getLocation();
			resourceString = configElement.extractAttribute("include");
			// A missing attribute means false; any text other than "true" in any case also gives
			// false under Boolean.parseBoolean.
			include = (resourceString == null) ? false : Boolean
					.parseBoolean(resourceString);
			if (_dependancies.size() > 0) {
				dependancies = new HashSet<String>(_dependancies);
			} else {
				dependancies = null;
			}
		}
	}

	protected Handler handler;
	protected boolean debug;
	protected Destination destination;
	protected ResourceGroup inputGroup;
	protected Map<String, ModuleInfo> moduleInfoMap;
	/**
	 * Becomes false once a library had to be taken from the jar package rather than the input
	 * group.
	 */
	protected boolean useInputGroup;

	public AbstractModuleLibrary() {
		super();
		handler = null;
		debug = false;
		destination = null;
		inputGroup = null;
		moduleInfoMap = new HashMap<String, ModuleInfo>();
		useInputGroup = true;
	}

	@Override
	public Dynamic_Module lookup(String friendlyName) {
		throw new UnsupportedOperationException(
				"This hardware library does not support full input language parsing and module lookup.");
	}

	@Override
	public Dynamic_Instance instantiate(String friendlyName, String instanceName) {
		// An unknown friendly name returns null without logging. A known one is marked
		// instantiated, and its instance refers to the module's name attribute.
		ModuleInfo info = moduleInfoMap.get(friendlyName);

		if (info == null) {
			return null;
		} else {
			info.instantiated = true;
		}

		return new Dynamic_Instance(instanceName, null, info.module);
	}

	/***
	 * Loads the module definitions of the library named by the single
	 * argument
	 */
	@Override
	public boolean resolveComplete(Dynamic_External _dynamic,
			Parameter_Value[] arguments, Handler _handler,
			ResolveTable resolveTable, Location _location) {
		// Exactly one argument is required; otherwise the count is logged under
		// HWModuleLibraryArgs.
		if (arguments.length != 1) {
			_handler.log(new DefaultMessage(_location,
					new UnresolvedMessageClass("HWModuleLibraryArgs"),
					arguments.length));
			return false;
		} else {
			// Check resource in importer group, fall back to default if not
			// found.
			ResourceName resourceName = new ResourceName(inputGroup, arguments[0]
					.getValue().getAsString());
			resourceName = inputGroup.translate(resourceName);
			Resource resource = resourceName.create();

			// When the input group has no readable resource, the same name is looked up in the
			// package of the runtime subclass, not in this class's package.
			if ((resource == null) || (resource.getInputStream() == null)) {
				resourceName = new syritec.io.jar.ResourceName(
						new syritec.io.jar.Package(this.getClass().getPackage()),
						arguments[0].getValue().getAsString());
				resource = resourceName.create();
				useInputGroup = false;
			}

			if ((resource != null) && (resource.getInputStream() != null)) {
				// Process module library
				Input inputObject = new Input(resource,
						new ClassResource("ModuleLibrary.xsd",
								new syritec.io.jar.Package(
										AbstractModuleLibrary.class.getPackage())));
				// Parsing fills moduleInfoMap, and a later module with the same friendly name
				// replaces an earlier one.
				inputObject.Traverse(new Loader());
			} else {
				// Log
				handler.log(new DefaultMessage(arguments[0].getLocation(),
						new UnresolvedMessageClass("HWModuleLibraryNotFound"),
						arguments[0].getValue().getAsString()));
				// The failure is logged through the handler stored by setup(), not the one passed
				// to this call.
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean start(Config _config,
			Map<String, Pair<Location, Object>> _arguments, Logger _logger,
			boolean _debug, ResourceGroup _inputGroup,
			syritec.Destination _destination) {
		// Only an syritec.io.Destination is accepted; any other type is logged as
		// TransformBadDestination and start fails.
		if (!(_destination instanceof Destination)) {
			_logger.log(new DefaultMessage(new StringLocation(this.getClass()
					.toString()), new UnresolvedMessageClass(
					"TransformBadDestination"), _destination.getClass(),
					this.getClass()));
			return false;
		}
		destination = (Destination) _destination;
		return true;
	}

	@Override
	public boolean setup(Config config,
			Map<String, Pair<Location, Object>> arguments, Handler _handler,
			boolean _debug, ResourceGroup _inputGroup) {
		handler = _handler;
		debug = _debug;
		inputGroup = _inputGroup;
		return true;
	}

	/**
	 * Only PostVisit does work. <dependancy> elements close before their enclosing <module>, so
	 * the names collected belong to that module, and the set is cleared after each module.
	 */
	private class Loader implements Visitor<String, Node, Element, Attribute> {

		private Set<String> dependancies;

		public Loader() {
			super();
			dependancies = new HashSet<String>();
		}

		@Override
		public NextAction PreVisit(Element branch, Node firstChild) {
			return NextAction.Continue;
		}

		@Override
		public NextAction InterVisit(Node prevChild, Element branch,
				Node nextChild) {
			return NextAction.Continue;
		}

		@Override
		public NextAction Visit(Attribute leaf) {
			return NextAction.Continue;
		}

		@Override
		public NextAction PostVisit(Element branch, Node lastChild) {
			if (branch.getType().equals("module")) {
				// End of module, its dependancies have been collected
				ModuleInfo info = new ModuleInfo(branch, handler, dependancies);
				// Store info
				moduleInfoMap.put(info.friendlyName, info);
				dependancies.clear();
			} else if (branch.getType().equals("dependancy")) {
				dependancies.add(branch.extractAttribute("name"));
			}
			return NextAction.Continue;
		}

		@Override
		public void Start(Node root) {
			// Do nothing
		}

		@Override
		public void Finish(Node root, NextAction lastAction) {
			// Do nothing
		}

	}

	/**
	 * Walk through instantiated modules and include their dependancies
	 */
	protected void resolveDependancies() {
		// Modules already instantiated act as roots; everything reachable from them is then marked
		// as well.
		for (Map.Entry<String, ModuleInfo> entry : moduleInfoMap.entrySet()) {
			if (entry.getValue().instantiated) {
				addDependancies(entry.getValue());
			}
		}
	}

	private void addDependancies(ModuleInfo info) {
		if (info.dependancies == null) {
			// Nothing
		} else {
			for (String name : info.dependancies) {
				ModuleInfo dInfo = moduleInfoMap.get(name);
				// The check for instantiated == false stops the recursion at modules already
				// marked, which ends dependency cycles. Names missing from the map are skipped.
				if ((dInfo != null) && (dInfo.instantiated == false)) {
					dInfo.instantiated = true;
					addDependancies(dInfo);
				}
			}
		}
	}

}
