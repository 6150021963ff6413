/*
 * Builds the namespace branches of the static tree and walks them in two passes. structure binds
 * only the placeholders that hold namespaces and then descends into each one, while bind descends
 * into child namespaces first and then binds every placeholder of this branch. Both passes gather
 * placeholders into a list and bind them only after the walk over the branch has ended.
 */
package syritec.rdl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.error.Handler;
import syritec.error.Location;

public class Static_Namespace 
extends AbstractStatic{
	public Static_Namespace(
			String name,
			Static.Branch parent,
			Integer _initialCapacity,
			Location _location
	) {
		// A null capacity is passed on as -1.
		super(
				name,
				parent,
				Integer.valueOf(
						_initialCapacity == null ? -1 : _initialCapacity.intValue()
				),
				_location
		);
	}
	
	/**
	 * Binds the placeholders of this namespace that hold namespaces and
	 * recurses into them, so all namespaces get created.
	 */
	protected void structure(Handler handler) {
		List<Static_Placeholder> placeholders = new Vector<Static_Placeholder>(((Static.Branch)this.getStaticNode()).size()); 
		for(
				Map.Entry<String,Static.Node> entry: (Static.Branch)this.getStaticNode()
		){
			if(
					entry.getValue().getStatic() instanceof Static_Placeholder
			){
				if(
				((Static_Placeholder)entry.getValue().getStatic()).getStatic() instanceof Static_Namespace){
					placeholders.add((Static_Placeholder) entry.getValue().getStatic());
				}
			}
		}
		for(
				Iterator<Static_Placeholder> i = placeholders.iterator();
				i.hasNext();
		){
			Static_Placeholder placeholder = i.next();
			// The cast below relies on getStatic still returning a namespace after bind, as
			// checked in the first loop.
			placeholder.bind(handler);
			((Static_Namespace) placeholder.getStatic()).structure(handler);
		}
	}
	/**
	 * Recurses into the child namespaces, then binds the placeholders
	 * of this namespace in declaration order.
	 */
	protected void bind(Handler handler) {
		List<Static_Placeholder> placeholders = new Vector<Static_Placeholder>(((Static.Branch)this.getStaticNode()).size()); 
		for(
				Map.Entry<String,Static.Node> entry: (Static.Branch)this.getStaticNode()
		){
			if(
					entry.getValue().getStatic() instanceof Static_Placeholder
			){
				// Every placeholder is kept here whatever it holds, unlike structure, which keeps
				// only those holding namespaces.
				placeholders.add((Static_Placeholder) entry.getValue().getStatic());
			} else if (
					entry.getValue().getStatic() instanceof Static_Namespace
			){
				((Static_Namespace) entry.getValue().getStatic()).bind(handler);
			}
		}
		for(
				Static_Placeholder placeholder: placeholders
		){
			// Placeholders of nested namespaces were already bound during the collecting loop, so
			// these come last.
			placeholder.bind(handler);
		}
	}
	
}
