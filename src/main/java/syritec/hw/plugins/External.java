/*
 * Builds the wires through which an external signal crosses module boundaries. resolveComplete
 * reads the plugin arguments into fields: a direction, a width, and name/value pairs for invert,
 * rename or wire attributes. getWire then uses those fields, so it must be called after
 * resolveComplete. Each getWire call adds a wire to the given module, shaped by the Place, and
 * returns the port name to connect together with a reference to that wire. It returns null when
 * there is no width or its value is null or zero, or when the name is already taken; duplicate names are reported
 * through the handler kept from resolution.
 */
package syritec.hw.plugins;

import java.util.List;
import java.util.Vector;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.UnresolvedMessageClass;
import syritec.hw.Dynamic;
import syritec.hw.Dynamic_Logic;
import syritec.hw.Dynamic_Wire;
import syritec.hw.Dynamic_Wire.Type;
import syritec.hw.Expression;
import syritec.hw.Expression_Operation;
import syritec.hw.Expression_Reference;
import syritec.hw.wiring.Wiring;
import syritec.rdl.AbstractPlugin;
import syritec.rdl.Dynamic_External;
import syritec.rdl.Parameter_Value;
import syritec.rdl.ResolveTable;
import syritec.util.Pair;

public class External extends AbstractPlugin {

    public enum Place {
        Shell           (false, false),
        Wrapper         (true,  false),
        /**
         * wrapper makes getWire connect under the node's own name rather than the renamed one.
         */
        MapRootWrapper  (true,  true),
        Hierarchy       (false, false),
        MapRoot         (false, true),
        ;

        public final boolean wrapper;
        public final boolean mapRoot;

        private Place(boolean _wrapper, boolean _mapRoot) {
            wrapper = _wrapper;
            mapRoot = _mapRoot;
        }
    }

    private String name;

    /**
     * Stays null unless a "rename" pair was given; the string values of these parameters are
     * concatenated in order to form the renamed wire.
     */
    private List<Parameter_Value> rename = null;

    private Handler handler;
    private Location location;

    private Type type;
    private Parameter_Value widthParameter;
    private Expression[] attributes;

    private boolean invert = false;

    /**
     * Returns a pair of connection name and wire reference. In Wrapper and Hierarchy places the
     * wire is created after the switch under the renamed name, with no attributes.
     */
    public Pair<String,Expression> getWire(Place _place, Dynamic.Branch _module) {

        if (widthParameter==null || widthParameter.getValue().getInteger()==null || widthParameter.getValue().getInteger()==0)
            return null;

        Dynamic_Wire _wire = null;
        Expression  _width = null;

        // For example, rename values "a" and "b" give the wire name "ab", while a wrapper still
        // connects under the original name.
        String _name = name;
        if (rename!=null) {
            _name = "";
            for (Parameter_Value parameter : rename)
                _name += parameter.getValue().getAsString();
        }
        String _connection = (_place.wrapper) ? name : _name;
        
        switch (_place) {
        // The Shell wire keeps the original name and takes its width as an expression over the
        // width parameter, built relative to that parameter's concrete parent, rather than as a
        // fixed value.
        case Shell:
            if (widthParameter!=null)
                _width = Wiring.parameterExpression(widthParameter.getDynamicNode().getConcreteParent(), widthParameter);
            _wire = wire(name, _module, _width);
            // A duplicate, already reported, gets no wire under the renamed name either.
            if (_wire==null)
                return null;
            break;
        case Wrapper:
        case Hierarchy:
            if (widthParameter!=null)
                _width = Wiring.valueExpression(widthParameter.getValue());
            break;
        case MapRootWrapper:
        case MapRoot:
            if (widthParameter!=null)
                _width = Wiring.valueExpression(widthParameter.getValue());
            // Only the map-root places attach the attribute expressions collected in
            // resolveComplete.
            _wire = wire(_name, _module, _width, attributes);
            if (_wire==null)
                return null;
            if (invert && type.equals(Type.Input)) {
                return new Pair<String,Expression>(_connection, 
                            new Expression_Operation(Expression_Operation.Operation.BitNot, 
                            new Expression_Reference(_wire.getDynamicNode())));
            }
            // An inverted output gets a companion wire named "_"+name. The original wire is paired
            // with the bitwise NOT of that companion, and the companion is what gets connected.
            if (invert && type.equals(Type.Output)) {
                // The companion name is checked separately because wire() only checks the plain
                // name.
                if (_module.get("_"+_name)!=null) {
                    handler.log(new DefaultMessage(location, new UnresolvedMessageClass("HWExternalDuplicate"), "_"+_name));
                    return null;
                }
                Dynamic_Wire invertWire = new Dynamic_Wire("_"+_name, _module, type, _width, "Inverted External Wires");
                new Dynamic_Logic( null, _module, 
                                    new Expression_Reference(_wire.getDynamicNode()), 
                                    new Expression_Operation(Expression_Operation.Operation.BitNot, 
                                    new Expression_Reference(invertWire.getDynamicNode())));
                return new Pair<String,Expression>(_connection, new Expression_Reference(invertWire.getDynamicNode()));
            }
            return new Pair<String,Expression>(_connection, new Expression_Reference(_wire.getDynamicNode()));
        default:
            return null;
        }

        // Reached only by Shell, Wrapper and Hierarchy. Shell has already built its wire, so only
        // the other two create one here.
        if (_wire==null)
            _wire = wire(_name, _module, _width);

        if (_wire==null)
            return null;

        return new Pair<String,Expression>(_connection, new Expression_Reference(_wire.getDynamicNode()));
    }

