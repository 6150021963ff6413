package syritec.rdl;

import java.util.Set;

import syritec.error.Location;

/**
 * A message typed by the name of a message declaration, held by its "!target" parameter (a static
 * identifier). Resolving copies the declaration into the indirect's place, under its name and with
 * its direction, optionality and connections.
 */
public class Message_Indirect extends AbstractMessage {
	/**
	 * Until it is resolved, the message has no width.
	 */
	static class Actual extends AbstractMessage.DefaultActual implements Message.Actual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		public int getMaxDataWidth() {
			return 0;
		}

		public int getMaxTagWidth() {
			return 0;
		}

		public boolean isVariableWidth() {
			return false;
		}
	}

	/**
	 * A message declaration; an alias declaration stands for the message it copies. _target is
	 * copied in as "!target"; copies pass null and get it from childCopy.
	 */
	public Message_Indirect(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), "!target", _target);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Message_Indirect(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(_parent), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), "!target", _target);
	}

	/**
	 * A member of a port; covariant means the direction of that port, contravariant the opposite.
	 */
	public Message_Indirect(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), "!target", _target);
	}

	/**
	 * A member of another message.
	 */
	public Message_Indirect(String _name, Message.Branch _parent, boolean _isOpaque, Parameter _target, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), "!target", _target);
	}

	@Override
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Indirect(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Indirect(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Indirect(_name, _parent, isOpaque, null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Indirect(_name, _parent, isAlias, isOpaque, null, _location, _original), byValue);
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
	 * Resolves "!target", puts a copy of the declaration it names in place of this message (in the
	 * message tree, else the port tree, else the dynamic tree) and resolves the copy. A declaration
	 * has no place to take, and stays as it is.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		boolean retVal = callback || resolveChildren(resolveTable, markSet, general);
		Dynamic target = Port_Indirect.follow(this, Message.class, resolveTable);
		String name = getDynamicNode().getName();
		Message copy = null;
		if (target != null) {
			Message message = (Message) target;
			if (getMessageNode().getParent() != null) copy = message.copy(name, getMessageNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) message.getIndirectNode(), true);
			else if ((getPortNode() != null) && (getPortNode().getParent() != null)) copy = (Message) message.copy(name, getPortNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) message.getIndirectNode(), true);
			else if (getDynamicNode().getParent() != null) copy = (Message) message.copy(name, getDynamicNode().getParent(), isOpaque(), getLocation(), (Indirect.Branch) message.getIndirectNode(), true);
		}
		if (copy == null) {
			resolveComplete(resolveTable, markSet, general);
			return retVal && (target != null);
		}
		Port_Indirect.replaced(this, copy);
		return ((AbstractDynamic) copy).resolve(resolveTable, markSet, false, general) && retVal;
	}
}
