/*
 * An array node that keeps its size expression as the child "!bound" of a capacity-two branch. One
 * constructor builds nested arrays from a chain of enclosing generates, one level per bound, and
 * moves a given dynamic under the innermost level.
 */
package syritec.hw;

import java.util.LinkedList;

public class Dynamic_Array extends AbstractDynamic {

	public Dynamic_Array(final Expression bound) {
		super(null, null, 2, true);
		// An unnamed array gets "UNNAMED_", its hash code and a random hex value below
		// Integer.MAX_VALUE, and it has no parent.
		this.getDynamicNode().setName("UNNAMED_" + this.hashCode() + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		if (bound != null) {
			bound.copy("!bound", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	public Dynamic_Array(final String _name, final Dynamic.Branch _parent, final Expression bound) {
		super(_name, null, 2, true);
		if (_name == null) {
			// Mixes the parent's child count into the hash: size 3 and hash 16 give code 19.
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		if (bound != null) {
			bound.copy("!bound", (Dynamic.Branch) this.getDynamicNode());
		}
	}

	public Dynamic_Array(final String _name, final Dynamic.Branch _parent, final Dynamic_Generate generate, final Dynamic dynamic) {
		super(_name, null, 2, true);
		if (_name == null) {
			final int code = (_parent != null ? _parent.size() : 0) ^ this.hashCode();
			this.getDynamicNode().setName("UNNAMED_" + code + "_" + Integer.toHexString((int) (Integer.MAX_VALUE * Math.random())));
		}
		if (_parent != null) {
			this.getDynamicNode().setParent(_parent);
		}
		if (generate == null) {
			return;
		}
		// Bounds are gathered innermost first with addFirst, so the list ends up outermost first:
		// g2 inside g1 gives [bound of g1, bound of g2].
		final LinkedList<Expression> boundList = new LinkedList<Expression>();
		Dynamic.Node node = generate.getDynamicNode();
		boundList.addFirst(generate.getBound());
		while ((node.getParent() != null) && (node.getParent().getDynamic() instanceof Dynamic_Generate)) {
			node = node.getParent();
			boundList.addFirst(((Dynamic_Generate) node.getDynamic()).getBound());
		}
		// The outermost bound goes on this array. Each later bound wraps a new unnamed child array
		// of the previous one, and dynamic is reparented under the innermost array.
		boundList.removeFirst().copy("!bound", (Dynamic.Branch) this.getDynamicNode());
		Dynamic_Array array = this;
		while (!boundList.isEmpty()) {
			final Expression bound = boundList.removeFirst();
			array = new Dynamic_Array(null, (Dynamic.Branch) array.getDynamicNode(), bound);
		}
		dynamic.getDynamicNode().setParent((Dynamic.Branch) array.getDynamicNode());
	}

	@Override
	public Dynamic copy(final String _name, final Dynamic.Branch _parent) {
		// The copy starts with no bound; childCopy then copies every child, including "!bound".
		final Dynamic_Array retVal = new Dynamic_Array(_name, _parent, (Expression) null);
		this.childCopy(retVal);
		return retVal;
	}

	public Expression getBound() {
		final Dynamic.Node node = ((Dynamic.Branch) this.getDynamicNode()).get("!bound");
		if ((node != null) && (node.getDynamic() instanceof Expression)) {
			return (Expression) node.getDynamic();
		}
		return null;
	}

}
