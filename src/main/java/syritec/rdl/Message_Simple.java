package syritec.rdl;

import syritec.error.Location;

/**
 * A message of plain bits ("bit"), as wide as its "!width" parameter.
 */
public class Message_Simple extends AbstractMessage {
	/**
	 * The width of plain bits: the "!width" value, with no tag.
	 */
	static class Actual extends AbstractMessage.DefaultActual implements Message.Actual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		public int getMaxDataWidth() {
			Integer width = Parameter_Value.integer(port, "!width");
			return (width == null) ? 0 : width;
		}

		public int getMaxTagWidth() {
			return 0;
		}

		public boolean isVariableWidth() {
			return false;
		}
	}

	/**
	 * A message declaration; an alias declaration stands for the message it copies. _width is
	 * copied in as "!width"; copies pass null and get it from childCopy.
	 */
	public Message_Simple(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Parameter _width, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		init(this, new Actual(true, false), "!width", _width);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Message_Simple(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _width, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(_parent), new Actual(_isCovariant, _isOptional), true);
		init(this, (Actual) getPortActual(), "!width", _width);
	}

	/**
	 * A member of a port; covariant means the direction of that port, contravariant the opposite.
	 */
	public Message_Simple(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Parameter _width, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), new Actual(_isCovariant, _isOptional), true);
		init(this, (Actual) getPortActual(), "!width", _width);
	}

	/**
	 * A member of another message.
	 */
	public Message_Simple(String _name, Message.Branch _parent, boolean _isOpaque, Parameter _width, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		init(this, new Actual(true, false), "!width", _width);
	}

	/**
	 * Points the actual and the dynamic proxy of a new message at it (the proxy then joins its
	 * dynamic parent), and copies the parameter given for it in under name.
	 */
	static void init(AbstractMessage message, AbstractMessage.DefaultActual actual, String name, Parameter parameter) {
		message.messageActual = (Message.Actual) actual;
		actual.setMessage(message);
		((AbstractMessage.ProxyLeaf) message.getDynamicNode()).setMessage(message);
		if (parameter != null) parameter.copy(name, (Message.Branch) message.getMessageNode(), parameter.isOpaque(), parameter.getLocation(), (Indirect.Branch) parameter.getIndirectNode(), true);
	}

	static AbstractPort.DefaultActual flags(Message message) {
		return (AbstractPort.DefaultActual) message.getMessageActual();
	}

	static Message copied(AbstractMessage source, AbstractMessage copy, boolean byValue) {
		source.childCopy(copy, byValue);
		return copy;
	}

	@Override
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(this, new Message_Simple(_name, _parent, isOpaque, flags(this).isCovariant(), flags(this).isOptional(), null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(this, new Message_Simple(_name, _parent, isOpaque, flags(this).isCovariant(), flags(this).isOptional(), null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(this, new Message_Simple(_name, _parent, isOpaque, null, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return copied(this, new Message_Simple(_name, _parent, isAlias, isOpaque, null, _location, _original), byValue);
	}

	@Override
	public boolean typeMatch(Dynamic _dynamic) {
		return AbstractConcrete.sameKind(this, _dynamic);
	}

	@Override
	public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
		return typeMatch(_dynamic);
	}
}
