package syritec.hw;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

import syritec.Source;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.plugins.Channel;
import syritec.hw.plugins.Engine;
import syritec.hw.plugins.Link;
import syritec.hw.plugins.LinkGenerator;
import syritec.hw.plugins.ModuleLibrary;
import syritec.hw.plugins.links.RegisterLink;
import syritec.io.Destination;
import syritec.io.ResourceGroup;
import syritec.plugins.BackEndHWToolflow;
import syritec.plugins.BackEndToolflow;
import syritec.plugins.Plugin;
import syritec.rdl.Dynamic.Branch;
import syritec.rdl.Dynamic.Node;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Dynamic_Map;
import syritec.rdl.Dynamic_Platform;
import syritec.rdl.Dynamic_Unit;
import syritec.rdl.End2EndChannel;
import syritec.rdl.End2EndLink;
import syritec.rdl.Parameter_Value;
import syritec.tree.DFS.NextAction;
import syritec.util.Pair;
import syritec.util.Triple;

/**
 * Framework for platform specific transformation plugins
 */
public abstract class TransformMap implements syritec.TransformMap.MapPlugin {
	
	/** Helper to get the correct Channel, Link and plugin per End2EndChannel/End2EndLink/external */
	public class PluginLoader {
		/** lookup table of all the channels */
		private Map<End2EndChannel, Channel> channelMap;
		/** lookup table of all the links */
		private Map<End2EndLink, Link> linkMap;
		/** lookup table of all generators used by channels */
		private Map<String, LinkGenerator> generators;
		
		/** Constructor (sets this up, but does not perform anything) */
		public PluginLoader() {
			// Setup data members
			this.channelMap = new IdentityHashMap<End2EndChannel, Channel>();
			// Both caches are keyed by object identity, so two distinct but equal channels or
			// links each get their own generated result. Generators are keyed by plugin name, so
			// every channel and link naming the same plugin shares one generator instance.
			this.linkMap = new IdentityHashMap<End2EndLink, Link>();
			this.generators = new HashMap<String, LinkGenerator>();
		}
		
		/**
		 * Gets the channel associated with the given end2end channel
		 * 
		 * @param channel The end2end channel
		 * @return The channel that connects its endpoints
		 */
		public Channel getChannel(End2EndChannel channel) {
			// Sanity check
			if (channel == null || !channel.getSource().getPortActual().isConnected())
					return null;
			
			// See if it has been built
			Channel retVal;
			// A null result is stored but reads back the same as a missing entry, so a failed or
			// skipped generation is attempted again on the next call.
			if ((retVal = this.channelMap.get(channel)) == null) {
				// If possible, get specific link:
				Dynamic_External external = null;
				// When the channel has no link or the link has no type, the default generator is
				// used.
				if (channel.getLink() != null)
						external = channel.getLink().getType();
				
				// defaultLinkGenerator is only assigned in loadPlatform, which runs in PreVisit of
				// the map, so channels must not be requested before the map is visited.
				if (external == null)
						retVal = TransformMap.this.defaultLinkGenerator.generate(channel, TransformMap.this.library, TransformMap.this.logger);
				else {
					// Setup link generator
					Pair<Parameter_Value, String> pair = external.getRoot();
					// An external with no plugin name leaves retVal null; it does not fall back to
					// the default generator.
					if (pair != null && pair.b != null) {
						// Search for an already loaded link generator
						LinkGenerator linkGen = this.generators.get(pair.b);
						if (linkGen == null) {
							// Search for link generator
							Object actual = TransformMap.this.config.loadPlugin(TransformMap.this.getPluginClass(), pair.b, external, TransformMap.this.logger);
							if (actual == null) {
								// Link generator not found
								TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, TransformMap.this.getPluginClass()));
								// Returning before the put below means a generator that fails to
								// load, set up, start or resolve is never cached, so the next
								// request for the same name retries it and logs again.
								return null;
							}
							else if (!(actual instanceof LinkGenerator)) {
								// Invalid link generator
								TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidLinkGen"), pair.b, actual.getClass()));
								return null;
							}
							// The order is setup, then start (sources only, with the current
							// destination), then resolveComplete. The generator is cached only
							// after all three succeed.
							linkGen = (LinkGenerator)actual;
							
							// start linkGen
							if (!linkGen.setup(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup))
								return null;
							// If source, call start now
							if (linkGen instanceof Source && !((Source)linkGen).start(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup, TransformMap.this.destination))
								return null;
							
							// Resolve link generator config
							Parameter_Value[] params = new Parameter_Value[external.size()];
							for (int i = 0; i < external.size(); i++)
								params[i] = (Parameter_Value)external.getArgument(i).a;
							if (!linkGen.resolveComplete(external, params, TransformMap.this.logger, null, external.getDynamicNode().getLocation()))
								return null;
							
							// Add it
							this.generators.put(pair.b, linkGen);
						}
						
						// A cached generator skips setup and resolution and goes straight to
						// generate.
						retVal = linkGen.generate(channel, TransformMap.this.library, TransformMap.this.logger);
					}
				}
				
