/*
 * Picks one design out of a Static tree and streams its Dynamic subtree to a downstream visitor.
 * start splits the dynamic argument at its first dot into a static identifier and an optional
 * dynamic path, and Start turns the static part into the target identifier. During the static
 * traversal, PreVisit descends only into branches on the way to the target, and Visit resolves the
 * matching leaf's dynamic node and traverses it. PostVisit stops the walk after the first branch
 * leading to the target, and Finish reports the identifier when nothing was selected.
 */
package syritec.rdl;

import java.util.Map;

import syritec.Destination;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.rdl.Dynamic.Branch;
import syritec.rdl.Dynamic.Node;
import syritec.util.Pair;

public class TransformSelectRootDynamic
  implements StaticDestination, DynamicSource {
  private Location inputLocation;
  /**
   * Text after the first dot, resolved inside the selected design; null when the argument has no
   * dot.
   */
  private String dynamicPart;
  private String staticPart;
  private StaticIdentifier staticID = null;
  /**
   * Set once a node has been selected, and checked by Finish.
   */
  private boolean found;
  private Handler handler;
  private Visitor<String, Node, Branch, Node> visitor;

  @Override
  public NextAction PreVisit(syritec.rdl.Static.Branch branch, syritec.rdl.Static.Node firstChild) {
    // Branch locations are static identifiers; subtrees that do not lead toward the target are
    // skipped.
    if (staticID.isPrefix((StaticIdentifier) branch.getLocation())) {
      return NextAction.Continue;
    }
    return NextAction.SkipChildren;
  }

  @Override
  public NextAction InterVisit(syritec.rdl.Static.Node prevChild, syritec.rdl.Static.Branch branch, syritec.rdl.Static.Node nextChild) {
    return NextAction.Continue;
  }

  @Override
  public NextAction Visit(syritec.rdl.Static.Node leaf) {
    // Only a leaf exactly at the target that holds a Dynamic is selected; if the dynamic path
    // resolves to null, found stays false and the identifier is reported.
    if (staticID.equals((StaticIdentifier) leaf.getLocation())) {
      if (leaf.getStatic() instanceof Dynamic) {
        Node node = null;

        if (dynamicPart == null) {
          node = ((Dynamic) leaf.getStatic()).getDynamicNode();
        } else {
          DynamicIdentifier dynamicID = new DynamicIdentifier(((Dynamic) leaf.getStatic()).getDynamicNode(), dynamicPart, inputLocation);
          node = dynamicID.get();
        }

        if (node != null) {
          found = true;
          if (visitor != null) {
            new Default<String, Node, Branch, Node>(node, Branch.class, Node.class, false).Traverse(visitor);
          }
        }
      }
    }
    return NextAction.Continue;
  }

  @Override
  public NextAction PostVisit(syritec.rdl.Static.Branch branch, syritec.rdl.Static.Node lastChild) {
    // Once a branch on the path to the target has been fully visited, the static walk is stopped.
    if (staticID.isPrefix((StaticIdentifier) branch.getLocation())) {
      return NextAction.Stop;
    }
    return NextAction.Continue;
  }

  @Override
  public void Start(syritec.rdl.Static.Node root) {
    if (staticPart != null) {
      staticID = new StaticIdentifier(root, staticPart, inputLocation);
      staticID.setParentCount(0);
    } else {
      // Without a dynamic argument the identifier names no design: nothing is selected, and
      // Finish reports it as not found.
      staticID = new StaticIdentifier(root, 0, inputLocation);
    }

    found = false;
  }

  @Override
  public void Finish(syritec.rdl.Static.Node root, NextAction lastAction) {
    if (!found) {
      handler.log(new DefaultMessage(staticID.getLocation(), new UnresolvedMessageClass("UnresolvedIdentifier"), staticID, staticID.getBase().getLocation()));
    }
    staticID = null;
  }

  @Override
  public NextAction Traverse(Visitor<String, Node, Branch, Node> newVisitor) {
    visitor = newVisitor;
    return null;
  }

  @Override
  public boolean start(Config config, Map<String, Pair<Location, Object>> arguments, Logger logger, boolean debug, ResourceGroup inputGroup, Destination destination) {
    // A null destination is accepted, as by TransformResolveDynamic: the design is then only
    // looked up, and reported when it cannot be found.
    if (destination != null && !(destination instanceof DynamicDestination)) {
      logger.log(new DefaultMessage(new StringLocation(getClass().toString()), new UnresolvedMessageClass("TransformBadDestination"), destination.getClass(), getClass()));
      return false;
    }
    // The logger also serves as the handler that Finish reports to.
    handler = logger;
    Pair<Location, Object> pair = arguments.get("dynamic");
    if (pair != null) {
      inputLocation = pair.a;
      String idString = (String) pair.b;

      // Example: a.b.c gives static part a and dynamic part b.c, while plain a selects the design
      // node itself.
      int dotIndex = idString.indexOf('.');
      if (dotIndex < 0) {
        staticPart = idString;
        dynamicPart = null;
      } else {
        staticPart = idString.substring(0, dotIndex);
        dynamicPart = idString.substring(dotIndex + 1);
      }
    }
    Traverse((DynamicDestination) destination);
    return true;
  }

  @Override
  public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) {
    return true;
  }
}
