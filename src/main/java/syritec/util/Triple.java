package syritec.util;

/**
 * Triple is a simple binding of three arbitrary objects, to streamline code.  It also implements
 * "hashCode()", "equals()", and "toString()" functions.
 *
 * @param <A> - Type of object A.
 * @param <B> - Type of object B.
 * @param <C> - Type of object C.
 */
public class Triple<A, B, C>
{
	/**
	 * Parallel Iterator for triple objects, used to read from three parallel object iteration loops.
	 *
	 * @param <A> - Type of the first objects.
	 * @param <B> - Type of the second objects.
	 * @param <C> - Type of the third objects.
	 */
	public static class Iterator<A,B,C> implements java.util.Iterator<Triple<A,B,C>>
	{
		private java.util.Iterator<A> a;
		private java.util.Iterator<B> b;
		private java.util.Iterator<C> c;
		private boolean aTaken, bTaken, cTaken; // Whether the last next() took an item from each set

		/**
		 * Initializes a parallel triple iterator.  A, B, and C are all iterables from which the
		 * iterators are created.
		 *
		 * @param _a - Iterable of type A.
		 * @param _b - Iterable of type B.
		 * @param _c - Iterable of type C.
		 */
		public Iterator(java.lang.Iterable<A> _a, java.lang.Iterable<B> _b, java.lang.Iterable<C> _c)
		{
			a = _a.iterator();
			b = _b.iterator();
			c = _c.iterator();
		}

		@Override public boolean hasNext()
		{
			// Iteration runs until all three sides are used up, as with Pair. A used-up side gives
			// null for the rest of the triples.
			if(a.hasNext() || b.hasNext() || c.hasNext())
				return true;

			return false;
		}

		@Override public Triple<A, B, C> next()
		{
			// Past the end it throws, as the Iterator contract asks.
			if(!hasNext())
				throw new java.util.NoSuchElementException();
			aTaken = a.hasNext();
			bTaken = b.hasNext();
			cTaken = c.hasNext();
			return new Triple<A,B,C>(
				aTaken? a.next() : null,
				bTaken? b.next() : null,
				cTaken? c.next() : null);
		}

		@Override public void remove()
		{
			// Only the sides the last next() advanced are removed, so a used-up side keeps its last
			// element.
			if(aTaken)
				a.remove();
			if(bTaken)
				b.remove();
			if(cTaken)
				c.remove();
		}
	}

	/**
	 * Parallel Iterable for triple objects, used to iterate across three parallel collections.
	 *
	 * @param <A> - Type of the first objects.
	 * @param <B> - Type of the second objects.
	 * @param <C> - Type of the third objects.
	 */
	public static class Iterable<A,B,C> implements java.lang.Iterable<Triple<A,B,C>>
	{
		private java.lang.Iterable<A> a;
		private java.lang.Iterable<B> b;
		private java.lang.Iterable<C> c;

		/**
		 * Initializes a parallel triple iterable.  A, B, and C are all iterables from which the
		 * parallel iterator is created.
		 *
		 * @param _a - Iterable of type A.
		 * @param _b - Iterable of type B.
		 * @param _c - Iterable of type C.
		 */
		public Iterable(java.lang.Iterable<A> _a, java.lang.Iterable<B> _b, java.lang.Iterable<C> _c)
		{
			a = _a;
			b = _b;
			c = _c;
		}

		@Override public java.util.Iterator<Triple<A, B, C>> iterator()
		{
			return new Iterator<A,B,C>(a, b, c);
		}
	}

	public A a; // Object A
	public B b; // Object B
	public C c; // Object C

	/**
	 * Initializes the Triple with the three values a, b, and c.
	 *
	 * @param _a - First object to bind in the triple.
	 * @param _b - Second object to bind in the triple.
	 * @param _c - Third object to bind in the triple.
	 */
	public Triple(A _a, B _b, C _c)
	{
		a = _a;
		b = _b;
		c = _c;
	}

	/**
	 * Calculates a "Triple"-specific hashcode, calculated as the xor of the hashcodes of the three
	 * objects (if they're not null).
	 *
	 * {@inheritDoc}
	 */
	@Override public int hashCode()
	{
		// The same xor scheme as Pair, so any permutation of equal elements gives the same hash.
		return (a != null? a.hashCode() : 0) ^
			(b != null? b.hashCode() : 0) ^
			(c != null? c.hashCode() : 0);
	}

	/**
	 * Tests whether the two triples are equatable, using the Object's equals() method.
	 *
	 * {@inheritDoc}
	 */
	@Override public boolean equals(Object other)
	{
		if( (other == null) ||
		    !(other instanceof Triple<?,?,?>) )
		{
			return false;
		}

		// Equal only when all three fields are null on both sides or equal by the receiver's
		// equals().
		if( ((a == null) && (((Triple<?, ?, ?>)other).a == null)) ||
		    (a != null && a.equals(((Triple<?, ?, ?>)other).a)) )
		{
			if( ((b == null) && (((Triple<?, ?, ?>)other).b == null)) ||
			    (b != null && b.equals(((Triple<?, ?, ?>)other).b)) )
			{
				if( ((c == null) && (((Triple<?, ?, ?>)other).c == null)) ||
				    (c != null && c.equals(((Triple<?, ?, ?>)other).c)) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets a simple markup string of the triple.
	 *
	 * {@inheritDoc}
	 */
	@Override public String toString()
	{
		return "<Triple: " +
			a + ", " +
			b + ", " +
			c + ">";
	}
}