				this.channelMap.put(channel, retVal);
			}
			
			return retVal;
		}
		
		/**
		 * Gets the link associated with the given end2endlink
		 * 
		 * @param link The link
		 * @return The link that connects them
		 */
		public Link getLink(End2EndLink link) {
			// Sanity check
			if (link == null)
					return null;
			
			// See if it has been built
			Link retVal;
			// Unlike getChannel, there is no check that the endpoints are connected. The platform
			// is passed to generate as well.
			if ((retVal = this.linkMap.get(link)) == null) {
				// If possible, get specific link:
				Dynamic_External external = link.getType();
				
				// The same precondition applies: defaultLinkGenerator exists only after
				// loadPlatform.
				if (external == null)
					retVal = TransformMap.this.defaultLinkGenerator.generate(link, TransformMap.this.platform, TransformMap.this.library, TransformMap.this.logger);
				else {
					// Setup link generator
					Pair<Parameter_Value, String> pair = external.getRoot();
					if (pair != null && pair.b != null) {
						// Search for an already loaded link generator
						LinkGenerator linkGen = this.generators.get(pair.b);
						if (linkGen == null) {
							// Search for link generator
							Object actual = TransformMap.this.config.loadPlugin(TransformMap.this.getPluginClass(), pair.b, external, TransformMap.this.logger);
							if (actual == null) {
								// Link generator not found
								TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, TransformMap.this.getPluginClass()));
								return null;
							}
							else if (!(actual instanceof LinkGenerator)) {
								// Invalid link generator
								TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidLinkGen"), pair.b, actual.getClass()));
								return null;
							}
							linkGen = (LinkGenerator)actual;
							
							// start linkGen
							if (!linkGen.setup(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup))
								return null;
							// If source, call start now
							if (linkGen instanceof Source && !((Source)linkGen).start(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup, TransformMap.this.destination))
								return null;
							
							// Resolve link generator config
							Parameter_Value[] params = new Parameter_Value[external.size()];
							for (int i = 0; i < external.size(); i++)
								params[i] = (Parameter_Value)external.getArgument(i).a;
							if (!linkGen.resolveComplete(external, params, TransformMap.this.logger, null, external.getDynamicNode().getLocation()))
								return null;
							
							// Add it
							this.generators.put(pair.b, linkGen);
						}
						
						retVal = linkGen.generate(link, TransformMap.this.platform, TransformMap.this.library, TransformMap.this.logger);
					}
				}
				
				this.linkMap.put(link, retVal);
			}
			
			return retVal;
		}
		
		/**
		 * Loads and starts the plugin described by the given external
		 * 
		 * @param external The external describing the plugin
		 * @return The plugin, or null if it was not loaded
		 */
		public Plugin loadPlugin(Dynamic_External external) {
			// Sanity check
			if (external == null)
				return null;
			
			// Find the plugin
			Plugin retVal = null;
			
			// If disabled, do nothing
			Pair<Location, Object> plugins = TransformMap.this.arguments.get("plugins");
			
			Pair<Parameter_Value, String> pair = external.getRoot();
			// A missing "plugins" argument means plugins are enabled. When present, its value must
			// be a Boolean. filterPlatform limits loading to externals that apply to the current
			// platform. When any condition fails, null is returned without logging.
			if (pair != null && pair.b != null && (plugins == null || ((Boolean)plugins.b).booleanValue()) && external.filterPlatform(TransformMap.this.platform)) {
				// Find the plugin
				Object actual = TransformMap.this.config.loadPlugin(TransformMap.this.getPluginClass(), pair.b, external, TransformMap.this.logger);
				if (actual == null) {
					TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, TransformMap.this.getPluginClass()));
					return null;
				}
				else if (!(actual instanceof Plugin)) {
					// Invalid plugin
					TransformMap.this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidPlugin"), pair.b, actual.getClass()));
					return null;
				}
				retVal = (Plugin)actual;
				
				// start plugin
				if (!retVal.setup(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup))
					return null;
				
				// If backend, and enabled, start it
				Pair<Location, Object> backends = TransformMap.this.arguments.get("backends");
				// Back ends are started only when the "backends" argument is present and true.
				// Otherwise a BackEndToolflow goes down the ordinary path below.
				if (retVal instanceof BackEndToolflow && backends != null && ((Boolean)backends.b).booleanValue()) {
					if (!((BackEndToolflow)retVal).start(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup, TransformMap.this.destination))
						return null;
					// addFirst keeps the newest back end at the head. The destination then becomes
					// that back end, so every plugin started after this one writes into it.
					TransformMap.this.backEndToolflows.addFirst(new Pair<BackEndToolflow, Dynamic_External>((BackEndToolflow)retVal, external));
					TransformMap.this.destination = TransformMap.this.backEndToolflows.getFirst().a;
					// Back ends return before resolveComplete. Their resolution happens in Finish,
					// once designRoot and the library are known.
					return retVal;
				}
				else {
					// If source, call start now
					if (retVal instanceof Source && !((Source)retVal).start(TransformMap.this.config, TransformMap.this.arguments, TransformMap.this.logger, TransformMap.this.debug, TransformMap.this.inputGroup, TransformMap.this.destination))
						return null;
				}
				
				// Resolve plugin config
				Parameter_Value[] params = new Parameter_Value[external.size()];
				// Arguments are taken positionally, from 0 to external.size() - 1, and each must
				// hold a Parameter_Value.
				for (int i = 0; i < external.size(); i++)
					params[i] = (Parameter_Value)external.getArgument(i).a;
				if (!retVal.resolveComplete(external, params, TransformMap.this.logger, null, external.getDynamicNode().getLocation()))
					return null;
			}
			
			return retVal;
		}
		
	}
	
	/** Helper class that gives channels and links per unit */
	protected PluginLoader pluginLoader;
	
	
	/** Config */
	private Config config;
	/** Arguments */
	private Map<String, Pair<Location, Object>> arguments;
	/** Logger */
	private Logger logger;
	/** Debug */
	private boolean debug;
	/** inputGroup */
	private ResourceGroup inputGroup;
	/** Map */
	private Dynamic_Map map;
	/** Platform */
	private Dynamic_Platform platform;
	/** Engine */
	private Engine engine;
	/** Default link generator */
	private LinkGenerator defaultLinkGenerator;
	/** Module Library */
	private ModuleLibrary library;
	/** The design root */
	private String designRoot;
	/** backendToolflows */
	private LinkedList<Pair<BackEndToolflow, Dynamic_External>> backEndToolflows;
	/** Destination */
	private Destination destination;
	/** hierarchical wrappers */
	private Stack<Triple<TransformHierarchical, NextAction, Branch>> hierarchy;
	/** wrapper */
	private Triple<TransformWrapper, NextAction, Branch> wrapper;
	
	/**
	 * Constructor
	 */
	public TransformMap() {
		// Setup pluginLoader
		this.pluginLoader = new PluginLoader();
	}

	/** Gets the Plugin Class */
	protected abstract Class getPluginClass();

	@Override
	public void Start(Node root) {
		// Link platform to map, and save them
		this.map = (Dynamic_Map)root.getDynamic();
		// start must have been called before this, because plugin loading below uses config,
		// arguments, logger and destination.
		this.platform = this.map.getPlatform();
		this.backEndToolflows = new LinkedList<Pair<BackEndToolflow, Dynamic_External>>();
		
		// Setup plugins (map plugins end up in front of platform plugins)
		LinkedList<Dynamic_External> externals = new LinkedList<Dynamic_External>();
		// Keys are assumed non-empty, since charAt(0) is read. Keys starting with '!' or '$' and
		// the reserved names are skipped. Engine, DefaultLink and Library are loaded later, in
		// loadPlatform.
		for (Map.Entry<String, Node>entry : (Branch)this.platform.getDynamicNode()) {
			if (entry.getKey().charAt(0) != '!' && entry.getKey().charAt(0) != '$' && !entry.getKey().equals("language") && !entry.getKey().equals("Engine") && !entry.getKey().equals("DefaultLink") && !entry.getKey().equals("Library") && entry.getValue().getDynamic() instanceof Dynamic_External) {
				externals.addFirst((Dynamic_External)entry.getValue().getDynamic());
			}
		}
		// Platform entries are added first and map entries after, both with addFirst. For example,
		// platform entries P1, P2 and map entries M1, M2 load as M2, M1, P2, P1.
		for (Map.Entry<String, Node>entry : (Branch)root) {
			if (entry.getKey().charAt(0) != '!' && entry.getKey().charAt(0) != '$' && !entry.getKey().equals("language") && !entry.getKey().equals("Engine") && !entry.getKey().equals("DefaultLink") && !entry.getKey().equals("Library") && entry.getValue().getDynamic() instanceof Dynamic_External) {
				externals.addFirst((Dynamic_External)entry.getValue().getDynamic());
			}
		}
		// Load order matters because each back end started here becomes the destination for the
		// plugins loaded after it. Failures are only logged, and loading continues.
		for (Dynamic_External external : externals) {
			this.pluginLoader.loadPlugin(external);
		}
		
		
		// Setup
		this.hierarchy = new Stack<>();
		this.wrapper = null;
	}

	/**
	 * Only our own map is processed. The platform subtree is skipped, and its plugins were already
	 * handled in Start.
	 */
	@Override
	public NextAction PreVisit(Branch branch, Node firstChild) {
		// Check Map
		if (branch.getDynamic() instanceof Dynamic_Map) {
			// If not our map, don't process it
			if (branch.getDynamic() != this.map)
				return NextAction.SkipChildren;
			
			// Load plugins:
			if (!this.loadPlatform())
					return NextAction.Stop;
			
			// Create map config
			TransformMapRoot mapRoot = this.newMapRoot(this.config, this.arguments, this.logger, this.debug, this.inputGroup, this.destination, this.engine, this.library);
			// The map root sits at the bottom of the hierarchy stack and serves as the parent of
			// the first unit transforms. It stays on the stack until Finish.
			this.hierarchy.push(new Triple<TransformHierarchical, NextAction, Branch>(mapRoot, NextAction.Continue, null));
			this.hierarchy.peek().a.Start(branch);
			this.designRoot = mapRoot.getDesignRoot();
			
			return NextAction.Continue;
		} // Ignore platform
		else if (branch.getDynamic() instanceof Dynamic_Platform)
			return NextAction.SkipChildren;
		// If unit, setup wrapper
		else if (branch.getDynamic() instanceof Dynamic_Unit) {
			// Units are expected below the map. Otherwise peek() on the empty stack throws.
			Dynamic_Unit unit = (Dynamic_Unit)branch.getDynamic();
			
			// Create
			if (unit.isLeafUnit()) {
				// Create wrapper
				this.wrapper = new Triple<TransformWrapper, NextAction, Branch>(this.newWrapper(this.config, this.arguments, this.logger, this.debug, this.inputGroup, this.destination, this.library, this.hierarchy.peek().a), NextAction.Continue, null);
				if (this.wrapper.a != null)
						this.wrapper.a.Start(branch);
			}
			else {
				// Create hierarchical
				this.hierarchy.push(new Triple<TransformHierarchical, NextAction, Branch>(this.newHierarchical(this.config, this.arguments, this.logger, this.debug, this.inputGroup, this.destination, this.hierarchy.peek().a), NextAction.Continue, null));
				if (this.hierarchy.peek().a != null)
						this.hierarchy.peek().a.Start(branch);
			}
		}
		
		// Pass on preVisit
		NextAction max = NextAction.Stop;
		// Stack iteration runs from the bottom to the top: map root first, then outer to inner
		// units, then the wrapper.
		for (Triple<TransformHierarchical, NextAction, Branch> triple : this.hierarchy) {
			if (triple.a == null)
				continue;
			// Only pass on while it continues
			if (triple.b.equals(NextAction.Continue)) {
				// Each transform's state is sticky. Once it returns anything but Continue, it gets
				// no further events. SkipChildren also records the branch in c, so only PostVisit
				// of that same branch resumes it. Stop is never reset.
				triple.b = triple.a.PreVisit(branch, firstChild);
				if (triple.b.equals(NextAction.SkipChildren))
					triple.c = branch;
			}
			max = NextAction.max(max, triple.b);
		}
		if (this.wrapper != null && this.wrapper.a != null) {
			// Only pass on while it continues
			if (this.wrapper.b.equals(NextAction.Continue)) {
				this.wrapper.b = this.wrapper.a.PreVisit(branch, firstChild);
				if (this.wrapper.b.equals(NextAction.SkipChildren))
					this.wrapper.c = branch;
			}
			max = NextAction.max(max, this.wrapper.b);
		}
		else if (this.hierarchy.size() == 0)
				max = NextAction.Continue;
		// With no transforms yet, which is the case before the map, Continue is forced so the
		// traversal reaches the map.
		return max;
	}

	@Override
	public NextAction Visit(Node leaf) {
		// Pass on visit
		NextAction max = NextAction.Stop;
		for (Triple<TransformHierarchical, NextAction, Branch> triple : this.hierarchy) {
			if (triple.a == null)
				continue;
			// Only pass on while it continues
			if (triple.b.equals(NextAction.Continue))
				triple.b = triple.a.Visit(leaf);
			max = NextAction.max(max, triple.b);
		}
		if (this.wrapper != null && this.wrapper.a != null) {
			// Only pass on while it continues
			if (this.wrapper.b.equals(NextAction.Continue))
				this.wrapper.b = this.wrapper.a.Visit(leaf);
			max = NextAction.max(max, this.wrapper.b);
		}
		else if (this.hierarchy.size() == 0)
				max = NextAction.Continue;
		return max;
	}

	@Override
	public NextAction InterVisit(Node prevChild, Branch branch, Node nextChild) {
		// Pass on inter visit
		NextAction max = NextAction.Stop;
		for (Triple<TransformHierarchical, NextAction, Branch> triple : this.hierarchy) {
			if (triple.a == null)
				continue;
			// Only pass on while it continues
			if (triple.b.equals(NextAction.Continue)) {
				triple.b = triple.a.InterVisit(prevChild, branch, nextChild);
				if (triple.b.equals(NextAction.SkipChildren))
					triple.c = branch;
			}
			max = NextAction.max(max, triple.b);
		}
		if (this.wrapper != null && this.wrapper.a != null) {
			// Only pass on while it continues
			if (this.wrapper.b.equals(NextAction.Continue)) {
				this.wrapper.b = this.wrapper.a.InterVisit(prevChild, branch, nextChild);
				if (this.wrapper.b.equals(NextAction.SkipChildren))
					this.wrapper.c = branch;
			}
			max = NextAction.max(max, this.wrapper.b);
		}
		else if (this.hierarchy.size() == 0)
				max = NextAction.Continue;
		return max;
	}

	@Override
	public NextAction PostVisit(Branch branch, Node lastChild) {
		// Ignore map
		if (branch.getDynamic() instanceof Dynamic_Map)
			return NextAction.Continue;
		
		// ignore platform
		if (branch.getDynamic() instanceof Dynamic_Platform)
			return NextAction.Continue;
		
		// Pass on postVisit
		NextAction max = NextAction.Stop;
		// The reset happens before the call, so a transform that skipped at this branch still
		// receives this branch's PostVisit.
		for (Triple<TransformHierarchical, NextAction, Branch> triple : this.hierarchy) {
			// If this is the top of skipChildren, make it continue before post-visiting
			if (triple.b.equals(NextAction.SkipChildren) && triple.c == branch) {
				triple.c = null;
				triple.b = NextAction.Continue;
			}
			if (triple.a == null)
				continue;
			// Only pass on while it continues
			if (triple.b.equals(NextAction.Continue)) {
				triple.b = triple.a.PostVisit(branch, lastChild);
			}
			max = NextAction.max(max, triple.b);
		}
		if (this.wrapper != null && this.wrapper.a != null) {
			// If this is the top of skipChildren, make it continue before post-visiting
			if (this.wrapper.b.equals(NextAction.SkipChildren) && this.wrapper.c == branch) {
				this.wrapper.c = null;
				this.wrapper.b = NextAction.Continue;
			}
			// Only pass on while it continues
			if (this.wrapper.b.equals(NextAction.Continue)) {
				this.wrapper.b = this.wrapper.a.PostVisit(branch, lastChild);
			}
			max = NextAction.max(max, this.wrapper.b);
		}
		else if (this.hierarchy.size() == 0)
				max = NextAction.Continue;
		
		// Leaving a unit: finish its transform
		if (branch.getDynamic() instanceof Dynamic_Unit) {
			// Destroy wrapper:
			if (this.wrapper != null) {
				// Finish transform!
				if (this.wrapper.a != null)
						this.wrapper.a.Finish(branch, this.wrapper.b);
				
				// Destroy this
				this.wrapper = null;
			}
			else {
				// Pop it off, and process it
				Triple<TransformHierarchical, NextAction, Branch> triple = this.hierarchy.pop();
				if (triple.a != null)
						triple.a.Finish(branch, triple.b);
			}
		}
		
		return max;
	}

	@Override
	public void Finish(Node root, NextAction lastAction) {
		// Close wrapper, or processor...  if exists:
		if (this.wrapper != null) {
			// Finish transform!
			if (this.wrapper.a != null)
					this.wrapper.a.Finish(root, this.wrapper.b);
		}
		// This normally finishes only the map root, plus any entries left by an interrupted
		// traversal, in bottom-to-top order.
		for (Triple<TransformHierarchical, NextAction, Branch> triple : this.hierarchy) {
			if (triple.a != null)
					triple.a.Finish(root, triple.b);
		}
		
		// Render
		if (this.library != null)
				this.library.renderModules(null, null);
		// Modules are rendered before any back end is resolved. Back ends are resolved
		// newest-first, because of addFirst. Their results are ignored.
		for (Pair<BackEndToolflow, Dynamic_External> pair : this.backEndToolflows) {
			// Setup path for designs:
			pair.a.setDesignRoot(this.designRoot);
			
			// Setup backEndHW with library
			if (pair.a instanceof BackEndHWToolflow)
					((BackEndHWToolflow)pair.a).setModuleLibrary(this.library);
			
			// Resolve it
			Parameter_Value[] params = new Parameter_Value[pair.b.size()];
			for (int i = 0; i < pair.b.size(); i++)
				params[i] = (Parameter_Value)pair.b.getArgument(i).a;
			pair.a.resolveComplete(pair.b, params, this.logger, null, pair.b.getDynamicNode().getLocation());
		}
		
		// backEndToolflows is not cleared here.
		this.wrapper = null;
		this.hierarchy = null;
		this.platform = null;
		this.map = null;
	}

	/** Loads the engine, default link generator and library */
	private boolean loadPlatform() {
		// Get Engine
		Dynamic_External external = (Dynamic_External)this.platform.getPlugin("Engine");
		Pair<Parameter_Value, String> pair = (external == null) ? null : external.getRoot();
		// All three plugins are attempted even after one fails, so every error is logged. A
		// failure only makes the result false, which stops the traversal.
		boolean retVal = true;
		if (pair != null && pair.b != null) {
			// Search for engine
			Object actual = this.config.loadPlugin(this.getPluginClass(), pair.b, external, this.logger);
			if (actual == null) {
				// Engine not found
				this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, this.getPluginClass()));
				retVal = false;
			}
			else if (actual instanceof Engine) {
				// Setup engine
				this.engine = (Engine)actual;
				// The engine is set up and resolved but never started here. resolveComplete runs
				// even if setup failed.
				if (!this.engine.setup(this.config, this.arguments, this.logger, this.debug, this.inputGroup))
					retVal = false;
				
				// Resolve engine config
				Parameter_Value[] params = new Parameter_Value[external.size()];
				for (int i = 0; i < external.size(); i++)
					params[i] = (Parameter_Value)external.getArgument(i).a;
				if (!this.engine.resolveComplete(external, params, this.logger, null, external.getDynamicNode().getLocation()))
					retVal = false;
			}
			else {
				// Found engine, but invalid
				this.logger.log(new DefaultMessage(pair.a.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidEngine"), pair.b, actual.getClass()));
				retVal = false;
			}
		}
		else
				this.engine = null;
		
		// Get Default Link
		external = (Dynamic_External)this.platform.getPlugin("DefaultLink");
		// Without a DefaultLink, a RegisterLink is used. It receives no setup or resolveComplete
		// here.
		pair = (external == null) ? null : external.getRoot();
		if (pair != null && pair.b != null) {
			// Search for default link generator
			Object actual = this.config.loadPlugin(this.getPluginClass(), pair.b, external, this.logger);
			if (actual == null) {
				// Link generator not found
				this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, this.getPluginClass()));
				retVal = false;
			}
			else if (actual instanceof LinkGenerator) {
				// Setup default link generator
				this.defaultLinkGenerator = (LinkGenerator)actual;
				if (!this.defaultLinkGenerator.setup(this.config, this.arguments, this.logger, this.debug, this.inputGroup))
					retVal = false;
				
				// Resolve link generator config
				Parameter_Value[] params = new Parameter_Value[external.size()];
				for (int i = 0; i < external.size(); i++)
					params[i] = (Parameter_Value)external.getArgument(i).a;
				if (!this.defaultLinkGenerator.resolveComplete(external, params, this.logger, null, external.getDynamicNode().getLocation()))
					retVal = false;
			}
			else {
				// Found link generator, but invalid
				this.logger.log(new DefaultMessage(pair.a.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidLinkGen"), pair.b, actual.getClass()));
				retVal = false;
			}
		}
		else
				this.defaultLinkGenerator = new RegisterLink();

		// Get Library
		external = (Dynamic_External)this.platform.getPlugin("Library");
		pair = (external == null) ? null : external.getRoot();
		if (pair != null && pair.b != null) {
			// Search for library
			Object actual = this.config.loadPlugin(this.getPluginClass(), pair.b, external, this.logger);
			if (actual == null) {
				// Library not found
				this.logger.log(new DefaultMessage(external.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), pair.b, this.getPluginClass()));
				retVal = false;
			}
			else if (actual instanceof ModuleLibrary) {
				// The library is the only platform plugin that is started. It starts even if setup
				// failed, and with the destination current at this point.
				this.library = (ModuleLibrary)actual;
				if (!this.library.setup(this.config, this.arguments, this.logger, this.debug, this.inputGroup))
					retVal = false;
				if (!this.library.start(this.config, this.arguments, this.logger, this.debug, this.inputGroup, this.destination))
					retVal = false;
				
				// Resolve library config
				Parameter_Value[] params = new Parameter_Value[external.size()];
				for (int i = 0; i < external.size(); i++)
					params[i] = (Parameter_Value)external.getArgument(i).a;
				if (!this.library.resolveComplete(external, params, this.logger, null, external.getDynamicNode().getLocation()))
					retVal = false;
			}
			else {
				// Found library, but invalid
				this.logger.log(new DefaultMessage(pair.a.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidModuleLibrary"), pair.b, actual.getClass()));
				retVal = false;
			}
		}
		else
				this.library = null;
		
		return retVal;
	}

	/**
	 * Creates a hierarchical transform for the given tree
	 * 
	 * @param config
	 * @param arguments
	 * @param logger
	 * @param debug
	 * @param inputGroup
	 * @param destination
	 * @param parent
	 * @return The hierarchical transform
	 */
	protected abstract TransformHierarchical newHierarchical(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, Destination destination, TransformHierarchical parent);

	/**
	 * Creates a wrapper for the given tree
	 * 
	 * @param config
	 * @param arguments
	 * @param logger
	 * @param debug
	 * @param inputGroup
	 * @param destination
	 * @param library
	 * @param parent
	 * @return The wrapper
	 */
	protected abstract TransformWrapper newWrapper(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, Destination destination, ModuleLibrary library, TransformHierarchical parent);
	
	/**
	 * Creates the map config
	 * 
	 * @param config
	 * @param arguments
	 * @param logger
	 * @param debug
	 * @param inputGroup
	 * @param destination
	 * @param engine
	 * @param library
	 * @return The map root transform
	 */
	protected abstract TransformMapRoot newMapRoot(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, Destination destination, Engine engine, ModuleLibrary library);

	@Override
	public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) {
		// Nothing is stored here. All state is captured in start.
		return true;
	}

	/**
	 * Start reads the fields saved here, so this must run before the traversal begins.
	 */
	@Override
	public boolean start(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, syritec.Destination destination) {
		// Save arguments
		if (!(destination instanceof syritec.io.Destination)) {
			logger.log(new DefaultMessage(new StringLocation(this.getPluginClass().toString()), new UnresolvedMessageClass("TransformBadDestination"), destination.getClass(), this.getPluginClass()));
			return false;
		}
		this.config = config;
		this.arguments = arguments;
		this.logger = logger;
		this.debug = debug;
		this.inputGroup = inputGroup;
		this.destination = (syritec.io.Destination)destination;
		
		return true;
	}

}
