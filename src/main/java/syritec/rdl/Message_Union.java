package syritec.rdl;

import syritec.util.Helpers;
import syritec.error.Location;

/**
 * A message that is one of its named member messages at a time ("munion"), told apart by a tag:
 * the member's position.
 */
public class Message_Union extends AbstractMessage {
	/**
	 * The width of a union: its widest member, after a tag wide enough for the largest tag (and
	 * for the widest nested tag).
	 */
	static class Actual extends AbstractMessage.DefaultActual implements Message.Actual {
		Actual(boolean _isCovariant, boolean _isOptional) {
			super(_isCovariant, _isOptional);
		}

		public int getMaxDataWidth() {
			int retVal = 0;
			for (Message member : Message_Struct.members((Message) port)) retVal = Math.max(retVal, member.getMessageActual().getMaxDataWidth());
			return retVal;
		}

		public int getMaxTagWidth() {
			int retVal = 0;
			for (Message member : Message_Struct.members((Message) port)) retVal = Math.max(retVal, member.getMessageActual().getMaxTagWidth());
			return Helpers.bitwidth(((Message_Union) port).getMaxTag()) + retVal;
		}

		/**
		 * Variable when the members differ in width or one of them varies.
		 */
		public boolean isVariableWidth() {
			for (Message member : Message_Struct.members((Message) port)) {
				if (member.getMessageActual().isVariableWidth() || (member.getMessageActual().getMaxDataWidth() != getMaxDataWidth())) return true;
			}
			return false;
		}
	}

	/**
	 * A message declaration; an alias declaration stands for the message it copies.
	 */
	public Message_Union(String _name, Static.Branch _parent, boolean _isAlias, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isAlias, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), null, null);
	}

	/**
	 * A port of a unit (or a free template, with a null parent); covariant means output.
	 */
	public Message_Union(String _name, Dynamic.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(_parent), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), null, null);
	}

	/**
	 * A member of a port; covariant means the direction of that port, contravariant the opposite.
	 */
	public Message_Union(String _name, Port.Branch _parent, boolean _isOpaque, boolean _isCovariant, boolean _isOptional, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), new Actual(_isCovariant, _isOptional), true);
		Message_Simple.init(this, (Actual) getPortActual(), null, null);
	}

	/**
	 * A member of another message.
	 */
	public Message_Union(String _name, Message.Branch _parent, boolean _isOpaque, Location _location, Indirect.Branch _original) {
		super(_name, _parent, _isOpaque, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
		Message_Simple.init(this, new Actual(true, false), null, null);
	}

	@Override
	public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Union(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Union(_name, _parent, isOpaque, Message_Simple.flags(this).isCovariant(), Message_Simple.flags(this).isOptional(), _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Union(_name, _parent, isOpaque, _location, _original), byValue);
	}

	@Override
	public Message copy(String _name, Static.Branch _parent, boolean isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		return Message_Simple.copied(this, new Message_Union(_name, _parent, isAlias, isOpaque, _location, _original), byValue);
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
	 * The tag of the member named memberName, or -1 when there is none.
	 */
	public int getTag(String memberName) {
		int tag = 0;
		for (Message member : Message_Struct.members(this)) {
			if (member.getMessageNode().getName().equals(memberName)) return tag;
			tag++;
		}
		return -1;
	}

	public int getMaxTag() {
		return Math.max(0, Message_Struct.members(this).size() - 1);
	}
}