    public External() {
        super();
    }

    /**
     * Argument layout: [0] direction name, [1] width parameter, then (name, value) pairs from
     * index 2. With 7 arguments, (7-2)/2 = 2 pairs use indices 2..5, and index 6 is ignored.
     */
    @Override
    public boolean resolveComplete(
                    Dynamic_External _dynamic, Parameter_Value[] arguments,
                    Handler _handler, ResolveTable resolveTable, Location _location) {
        name = _dynamic.getDynamicNode().getName();

        handler = _handler;
        location = _location;

        if (arguments.length>0) {
            // A name that valueOf rejects, or a type other than Input, Output or Inout, falls back
            // to Inout. With no arguments at all, the type becomes Output.
            try { type = Type.valueOf(arguments[0].getValue().getAsString()); } catch (Exception e) { type = null; }
            if (type==null || 
                !(  type.equals(Type.Input) || 
                    type.equals(Type.Output) || 
                    type.equals(Type.Inout))) 	type = Type.Inout;
        }

        if (type==null)             type = Type.Output;

        if (arguments.length>1)     widthParameter = arguments[1];
        else                        widthParameter = null;

        if ((arguments.length-2)/2>0) {
            List<Expression> attributeList = new Vector<Expression>((arguments.length-2)/2);
            for (int i=0; i<((arguments.length-2)/2); i++) {
                String name = arguments[i*2+2].getValue().getAsString();
                // Pair names are matched case-insensitively. Each true "invert" flips the flag, so
                // two of them cancel out.
                if (name.toLowerCase().equals("invert")) {
                    Boolean argument = arguments[i*2+3].getValue().getBool();
                    if (argument != null && argument) invert = !invert;
                }
                else if (name.toLowerCase().equals("rename")) {
                    Parameter_Value argument = arguments[i*2+3];
                    if (rename == null) rename = new Vector<Parameter_Value>();
                    rename.add(argument);
                }
                else
                    attributeList.add(Wiring.valueExpression(name, arguments[i*2+3].getValue()));
            }

            if (attributeList.size()>0) attributes = attributeList.toArray(new Expression[0]);
            else               attributes = null;
        }
        return true;
    }

    /**
     * Logs HWExternalDuplicate and returns null if the module already holds a node with this name.
     * Otherwise it creates the wire with the resolved type.
     */
    private Dynamic_Wire wire(
            String _name, Dynamic.Branch _module, Expression _width, Expression ... _attributes) {

        if (_module.get(_name)!=null) {
            handler.log(new DefaultMessage(location, new UnresolvedMessageClass("HWExternalDuplicate"), _name));
            return null;
        }
        return new Dynamic_Wire(_name, _module, type, _width, "External Wires", _attributes);
    }
}
