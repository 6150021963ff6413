/*
 * Tests the generic tree on one node type. TestBranch and TestLeaf build small trees, and Recorder
 * logs each DFS callback as text, answering SkipChildren to the texts it is given. sorted chains
 * DFS.Default into a DFS.ChildSorter and then into Recorder, so the recorded calls show the order
 * in which the sorter presents children and how it forwards skips. Other tests check renaming and
 * re-keying under a parent, and how AbstractIdentifier rebases and fails.
 */
package syritec.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Branches, leaves, identifiers and the child-sorting walk on small trees of one node type.
 */
class TreeTest {
	/** The node type of the test trees. */
	interface TestNode extends Node<String, TestNode, TestBranch> {
	}

	/** A branch of the test trees. */
	static class TestBranch extends AbstractBranch<String, TestNode, TestBranch> implements TestNode {
		private static final long serialVersionUID = 1L;

		/**
		 * Constructing with a parent adds the node to it under its name, as the key sets checked
		 * below show.
		 */
		TestBranch(String name, TestBranch parent) {
			super(name, parent, -1, TestNode.class, TestBranch.class);
		}
	}

	/** A leaf of the test trees. */
	static class TestLeaf extends AbstractLeaf<String, TestNode, TestBranch> implements TestNode {
		private static final long serialVersionUID = 1L;

		TestLeaf(String name, TestBranch parent) {
			super(name, parent, TestNode.class);
		}
	}

	/** Records each callback as text and answers SkipChildren to the callbacks named in skip. */
	static class Recorder implements DFS.Visitor<String, TestNode, TestBranch, TestNode> {
		final List<String> calls = new Vector<String>();
		private final Set<String> skip;

		/**
		 * Set.of rejects duplicate texts with IllegalArgumentException, so each skip text must be
		 * given once.
		 */
		Recorder(String... _skip) {
			skip = Set.of(_skip);
		}

		private DFS.NextAction call(String text) {
			calls.add(text);
			return skip.contains(text) ? DFS.NextAction.SkipChildren : DFS.NextAction.Continue;
		}

		/**
		 * A null child prints as -, as in post a0 - after a branch's children were skipped.
		 */
		private static String name(TestNode node) {
			return (node == null) ? "-" : node.getName();
		}

		public DFS.NextAction PreVisit(TestBranch branch, TestNode firstChild) {
			return call("pre " + branch.getName() + " " + name(firstChild));
		}

		public DFS.NextAction InterVisit(TestNode prevChild, TestBranch branch, TestNode nextChild) {
			return call(name(prevChild) + " " + branch.getName() + " " + name(nextChild));
		}

		public DFS.NextAction Visit(TestNode leaf) {
			return call(leaf.getName());
		}

		public DFS.NextAction PostVisit(TestBranch branch, TestNode lastChild) {
			return call("post " + branch.getName() + " " + name(lastChild));
		}

		public void Start(TestNode root) {
			calls.add("start");
		}

		public void Finish(TestNode root, DFS.NextAction lastAction) {
			calls.add("finish");
		}
	}

	private final TestBranch root = new TestBranch("root", null);
	private final TestBranch x = new TestBranch("x", root);

	@Test
	void renamedNodesStayUnderTheirParent() {
		TestLeaf leaf = new TestLeaf("a", x);
		TestBranch branch = new TestBranch("b", x);
		TestLeaf moved = new TestLeaf("c", x);

		leaf.setName("a2");
		branch.setName("b2");
		// Re-keying moved under c2 also renames it, and each renamed node keeps its place in
		// insertion order.
		x.put("c2", moved);

		assertSame(x, leaf.getParent());
		assertSame(leaf, x.get("a2"));
		assertSame(x, branch.getParent());
		assertSame(branch, x.get("b2"));
		assertSame(x, moved.getParent());
		assertEquals("c2", moved.getName());
		assertEquals("[a2, b2, c2]", x.keySet().toString());
	}

	@Test
	void identifierKeepsItsTargetWhenRootedAndFailsOnAMissingName() {
		TestLeaf y = new TestLeaf("y", x);
		TestLeaf z = new TestLeaf("z", x);
		AbstractIdentifier<String, TestNode, TestBranch> sibling = new AbstractIdentifier<String, TestNode, TestBranch>(y, z, TestBranch.class, TestNode.class);
		// One step up, from y to x, reaches the branch that holds z.
		assertEquals(1, sibling.getParentCount());

		// rootBase moves the base to root, and get still reaches z.
		sibling.rootBase();

		assertSame(root, sibling.getBase());
		assertSame(z, sibling.get());

		AbstractIdentifier<String, TestNode, TestBranch> missing = new AbstractIdentifier<String, TestNode, TestBranch>(root, 0, TestBranch.class, TestNode.class);
		missing.add("x");
		missing.add("nope");

		// nope fails to resolve, leaving the base at root and the path as given.
		assertFalse(missing.resolve(2));
		assertSame(root, missing.getBase());
		assertEquals(List.of("x", "nope"), missing);
	}

