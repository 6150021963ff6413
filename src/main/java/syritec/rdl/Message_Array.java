package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * An array of messages ("marray"): element "[0]" is the message given, and resolving fills in "[1]"
 * up to the "!bound" parameter by copying it.
 */
public class Message_Array extends AbstractMessage {
	/**
	 * The width of an array: bound elements side by side, an element's tag bits counting as data.
	 */
	static class Actual extends AbstractMessage.DefaultActual implements Message.Actual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		public int getMaxDataWidth() {
			Integer bound = Parameter_Value.integer(port, "!bound");
			Message.Node element = ((Message.Branch) ((Message) port).getMessageNode()).get("[0]");
			if ((bound == null) || (element == null)) return 0;
			return bound * (element.getMessage().getMessageActual().getMaxDataWidth() + element.getMessage().getMessageActual().getMaxTagWidth());
		}

		public int getMaxTagWidth() {
			return 0;
		}

		public boolean isVariableWidth() {
			Message.Node element = ((Message.Branch) ((Message) port).getMessageNode()).get("[0]");
			return (element != null) && element.getMessage().getMessageActual().isVariableWidth();
		}
	}

	/**
	 * A message declaration; an alias declaration stands for the message it copies. _element and
	 * _bound are copied in as "[0]" and "!bound"; copies pass null for both and get them from
	 * childCopy.
	 */
	public Message_Array(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Message _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), "!bound", _bound);
		if (_element != null) _element.copy("[0]", (Message.Branch) getMessageNode(), _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Message_Array(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Message _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(_parent), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), "!bound", _bound);
		if (_element != null) _element.copy("[0]", (Message.Branch) getMessageNode(), _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	/**
	 * A member of a port; covariant means the direction of that port, contravariant the opposite.
	 */
	public Message_Array(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Message _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), "!bound", _bound);
		if (_element != null) _element.copy("[0]", (Message.Branch) getMessageNode(), _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	/**
	 * A member of another message.
	 */
	public Message_Array(String _name, Message.Branch _parent, boolean _isOpaque, Message _element, Parameter _bound, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), "!bound", _bound);
		if (_element != null) _element.copy("[0]", (Message.Branch) getMessageNode(), _element.isOpaque(), _element.getLocation(), (Indirect.Branch) _element.getIndirectNode(), true);
	}

	@Override
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Array(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), null, null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Array(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), null, null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Array(_name, _parent, isOpaque, null, null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Array(_name, _parent, isAlias, isOpaque, null, null, _location, _original), byValue);
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return AbstractConcrete.sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return typeMatch(_dynamic);
	}

	/**
	 * The elements are made before the children resolve, as for Dynamic_Array.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		Integer bound = callback ? null : Dynamic_Array.bound(this, resolveTable, markSet, general);
		Message.Branch branch = (Message.Branch) getMessageNode();
		Message.Node first = branch.get("[0]");
		for (int i = 1; (bound != null) && (first != null) && (i < bound); i++) {
			if (branch.get("[" + i + "]") == null) first.getMessage().copy("[" + i + "]", branch, first.getMessage().isOpaque(), first.getMessage().getLocation(), (Indirect.Branch) first.getMessage().getIndirectNode(), true);
		}
		return super.resolve(resolveTable, markSet, callback, general);
	}
}
