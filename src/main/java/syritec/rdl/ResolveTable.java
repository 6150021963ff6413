package syritec.rdl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Triple;

/**
 * The resolve table class is used to store information about which
 * dynamic objects depend on which triggers. This lets us resolve
 * dynamic objects that have a dependency on another one.
 * we store two lists: trigger list (dynamic0  [references] dynamic1)
 * and the child list (dynamic0 is a child of dynamic1)
 */
public class ResolveTable
implements Handler{
	/**
	 * Indexes path (string) to the waiting dynamic, its set of marker names,
	 * and a boolean flag to represent if this was a general absolute trigger.
	 */
	private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> proxyTable;
	/**
	 * Indexes path (string) to the waiting dynamic, its set of marker names,
	 * and a boolean flag to represent if this was a general absolute trigger.
	 */
	private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> existsTable;
	/**
	 * Indexes path (string) to the waiting dynamic, its set of marker names,
	 * and a boolean flag to represent if this was a general absolute trigger.
	 */
	private Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> completeTable;
	/**
	 * Indexes path (string) to child list (dynamic)
	 */
	private Map<String,List<Dynamic>> childTable;
	/**
	 * Indexes dynamic to key list (string)
	 */
	private Map<Object,List<String>> keyMap;
	/**
	 * Late-Finish mechanism
	 * LE's need to finish through the entire configuration. 
	 * We have an interface for this purpose, and these must be called in a separate pass.
	 */
	private Set<LateFinish> lateFinishList; 

	/**
	 * Implementations return false to report a failure. finish() calls every registered instance
	 * once, after the exists and complete tables have been reported. A HashSet holds them, so
	 * registering the same object twice has no effect and the call order is unspecified.
	 */
	interface LateFinish{
		public boolean lateFinish(ResolveTable table);
	}

	void addLateFinish(LateFinish lateFinish){
		lateFinishList.add(lateFinish);
	}

	void removeLateFinish(LateFinish lateFinish){
		lateFinishList.remove(lateFinish);
	}
	/**
	 * Stage represents how resolved a given dynamic is.
	 */
	public static enum Stage{
		/**
		 * Proxy represents that all proxy children are created but not
		 * all complete children are created.
		 */
		Proxy,
		/**
		 * Exists represents that there is some object that is a child of
		 * this dynamic object that is not created.
		 */
		Exists,
		/**
		 * Complete represents that all potential children are created.
		 */
		Complete;
	}
	/**
	 * The constructor for the resolve table.
	 */
	public ResolveTable(
			final Handler _handler,
			final Config _config,
			final boolean _map
	){
		proxyTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
		existsTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
		completeTable = new HashMap<String,List<Triple<Dynamic,Set<String>,Boolean>>>();
		childTable = new HashMap<String,List<Dynamic>>();
		// Keyed by identity, so two equal but distinct dynamics keep separate key lists. This
		// matches the == comparisons in kill().
		keyMap = new IdentityHashMap<Object,List<String>>();
		lateFinishList = new HashSet<LateFinish>();
		config = _config;
		handler = _handler;
		map = _map;
	}
	// returns the trigger's dynamic if it has already reached the given stage, otherwise null
	public Dynamic test(final DynamicIdentifier trigger, final Stage stage){
		Dynamic.Node node;

		// An identifier that locates no node means the trigger does not exist yet, which fails
		// every stage.
		node = trigger.get();
		if(node == null){
			return null;
		}

		if (stage.equals(Stage.Complete)) {
			return node.getDynamic().isResolved()? node.getDynamic(): null;
		} else if (stage.equals(Stage.Proxy)) {
			return node.getDynamic().isProxyResolved()? node.getDynamic(): null;
		}

		// The Exists stage is reached as soon as the node is found.
		return node.getDynamic();
	}
	/**
	 * Removes _result from the lists under all the keys associated with it. 
	 * Note, this method does not notify potential parents that they 
	 * should decrease their unresolved degree.
	 */
	public void kill(Dynamic _result){
		List<String> keyList;

		// A dynamic that was never scheduled or recorded as a child has nothing to remove.
		keyList = keyMap.get(_result);
		if(keyList == null){
			return;
		}

		// for each key in the key list find trigger in trigger list and remove
		for(String key: keyList){
			List<Triple<Dynamic,Set<String>,Boolean>> triggerList;
			//remove the object from the proxy table
			triggerList = proxyTable.get(key);
			if(triggerList != null){
				for(
						Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
						i.hasNext();
				){
					// Match by identity. Every waiting entry of _result under this key is removed,
					// including duplicates.
					if(i.next().a == _result){
						i.remove();
					}
				}
				// Emptied lists are dropped so the tables only hold keys that still have waiters.
				if(triggerList.size() < 1){
					proxyTable.remove(key);
				}
			}

			//remove the object from the exists table
			triggerList = existsTable.get(key);
			if(triggerList != null){
				for(
						Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
						i.hasNext();
				){
					if(i.next().a == _result){
						i.remove();
					}
				}
				if(triggerList.size() < 1){
					existsTable.remove(key);
				}
			}

			//remove the object from the complete table
			triggerList = completeTable.get(key);
			if(triggerList != null){
				for(
						Iterator<Triple<Dynamic,Set<String>,Boolean>> i = triggerList.iterator();
						i.hasNext();
				){
					if(i.next().a == _result){
						i.remove();
					}
				}
				if(triggerList.size() < 1){
					completeTable.remove(key);
				}
			}

			//remove the object from the child list table
			List<Dynamic> childList = childTable.get(key);
			if(childList != null){
				for(
						Iterator<Dynamic> i = childList.iterator();
						i.hasNext();
				){
					if(i.next() == _result){
						i.remove();
					}
				}
				if(childList.size() < 1){
					childTable.remove(key);
				}
			}
		}
	}
	/**
	 * Schedules _result to be resolved when trigger reaches the Stage _stage.
	 * The supplied markSet and general flag are passed on when it is resolved.
	 * If doTest is set and the trigger already reached the stage, its dynamic is returned.
	 */
	public Dynamic schedule(
			final DynamicIdentifier trigger,
			final Dynamic _result,
			final Set<String> _markSet,
			final Stage _stage,
			final boolean general,
			final boolean doTest
	){
		Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> table;
		List<Triple<Dynamic,Set<String>,Boolean>> triggerList;
		List<String> keyList;
		Dynamic retVal;

		// A non-null return means the caller can proceed now and nothing was scheduled. Null means
		// the dynamic is waiting, or the stage has no table.
		if(doTest){
			retVal = test(trigger,_stage);
			if (retVal != null){
				return retVal;
			}
		}

		DynamicIdentifier copy;
		// The caller's identifier is copied so rootBase() does not alter it. Rooting gives every
		// reference to the same place the same key.
		copy = new DynamicIdentifier(trigger);
		copy.rootBase();
		String key;
		key = copy.toString();

		// pick the correct table
		switch(_stage){
		case Proxy:
			table = this.proxyTable;
			break;
		case Exists:
			table = this.existsTable;
			break;
		case Complete:
			table = this.completeTable;
			break;
		default:
			return null;
		}

		// create array if it does not exist and add
		triggerList = table.get(key);
		if (triggerList == null) {
			triggerList = new Vector<Triple<Dynamic,Set<String>,Boolean>>(1);
			table.put(key, triggerList);
		}
		// Scheduling the same dynamic twice adds a second entry and a second copy of the key in
		// its key list.
		triggerList.add(new Triple<Dynamic,Set<String>,Boolean>(_result,_markSet,general));

		// make sure we have a key list for the result
		keyList = keyMap.get(_result);
		if (keyList == null) {
			keyList = new Vector<String>(1);
			keyMap.put(_result,keyList);
		}
		// add to key list
		keyList.add(key);
		return null;
	}
	/**
	 * Indicates that a new object has been created and that it is not
	 * resolved. It needs to be recorded into the dependency graph.
	 * 
	 * @param _dynamic
	 * @return true if this object should be added to the dependency graph
	 */
	public boolean newChild(
			final Dynamic _dynamic
	){
		String key;
		Dynamic.Node parent;

		// An object with no parent cannot wait on anything and is not counted.
		parent = _dynamic.getDynamicNode().getParent();
		if(parent == null){
			return false;
		}
		// we want to add ourselves to the closest unresolved ancestor
		do{
			if(!parent.getDynamic().isResolved()){
				List<Dynamic> childList;
				List<String> keyList;

				// The key must equal the location string that complete() computes for the
				// ancestor, otherwise the child is never resolved.
				key = parent.getLocation().toString();
				childList = childTable.get(key);

				if(childList == null){
					childList = new Vector<Dynamic>();
					childTable.put(key, childList);
				}
				childList.add(_dynamic);

				// make sure we have a key list
				keyList = keyMap.get(_dynamic);
				if (keyList == null){
					// list of keys, most objects will have a single key
					keyList = new Vector<String>(1);
					keyMap.put(_dynamic, keyList);
				}
				keyList.add(key);

				// Only the closest unresolved ancestor records the child. Resolved ancestors are
				// skipped.
				return true;
			}
			parent = parent.getParent();
		}while(parent != null);

		// Every ancestor is already resolved, so the object is not added to the graph.
		return false;
	}
	/**
	 * Fires the proxy waiters under the location key and, if there is one, the positional key.
	 * Both keys fire even when the first reports a failure.
	 */
	public boolean proxy(Dynamic trigger){
		String locationKey;
		String positionalKey;

		locationKey = trigger.getDynamicNode().getLocation().toString();
		positionalKey = positionalKey(trigger);

		boolean retVal = true;
		if(!trigger(locationKey,proxyTable)){
			retVal = false;
		}
		if ((positionalKey != null) && !trigger(positionalKey,proxyTable)){
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Delivers all notifications needed for this object existing.
	 */
	public boolean exists(Dynamic trigger){
		String locationKey;
		String positionalKey;

		locationKey = trigger.getDynamicNode().getLocation().toString();
		positionalKey = positionalKey(trigger);

		boolean retVal = true;
		if(!trigger(locationKey,existsTable)){
			retVal = false;
		}
		if ((positionalKey != null) && !trigger(positionalKey,existsTable)){
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Delivers all notifications needed for this object being complete and
	 * resolves the children that wait on it.
	 */
	public boolean complete(
			final Dynamic trigger,
			final Set<String> markSet,
			final boolean _general
	){
		String locationKey;
		String positionalKey;

		locationKey = trigger.getDynamicNode().getLocation().toString();
		positionalKey = positionalKey(trigger);

		boolean retVal = true;
		if(!trigger(locationKey,completeTable)){
			retVal = false;
		}
		// Waiters on this object resolve first, then the children that were waiting on it.
		// Children are only released at the Complete stage, never by proxy() or exists().
		triggerChild(locationKey,markSet,_general);
		if (positionalKey != null){
			if(!trigger(positionalKey,completeTable)){
				retVal = false;
			}
			triggerChild(positionalKey,markSet,_general);
		}
		return retVal;
	}
	private void triggerChild(String key, Set<String> markSet, boolean _general){
		List<Dynamic> childList;

		childList = childTable.get(key);
		if(childList != null){
			for(Dynamic child: childList){
				if(child instanceof AbstractDynamic){
					((AbstractDynamic)child).resolve(this,markSet,false, _general);
				} else {
					child.resolve(this, getConfig(), map);
				}
				// remove key from key list
				List<String> keyList;
				keyList = keyMap.get(child);
				// Holds because newChild() added this key when it recorded the child.
				assert(keyList != null);
				// Removes one copy of the key. A key added twice stays once.
				keyList.remove(key);
				if(keyList.size() < 1){
					keyMap.remove(child);
				}
			}
		}
	}
	private boolean trigger(
			String key,
			Map<String,List<Triple<Dynamic,Set<String>,Boolean>>> table
	){
		List<Triple<Dynamic,Set<String>,Boolean>> triggerList;

		boolean retVal = true;
		// The list is detached from the table before any resolve call. New schedules made during
		// resolution on the same key then go to a fresh list, and each waiter fires at most once.
		triggerList = table.remove(key);

		if(triggerList != null){
			for(Triple<Dynamic,Set<String>,Boolean> triple: triggerList){
				if(triple.a instanceof AbstractDynamic){
					// A failing resolve does not stop the loop. Every waiter still runs and the
					// failure is reported through the return value.
					if(!((AbstractDynamic)triple.a).resolve(this,triple.b,true,triple.c)){
						retVal = false;
					}
				} else {
					if(!triple.a.resolve(this,getConfig(),map)){
						retVal = false;						
					}
				}
				// remove key from key list
				List<String> keyList;
				keyList = keyMap.get(triple.a);
				assert(keyList != null);
				keyList.remove(key);
				if(keyList.size() < 1){
					keyMap.remove(triple.a);
				}
			}
		}
		return retVal;
	}
	/**
	 * There exists a potential situation where objects connect to ports on
	 * external objects, and that port is not proxy resolved, but this is 
	 * considered proxy resolved by the architecture. For this reason, a 
	 * key based on the "position" of the object is required.
	 * 
	 * @param trigger
	 * @return the positional key, or null if there is none
	 */
	private String positionalKey(Dynamic trigger){
		if(trigger instanceof Parameter){
			Dynamic.Node parent;
			parent = trigger.getDynamicNode().getParent();
			if(parent != null){
				DynamicIdentifier paramID;
				paramID = new DynamicIdentifier((DynamicIdentifier)trigger.getDynamicNode().getLocation());

				// objects with a temporary name get no positional key
				if(paramID.lastElement().startsWith("!")){
					return null;
				}

				// chop off the last element of the id and append index
				paramID.remove(paramID.size() - 1);

				int index;
				index = 0;
				// The index counts the Parameter entries named with '$' that come before the
				// trigger. For example, with entries $a, x, $b in that order, $b gets
				// "parameter#1". The trigger's own entry is not counted, because the match is
				// tested first.
				for(
						Map.Entry<String,Dynamic.Node> entry : 
							trigger.getDynamicNode().getParent()
				){
					if(entry.getValue().getDynamic() == trigger){
						paramID.add("parameter#" + index);
						return paramID.toString();
					}
					if(
							(entry.getValue().getDynamic() instanceof Parameter) && 
							(entry.getKey().charAt(0) == '$')
					){
						index++;
					}
				}
				// not found
				return null;
			}
		} else if (trigger instanceof Port){
			Port port;
			port = (Port) trigger;
			// A port without an actual, or whose actual has no unit, has no positional key.
			if(port.getPortActual() == null){
				return null;
			}
			Dynamic_Unit unit = port.getPortActual().getUnit();

			if(unit != null){
				// if this is a message, then the dynamic might be on a branch
				// of an external message
				Port rootPort = port;
				if (port instanceof Message){
					if (((Message) port).getMessageNode() != null){
						rootPort = ((Message) port).getMessageNode().getRoot().getMessage();
					}
				}
				if (rootPort.getPortNode() != null){
					rootPort = port.getPortNode().getRoot().getPort();
				}

				// keep id to root port
				DynamicIdentifier portID;
				portID = new DynamicIdentifier((DynamicIdentifier)rootPort.getDynamicNode().getLocation());
				portID.remove(portID.size() - 1);

				// locate the port in the unit
				int index = 0;
				// The index counts only the Port entries before the root port. For example, a root
				// port preceded by two ports gets "port#2".
				for(
						Map.Entry<String, Dynamic.Node> entry: (Dynamic.Branch) unit.getDynamicNode()
				){
					if(entry.getValue().getDynamic() == rootPort){
						portID.add("port#" + index);
						// in port or pure in message
						if(port == rootPort){
							return portID.toString();
						} else {
							// we add to the port the type-location of port
							return portID.toString() + new DynamicIdentifier(rootPort.getDynamicNode(),port.getDynamicNode(),null).getIDString(".");
						}
					}
					if(entry.getValue().getDynamic() instanceof Port){
						index++;
					}
				}
				// not found
				return null;
			}
		} else if (trigger instanceof Terminal){
			Terminal terminal;
			terminal = (Terminal) trigger;
			if(terminal.getTerminalActual() == null){
				return null;
			}
			Dynamic_Platform platform = terminal.getTerminalActual().getPlatform();

			if(platform != null){
				// the dynamic might be on a branch of a root terminal
				Terminal rootTerminal = terminal;
				if (rootTerminal.getTerminalNode() != null){
					rootTerminal = terminal.getTerminalNode().getRoot().getTerminal();
				}

				// keep id to root terminal
				DynamicIdentifier terminalID;
				terminalID = new DynamicIdentifier((DynamicIdentifier)rootTerminal.getDynamicNode().getLocation());
				terminalID.remove(terminalID.size() - 1);

				// locate the terminal in the platform
				int index = 0;
				// Same counting as for ports, but over the Terminal entries of the platform.
				for(
						Map.Entry<String, Dynamic.Node> entry: (Dynamic.Branch) platform.getDynamicNode()
				){
					if(entry.getValue().getDynamic() == rootTerminal){
						terminalID.add("terminal#" + index);
						// root terminal itself
						if(terminal == rootTerminal){
							return terminalID.toString();
						} else {
							// we add to the terminal the type-location of terminal
							return terminalID.toString() + new DynamicIdentifier(rootTerminal.getDynamicNode(),terminal.getDynamicNode(),null).getIDString(".");
						}
					}
					if(entry.getValue().getDynamic() instanceof Terminal){
						index++;
					}
				}
				// not found
				return null;
			}
		}
		return null;
	}
	//Iterate through trigger table and report
	public boolean finish(){
		boolean retVal;
		retVal = true;
		for(
				Map.Entry<String,List<Triple<Dynamic,Set<String>,Boolean>>> entry:  existsTable.entrySet()
		){
			if(!finish(entry,false)){
				retVal = false;
			}
		}
		for(
				Map.Entry<String,List<Triple<Dynamic,Set<String>,Boolean>>> entry:  completeTable.entrySet()
		){
			if(!finish(entry,true)){
				retVal = false;
			}
		}
		for(LateFinish lateFinish: lateFinishList){
			if(!lateFinish.lateFinish(this)){
				retVal = false;
			}
		}
		return retVal;
	}
	//Handle final trigger table printout: only report first element.
	private boolean finish(
			Map.Entry<String,List<Triple<Dynamic,Set<String>,Boolean>>> entry,
			boolean complete
	){

		String messageClass;
		String[] arguments;

		// The key is shown as is unless it is a positional port or terminal key.
		messageClass = complete ? "UnresolvedTriggerComplete" : "UnresolvedTriggerExists";
		arguments = new String[]{entry.getKey()};
		{
			int portOffset = entry.getKey().indexOf("port#");
			int terminalOffset = entry.getKey().indexOf("terminal#");
			if(portOffset >= 0){
				// The index ends at the first "." or "[" after the marker. Neither being present
				// means there is no sub-path.
				int dotIndex = entry.getKey().indexOf(".", portOffset);
				int bracketIndex = entry.getKey().indexOf("[", portOffset);
				int endIndex;
				if(dotIndex < 0){
					endIndex = bracketIndex;
				} else {
					if(bracketIndex < 0){
						endIndex = dotIndex;
					} else { // both are >= 0
						endIndex = Math.min(dotIndex,bracketIndex);
					}
				}

				arguments = new String[endIndex < 0 ? 2 : 3];
				// Drops the single separator character just before the marker.
				arguments[0] = entry.getKey().substring(0,portOffset - 1);
				arguments[1] = entry.getKey().substring(portOffset + "port#".length(),endIndex < 0 ? entry.getKey().length() : endIndex);
				if (endIndex >= 0){
					arguments[2] = entry.getKey().substring(endIndex);
					messageClass = "InvalidPortPositionSub";
				} else {
					messageClass = "InvalidPortPosition";
				}

				//make 1 relative
				try{
					// The positional key is 0-based and the message is 1-based. For example,
					// "port#2.x" gives the arguments: prefix, "3", ".x". An index that does not
					// parse is reported unchanged.
					arguments[1] = new Integer(Integer.valueOf(arguments[1]) + 1).toString();
				}catch (Exception e) {
					//ignore
				}

			} else if (terminalOffset >= 0){
				int dotIndex = entry.getKey().indexOf(".", terminalOffset);
				int bracketIndex = entry.getKey().indexOf("[", terminalOffset);
				int endIndex;
				if(dotIndex < 0){
					endIndex = bracketIndex;
				} else {
					if(bracketIndex < 0){
						endIndex = dotIndex;
					} else { // both are >= 0
						endIndex = Math.min(dotIndex,bracketIndex);
					}
				}

				arguments = new String[endIndex < 0 ? 2 : 3];
				arguments[0] = entry.getKey().substring(0,terminalOffset - 1);
				arguments[1] = entry.getKey().substring(terminalOffset + "terminal#".length(),endIndex < 0 ? entry.getKey().length() : endIndex);
				if (endIndex >= 0){
					arguments[2] = entry.getKey().substring(endIndex);
					messageClass = "InvalidTerminalPositionSub";
				} else {
					messageClass = "InvalidTerminalPosition";
				}

				//make 1 relative
				try{
					arguments[1] = new Integer(Integer.valueOf(arguments[1]) + 1).toString();
				}catch (Exception e) {
					//ignore
				}

			}
		}

		// Only the first waiter of each key is logged, which gives one message per unresolved
		// trigger. An empty list reports nothing and counts as success.
		for(
				Iterator<Triple<Dynamic,Set<String>,Boolean>> i = entry.getValue().iterator();
				i.hasNext();
				) {
			Triple<Dynamic,Set<String>,Boolean> triple;
			triple = i.next();
			handler.log(
					new DefaultMessage(
							triple.a.getLocation(),
							new UnresolvedMessageClass(messageClass),
							arguments
					)
			);
			return false;
		}
		return true;
	}
	public void log(syritec.error.Message message) {
		handler.log(message);
	}
	public void log(Collection<? extends syritec.error.Message> message) {
		handler.log(message);
	}
	public Plugin getPlugin(String name, Dynamic_External _dynamic) {
		Object plugin = config.loadPlugin(TransformResolveDynamic.class,name, _dynamic, this.handler);
		// Anything loaded that is not a Plugin yields null.
		if(plugin instanceof Plugin){
			return (Plugin) plugin;
		}
		return null;
	}
	public Config getConfig(){
		return config;
	}
	/**
	 * Passed to resolve() for dynamics that are not AbstractDynamic.
	 */
	public boolean isMap(){
		return map;
	}
	/**
	 * The resolve config object
	 */
	private Config config;
	private final Handler handler;
	private final boolean map;
}
