/*
 * Represents a parameter written as a reference to another parameter, held as a ParamIdentifier
 * whose base is this node. During resolve the reference is looked up, and a copy of the referenced
 * parameter is placed in this indirect's parent under this indirect's name. That copy is unified
 * with the target, given it as default parameter, and resolved. If only part of the path can be
 * found, that prefix is scheduled and resolution waits; if the lookup fails, an error is logged
 * and Parameter_Value(0) becomes the target. All value accessors throw.
 */
package syritec.rdl;

import java.util.Set;

import syritec.error.DefaultMessage;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.util.Triple;

public class Parameter_Indirect extends AbstractParameter {
    /**
     * Each instance needs its own identifier, because the constructors rebase it onto the new
     * node.
     */
    private final ParamIdentifier target;

    /**
     * Builds a parentless indirect from text, named UNNAMED_ plus the hex hash of the target
     * string, with the identifier relative to this node.
     */
    public Parameter_Indirect(String _target) {
        super("UNNAMED_" + Integer.toHexString(_target.hashCode()), (Dynamic.Branch)null, (Integer)null, (Location)null, (syritec.rdl.Indirect.Branch)null, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = new ParamIdentifier(getDynamicNode(), _target, null);
    }

    /**
     * Registers with its proxy leaf and rebases the given identifier onto this node, so the
     * caller's ParamIdentifier is changed in place.
     */
    public Parameter_Indirect(String _name, Parameter.Branch _parent,Location _location, Indirect.Branch _original, ParamIdentifier _target) {
        super(_name, _parent, (Integer)null, _location, _original, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = _target;
        target.setBase(getDynamicNode());
    }

    public Parameter_Indirect(String _name, Terminal.Branch _parent,Location _location, Indirect.Branch _original, ParamIdentifier _target) {
        super(_name, _parent, (Integer)null, _location, _original, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = _target;
        target.setBase(getDynamicNode());
    }

    public Parameter_Indirect(String _name, Message.Branch _parent,Location _location, Indirect.Branch _original, ParamIdentifier _target) {
        super(_name, _parent, (Integer)null, _location, _original, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = _target;
        target.setBase(getDynamicNode());
    }

    public Parameter_Indirect(String _name, Port.Branch _parent,Location _location, Indirect.Branch _original, ParamIdentifier _target) {
        super(_name, _parent, (Integer)null, _location, _original, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = _target;
        target.setBase(getDynamicNode());
    }

    public Parameter_Indirect(String _name, Dynamic.Branch _parent,Location _location, Indirect.Branch _original, ParamIdentifier _target) {
        super(_name, _parent, (Integer)null, _location, _original, true);
        ((ProxyLeaf)getDynamicNode()).setParameter(this);
        target = _target;
        target.setBase(getDynamicNode());
    }

    /**
     * Each copy gets a fresh ParamIdentifier built from target, so rebasing it in the constructor
     * leaves this instance's identifier untouched; isOpaque is ignored.
     */
    @Override
    @SuppressWarnings("element-type-mismatch")
    public Parameter copy(String _name, Parameter.Branch _parent, Location _location, syritec.rdl.Indirect.Branch _original, boolean byValue) {
        AbstractParameter retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public Parameter copy(String _name, Terminal.Branch _parent, boolean isOpaque, Location _location, syritec.rdl.Indirect.Branch _original, boolean byValue) {
        AbstractParameter retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public Parameter copy(String _name, Message.Branch _parent, boolean isOpaque, Location _location, syritec.rdl.Indirect.Branch _original, boolean byValue) {
        AbstractParameter retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public Parameter copy(String _name, Port.Branch _parent, boolean isOpaque, Location _location, syritec.rdl.Indirect.Branch _original, boolean byValue) {
        AbstractParameter retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    @SuppressWarnings("element-type-mismatch")
    public Parameter copy(String _name, Dynamic.Branch _parent, boolean isOpaque, Location _location, syritec.rdl.Indirect.Branch _original, boolean byValue) {
        AbstractParameter retVal = new Parameter_Indirect(_name, _parent, _location, _original, new ParamIdentifier(target));
        childCopy(retVal, byValue);
        return retVal;
    }

    @Override
    public boolean resolve(ResolveTable resolveTable, Set<String> markSet, boolean callback, boolean general) {
        boolean retVal = true;
        Parameter realtarget = null;
        // a holds a found node, b a branch, and c a segment count; which of them are set decides
        // the case below.
        Triple<Dynamic.Node, Dynamic.Branch, Integer> enclosingTriple = target.getEnclosing();
        if(enclosingTriple != null && enclosingTriple.a != null) {
            // A found node that is not a Parameter is logged as an error, but resolve goes on with
            // a default target.
            if(enclosingTriple.a.getDynamic() instanceof Parameter) {
                realtarget = (Parameter)enclosingTriple.a.getDynamic();
            } else {
                resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("BadParameterIdentifier"), target, target.getBase().getLocation()));
                retVal = false;
            }
        } else if(enclosingTriple != null && enclosingTriple.c != null) {
            // Only a prefix is usable: an identifier of the first c target segments, rooted at b,
            // is scheduled for existence, and resolve returns true without copying. With c = 2,
            // for example, only the first two segments are scheduled.
            DynamicIdentifier identifier = new DynamicIdentifier(target.getLocation());
            identifier.setBase(enclosingTriple.b);
            for(int i=0;i<enclosingTriple.c;i++) {
                identifier.add(target.get(i));
            }
            resolveTable.schedule(identifier, this, markSet, ResolveTable.Stage.Exists, general, false);
            return true;
        } else {
            // For the error location, climbs past generated ancestors whose names start with "!"
            // or "UNNAMED", such as a connection's "!right" child, stopping at the root.
            Dynamic.Node base = target.getBase();
            while((base.getParent() != null) && (base.getName().startsWith("!") || base.getName().startsWith("UNNAMED"))) base = base.getParent();
            resolveTable.log(new DefaultMessage(getLocation(), new UnresolvedMessageClass("UnresolvedParameter"), target, base.getLocation()));
            retVal = false;
        }


        // After an error, the target becomes Parameter_Value(0), so a copy is still made and the
        // rest of resolve still runs.
        if(realtarget == null) realtarget = new Parameter_Value(0);
        // On success, when the target's node does not report b through isAncestor, the target is
        // first copied into b and linked to the original through removeDefault, unify and
        // setDefParam; later steps use that copy.
        if(retVal && (enclosingTriple != null) && (enclosingTriple.b != null) && !realtarget.getDynamicNode().isAncestor(enclosingTriple.b)) {
            Parameter oldRealtarget = realtarget;
            realtarget = (Parameter)oldRealtarget.copy(oldRealtarget.getDynamicNode().getName(), enclosingTriple.b, oldRealtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
            realtarget.removeDefault();
            realtarget.unify(oldRealtarget, resolveTable);
            realtarget.setDefParam(oldRealtarget);
        }
        // The replacement goes into the first parent that is set, checked in the order terminal,
        // port, message, parameter, then dynamic, and takes this indirect's name.
        final Parameter copy;
        if(getTerminalNode() != null && getTerminalNode().getParent() != null)
            copy = (Parameter)realtarget.copy(getParameterNode().getName(), getTerminalNode().getParent(), realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
        else if(getPortNode() != null && getPortNode().getParent() != null)
            copy = (Parameter)realtarget.copy(getParameterNode().getName(), getPortNode().getParent(), realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
        else if(getMessageNode() != null && getMessageNode().getParent() != null)
            copy = (Parameter)realtarget.copy(getParameterNode().getName(), getMessageNode().getParent(), realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
        else if(getParameterNode().getParent() != null)
            copy = realtarget.copy(getParameterNode().getName(), getParameterNode().getParent(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
        else
            copy = (Parameter)realtarget.copy(getParameterNode().getName(), getDynamicNode().getParent(), realtarget.isOpaque(), getLocation(), (Indirect.Branch)realtarget.getIndirectNode(), true);
        // The replacement drops its own default, unifies with the target and takes it as default
        // parameter, the same link made for b above.
        copy.removeDefault();
        copy.unify(realtarget, resolveTable);
        copy.setDefParam(realtarget);
        // AbstractDynamic replacements resolve with the mark set; others use the overload that
        // takes the table's config and map flag. A failure makes the result false without
        // stopping.
        if(copy instanceof AbstractDynamic) {
            if(!((AbstractDynamic)copy).resolve(resolveTable, markSet, false, general))
                retVal = false;
        } else {
            if(!copy.resolve(resolveTable, resolveTable.getConfig(), resolveTable.isMap()))
                retVal = false;
        }

        // The superclass resolve always runs last, even after a failure.
        if(!super.resolve(resolveTable, markSet, callback, general))
            retVal = false;

        return retVal;
    }

    /**
     * An indirect has no value of its own, so every value and default accessor always throws.
     */
    @Override
    public boolean typeMatch(Dynamic _dynamic) {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public Boolean unify(Dynamic _dynamic, ResolveTable resolveTable) {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public Value getValue() {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public void setValue(Value _value) {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public void removeDefault() {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public Parameter getDefParam() {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    @Override
    public void setDefParam(Parameter defParam) {
        throw new UnsupportedOperationException("Cannot use accessors on unresolved indirects.");
    }

    /**
     * Returns the live identifier, not a copy.
     */
    public ParamIdentifier getTarget() {
        return target;
    }
}
