/*
 * Builds the program configuration from an XML resource by walking its element tree with the
 * depth-first visitor in Loader, which files languages, inputs, outputs, options, transforms,
 * commands and host plugins into this object's maps. PreVisit resets the pending fields when a
 * command, transform or host element directly under rdlc is entered, and PostVisit, which runs
 * after an element's children, either adds a child's data to those fields or builds the finished
 * object from them. load has to run before check: check cross-validates the loaded entries, hands
 * host plugins to transforms and resolves each command. The getters return the maps' values() or
 * keySet() directly, and the arbitraries map lives apart from the loaded entries.
 */
package syritec.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.Destination;
import syritec.Source;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.LogErrorStat;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.Resource;
import syritec.io.jar.ClassResource;
import syritec.rdl.Dynamic_External;
import syritec.tree.DFS;
import syritec.tree.DFS.NextAction;
import syritec.tree.OrderedHashMap;
import syritec.util.Pair;
import syritec.xml.Attribute;
import syritec.xml.Element;
import syritec.xml.Node;

/**
 * Configuration with all components instantiated (as much as possible with
 * out extensions anyway).
 * 
 * This is the main Config class for the project.
 */
public class FullConfig implements Config {
	/**
	 * Class for loading a configuration file as a visitor.
	 */
	private class Loader implements DFS.Visitor<String, Node, Element, Attribute> {
		/**
		 * Pending command arguments
		 */
		private List<Option> arguments;
		/**
		 * Handler to ouput errors on.
		 */
		private final Handler handler;
		/**
		 * Map for holding pending command overrides.
		 */
		private Map<String, Pair<Location, String>> setMap;
		/**
		 * Pending command input
		 */
		private String inputName;
		/**
		 * Pending command transforms.
		 */
		private List<Pair<String, Map<String, Pair<Location, String>>>> transformPairs;
		/**
		 * Pending command output.
		 */
		private String outputName;
		/**
		 * Pending host plugin list.
		 */
		private List<Plugin> pluginList;

		/**
		 * Constructor.
		 * 
		 * @param _handler
		 *            Handler to ouput errors on.
		 */
		public Loader(Handler _handler) {
			handler = _handler;
		}

		@Override
		public NextAction PreVisit(Element branch, Node firstChild) {
			// A command with a class attribute collects its argument children and sets
			// transformPairs to null, so PostVisit takes only arguments from it. Any other command
			// gathers input, transform and output children, and its null arguments makes PostVisit
			// ignore argument elements.
			if (branch.getParent() != null && branch.getParent().getType().equals("rdlc") && branch.getType().equals("command")) {
				if (branch.extractAttribute("class") != null) {
					arguments = new Vector<Option>(branch.size());
					transformPairs = null;
				} else {
					// Initialize Command Data
					inputName = null;
					// setMap receives the set children of the next transform child, and each
					// transform child then swaps in a fresh map.
					transformPairs = new Vector<Pair<String, Map<String, Pair<Location, String>>>>();
					setMap = new HashMap<String, Pair<Location, String>>();
					outputName = null;
					arguments = null;
				}
			} else if (branch.getParent() != null && branch.getParent().getType().equals("rdlc") && branch.getType().equals("transform")) {
				// Initialize Transform Data
				arguments = new Vector<Option>(branch.size());
			} else if (branch.getParent() != null && branch.getParent().getType().equals("rdlc") && branch.getType().equals("host")) {
				// Only plugin children of this host are added to the list, and the host's
				// PostVisit files them.
				pluginList = new Vector<Plugin>(branch.size());
			}

			// None of the visitor methods returns Stop, so load can read a Stop result as a parse
			// or schema failure.
			return NextAction.Continue;
		}

		@Override
		public NextAction InterVisit(Node prevChild, Element branch, Node nextChild) {
			return NextAction.Continue;
		}

		@Override
		public NextAction Visit(Attribute leaf) {
			return NextAction.Continue;
		}

