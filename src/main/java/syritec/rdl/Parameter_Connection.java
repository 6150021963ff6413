/*
 * Models a connection between a left identifier that names a parameter and a right parameter,
 * which is copied into this node as child "!right". Four constructors attach it under a dynamic,
 * message, port or terminal parent, and the copy methods rebuild it from the unresolved left
 * identifier. resolve may run several times: separate left and right state machines schedule
 * existence lookups in the ResolveTable. Only once both sides are Done does it check that both are
 * Parameter_Value, unify them, make the right the left's default, and complete.
 */
package syritec.rdl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;

public class Parameter_Connection extends AbstractMessage implements Terminal {
    /**
     * Per-side progress. Each resolve call moves a side at most one step, since each switch runs
     * once per call.
     */
    private enum State {
        Constructed,
        Scheduled,
        Done
    }
    /**
     * Kept as given, so copies start from the unresolved form; leftID is a separate copy that
     * resolve rebases and roots.
     */
    private final DynamicIdentifier originalLeft;
    private final DynamicIdentifier leftID;
    private State leftState = State.Constructed;
    private State rightState = State.Constructed;

    /**
     * Set only by the Terminal.Branch constructor; for other parents it is null, so childCopy
     * skips terminal children.
     */
    private final Terminal.Node terminalNode;

    /**
     * Returns the given name, or builds one from hex hash codes and a random int, e.g.
     * UNNAMED_ParameterConnection_1a2b_0_3f9c when the right side is null; the random part makes
     * equal names for two unnamed connections unlikely but not impossible.
     */
    private static String name(String _name, DynamicIdentifier _left, Parameter _right) {
        if(_name != null) return _name;
        else return "UNNAMED_ParameterConnection_" + Integer.toHexString(_left.hashCode()) + "_" + Integer.toHexString(_right == null ? 0 : _right.hashCode()) + "_" + Integer.toHexString((int)(Integer.MAX_VALUE * Math.random()));
    }
    /**
     * With a plain dynamic parent there is no proxy, and the right side is copied by value into
     * this node's own dynamic node as "!right", where getRight and resolve look it up.
     */
    public Parameter_Connection(String _name, Dynamic.Branch _parent, DynamicIdentifier _left, Parameter _right, Location _location, Indirect.Branch _original) {
        super(name(_name, _left, _right), _parent, false, 1, _location, _original, null, null, false);
        terminalNode = null;
        originalLeft = _left;
        leftID = new DynamicIdentifier(originalLeft);
        if(_right != null) _right.copy("!right", (Dynamic.Branch)getDynamicNode(), _right.isOpaque(), _location, (Indirect.Branch)_right.getIndirectNode(), true);
    }

    /**
     * The message proxy must be pointed back at this object before the right side is copied under
     * the message node.
     */
    public Parameter_Connection(String _name, Message.Branch _parent, DynamicIdentifier _left, Parameter _right, Location _location, Indirect.Branch _original) {
        super(name(_name, _left, _right), _parent, false, 1, _location, _original, new AbstractMessage.ProxyBranch(null), true);
        terminalNode = null;
        ((AbstractMessage.ProxyBranch)getDynamicNode()).setMessage(this);
        originalLeft = _left;
        leftID = new DynamicIdentifier(originalLeft);
        if(_right != null) _right.copy("!right", (Message.Branch)getMessageNode(), _right.isOpaque(), _location, (Indirect.Branch)_right.getIndirectNode(), true);
    }

    public Parameter_Connection(String _name, Port.Branch _parent, DynamicIdentifier _left, Parameter _right, Location _location, Indirect.Branch _original) {
        super(name(_name, _left, _right), _parent, false, 1, _location, _original, new AbstractPort.ProxyBranch(null), null, false);
        terminalNode = null;
        ((AbstractPort.ProxyBranch)getDynamicNode()).setPort(this);
        originalLeft = _left;
        leftID = new DynamicIdentifier(originalLeft);
        if(_right != null) _right.copy("!right", (Port.Branch)getPortNode(), _right.isOpaque(), _location, (Indirect.Branch)_right.getIndirectNode(), true);
    }

