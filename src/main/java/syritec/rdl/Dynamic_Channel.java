package syritec.rdl;

import java.util.List;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

/**
 * A channel of a unit, from a source port (which drives it) to a destination port, both named
 * relative to the unit ("a.out", "b.in"). Resolving connects the ports; the leaf ports joined
 * through channels become End2EndChannels when the ports finish.
 */
public class Dynamic_Channel extends AbstractDynamic {
	/**
	 * Kept as given, so every copy looks its ends up again relative to its own parent.
	 */
	private final DynamicIdentifier sourceID;
	private final DynamicIdentifier destinationID;
	private Port source = null;
	private Port destination = null;

	public Dynamic_Channel(String _name, Dynamic.Branch _parent, DynamicIdentifier _source, DynamicIdentifier _destination, Location _location, Indirect.Branch _original) {
		// A branch, though it holds nothing, so the design's XML shows it.
		super(_name, _parent, 0, _location, _original, null);
		sourceID = _source;
		destinationID = _destination;
	}

	@Override
	public Dynamic_Channel copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
		Dynamic_Channel retVal = new Dynamic_Channel(_name, _parent, sourceID, destinationID, _location, _original);
		childCopy(retVal, byValue);
		return retVal;
	}

	@Override
	void addDeclarationList(List declarationList) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Waits until both ends exist (a missing one is reported by ResolveTable.finish), then
	 * connects them: the source must find that it drives the channel, the destination that the
	 * channel drives it, or AbstractPort.DefaultActual.connect reports a direction mismatch.
	 */
	@Override
	boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
		if (isResolved()) return true;
		Dynamic sourceEnd = end(sourceID, resolveTable, markSet, general);
		Dynamic destinationEnd = end(destinationID, resolveTable, markSet, general);
		if ((sourceEnd == null) || (destinationEnd == null)) return true;
		boolean retVal = true;
		if (connect(sourceEnd, Boolean.FALSE, resolveTable)) source = (Port) sourceEnd;
		else retVal = false;
		if (connect(destinationEnd, Boolean.TRUE, resolveTable)) destination = (Port) destinationEnd;
		else retVal = false;
		resolveComplete(resolveTable, markSet, general);
		return retVal;
	}

	private Dynamic end(DynamicIdentifier id, ResolveTable resolveTable, Set<String> markSet, boolean general) {
		DynamicIdentifier end = new DynamicIdentifier(id);
		if (end.getBase() == null) end.setBase(getDynamicNode().getParent());
		return resolveTable.schedule(end, this, markSet, ResolveTable.Stage.Exists, general, true);
	}

	private boolean connect(Dynamic end, Boolean isSource, ResolveTable resolveTable) {
		if (!(end instanceof Port) || !(((Port) end).getPortActual() instanceof AbstractPort.DefaultActual) || (((Port) end).getPortActual().getUnit() == null)) {
			resolveTable.log(new DefaultMessage(getDynamicNode().getLocation(), new UnresolvedMessageClass("ChannelEndNotPort"), end.getDynamicNode().getLocation()));
			return false;
		}
		return ((AbstractPort.DefaultActual) ((Port) end).getPortActual()).connect(isSource, this, (DynamicIdentifier) getDynamicNode().getLocation(), getDynamicNode().getLocation(), resolveTable) != null;
	}

	public Port getSource() {
		return source;
	}

	/**
	 * The source end as written, relative to the unit.
	 */
	public DynamicIdentifier getSourceID() {
		return sourceID;
	}

	/**
	 * The destination end as written, relative to the unit.
	 */
	public DynamicIdentifier getDestinationID() {
		return destinationID;
	}

	public Port getDestination() {
		return destination;
	}

	public void setSource(Port port) {
		source = port;
	}

	public void setDestination(Port port) {
		destination = port;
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
