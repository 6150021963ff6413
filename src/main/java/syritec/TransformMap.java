package syritec;

import java.util.Map;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.rdl.Dynamic.Branch;
import syritec.rdl.Dynamic.Node;
import syritec.rdl.DynamicDestination;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Dynamic_Map;
import syritec.rdl.Dynamic_Platform;
import syritec.rdl.Parameter_Value;
import syritec.tree.DFS.NextAction;
import syritec.util.Pair;

/**
 * The map transform: takes the walk of a resolved map and hands it to the map plugin of the
 * hardware language the map's platform names, which writes the hardware into the destination.
 * The language is the platform's plugin named "language" (plugin "verilog" language;); its
 * plugin name picks the map plugin among the plugins of this class's host.
 */
public class TransformMap implements DynamicDestination, Source {
	/**
	 * Maps a resolved map onto the hardware of one language: started as a transform is, then given
	 * the walk of the map.
	 */
	public interface MapPlugin extends DynamicDestination, Source {
	}

	private Config config;
	private Map<String, Pair<Location, Object>> arguments;
	private Logger logger;
	private boolean debug;
	private ResourceGroup inputGroup;
	private Destination destination;
	/** The map plugin of the map being walked; null when none could be started. */
	private MapPlugin plugin = null;

	@Override
	public boolean setup(Config _config, Map<String, Pair<Location, Object>> _arguments, Handler handler, boolean _debug, ResourceGroup _inputGroup) {
		return true;
	}

	/**
	 * The plugin is only known once the map is: everything is kept for it until Start.
	 */
	@Override
	public boolean start(Config _config, Map<String, Pair<Location, Object>> _arguments, Logger _logger, boolean _debug, ResourceGroup _inputGroup,
			Destination _destination) {
		config = _config;
		arguments = _arguments;
		logger = _logger;
		debug = _debug;
		inputGroup = _inputGroup;
		destination = _destination;
		return true;
	}

	@Override
	public void Start(Node root) {
		plugin = null;
		if (!(root.getDynamic() instanceof Dynamic_Map)) {
			logger.log(new DefaultMessage(root.getLocation(), new UnresolvedMessageClass("HWMapNotMap"), root.getLocation()));
			return;
		}
		Dynamic_Platform platform = ((Dynamic_Map) root.getDynamic()).getPlatform();
		Dynamic_External language = (platform == null) ? null : (Dynamic_External) platform.getPlugin("language");
		Pair<Parameter_Value, String> name = (language == null) ? null : language.getRoot();
		if ((name == null) || (name.b == null)) {
			logger.log(new DefaultMessage(root.getLocation(), new UnresolvedMessageClass("HWMapNoLanguage"), root.getLocation()));
			return;
		}
		Object actual = config.loadPlugin(TransformMap.class, name.b, language, logger);
		if (actual == null) {
			logger.log(new DefaultMessage(language.getDynamicNode().getLocation(), new UnresolvedMessageClass("PluginNotFound"), name.b, TransformMap.class));
			return;
		}
		if (!(actual instanceof MapPlugin)) {
			logger.log(new DefaultMessage(language.getDynamicNode().getLocation(), new UnresolvedMessageClass("HWMapInvalidPlugin"), name.b, actual.getClass()));
			return;
		}
		MapPlugin candidate = (MapPlugin) actual;
		if (candidate.setup(config, arguments, logger, debug, inputGroup) && candidate.start(config, arguments, logger, debug, inputGroup, destination)) {
			plugin = candidate;
			plugin.Start(root);
		}
	}

	@Override
	public NextAction PreVisit(Branch branch, Node firstChild) {
		return (plugin == null) ? NextAction.Stop : plugin.PreVisit(branch, firstChild);
	}

	@Override
	public NextAction InterVisit(Node prevChild, Branch branch, Node nextChild) {
		return (plugin == null) ? NextAction.Stop : plugin.InterVisit(prevChild, branch, nextChild);
	}

	@Override
	public NextAction Visit(Node leaf) {
		return (plugin == null) ? NextAction.Stop : plugin.Visit(leaf);
	}

	@Override
	public NextAction PostVisit(Branch branch, Node lastChild) {
		return (plugin == null) ? NextAction.Stop : plugin.PostVisit(branch, lastChild);
	}

	@Override
	public void Finish(Node root, NextAction lastAction) {
		if (plugin != null) plugin.Finish(root, lastAction);
		plugin = null;
	}
}