    /**
     * The superclass gets no name or parent; they go to a terminal branch built here, so
     * terminalNode must be assigned before the right side is copied under getTerminalNode().
     */
    public Parameter_Connection(String _name, Terminal.Branch _parent, DynamicIdentifier _left, Parameter _right, Location _location, Indirect.Branch _original) {
        super((String)null, (Dynamic.Branch)null, false, (Integer)null, _location, _original, new AbstractTerminal.ProxyBranch(null), (Port.Actual)null, false);
        ((AbstractTerminal.ProxyBranch)getDynamicNode()).setTerminal(this);
        terminalNode = new AbstractTerminal.DefaultBranch(name(_name, _left, _right), _parent, 1, this);
        originalLeft = _left;
        leftID = new DynamicIdentifier(originalLeft);
        if(_right != null) _right.copy("!right", (Terminal.Branch)getTerminalNode(), _right.isOpaque(), _location, (Indirect.Branch)_right.getIndirectNode(), true);
    }

    @Override
    public void addDeclarationList(List declList) {
        throw new UnsupportedOperationException();
    }

    
    /**
     * Copies each terminal child under its own key into the copy's terminal node, then lets the
     * superclass copy the rest.
     */
    @SuppressWarnings("unchecked")
    protected void childCopy(Parameter_Connection copy, boolean byValue) {
        if(getTerminalNode() instanceof Terminal.Branch) {
            for(Map.Entry<String, Terminal.Node> entry : (Terminal.Branch)getTerminalNode()) {
                entry.getValue().getTerminal().copy(entry.getKey(), (Terminal.Branch)(copy.getTerminalNode()), entry.getValue().getTerminal().isOpaque(), entry.getValue().getTerminal().getLocation(), (Indirect.Branch)(entry.getValue().getTerminal().getIndirectNode()), byValue);
            }
        }
        super.childCopy(copy, byValue);
    }
    
    /**
     * Every copy keeps this connection's name rather than _name and ignores isOpaque. It starts
     * from originalLeft, so no resolve-time base carries over, and it passes a null right side,
     * leaving all children to childCopy.
     */
    @Override
    public Message copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Parameter_Connection retVal = new Parameter_Connection(getDynamicNode().getName(), _parent, originalLeft, null, _location, _original);
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    public Message copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Parameter_Connection retVal = new Parameter_Connection(getDynamicNode().getName(), _parent, originalLeft, null, _location, _original);
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    public Message copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Parameter_Connection retVal = new Parameter_Connection(getDynamicNode().getName(), _parent, originalLeft, null, _location, _original);
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    public Message copy(String _name, Static.Branch _parent, boolean _isAlias, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Terminal copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, Indirect.Branch _original, boolean byValue) {
        Parameter_Connection retVal = new Parameter_Connection(getDynamicNode().getName(), _parent, originalLeft, null, _location, _original);
        childCopy(retVal, byValue);
        return retVal;
    }

    public DynamicIdentifier getLeft() {
        return originalLeft;
    }

    /**
     * Null when no "!right" child exists under the dynamic node.
     */
    public Parameter getRight() {
        Dynamic.Node node = ((Dynamic.Branch)getDynamicNode()).get("!right");
        if(node == null) return null;
        return ((Parameter)node.getDynamic());
    }

    @Override
    public Terminal.Actual getTerminalActual() {
        return null;
    }

    @Override
    public Terminal.Node getTerminalNode() {
        return terminalNode;
    }

    @Override
    public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
        boolean retVal = true;

        if(isResolved()) return true;

