/*
 * Walks a tree depth first and reports each branch and leaf to a Visitor, whose NextAction answers
 * can stop the walk or skip the rest of a branch's children. Default and Buffered recurse from a
 * root node, calling PreVisit before a branch's first child, InterVisit between siblings, Visit on
 * leaves and PostVisit when the branch closes, with Start and Finish around the walk unless
 * noStart is set. Accumulator is a visitor that keeps the last node closed, which after a full
 * walk is the root. ChildSorter sits between a walker and a visitor: it forwards children of the
 * lowest rank as they arrive, buffers the others, and replays them by ascending rank when their
 * branch closes.
 */
package syritec.tree;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Depth-first traversal of a tree, reporting the visited nodes to a visitor.
 *
 */
public interface DFS <
A,
N extends Node<A, N, B>,
B extends Branch<A, N, B>,
L extends Node<A, N, B>
> {

//((( Types )))//

	enum NextAction
	{
		/**
		 * Declaration order is the comparison order, Stop < SkipChildren < Continue, which max and
		 * min rely on.
		 */
		Stop,
		SkipChildren,
		Continue
		;

		/**
		 * Returns the later constant, so max(Stop, Continue) is Continue; a null argument yields
		 * the other one, and two nulls give null.
		 */
		public static NextAction max(NextAction a, NextAction b)
		{
			if (a == null)
				return b;
			if (b == null)
				return a;
			if (a.compareTo(b) < 0)
				return b;
			return a;
		}

		/**
		 * Returns the earlier constant, so min(SkipChildren, Continue) is SkipChildren; nulls are
		 * handled as in max.
		 */
		public static NextAction min(NextAction a, NextAction b)
		{
			if (a == null)
				return b;
			if (b == null)
				return a;
			if (a.compareTo(b) < 0)
				return a;
			return b;
		}

	}

	/**
	 * The walkers here call Start, then for each branch PreVisit with its first child (null if it
	 * has none), InterVisit between adjacent children and PostVisit with the last child reached;
	 * each leaf gets Visit, and Finish gets the final action.
	 */
	interface Visitor <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	{
		NextAction PreVisit(B branch, N firstChild);
		NextAction InterVisit(N prevChild, B branch, N nextChild);
		NextAction Visit(L leaf);
		NextAction PostVisit(B branch, N lastChild);
		void Start(N root);
		void Finish(N root, NextAction lastAction);
	}

	interface Filter <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	extends Visitor<A, N, B, L>
	{
		/**
		 * Binds the visitor that receives the filtered calls and returns the visitor to hand to a
		 * walker; ChildSorter returns itself.
		 */
		Visitor<A, N, B, L> Traverse(Visitor<A, N, B, L> v);
	}

//((( Methods )))//

	NextAction Traverse(Visitor<A, N, B, L> visitor);

//((( Class )))//

	class Default <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	implements DFS<A, N, B, L>
	{

	//((( Properties )))//

		private N node;
		/**
		 * Used to cast nodes that are instances of Branch; a Branch of another class fails the
		 * cast with ClassCastException.
		 */
		protected final Class<B> branchClass;
		/**
		 * Every node that is not a Branch is cast to this class and handed to Visit.
		 */
		protected final Class<L> leafClass;
		/**
		 * When true, Traverse skips Start and Finish and only walks.
		 */
		private final boolean noStart;

	//((( Constructors )))//

		public Default(N _node, Class<B> _branchClass, Class<L> _leafClass, boolean _noStart)
		{
			node = _node;
			branchClass = _branchClass;
			leafClass = _leafClass;
			noStart = _noStart;
		}

	//((( Methods )))//

		public NextAction Traverse(Visitor<A, N, B, L> visitor)
		{
			if (noStart)
				return Traverse(node, visitor);
			visitor.Start(node);
			NextAction retVal = Traverse(node, visitor);
			// Finish receives the answer the root's walk ended with, Stop if any callback stopped
			// it.
			visitor.Finish(node, retVal);
			return retVal;
		}

		@SuppressWarnings("unchecked")
		private NextAction Traverse(N node, Visitor<A, N, B, L> visitor)
		{
			if (node instanceof Branch)
			{
				N last = null;
				B branchNode = branchClass.cast(node);
				NextAction next = visitor.PreVisit(branchNode, branchNode.size() < 1 ? null : branchNode.firstElement().getValue());
				// Stop ends the whole walk; SkipChildren closes the branch at once with
				// PostVisit(branch, null), since no child was reached, and returns PostVisit's
				// answer.
				if (next.equals(NextAction.Stop))
				{	return NextAction.Stop;
				}
				else if (next.equals(NextAction.SkipChildren))
				{	return visitor.PostVisit(branchNode, last);
				}
				// Iterating a copy of the entries means changes the visitor makes to this branch's
				// children during the walk do not alter which children this loop reaches.
				Iterator<Map.Entry<A, N>> i = new Vector<Map.Entry<A, N>>(branchNode.entrySet()).iterator();
				while (i.hasNext())
				{
					Map.Entry<A, N> _entry = i.next();
					// The first child was already announced by PreVisit, so InterVisit runs only
					// from the second child on; a SkipChildren answer closes the branch with the
					// previous child.
					if (last != null)
					{
						next = visitor.InterVisit(last, branchNode, _entry.getValue());
						if (next.equals(NextAction.Stop))
						{	return next;
						}
						else if (next.equals(NextAction.SkipChildren))
						{	return visitor.PostVisit(branchNode, last);
						}
					}
					last = _entry.getValue();
					next = Traverse( last, visitor);
					// Only Stop from a child's subtree ends this branch; SkipChildren or Continue
					// from it lets the loop go on to the next sibling.
					if (next.equals(NextAction.Stop))
					{	return NextAction.Stop;
					}
				}
				return visitor.PostVisit(branchNode, last);
			}
			return visitor.Visit(leafClass.cast(node));
		}

	}

	/**
	 * Walks exactly as Default, with the same callbacks and answers; the entries are copied into a
	 * vector sized to the branch before its children are visited.
	 */
	class Buffered <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	implements DFS<A, N, B, L>
	{

	//((( Properties )))//

		private N node;
		protected final Class<B> branchClass;
		protected final Class<L> leafClass;
		private final boolean noStart;

	//((( Constructors )))//

		public Buffered(N _node, Class<B> _branchClass, Class<L> _leafClass, boolean _noStart)
		{
			node = _node;
			branchClass = _branchClass;
			leafClass = _leafClass;
			noStart = _noStart;
		}

	//((( Methods )))//

		public NextAction Traverse(Visitor<A, N, B, L> visitor)
		{
			if (noStart)
				return Traverse(node, visitor);
			visitor.Start(node);
			NextAction retVal = Traverse(node, visitor);
			visitor.Finish(node, retVal);
			return retVal;
		}

		@SuppressWarnings("unchecked")
		private NextAction Traverse(N node, Visitor<A, N, B, L> visitor)
		{
			if (node instanceof Branch)
			{
				N last = null;
				B branchNode = branchClass.cast(node);
				NextAction next = visitor.PreVisit(branchNode, branchNode.size() < 1 ? null : branchNode.firstElement().getValue());
				if (next.equals(NextAction.Stop))
				{	return NextAction.Stop;
				}
				else if (next.equals(NextAction.SkipChildren))
				{	return visitor.PostVisit(branchNode, last);
				}
				Vector<Map.Entry<A, N>> buffer = new Vector<Map.Entry<A, N>>(branchNode.size());
				buffer.addAll(branchNode.entrySet());
				Iterator<Map.Entry<A, N>> i = buffer.iterator();
				while (i.hasNext())
				{
					Map.Entry<A, N> _entry = i.next();
					if (last != null)
					{
						next = visitor.InterVisit(last, branchNode, _entry.getValue());
						if (next.equals(NextAction.Stop))
						{	return next;
						}
						else if (next.equals(NextAction.SkipChildren))
						{	return visitor.PostVisit(branchNode, last);
						}
					}
					last = _entry.getValue();
					next = Traverse( last, visitor);
					if (next.equals(NextAction.Stop))
					{	return NextAction.Stop;
					}
				}
				return visitor.PostVisit(branchNode, last);
			}
			return visitor.Visit(leafClass.cast(node));
		}

	}

	/**
	 * Visitor that records the node last reported through Visit or PostVisit; for a root R with
	 * leaves x and y the calls Visit(x), Visit(y), PostVisit(R) leave R.
	 */
	class Accumulator <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	implements Visitor<A, N, B, L>
	{

	//((( Properties )))//

		private N lastNode;
		/**
		 * Set by Finish and cleared by Start, so getRootNode answers only after a walk has
		 * finished.
		 */
		private boolean finished;
		/**
		 * Lets leaves and branches, which have separate types, be stored in the one field
		 * lastNode.
		 */
		protected final Class<N> nodeClass;

	//((( Constructors )))//

		public Accumulator(Class<N> _nodeClass)
		{
			nodeClass = _nodeClass;
		}

	//((( Methods )))//

		@Override
		public NextAction PreVisit(B branch, N firstChild)
		{
			return NextAction.Continue;
		}

		@Override
		public NextAction InterVisit(N prevChild, B branch, N nextChild)
		{
			return NextAction.Continue;
		}

		@Override
		public NextAction Visit(L leaf)
		{
			lastNode = nodeClass.cast(leaf);
			return NextAction.Continue;
		}

		@Override
		public NextAction PostVisit(B branch, N lastChild)
		{
			// A branch is recorded when it closes, so after a whole tree is walked the root,
			// closed last, remains.
			lastNode = nodeClass.cast(branch);
			return NextAction.Continue;
		}

		@Override
		public void Start(N root)
		{
			// Reset so a reused accumulator does not report a node from an earlier walk.
			lastNode = null;
			finished = false;
		}

		/**
		 * Marks the traversal as finished, so that getRootNode()
		 * returns the last visited node.
		 * 
		 */
		@Override
		public void Finish(N root, NextAction lastAction)
		{
			finished = true;
		}

		/**
		 * Null until Finish; after a walk that stopped early, the last node closed before the
		 * stop, or null if none was.
		 */
		public N getRootNode()
		{
			if (!finished)
				return null;
			return lastNode;
		}

	}

	/**
	 * Implementation of a DFS visitor filter that supports an ordering among
	 * the encountered children node via a sorting map implementation.
	 * 
	 */
	class ChildSorter <
	A,
	N extends Node<A, N, B>,
	B extends Branch<A, N, B>,
	L extends Node<A, N, B>
	>
	implements Filter<A, N, B, L>
	{

	//((( Local Types )))//

		/**
		 * Sorting map implementation by Node runtime class.
		 * 
		 * A class->integer sorting value map of equal/lopsided sorting values can be
		 * used to group classes together in the produced traversal path.
		 * 
		 */
		public static class ClassSortMap <
		A,
		N extends Node<A, N, B>,
		B extends Branch<A, N, B>
		>
		implements SortMap<A, N, B>
		{
			/**
			 * Keys are exact runtime classes; a subclass that is not listed itself has no value.
			 */
			private Map<Class, Integer> map;

			public ClassSortMap(Map<Class, Integer> _map)
			{
				map = _map;
			}

			public Integer get(N node)
			{
				return map.get(node.getClass());
			}

			public Collection<Integer> values()
			{
				// Equal values collapse into one iteration in the ChildSorter constructor, so
				// those classes are replayed together.
				return map.values();
			}
		}

		/**
		 * Node traversal context class used while traversing the origin tree.
		 * 
		 * This class buffers the children of a branch per iteration, to
		 * support the functioning of the filter concept, i.e. bridging gaps
		 * on a children traversal sequence outside the "area of influence"
		 * of the filtering method.
		 * 
		 */
		private static class Context <N>
		{
			/**
			 * Child last forwarded downstream for this branch; null until one is, which tells
			 * callers to send PreVisit rather than InterVisit.
			 */
			private N prevChild;
			/**
			 * One slot per iteration index, filled lazily with buffered children in the order the
			 * upstream walk met them.
			 */
			private List<List<N>> bufferList;
			private boolean hasBuffered;
			public Context(int maxIter)
			{
				// Pre-filled with nulls so set and get work for any index below maxIter.
				bufferList = new Vector<List<N>>(maxIter);
				for (int i = 0; i < maxIter; i++)
					bufferList.add(null);
			}
			public void setPrevChild(N _prevChild)
			{	prevChild = _prevChild;
			}
			/**
			 * Returns the previously forwarded child and records the new one, letting the caller
			 * pair them in one InterVisit.
			 */
			public N swapPrevChild(N nextChild)
			{
				N temp = prevChild;
				prevChild = nextChild;
				return temp;
			}
			public N getPrevChild()
			{	return prevChild;
			}
			public void buffer(int iteration, N node)
			{
				hasBuffered = true;
				List<N> iterationBuffer = bufferList.get(iteration);
				if (iterationBuffer == null)
				{	iterationBuffer = new LinkedList<N>();
					bufferList.set(iteration, iterationBuffer);
				}
				iterationBuffer.add(node);
			}
			public boolean isBuffered()
			{	return hasBuffered;
			}
			public List<N> getIterationBuffer(int iteration)
			{	return bufferList.get(iteration);
			}
			/**
			 * Takes the visitor's answer to a forwarded child. On SkipChildren the branch's other
			 * children are skipped: _prevChild, the child forwarded before, stays the last one, and
			 * the deferred children are dropped, so PostVisit only closes the branch.
			 */
			public NextAction forwarded(NextAction next, N _prevChild)
			{
				if (next.equals(NextAction.SkipChildren))
				{	prevChild = _prevChild;
					Collections.fill(bufferList, null);
				}
				return next;
			}
		}

	//((( Local Interfaces )))//

		public interface SortMap <
		A,
		N extends Node<A, N, B>,
		B extends Branch<A, N, B>
		>
		{
			Integer get(N node);
			Collection<Integer> values();
		}

	//((( Properties )))//

		private SortMap<A, N, B> sortMap = null;
		private Map<Integer, Integer> keyMap = null;
		private int maxIter = 0;
		protected final Class<N> nodeClass;
		protected final Class<B> branchClass;
		protected final Class<L> leafClass;

		/**
		 * One Context per branch open in the upstream walk, pushed by PreVisit even inside ignored
		 * subtrees so that each PostVisit pops its own branch's context.
		 */
		private Stack<Context<N>> stack = new Stack<Context<N>>();
		private Visitor<A, N, B, L> visitor;
		/**
		 * Buffered child whose upstream subtree is being ignored; while set, nested calls are
		 * dropped, and the InterVisit or PostVisit that follows that child clears it.
		 */
		private N skipPoint;

	//((( Constructors )))//

		public ChildSorter(SortMap<A, N, B> _sortMap, Class<N> _nodeClass, Class<B> _branchClass, Class<L> _leafClass)
		{
			// Setup the sorting map & iteration order...
			sortMap = _sortMap;
			nodeClass = _nodeClass;
			branchClass = _branchClass;
			leafClass = _leafClass;
			// Distinct ranks in ascending order become iteration indices; e.g. values {5, 1, 5}
			// give 1→0 and 5→1, so maxIter is 2.
			SortedSet<Integer> sorted = new TreeSet<Integer>(_sortMap.values());
			keyMap = new Hashtable<Integer, Integer>(sorted.size());
			// Associate each key with an iteration index...
			for (Integer x : sorted)
			{	keyMap.put(x, maxIter);
				maxIter++;
			}
		}

	//((( Methods )))//

		private int getIteration(N node)
		{
			// A null child of an empty branch counts as rank 0 and is forwarded; any other node
			// needs a rank in the map, since a missing one reaches Hashtable.get as null and
			// throws NullPointerException.
			if (node == null)
				return 0;
			return keyMap.get(sortMap.get(node));
		}

		@Override
		public Visitor<A, N, B, L> Traverse(Visitor<A, N, B, L> _visitor)
		{
			// The filter keeps per-walk state in stack and skipPoint, so one instance serves one
			// walk at a time.
			visitor = _visitor;
			return this;
		}

		@Override
		public NextAction PreVisit(B branch, N firstChild)
		{
			Context<N> context = new Context<N>(maxIter);
			stack.push(context);
			if (skipPoint == null)
			{
				int iteration = getIteration(firstChild);
				// A lowest-rank first child is forwarded with PreVisit now; otherwise it is
				// buffered, PreVisit is held back until some child is forwarded, and upstream gets
				// Continue so it walks into the child while skipPoint mutes it.
				if (iteration == 0)
				{	context.setPrevChild(firstChild);
					return context.forwarded(visitor.PreVisit(branch, firstChild), null);
				}
				else
				{
					skipPoint = firstChild;
					context.buffer(iteration, firstChild);
				}
			}
			return NextAction.Continue;
		}

		@Override
		public NextAction InterVisit(N prevChild, B branch, N nextChild)
		{
			Context<N> context = stack.peek();
			// The upstream walk has left the ignored child, so forwarding resumes from this
			// sibling.
			if (skipPoint == prevChild)
			{	skipPoint = null;
			}

			if (skipPoint == null)
			{
				int iteration = getIteration(nextChild);
				if (iteration == 0)
				{
					// If nothing was forwarded yet for this branch, downstream has not had
					// PreVisit, so it gets PreVisit with this child instead of InterVisit.
					N prevFilterChild = context.swapPrevChild(nextChild);
					if (prevFilterChild != null)
					{
						return context.forwarded(visitor.InterVisit(prevFilterChild, branch, nextChild), prevFilterChild);
					}
					else
					{
						return context.forwarded(visitor.PreVisit(branch, nextChild), null);
					}
				}
				else
				{
					skipPoint = nextChild;
					context.buffer(iteration, nextChild);
				}
			}
			return NextAction.Continue;
		}

		@Override
		public NextAction Visit(L leaf)
		{
			// A root leaf has no branch context and no siblings to be ordered among, so it is
			// passed on.
			Context<N> context = stack.empty() ? null : stack.peek();
			N leafNode = nodeClass.cast(leaf);
			if (skipPoint == null)
			{
				int iteration = getIteration(leafNode);
				if ((iteration == 0) || (context == null))
				{	return visitor.Visit(leaf);
				}
				else
				{	context.buffer(iteration, leafNode);
				}
			}
			return NextAction.Continue;
		}

		@Override
		public NextAction PostVisit(B branch, N lastChild)
		{
			Context<N> context = stack.pop();

			// The buffered last child has just been left.
			if (lastChild == skipPoint)
			{	skipPoint = null;
			}
			// With skipPoint still set, the closing branch lies inside an ignored subtree, so
			// nothing is forwarded.
			if (skipPoint == null)
			{	
				NextAction next = NextAction.Continue;
				// A last child not yet forwarded is announced here if it has rank 0; a buffered
				// one is handled by the replay below.
				if (lastChild != context.getPrevChild())
				{
					int iteration = getIteration(lastChild);
					if (iteration == 0)
					{
						N prevFilterChild = context.swapPrevChild(lastChild);
						if (prevFilterChild!= null)
						{
							next = visitor.InterVisit(prevFilterChild, branch, lastChild);
						}
						else
						{
							next = visitor.PreVisit(branch, lastChild);
						}
						if (next.equals(NextAction.Stop))
						{	return NextAction.Stop;
						}
					}
				}

				if (!next.equals(NextAction.SkipChildren))
				{
					// Replay deferred children in ascending rank, each with its whole subtree
					// through Traverse(N), which orders descendants the same way. SkipChildren
					// drops the remaining children and closes the branch with the previous one.
					for (int iteration = 0; iteration < maxIter; iteration++)
					{
						if (context.getIterationBuffer(iteration) != null)
						{
							Iterator<N> iterator = context.getIterationBuffer(iteration).iterator();
							while (iterator.hasNext())
							{
								// Example with ranks Y→0 and X→1 and children x1, y1, x2: x1 and
								// x2 were buffered and y1 forwarded with PreVisit, so this loop
								// sends InterVisit(y1, b, x1), walks x1, then InterVisit(x1, b,
								// x2), walks x2; downstream sees y1, x1, x2.
								N node = iterator.next();
								N prevFilterChild = context.swapPrevChild(node);
								if (prevFilterChild != null)
								{
									next = context.forwarded(visitor.InterVisit(prevFilterChild, branch, node), prevFilterChild);
								}
								else
								{
									next = context.forwarded(visitor.PreVisit(branch, node), null);
								}
								if (next.equals(NextAction.Stop))
								{	return NextAction.Stop;
								}
								else if (next.equals(NextAction.SkipChildren))
								{	break;
								}
								// The subtree is walked directly, not through this filter's own
								// callbacks, so the stack and skipPoint stay untouched.
								next = Traverse(node);
								if (next.equals(NextAction.Stop))
								{	return NextAction.Stop;
								}
							}
						}
					}
				}

				// Closes the branch with the child forwarded last, which can differ from
				// upstream's lastChild.
				return visitor.PostVisit(branch, context.getPrevChild());
			}
			else
			{	return NextAction.Continue;
			}
		}

		/**
		 * A first pass visits rank-0 children in place and queues the rest; each further pass
		 * visits the children of the smallest queued rank and requeues the others. With child
		 * ranks 2, 0, 1, 2 the passes yield the second child, then the third, then the first and
		 * fourth.
		 */
		@SuppressWarnings("unchecked")
		private NextAction Traverse(N node)
		{
			if (node instanceof Branch)
			{
				N last = null;
				B branchNode = branchClass.cast(node);
				// PreVisit names the child visited first: the first one of the lowest rank.
				N first = null;
				// Strict < keeps the earliest of children sharing the lowest rank.
				for (Map.Entry<A, N> _entry : branchNode.entrySet())
					if ((first == null) || (getIteration(_entry.getValue()) < getIteration(first)))
						first = _entry.getValue();
				NextAction next = visitor.PreVisit(branchNode, first);
				if (next.equals(NextAction.Stop))
				{	return NextAction.Stop;
				}
				else if (!next.equals(NextAction.SkipChildren))
				{
					List<Map.Entry<A, N>> queue = new LinkedList<Map.Entry<A, N>>();
					// Smallest nonzero rank among queued children; stays MAX_VALUE when none are
					// queued, and the pass loop then does not run.
					int nextIteration = Integer.MAX_VALUE;
					Iterator<Map.Entry<A, N>> i = branchNode.iterator();
					while (i.hasNext())
					{
						Map.Entry<A, N> _entry = i.next();
						int nodeIter = getIteration(_entry.getValue());
						if (nodeIter != 0)
						{
							if (nodeIter < nextIteration)
							{	nextIteration = nodeIter;
							}
							queue.add(_entry);
						}
						else
						{	if(last != null)
							{
								next = visitor.InterVisit(last, branchNode, _entry.getValue());
								if (next.equals(NextAction.Stop))
								{	return next;
								}
								else if (next.equals(NextAction.SkipChildren))
								{	return visitor.PostVisit(branchNode, last);
								}
							}
							last = _entry.getValue();
							next = Traverse(last);
							if (next.equals(NextAction.Stop))
							{	return NextAction.Stop;
							}
						}
					}
					// Remember next iteration...
					int iteration = nextIteration;
					// Traverse remaining queue for iterations
					while (queue.size() > 0)
					{
						nextIteration = Integer.MAX_VALUE;
						Iterator<Map.Entry<A, N>> iterator = queue.iterator();
						// Each pass removes the children of the current rank, the queue's minimum
						// and so at least one child, so the queue shrinks and the loop ends.
						queue = new LinkedList<Map.Entry<A, N>>();
						while (iterator.hasNext())
						{	Map.Entry<A, N> _entry = iterator.next();
							int nodeIter = getIteration(_entry.getValue());
							if (nodeIter != iteration)
							{
								if (nodeIter < nextIteration)
								{	nextIteration = nodeIter;
								}
								queue.add(_entry);
							}
							else
							{	if(last != null)
								{
									next = visitor.InterVisit(last, branchNode, _entry.getValue());
									if (next.equals(NextAction.Stop))
									{	return next;
									}
									else if (next.equals(NextAction.SkipChildren))
									{	return visitor.PostVisit(branchNode, last);
									}
								}
								last = _entry.getValue();
								next = Traverse(last);
								if (next.equals(NextAction.Stop))
								{	return NextAction.Stop;
								}
							}
						}
						// Remember next iteration...
						iteration = nextIteration;
					}
				}
				// After SkipChildren from PreVisit, last is still null, as in the other walkers.
				return visitor.PostVisit(branchNode, last);
			}
			return visitor.Visit(leafClass.cast(node));
		}

		@Override
		public void Start(N root)
		{
			skipPoint = null;
			// Fresh state for each run; Finish empties the stack after forwarding, so a walk with
			// noStart, which calls neither, finds it ready.
			stack = new Stack<Context<N>>();
			visitor.Start(root);
		}

		@Override
		public void Finish(N root, NextAction lastAction)
		{
			visitor.Finish(root, lastAction);
			stack.clear();
		}

	}

}
