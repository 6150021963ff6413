package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import syritec.error.Location;

/**
 * A message made of named member messages ("mstruct"), added through addDeclarationList or built
 * under its message node.
 */
public class Message_Struct extends AbstractMessage {
	/**
	 * The width of a struct: its members side by side, a member's tag bits counting as data.
	 */
	static class Actual extends AbstractMessage.DefaultActual implements Message.Actual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		public int getMaxDataWidth() {
			int retVal = 0;
			for (Message member : members((Message) port)) retVal += member.getMessageActual().getMaxDataWidth() + member.getMessageActual().getMaxTagWidth();
			return retVal;
		}

		public int getMaxTagWidth() {
			return 0;
		}

		public boolean isVariableWidth() {
			for (Message member : members((Message) port)) if (member.getMessageActual().isVariableWidth()) return true;
			return false;
		}
	}

	/**
	 * A message declaration; an alias declaration stands for the message it copies.
	 */
	public Message_Struct(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), null, null);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Message_Struct(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(_parent), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), null, null);
	}

	/**
	 * A member of a port; covariant means the direction of that port, contravariant the opposite.
	 */
	public Message_Struct(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), null, null);
	}

	/**
	 * A member of another message.
	 */
	public Message_Struct(String _name, Message.Branch _parent, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), null, null);
	}

	@Override
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Struct(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Struct(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Struct(_name, _parent, isOpaque, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Struct(_name, _parent, isAlias, isOpaque, _location, _original), byValue);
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
	 * The member messages, in order (parameters and connections left out).
	 */
	static List<Message> members(Message message) {
		List<Message> retVal = new Vector<Message>();
		if (message.getMessageNode() instanceof Message.Branch) {
			for (Map.Entry<String, Message.Node> entry : (Message.Branch) message.getMessageNode()) {
				Message member = entry.getValue().getMessage();
				if (!(member instanceof Parameter) && (member.getMessageActual() != null)) retVal.add(member);
			}
		}
		return retVal;
	}
}
