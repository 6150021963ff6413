package syritec.rdl;

import java.util.Iterator;
import java.util.List;

import syritec.error.Locatable;
import syritec.error.Location;
import syritec.tree.AbstractIdentifier;

/**
 * Identifies a static tree location from a Source tree.
 * Note, when set, this creates a Static_Namespace for each missing intermediate node.
 */
public class StaticIdentifier
extends AbstractIdentifier<String,Static.Node,Static.Branch>
implements Locatable, Location {
	private static final long serialVersionUID = 1L;
	private final Location location;

	public StaticIdentifier(
			StaticIdentifier other
	) {
		super(other.getBase(), other.getParentCount(), Static.Branch.class, Static.Node.class);
		// The location is shared, not copied.
		this.location = other.location;
		this.addAll(other);
	}

	public StaticIdentifier(Location _location) {
		super(Static.Branch.class, Static.Node.class);
		this.location = _location;
	}

	public StaticIdentifier(
			Static.Node base,
			int parentCount,
			Location _location
	) {
		super(base, parentCount, Static.Branch.class, Static.Node.class);
		this.location = _location;
	}

	public StaticIdentifier(
			Static.Node base,
			Static.Node node,
			Location _location
	) {
		super(base, node, Static.Branch.class, Static.Node.class);
		this.location = _location;
	}

	public StaticIdentifier(
			Static.Node base,
			String idString,
			Location _location
	) {
		super(base, idString,"::",null, Static.Branch.class, Static.Node.class);
		this.location = _location;
	}

	public String toString(){
		return this.toString("::");
	}
	public String toString(String separator){
		String idString, pathString;
		idString = "";

		//iterate over the rest of the identifier
		for(String component: this){
			idString = idString + separator + component;
		} //for(String component: this)


		//a negative parent count means the identifier is absolute
		if(this.getParentCount() < 0){
			return idString;
		}

		if(this.getBase() == null){
			// Example: parent count 2 with component a gives "NoBase::2::a".
			return "NoBase" + separator + this.getParentCount() + idString;
		}

		List<Static.Node> baseRootList = this.getBase().getRootList(); //this can be long
		Iterator<Static.Node> i = baseRootList.iterator();
		String component;
		pathString = separator;

		//advance until first parent
		i.next();

		while(i.hasNext()){
			component = i.next().getName();
			pathString = pathString + component;
			//note! this may not be reachable because we might have an interceding using
			pathString = pathString + separator;
		}


		if(this.getParentCount() != 0){
			// Example: path "::x::y::", parent count 1, component a gives "::x::y::1::a".
			return pathString + this.getParentCount() + idString;
		} else {
			//pathString is the contextual path
			if(idString.equals("")) {
				// With no components, the trailing separator stays, as in "::x::y::".
				return pathString;
			} else {
				return
				//get rid of trailing separator
				pathString.substring(0,pathString.length() - separator.length())
				//Now we can tack on the id String
				+ idString ;
			}
		}
	}
	//the components joined by the separator, without base location or relative prefix
	public String simpleString(String separator){
		// Unlike toString, there is no leading separator. For example, a, b give "a::b". No
		// components give "".
		String retVal;
		boolean first;
		retVal = "";
		first = true;
		for(String component: this){
			if(!first){
				retVal = retVal + separator;
			}
			retVal = retVal + component;
			first = false;
		}
		return retVal;
	}
	/**
	 * Places _node at this identifier's location, creating a Static_Namespace
	 * for each missing intermediate node.
	 * 
	 * @return true if any namespace was created
	 */
	@Override
	public boolean set(Static.Node _node) {
		Static.Node tempBase; //we know this is not null
		tempBase = this.getBase();
		boolean retVal = false;
		// Walks up parentCount levels from the base. An absolute identifier starts at the root
		// instead.
		if(this.getParentCount() >= 0){
			int idx;
			for(idx = 0; idx < this.getParentCount(); idx++){
				tempBase = tempBase.getParent();
			}
		} else {
			// Note, we don't care what the root of the static tree is because 
			// this won't resolve anyway
			// Having the static system insert the ID is sort of bad,
			// but we want to keep the location of the ID in the
			// source system so that errors can be reported properly. 
			tempBase = tempBase.getRoot();
		}
		//since this is a static identifier, everything up to leaf must be branches
		Static.Branch branch;
		branch = (Static.Branch) tempBase;

		for(
				Iterator<String> i = this.iterator();
				i.hasNext();
				) {
			String name;
			name = i.next();
			// Every component but the last must name a branch. An existing non-branch node there
			// fails the cast. An identifier with no components places nothing and returns false.
			if(i.hasNext()){
				//we only insert non-leaf nodes
				if(branch.get(name) == null){
					//we create a static namespace
					branch = (Static.Branch) (new Static_Namespace(name, branch,null,null)).getStaticNode();
					retVal = true;
				} else {
					branch = (Static.Branch) branch.get(name);
				}
			} else {
				_node.setParent(branch);
			}
		}
		return retVal;
	}
	//Location of this identifier
	public Location getLocation() {
		return location;
	}
}