	/**
	 * The callbacks of a walk from node through a ChildSorter that ranks each node by the digit
	 * ending its name, lowest first.
	 */
	private static List<String> sorted(TestNode node, boolean noStart, String... skip) {
		DFS.ChildSorter.SortMap<String, TestNode, TestBranch> ranks = new DFS.ChildSorter.SortMap<String, TestNode, TestBranch>() {
			public Integer get(TestNode n) {
				// The rank is the digit ending the name, so e2 ranks 2; values lists the ranks in
				// walking order.
				return n.getName().charAt(n.getName().length() - 1) - '0';
			}

			public Collection<Integer> values() {
				return List.of(0, 1, 2);
			}
		};
		Recorder recorder = new Recorder(skip);
		new DFS.Default<String, TestNode, TestBranch, TestNode>(node, TestBranch.class, TestNode.class, noStart)
				.Traverse(new DFS.ChildSorter<String, TestNode, TestBranch, TestNode>(ranks, TestNode.class, TestBranch.class, TestNode.class).Traverse(recorder));
		return recorder.calls;
	}

	@Test
	void sorterWalksALeafAndAWalkWithoutStart() {
		assertEquals(List.of("start", "l2", "finish"), sorted(new TestLeaf("l2", null), false));

		TestBranch r = new TestBranch("r0", null);
		new TestLeaf("a0", r);
		new TestLeaf("b1", r);
		assertEquals(List.of("pre r0 a0", "a0", "a0 r0 b1", "b1", "post r0 b1"), sorted(r, true));
	}

	@Test
	void sorterAnnouncesTheChildVisitedFirst() {
		TestBranch r = new TestBranch("r0", null);
		new TestLeaf("p0", r);
		TestBranch d = new TestBranch("d1", r);
		new TestLeaf("e2", d);
		new TestLeaf("f0", d);

		// d1 holds e2 then f0, yet f0 ranks 0 and comes first: pre d1 f0 announces it, and post r0
		// d1 names d1 as the last child, after p0.
		assertEquals(List.of("start", "pre r0 p0", "p0", "p0 r0 d1", "pre d1 f0", "f0", "f0 d1 e2", "e2", "post d1 e2", "post r0 d1", "finish"),
				sorted(r, false));
	}

	@Test
	void sorterSkipsAllTheChildrenTheVisitorSkips() {
		TestBranch r = new TestBranch("r0", null);
		new TestLeaf("p0", new TestBranch("a0", r));
		TestBranch b = new TestBranch("b0", r);
		new TestLeaf("d1", b);
		new TestLeaf("q0", b);
		// Skipping at pre b0 q0 drops d1 as well as q0, so all of b0's children go, and post then
		// reports - as the last child; pre a0 p0 does the same for a0.
		assertEquals(List.of("start", "pre r0 a0", "pre a0 p0", "post a0 -", "a0 r0 b0", "pre b0 q0", "post b0 -", "post r0 b0", "finish"),
				sorted(r, false, "pre a0 p0", "pre b0 q0"));

		TestBranch replayed = new TestBranch("r0", null);
		new TestLeaf("p0", replayed);
		TestBranch d = new TestBranch("d1", replayed);
		for (String name : List.of("a0", "e2", "b0", "c0")) new TestLeaf(name, d);
		new TestLeaf("y2", replayed);
		// Skipping at a0 d1 b0 ends d1's children after a0, so b0, c0 and e2 never show, and post
		// d1 names a0; the walk then resumes at y2.
		assertEquals(List.of("start", "pre r0 p0", "p0", "p0 r0 d1", "pre d1 a0", "a0", "a0 d1 b0", "post d1 a0", "d1 r0 y2", "y2", "post r0 y2", "finish"),
				sorted(replayed, false, "a0 d1 b0"));
		// Skipping between p0 and d1 ends r0's children at p0.
		assertEquals(List.of("start", "pre r0 p0", "p0", "p0 r0 d1", "post r0 p0", "finish"), sorted(replayed, false, "p0 r0 d1"));
	}
}
