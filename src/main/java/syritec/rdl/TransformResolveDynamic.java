/*
 * Resolves a Dynamic tree and hands the result on. start registers an error counter on the logger
 * and records the downstream destination; Start resolves the tree reached from the node it is
 * given; Finish traverses the resolved root into the downstream visitor unless an error was logged
 * during resolution. Every visit callback returns Stop, so the incoming traversal contributes only
 * its start and finish.
 */
package syritec.rdl;

import java.util.Map;

import syritec.Destination;
import syritec.config.Config;
import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.error.LogErrorStat;
import syritec.error.Logger;
import syritec.error.StringLocation;
import syritec.error.UnresolvedMessageClass;
import syritec.io.ResourceGroup;
import syritec.rdl.Dynamic.Branch;
import syritec.rdl.Dynamic.Node;
import syritec.util.Pair;

public class TransformResolveDynamic
  implements DynamicSource, DynamicDestination {
  private Config config;
  private Logger logger;
  /**
   * Counts errors logged from start until resolution in Start ends.
   */
  private LogErrorStat logErrorStat;
  private Dynamic.Node root;
  /**
   * Passed to resolve; a Boolean connections argument overrides it.
   */
  private boolean connections = true;
  private Visitor<String, Node, Branch, Node> visitor;

  @Override
  public NextAction Traverse(Visitor<String, Node, Branch, Node> newVisitor) {
    visitor = newVisitor;
    return null;
  }

  @Override
  public NextAction PreVisit(Branch branch, Node firstChild) {
    // Each visit callback answers Stop, because the work happens only in Start and Finish.
    return NextAction.Stop;
  }

  @Override
  public NextAction InterVisit(Node prevChild, Branch branch, Node nextChild) {
    return NextAction.Stop;
  }

  @Override
  public NextAction Visit(Node leaf) {
    return NextAction.Stop;
  }

  @Override
  public NextAction PostVisit(Branch branch, Node lastChild) {
    return NextAction.Stop;
  }

  @Override
  public void Start(Node startNode) {
    // Identifies the start node from its tree's root. Resolution runs on the dynamic of the
    // identifier's base, and root becomes whatever node the identifier yields afterwards.
    DynamicIdentifier dynamicID = new DynamicIdentifier(startNode.getRoot(), startNode, null);
    dynamicID.getBase().getDynamic().resolve(logger, config, connections);
    root = dynamicID.get();
    // The counter is detached right after resolution, so errors from later stages do not suppress
    // the traversal in Finish.
    logger.removeHandler(logErrorStat);
  }

  @Override
  public void Finish(Node finishNode, NextAction lastAction) {
    // A null visitor, from a null destination, means the tree is resolved only to report its
    // errors.
    if (!logErrorStat.hasError() && visitor != null) {
      new Default<String, Node, Branch, Node>(root, Branch.class, Node.class, false).Traverse(visitor);
    }
  }

  @Override
  public boolean start(Config newConfig, Map<String, Pair<Location, Object>> arguments, Logger newLogger, boolean debug, ResourceGroup inputGroup, Destination destination) {
    if (destination != null && !(destination instanceof DynamicDestination)) {
      newLogger.log(new DefaultMessage(new StringLocation(getClass().toString()), new UnresolvedMessageClass("TransformBadDestination"), destination.getClass(), getClass()));
      return false;
    }
    if (arguments.get("connections") != null && arguments.get("connections").b instanceof Boolean) {
      connections = (Boolean) arguments.get("connections").b;
    }
    config = newConfig;
    logger = newLogger;
    logErrorStat = new LogErrorStat();
    // Must be registered before Start resolves, or resolution errors would go uncounted.
    logger.addHandler(logErrorStat);

    Traverse((DynamicDestination) destination);
    return true;
  }

  @Override
  public boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup) {
    return true;
  }
}
