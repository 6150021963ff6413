/*
 * Turns a traversal of a Dynamic tree into a stream of XML visitor events. Each translated branch
 * becomes an Element whose kind is picked from the runtime class of its dynamic, and its
 * attributes are read from the branch and from its '!'-named parameter children. The Dynamic
 * traversal drives this object through PreVisit, InterVisit, Visit and PostVisit, and these calls
 * forward matching events to the XML visitor that start registers through Traverse. The fields
 * current and context carry the open element and, for each open element, its last emitted child
 * from one callback to the next.
 */
package syritec.rdl;

import java.util.Map;
import java.util.Stack;

import syritec.Destination;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.util.Pair;
import syritec.xml.Attribute;
import syritec.xml.Element;
import syritec.xml.Node;
import syritec.xml.Source;

public class TransformDynamicRDL2XML
  implements DynamicDestination, Source {
  /**
   * Downstream XML visitor, set by Traverse and cleared by Finish.
   */
  private Visitor<String, Node, Element, Attribute> visitor;
  /**
   * Element currently open; each new element takes it as parent, and PostVisit or the argument
   * code in Visit moves it back up.
   */
  private Element current;
  /**
   * First element created, handed to the visitor's Start and later to its Finish.
   */
  private Element root;
  /**
   * One entry per open element, holding the last child already sent to the visitor, or null before
   * any; the top entry belongs to current. The previous child is kept because the visitor's
   * InterVisit needs both neighbours.
   */
  private Stack<Node> context;
  /**
   * Set when the XML visitor's InterVisit answers SkipChildren for a new element; the next
   * InterVisit call returns SkipChildren once and clears it, and PostVisit leaves the stack alone
   * while it is set.
   */
  private boolean skipChildren;

  @Override
  public NextAction PreVisit(Dynamic.Branch branch, Dynamic.Node firstChild) {
    // Branches whose names start with '!' hold parameters; they get no element of their own, and
    // their values are read below through branch.get on the owning branch. An empty name would
    // make charAt throw.
    if (branch.getName().charAt(0) == '!') {
      return NextAction.SkipChildren;
    }
    // The element kind comes from the first matching class in this chain, so the order of the
    // tests matters wherever one class extends another.
    String ident;
    if (branch.getDynamic() instanceof Dynamic_Unit) {
      ident = "unit";
    } else if (branch.getDynamic() instanceof Dynamic_Platform) {
      ident = "platform";
    } else if (branch.getDynamic() instanceof Dynamic_Map) {
      ident = "map";
    } else if (branch.getDynamic() instanceof Dynamic_Array) {
      ident = "array";
    } else if (branch.getDynamic() instanceof Dynamic_Channel) {
      ident = "channel";
    } else if (branch.getDynamic() instanceof Dynamic_Link) {
      ident = "link";
    } else if (branch.getDynamic() instanceof Dynamic_External) {
      // An external named language is a language; any other external is a terminal reference when
      // its parent is a platform or a Terminal, and a plugin otherwise.
      if (branch.getName().equals("language")) {
        ident = "language";
      } else {
        // a reference to a terminal in a platform
        if (branch.getParent().getDynamic() instanceof Dynamic_Platform) {
          ident = "terminal";
        } else if (branch.getParent().getDynamic() instanceof Terminal) {
          // a reference to a type in terminal
          ident = "terminal";
        } else {
          ident = "plugin";
        }
      }
    } else if (branch.getDynamic() instanceof Port_Struct) {
      ident = "pstruct";
    } else if (branch.getDynamic() instanceof Port_Union) {
      ident = "punion";
    } else if (branch.getDynamic() instanceof Port_Array) {
      ident = "parray";
    } else if (branch.getDynamic() instanceof Terminal_Struct) {
      ident = "tstruct";
    } else if (branch.getDynamic() instanceof Terminal_Union) {
      ident = "tunion";
    } else if (branch.getDynamic() instanceof Terminal_Array) {
      ident = "tarray";
    } else if (branch.getDynamic() instanceof Message_Simple) {
      ident = "bit";
    } else if (branch.getDynamic() instanceof Message_Struct) {
      ident = "mstruct";
    } else if (branch.getDynamic() instanceof Message_Union) {
      ident = "munion";
    } else if (branch.getDynamic() instanceof Message_Array) {
      ident = "marray";
    } else if (branch.getDynamic() instanceof Parameter_Connection) {
      // Connections produce no element, and PostVisit ignores them as well.
      return NextAction.SkipChildren;
    } else {
      // Any other class aborts the traversal with an Error instead of returning a NextAction.
      throw new Error("Cannot translate the given branch into XML, it has an unknown type! (" + branch.getDynamic() + ")");
    }
    // The new element is attached to the previous current, which becomes its parent.
    current = new Element(branch.getName(), current, ident, branch.getLocation());

    // With an open parent, the parent's last child is popped and paired with the new element in
    // InterVisit, and on Continue the new element takes that slot. The first element has no
    // parent, so it becomes the root and starts the XML visit instead.
    if (context.size() > 0) {
      NextAction next = visitor.InterVisit(context.pop(), current.getParent(), current);
      if (next.equals(NextAction.SkipChildren)) {
        skipChildren = true;
      }
      // On SkipChildren or Stop nothing is pushed and no attributes are emitted for this element.
      if (!next.equals(NextAction.Continue)) {
        return next;
      }
      context.push(current);
    } else {
      root = current;
      visitor.Start(current);
    }
    // Null marker for the new element: its first attribute goes to the visitor's PreVisit, and
    // later ones go to InterVisit.
    context.push(null);

    // name
    if (branch.getName() != null) {
      // From here on, any attribute result other than Continue is returned at once, and the
      // remaining attributes are not emitted.
      NextAction next = generateAttribute("name", branch.getName());
      if (!next.equals(NextAction.Continue)) {
        return next;
      }
    }

    // optional, direction
    if (branch.getDynamic() instanceof Port) {
      // Only ports with an actual leaf port get optional and direction; direction is input when
      // the actual port is an input, and output otherwise.
      Port port = (Port) branch.getDynamic();
      if (port.getPortActual() != null && port.getPortActual().isLeafPort()) {
        NextAction next = generateAttribute("optional", Boolean.toString(((Message) branch.getDynamic()).getPortActual().isTotalOptional()));
        if (!next.equals(NextAction.Continue)) {
          return next;
        }
        next = generateAttribute("direction", ((Message) branch.getDynamic()).getPortActual().isInput() ? "input" : "output");
        if (!next.equals(NextAction.Continue)) {
          return next;
        }
      }
    }
    // platform, plugin, language, name
    if (branch.getDynamic() instanceof Dynamic_External) {
      // Externals directly under a unit take plugin from the !root value and language or platform
      // from !filter.
      if (branch.getParent().getDynamic() instanceof Dynamic_Unit) {
        // plugin
        if (branch.get("!root") != null) {
          Parameter_Value param = (Parameter_Value) branch.get("!root").getDynamic();
          NextAction next = generateAttribute("plugin", param.getValue().getLiteral());
          if (!next.equals(NextAction.Continue)) {
            return next;
          }
        }
        // language/platform
        if (branch.get("!filter") != null) {
          Parameter_Value param = (Parameter_Value) branch.get("!filter").getDynamic();
          NextAction next;
          // A !filter with a literal names a language; without a literal, its static identifier
          // names a platform.
          if (param.getValue().getLiteral() != null) {
            // language
            next = generateAttribute("language", param.getValue().getLiteral());
          } else {
            // platform
            next = generateAttribute("platform", param.getValue().getStaticIdentifier().toString());
          }
          if (!next.equals(NextAction.Continue)) {
            return next;
          }
        }
      } else if (ident.endsWith("terminal")) {
        // type
        if (branch.get("!root") != null) {
          Parameter_Value param = (Parameter_Value) branch.get("!root").getDynamic();
          NextAction next = generateAttribute("type", param.getValue().getLiteral());
          if (!next.equals(NextAction.Continue)) {
            return next;
          }
        }
      } else if (ident.endsWith("language")) {
        // name
        if (branch.get("!root") != null) {
          Parameter_Value param = (Parameter_Value) branch.get("!root").getDynamic();
          NextAction next = generateAttribute("name", param.getValue().getLiteral());
          if (!next.equals(NextAction.Continue)) {
            return next;
          }
        }
      }
    }

    // bound
    if (branch.get("!bound") != null) {
      // !bound and !width are emitted as decimal integers from their parameter values, for any
      // kind of branch that has them.
      Parameter_Value param = (Parameter_Value) branch.get("!bound").getDynamic();
      NextAction next = generateAttribute("bound", param.getValue().getInteger().toString());
      if (!next.equals(NextAction.Continue)) {
        return next;
      }
    }

    // width
    if (branch.get("!width") != null) {
      Parameter_Value param = (Parameter_Value) branch.get("!width").getDynamic();
      NextAction next = generateAttribute("width", param.getValue().getInteger().toString());
      if (!next.equals(NextAction.Continue)) {
        return next;
      }
    }

    // tag
    if (branch.getParent() != null && branch.getParent().getDynamic() instanceof Message_Union) {
      // Members of a message union carry the tag the union holds for their name.
      NextAction next = generateAttribute("tag", Integer.toString(((Message_Union) branch.getParent().getDynamic()).getTag(branch.getName())));
      if (!next.equals(NextAction.Continue)) {
        return next;
      }
    }

    // All attributes were accepted, so the Dynamic traversal may descend to the children.
    return NextAction.Continue;
  }

  @Override
  public NextAction InterVisit(Dynamic.Node prevChild, Dynamic.Branch branch, Dynamic.Node nextChild) {
    // Consumes the flag set in PreVisit: a single SkipChildren is returned, then Continue again.
    if (skipChildren) {
      skipChildren = false;
      return NextAction.SkipChildren;
    }
    return NextAction.Continue;
  }

  @Override
  public NextAction Visit(Dynamic.Node leaf) {
    // Parameter leaves named with '!' were already emitted as attributes of their branch.
    if (leaf.getName().startsWith("!")) {
      return NextAction.Continue;
    }
    // Only the argument values of an external become elements here; other leaves add nothing to
    // the XML.
    if (leaf.getDynamic() instanceof Parameter_Value && leaf.getParent().getDynamic() instanceof Dynamic_External) {
      // Plugin arguments under a unit: the element is announced through InterVisit with the
      // parent's last child and then takes that slot. Its value and type attributes are sent
      // directly, in PreVisit, Visit, InterVisit, Visit order, not through generateAttribute, so
      // no marker is pushed for it. Only Stop ends the sequence early; SkipChildren just skips the
      // remaining attribute visits.
      if (leaf.getParent().getParent().getDynamic() instanceof Dynamic_Unit) {
        // arguments of a plugin: value and type
        current = new Element(leaf.getName(), current, "argument", leaf.getLocation());
        NextAction next = visitor.InterVisit(context.pop(), current.getParent(), current);
        if (next.equals(NextAction.Stop)) {
          return next;
        }
        context.push(current);
        Attribute value = new Attribute("value", current, ((Parameter_Value) leaf.getDynamic()).getValue().getAsString(), leaf.getLocation());
        Attribute type = new Attribute("type", current, ((Parameter_Value) leaf.getDynamic()).getValue().getTypeString(), leaf.getLocation());

        next = visitor.PreVisit(current, value);
        if (next.equals(NextAction.Stop)) {
          return NextAction.Stop;
        }
        if (!next.equals(NextAction.SkipChildren)) {
          if (visitor.Visit(value).equals(NextAction.Stop)) {
            return NextAction.Stop;
          }
          next = visitor.InterVisit(value, current, type);
          if (next.equals(NextAction.Stop)) {
            return NextAction.Stop;
          }
          if (!next.equals(NextAction.SkipChildren)) {
            if (visitor.Visit(type).equals(NextAction.Stop)) {
              return NextAction.Stop;
            }
          }
        }
        if (visitor.PostVisit(current, type).equals(NextAction.Stop)) {
          return NextAction.Stop;
        }
        // The argument element is closed, and current returns to the external's element.
        current = current.getParent();
      } else if (leaf.getParent().getParent().getDynamic() instanceof Dynamic_Platform || leaf.getParent().getParent().getDynamic() instanceof Terminal) {
        // arguments of a platform or terminal: value only
        current = new Element(leaf.getName(), current, "argument", leaf.getLocation());
        NextAction next = visitor.InterVisit(context.pop(), current.getParent(), current);
        if (next.equals(NextAction.Stop)) {
          return next;
        }
        context.push(current);
        Attribute value = new Attribute("value", current, ((Parameter_Value) leaf.getDynamic()).getValue().getAsString(), leaf.getLocation());

        next = visitor.PreVisit(current, value);
        if (next.equals(NextAction.Stop)) {
          return NextAction.Stop;
        }
        if (!next.equals(NextAction.SkipChildren)) {
          if (visitor.Visit(value).equals(NextAction.Stop)) {
            return NextAction.Stop;
          }
        }
        if (visitor.PostVisit(current, value).equals(NextAction.Stop)) {
          return NextAction.Stop;
        }
        current = current.getParent();
      }
    }
    return NextAction.Continue;
  }

  @Override
  public NextAction PostVisit(Dynamic.Branch branch, Dynamic.Node lastChild) {
    // While skipChildren is set, and for connections, nothing is popped and current stays where it
    // is; the pending skip is answered by InterVisit.
    if (skipChildren || branch.getDynamic() instanceof Parameter_Connection) {
      // takes care of this in InterVisit()
      return NextAction.Continue;
    }
    // Parameter branches opened no element.
    if (branch.getName().charAt(0) == '!') {
      return NextAction.Continue;
    }

    // Pops this element's last child for the visitor's PostVisit, leaving the parent's last-child
    // entry on top, then moves current back to the parent.
    if (visitor.PostVisit(current, context.pop()).equals(NextAction.Stop)) {
      return NextAction.Stop;
    }
    current = current.getParent();
    return NextAction.Continue;
  }

  @Override
  public void Start(Dynamic.Node root) {
    // Resets the per-traversal state; the XML visitor itself is only started when PreVisit creates
    // the first element.
    current = null;
    context = new Stack<>();
    skipChildren = false;
  }

  @Override
  public void Finish(Dynamic.Node root, NextAction lastAction) {
    // The XML visit ends with the root element; visitor and current are then released, so a later
    // traversal needs a new Traverse call.
    visitor.Finish(this.root, lastAction);
    visitor = null;
    current = null;
  }

  @Override
  public NextAction Traverse(Visitor<String, Node, Element, Attribute> newVisitor) {
    // Only stores the visitor; events come later, when a Dynamic traversal drives this object, and
    // null is returned because no traversal runs here.
    visitor = newVisitor;
    return null;
  }

  /**
   * Emits one attribute of current. The first attribute of an element goes through PreVisit and
   * later ones through InterVisit against the previous one. On Continue the attribute replaces the
   * null marker or the previous attribute as the element's last child.
   */
  protected NextAction generateAttribute(String name, String value) {
    // Generated attributes carry no source location.
    Attribute attr = new Attribute(name, current, value, null);

    NextAction retVal;
    if (context.peek() == null) {
      retVal = visitor.PreVisit(current, attr);
    } else {
      retVal = visitor.InterVisit(context.peek(), current, attr);
    }
    if (!retVal.equals(NextAction.Continue)) {
      return retVal;
    }
    retVal = visitor.Visit(attr);
    // The slot is updated whatever Visit returned, so the next attribute is paired with this one.
    context.set(context.size() - 1, attr);
    return retVal;
  }

  @Override
  public boolean start(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, Destination destination) {
    // Only an XML destination can receive the events; any other destination is logged as
    // TransformBadDestination and rejected.
    if (!(destination instanceof syritec.xml.Destination)) {
      logger.log(new DefaultMessage(new StringLocation(getClass().toString()), new UnresolvedMessageClass("TransformBadDestination"), destination.getClass(), getClass()));
      return false;
    }
    Traverse((syritec.xml.Destination) destination);
    return true;
  }

  @Override
  public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) {
    return true;
  }

}