		@Override
		public NextAction PostVisit(Element branch, Node lastChild) {
			// Because this runs after the children, the pending fields already hold every
			// argument, set, plugin, input, output and transform child by the time the enclosing
			// element under rdlc is built.
			if (branch.getParent() != null) {
				if (branch.getParent().getType().equals("rdlc")) {
					if (branch.getType().equals("option")) {
						Option option = Option.create(branch, handler);
						if (option != null) {
							options.put(option.name, option);
						}

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("language")) {
						Language language = new Language(branch, handler);
						// These maps are HashMaps, so a later element with the same name replaces
						// the earlier entry.
						languages.put(language.name, language);

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("input")) {
						Input input = new Input(branch, handler);
						inputs.put(input.name, input);

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("output")) {
						Output output = new Output(branch, handler);
						outputs.put(output.name, output);

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("transform")) {
						// The transform takes the arguments its argument children collected.
						// Clearing arguments afterwards keeps later argument elements from landing
						// in a finished transform.
						Transform transform = new Transform(branch, handler, arguments);
						transforms.put(transform.name, transform);
						arguments = null;

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("command")) {
						// Only the pending fields that PreVisit left non-null for this kind of
						// command carry data, and a null result leaves the command out.
						Command command = Command.create(branch, handler, arguments, inputName, transformPairs, outputName);
						if (command != null) {
							commands.put(command.name, command);
						}

						return NextAction.SkipChildren;
					} else if (branch.getType().equals("host")) {
						String name = branch.extractAttribute("name");
						// If the class name is missing or cannot be loaded, that is logged (failing
						// the load), xclass stays null and the plugins are still filed under a null key.
						Class xclass = null;

						try {
							xclass = Class.forName(name);
						} catch (Exception e) {
							handler.log(new DefaultMessage(branch.getLocation(), new UnresolvedMessageClass("ConfigBadClass"), name));
						}

						// The host's map is created on the first plugin only, so a host with no
						// plugins adds no entry. A second host element for the same class merges
						// into the existing map, and a later plugin name replaces an earlier one.
						for (Plugin plugin : pluginList) {
							Map<String, Plugin> plugins = hosts.get(xclass);
							if (plugins == null) {
								plugins = new HashMap<String, Plugin>(pluginList.size());
								hosts.put(xclass, plugins);
							}

							plugins.put(plugin.name, plugin);
						}

						pluginList = null;
					}
				} else if (branch.getParent().getType().equals("command")) {
					// Only commands built from a class have non-null arguments, and only the other
					// commands have non-null transformPairs, so each kind takes just its own
					// children.
					if (arguments != null && branch.getType().equals("argument")) {
						Option option = Option.create(branch, handler);
						arguments.add(option);

						return NextAction.SkipChildren;
					} else if (transformPairs != null) {
						if (branch.getType().equals("input")) {
							inputName = branch.extractAttribute("name");
						} else if (branch.getType().equals("output")) {
							outputName = branch.extractAttribute("name");
						} else if (branch.getType().equals("transform")) {
							// The set children were visited before this transform ended, so setMap
							// already holds its overrides. For example, transform A with set x
							// followed by transform B yields pairs (A,{x}) and (B,{}).
							transformPairs.add(new Pair<String, Map<String, Pair<Location, String>>>(branch.extractAttribute("name"), setMap));
							setMap = new HashMap<String, Pair<Location, String>>();
						}
					}
				} else if (branch.getParent().getType().equals("transform")) {
					if (arguments != null && branch.getType().equals("argument")) {
						Option option = Option.create(branch, handler);
						arguments.add(option);

						return NextAction.SkipChildren;
					} else if (setMap != null && branch.getType().equals("set")) {
						// The set element's location is kept with its value so that later messages
						// about the override point at the set.
						setMap.put(branch.extractAttribute("name"), new Pair<Location, String>(branch.getLocation(), branch.extractAttribute("value")));
					}
				} else if (branch.getParent().getType().equals("host") && pluginList != null && branch.getType().equals("plugin")) {
					// Plugins are held until the host's PostVisit can file them under the host
					// class.
					Plugin plugin = new Plugin(branch, handler);
					pluginList.add(plugin);

					return NextAction.SkipChildren;
				}
			}

			return NextAction.Continue;
		}

		@Override
		public void Start(Node root) {
		}

		@Override
		public void Finish(Node root, NextAction lastAction) {
		}
	}