        // Children are resolved on direct calls only, not on callbacks. A child failure makes the
        // result false, but the left and right steps still run.
        if(!callback && !super.resolveChildren(resolveTable, markSet, general))
            retVal = false;

        // A left identifier with no base is looked up relative to this connection's parent.
        if(leftID.getBase() == null) {
            leftID.setBase(getDynamicNode().getParent());
        }
        leftID.rootBase();
        DynamicIdentifier rightID = new DynamicIdentifier(getDynamicNode(), 0, null);
        rightID.add("!right");

        switch(leftState) {
            case Constructed:
                // A null result from schedule means the target is not yet available, so the side
                // waits in Scheduled; any other result counts as found.
                if(resolveTable.schedule(leftID, this, markSet, ResolveTable.Stage.Exists, general, true) == null)
                    leftState = State.Scheduled;
                else
                    leftState = State.Done;
                break;
            case Scheduled:
                // Once the left exists and is a Parameter, its default is dropped before the
                // right's value is applied below.
                Dynamic.Node leftNode = leftID.get();
                if(leftNode != null) {
                    if(leftNode.getDynamic() instanceof Parameter) {
                        ((Parameter)leftNode.getDynamic()).removeDefault();
                    }
                    leftState = State.Done;
                }
                break;
            default:
                break;
        }
        switch(rightState) {
            case Constructed: {
                rightID.rootBase();
                // The right side is Done at once if the first schedule returns a Parameter_Value,
                // or returns something else and a second schedule with the final flag false is
                // also non-null; otherwise it waits.
                Dynamic right = resolveTable.schedule(rightID, this, markSet, ResolveTable.Stage.Exists, general, true);
                if((right != null) && ((right instanceof Parameter_Value) || (resolveTable.schedule(rightID, this, markSet, ResolveTable.Stage.Exists, general, false) != null)))
                    rightState = State.Done;
                else
                    rightState = State.Scheduled;
                break;
            }
            case Scheduled: {
                // While it waits, the right side becomes Done only when its node exists and
                // reports itself resolved.
                Dynamic.Node right = rightID.get();
                if((right != null) && (right.getDynamic().isResolved()))
                    rightState = State.Done;
                break;
            }
            default:
                break;
        }

        // Until both sides are Done, resolve returns true unless child resolution failed, and a
        // later call resumes from the saved states.
        if(leftState.equals(State.Done) && rightState.equals(State.Done)) {
            Dynamic dynLeft = leftID.get().getDynamic();
            // Both type checks run, so errors on both sides can be logged together, each with its
            // identifier and its base's location.
            if(!(dynLeft instanceof Parameter_Value)) {
                resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("BadParameterIdentifier"), leftID, leftID.getBase().getLocation()));
                retVal = false;
            }
            Dynamic dynRight = rightID.get().getDynamic();
            if(!(dynRight instanceof Parameter_Value)) {
                resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("BadParameterIdentifier"), rightID, rightID.getBase().getLocation()));
                retVal = false;
            }
            // Unification runs only if both checks passed; a failure reports both values as
            // strings, and success makes the right the left's default parameter.
            if(retVal) {
                if(!(((Parameter_Value)dynLeft).unify((Parameter_Value)dynRight, resolveTable))) {
                    resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("ParameterConnFail"), ((Parameter_Value)dynLeft).getValue().getAsString(), ((Parameter_Value)dynRight).getValue().getAsString()));
                    retVal = false;
                }
                if(retVal) {
                    ((Parameter_Value)dynLeft).setDefParam(((Parameter_Value)dynRight));
                }
            }
            // Runs whenever both sides are Done, whether or not the checks and unification
            // succeeded.
            resolveComplete(resolveTable, markSet, general);
        }

        return retVal;
    }

    /**
     * A connection never type-matches or unifies with another dynamic; both methods always return
     * false.
     */
    @Override
    public boolean typeMatch(Dynamic _dynamic) {
        return false;
    }

    @Override
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
        return false;
    }
}
