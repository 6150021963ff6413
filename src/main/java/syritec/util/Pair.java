package syritec.util;

/**
 * Simple binding of two arbitrary objects for code cleanliness.  It also defines "hashCode()",
 * "equals()" and "toString()" for the class.
 *
 * @param <A> - Type of object A.
 * @param <B> - Type of object B.
 */
public class Pair<A, B>
{
	/**
	 * Parallel Iterator for paired objects, used to read from two parallel object iteration loops.
	 *
	 * @param <A> - Type of the first objects.
	 * @param <B> - Type of the second objects.
	 */
	public static class Iterator<A, B> implements java.util.Iterator<Pair<A, B>>
	{
		private java.util.Iterator<A> a; // First set
		private java.util.Iterator<B> b; // Second set
		private boolean aTaken, bTaken;  // Whether the last next() took an item from each set

		/**
		 * Initializes a parallel pair iterator.  A and B are both iterables from which the
		 * iterators are created.
		 *
		 * @param _a - Iterable of type A.
		 * @param _b - Iterable of type B.
		 */
		public Iterator(java.lang.Iterable<A> _a, java.lang.Iterable<B> _b)
		{
			a = _a.iterator();
			b = _b.iterator();
		}

		/**
		 * Tests to see if the pair has more objects.
		 *
		 * {@inheritDoc}
		 */
		@Override public boolean hasNext()
		{
			// Iteration runs until both sides are used up. The shorter side gives null for the
			// rest of the pairs.
			if(!a.hasNext() && !b.hasNext())
				return false;

			return true;
		}

		/**
		 * Gets the paired object at the current position.
		 *
		 * {@inheritDoc}
		 */
		@Override public Pair<A, B> next()
		{
			aTaken = a.hasNext();
			bTaken = b.hasNext();
			// When both sides are used up, this returns null rather than throwing
			// NoSuchElementException.
			if(!hasNext())
				return null;

			return new Pair<A, B>(
				aTaken? a.next() : null,
				bTaken? b.next() : null);
		}

		/**
		 * Removes the current paired item.
		 *
		 * {@inheritDoc}
		 */
		@Override public void remove()
		{
			// Only the sides the last next() advanced are removed, so a used-up side, which gave
			// null, keeps its last element.
			if(aTaken)
				a.remove();
			if(bTaken)
				b.remove();
		}
	}

	/**
	 * Parallel Iterable for paired objects, used to iterate across two parallel collections.
	 *
	 * @param <A> - Type of the first objects.
	 * @param <B> - Type of the second objects.
	 */
	public static class Iterable<A, B> implements java.lang.Iterable<Pair<A, B>>
	{
		private java.lang.Iterable<A> a; // First set
		private java.lang.Iterable<B> b; // Second set

		/**
		 * Initializes a parallel pair iterable.  A and B are both iterables from which the parallel
		 * iterator is created.
		 *
		 * @param _a - Iterable of type A.
		 * @param _b - Iterable of type B.
		 */
		public Iterable(java.lang.Iterable<A> _a, java.lang.Iterable<B> _b)
		{
			a = _a;
			b = _b;
		}

		/**
		 * Creates a new Pair iterator.
		 *
		 * @return A new paired iterator.
		 */
		@Override public java.util.Iterator<Pair<A, B>> iterator()
		{
			return new Iterator<A,B>(a, b);
		}
	}

	public A a; // First object of the pair
	public B b; // Second object of the pair

	/**
	 * Constructs the bound pair of _a and _b.
	 *
	 * @param _a - First object to pair.
	 * @param _b - Second object to pair.
	 */
	public Pair(A _a, B _b)
	{
		a = _a;
		b = _b;
	}

	/**
	 * Calculates a "Pair"-specific hashcode, calculated as the xor of the hashcodes of the two
	 * objects (if they're not null).
	 *
	 * {@inheritDoc}
	 */
	@Override public int hashCode()
	{
		// Because of the xor, swapped pairs with equal hashes collide, and a pair of two equal
		// values hashes to 0.
		return (a != null? a.hashCode() : 0) ^
			(b != null? b.hashCode() : 0);
	}

	/**
	 * Tests whether the two pairs are equatable, using the Object's equals() method.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean equals(Object other)
	{
		if( (other == null) ||
		    !(other instanceof Pair<?,?>) )
		{
			return false;
		}

		if( ((a == null) && (((Pair<?, ?>)other).a == null)) ||
		    (a != null && a.equals(((Pair<?, ?>)other).a)) )
		{
			if( ((b == null) && (((Pair<?, ?>)other).b == null)) ||
			    (b != null && b.equals(((Pair<?, ?>)other).b)) )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets a simple markup string of the pair.
	 *
	 * {@inheritDoc}
	 */
	@Override public String toString()
	{
		return "<Pair: " +
			a + ", " +
			b + ">";
	}

	/**
	 * Swaps the two items in the pair.
	 */
	public void swap()
	{
		A temp = a;
		// These unchecked casts only hold when A and B are the same type. Otherwise a
		// ClassCastException shows up later, where a field is used.
		a = (A)b;
		b = (B)temp;
	}
}