	/**
	 * Generic arbitrary data that is passed to Commands.
	 */
	private final Map<String, Object> arbitraries;
	/**
	 * Map of command objects.
	 */
	private final Map<String, Command> commands;
	/**
	 * Map of transform objects.
	 */
	private final Map<String, Transform> transforms;
	/**
	 * Map of option objects.
	 */
	private final Map<String, Option> options;
	/**
	 * Map of host tables of plugin maps.
	 */
	private final Map<Class, Map<String, Plugin>> hosts;
	/**
	 * Map of language objects.
	 */
	private final Map<String, Language> languages;
	/**
	 * Map of input objects.
	 */
	private final Map<String, Input> inputs;
	/**
	 * Map of output objects.
	 */
	private final Map<String, Output> outputs;

	/**
	 * Version
	 */
	private final String version;

	/**
	 * Title
	 */
	private final String title;

	/**
	 * @param _title
	 *            Application title
	 * @param _version
	 *            Application version
	 */
	public FullConfig(String _title, String _version) {
		title = _title;
		version = _version;
		options = new OrderedHashMap<String, Option>();
		languages = new HashMap<String, Language>();
		inputs = new HashMap<String, Input>();
		outputs = new HashMap<String, Output>();
		transforms = new HashMap<String, Transform>();
		commands = new HashMap<String, Command>();
		hosts = new HashMap<Class, Map<String, Plugin>>();
		arbitraries = new HashMap<String, Object>();
	}

	/**
	 * hosts and arbitraries are not cleared, so host plugins and arbitrary data from an earlier
	 * load stay in place.
	 */
	public void clear() {
		options.clear();
		languages.clear();
		inputs.clear();
		outputs.clear();
		transforms.clear();
		commands.clear();
	}

	public boolean load(Resource resource, Logger logger) {
		LogErrorStat logErrorFlag = new LogErrorStat();
		// While it is registered, the flag handler records any error logged through the logger,
		// including errors from the Loader and from the entry constructors it calls.
		logger.addHandler(logErrorFlag);
		try {
			Loader loader = new Loader(logger);
			// The Loader logs through the same logger, and the walk validates the resource against
			// the schema found beside this class's package.
			if (new syritec.xml.Input(resource, new ClassResource("TestSuite.xsd", new syritec.io.jar.Package(getClass().getPackage()))).Traverse(loader) == NextAction.Stop) {
				// The loader never stops a walk, so the file did not parse or failed the schema.
				logger.log(new DefaultMessage(resource, new UnresolvedMessageClass("ConfigInvalid")));
			}

			// Todo: check for dupes, etc
			// Todo: check if inputs and outputs match up (source
			// extension?)

			logger.removeHandler(logErrorFlag);
			// True only when no error was logged during the walk; entries built before an error
			// stay in the maps.
			return !logErrorFlag.hasError();
		} catch (Exception e) {
			// The flag handler is removed on this path too, so a failed load does not leave it
			// attached to the logger.
			logger.removeHandler(logErrorFlag);
			logger.log(new DefaultMessage(resource, new UnresolvedMessageClass("ConfigException"), e));
			return false;
		}
	}

	public boolean check(Handler handler) {
		// Only class mismatches and failed command resolution make this false. A missing language
		// is logged, but check still returns true.
		boolean retVal = true;

		for (Input input : getInputs()) {
			// Each input's language is looked up by the input's own name, so every input needs a
			// language of the same name. Outputs are checked the same way.
			if (getLanguage(input.name) == null) {
				handler.log(new DefaultMessage(input.location, new UnresolvedMessageClass("ConfigInputLanguage"), input.name));
			} else if ((input.xclass != null) && (!Source.class.isAssignableFrom(input.xclass))) {
				handler.log(new DefaultMessage(input.location, new UnresolvedMessageClass("ConfigInputClassLanguage"), input.name, input.xclass));
				retVal = false;
			}
		}

		for (Output output : getOutputs()) {
			if (getLanguage(output.name) == null) {
				handler.log(new DefaultMessage(output.location, new UnresolvedMessageClass("ConfigOutputLanguage"), output.name));
			} else if ((output.xclass != null) && (!Destination.class.isAssignableFrom(output.xclass))) {
				handler.log(new DefaultMessage(output.location, new UnresolvedMessageClass("ConfigOutputClassLanguage"), output.name, output.xclass));
				retVal = false;
			}
		}

		// A transform's class has to pass both the Destination check and the Source check, and its
		// input and output names have to match languages.
		for (Transform transform : getTransforms()) {
			if (getLanguage(transform.input) == null) {
				handler.log(new DefaultMessage(transform.location, new UnresolvedMessageClass("ConfigTransformInput"), transform.input));
			}

			if (getLanguage(transform.output) == null) {
				handler.log(new DefaultMessage(transform.location, new UnresolvedMessageClass("ConfigTransformOutput"), transform.output));
			}

			if ((transform.xclass != null) && (!Destination.class.isAssignableFrom(transform.xclass))) {
				handler.log(new DefaultMessage(transform.location, new UnresolvedMessageClass("ConfigTransformDestinationClass"), transform.name,
						transform.xclass));
				retVal = false;
			}

			if ((transform.xclass != null) && (!Source.class.isAssignableFrom(transform.xclass))) {
				handler.log(new DefaultMessage(transform.location, new UnresolvedMessageClass("ConfigTransformSourceClass"), transform.name,
						transform.xclass));
				retVal = false;
			}

			// Plugins filed under the transform's class are passed to it. A transform with a null
			// class receives plugins that a host whose class failed to load filed under the null
			// key.
			if (getPlugins(transform.xclass) != null) {
				transform.loadPlugins(getPlugins(transform.xclass));
			}
		}

		for (Command command : getCommands()) {
			// A command built from a class must name a subtype of syritec.Command.
			// A class that could not be loaded was logged when it was read and left xclass null.
			if ((command instanceof CommandArbitrary) && (((CommandArbitrary) command).xclass != null)
					&& (!syritec.Command.class.isAssignableFrom(((CommandArbitrary) command).xclass))) {
				handler.log(new DefaultMessage(command.location, new UnresolvedMessageClass("ConfigCommandClass"), command.name,
						((CommandArbitrary) command).xclass));
				retVal = false;
			}

			// Every command is resolved against this configuration, even after a class error, so
			// all of its problems are reported in one pass. Transforms already hold their plugins
			// by this point.
			if (!command.resolve(this, handler)) {
				retVal = false;
			}
		}

		return retVal;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public Option getOption(String name) {
		return options.get(name);
	}

	@Override
	public Collection<Option> getOptions() {
		return options.values();
	}

	@Override
	public Language getLanguage(String name) {
		return languages.get(name);
	}

	@Override
	public Collection<Language> getLanguages() {
		return languages.values();
	}

	@Override
	public Input getInput(String name) {
		return inputs.get(name);
	}

	@Override
	public Collection<Input> getInputs() {
		return inputs.values();
	}

	@Override
	public Output getOutput(String name) {
		return outputs.get(name);
	}

	@Override
	public Collection<Output> getOutputs() {
		return outputs.values();
	}

	@Override
	public Transform getTransform(String name) {
		return transforms.get(name);
	}

	@Override
	public Collection<Transform> getTransforms() {
		return transforms.values();
	}

	@Override
	public Command getCommand(String name) {
		return commands.get(name);
	}

	@Override
	public Collection<Command> getCommands() {
		return commands.values();
	}

	@Override
	public Collection<String> getCommandNames() {
		return commands.keySet();
	}

	@Override
	public Map<String, Plugin> getPlugins(Class host) {
		return hosts.get(host);
	}

	@Override
	public Plugin getPlugin(Class host, String plugin) {
		// hosts.get returns null for an unknown host, and the chained get then throws
		// NullPointerException. loadPlugin checks for this case and returns null instead.
		return hosts.get(host).get(plugin);
	}

	@Override
	public Object loadPlugin(Class host, String plugin, Dynamic_External _dynamic, Handler handler) {
		// Returns null for an unknown host or plugin name; otherwise the plugin's create builds
		// the object with this configuration.
		if (hosts.get(host) == null) {
			return null;
		}

		Plugin pluginConfig = hosts.get(host).get(plugin);
		if (pluginConfig == null) {
			return null;
		}

		return pluginConfig.create(this, _dynamic, handler);
	}

	@Override
	public Object getArbitrary(String name) {
		return arbitraries.get(name);
	}

	@Override
	public Object putArbitrary(String name, Object object) {
		// Returns the value previously stored under the name, or null if there was none.
		return arbitraries.put(name, object);
	}

	@Override
	public void clearArbitraries() {
		// Arbitraries are emptied only here; clear and load leave them untouched.
		arbitraries.clear();
	}

}
