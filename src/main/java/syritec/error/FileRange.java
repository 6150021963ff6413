/*
 * Describes a span from a start line and column to an end line and column within a location, built
 * from plain numbers, from positions packed by FilePosition.encode, or from two FilePositions. The
 * merge methods widen the span in place, so a range grows as positions or ranges are folded into
 * it. contains tests whether a position falls within it, with both ends included.
 */
package syritec.error;

public class FileRange implements Location {
	protected int      startline;
	protected int      endline;
	protected int      startcol;
	protected int      endcol;
	protected Location location;
	
	public FileRange(int _startline, int _startcol, int _endline, int _endcol, Location _location) {
		startline = _startline;
		endline   = _endline;
		startcol  = _startcol;
		endcol    = _endcol;
		location  = _location;
	}

	/**
	 * Each argument is a packed position as made by FilePosition.encode.
	 */
	public FileRange(int _start, int _end, Location _location) {
		startline = FilePosition.decodeLine(_start);
		startcol  = FilePosition.decodeCol(_start);
		endline   = FilePosition.decodeLine(_end);
		endcol    = FilePosition.decodeCol(_end);
		location  = _location;
	}

	public FileRange(FilePosition _start, FilePosition _end) {
		if (!_start.location.equals(_end.location)) {
			startline = 0;
			endline   = 0;
			startcol  = Integer.MAX_VALUE;
			endcol    = Integer.MAX_VALUE;
		}
		
		// The start comes from the first position, the end from the second, and the location from
		// the first.
		startline = _start.getLine();
		startcol  = _start.getColumn();
		endline   = _end.getLine();
		endcol    = _end.getColumn();
		location  = _start.location;
	}

	public FileRange(FileRange other) {
		startline = other.startline;
		endline   = other.endline;
		startcol  = other.startcol;
		endcol    = other.endcol;
		location  = other.location;
	}

	public String toString() {
		return "[" + location + " " + startline + ":" + startcol + "-" + endline + ":" + endcol + "]";
	}

	public int hashCode() {
		// The end code is shifted both ways by 16 bits before the XOR, so its bits do not line up
		// with those of the start code.
		int endhash = FilePosition.encode(endline, endcol);
		return FilePosition.encode(startline, startcol) ^ ((endhash << 16) ^ (endhash >> 16)) ^ location.hashCode();
	}

	public boolean equals(FileRange other) {
		if (other.startline != startline) return false;
		if (other.endline != endline) return false;
		if (other.startcol != startcol) return false;
		if (other.endcol != endcol) return false;
		if (!location.equals(other.location)) return false;
		return true;
	}

	/**
	 * Both ends are inclusive and columns only matter on the boundary lines: for 3:10-5:2,
	 * position 4:0 is inside, 3:9 is outside and 5:2 is inside. A position in another location is
	 * never contained.
	 */
	public boolean contains(FilePosition pos) {
		if (!location.equals(pos.location)) return false;
		if (pos.line < startline) return false;
		if (pos.line > endline) return false;
		if (pos.line == startline && pos.col < startcol) return false;
		if (pos.line == endline && pos.col > endcol) return false;
		return true;
	}
	
	/**
	 * The same test with no location check.
	 */
	public boolean contains(int line, int col) {
		if (line < startline) return false;
		if (line > endline) return false;
		if (line == startline && col < startcol) return false;
		if (line == endline && col > endcol) return false;
		return true;
	}
	
	/**
	 * Widens the range to cover pos; a position in another location is ignored. A column is only
	 * compared with the start or end column when it is on that same line.
	 */
	public void merge(FilePosition pos) {
		if (!location.equals(pos.location)) return;
		
		if (startline > pos.line) {
			startline = pos.line;
			startcol  = pos.col;
		}
		else if (startline == pos.line && startcol > pos.col) {
			startcol = pos.col;
		}

		if (endline < pos.line) {
			endline = pos.line;
			endcol  = pos.col;
		}
		else if (endline == pos.line && endcol < pos.col) {
			endcol = pos.col;
		}
	}

	/**
	 * Decodes the two packed positions and widens this range to cover them; no location is
	 * compared here, so the span widens whatever file the positions came from.
	 */
	public void merge(int start, int end) {
		FileRange range = new FileRange(start, end, null);

		if (startline > range.startline) {
			startline = range.startline;
			startcol  = range.startcol;
		}
		else if (startline == range.startline && startcol > range.startcol) {
			startcol = range.startcol;
		}

		if (endline < range.endline) {
			endline = range.endline;
			endcol  = range.endcol;
		}
		else if (endline == range.endline && endcol < range.endcol) {
			endcol = range.endcol;
		}
	}

	/**
	 * Widens to the union of both spans when they share a location: 3:10-5:2 merged with 5:8-7:1
	 * gives 3:10-7:1. A range in another location leaves this one unchanged.
	 */
	public void merge(FileRange range) {
		if (!location.equals(range.location)) return;
		
		if (startline > range.startline) {
			startline = range.startline;
			startcol  = range.startcol;
		}
		else if (startline == range.startline && startcol > range.startcol) {
			startcol = range.startcol;
		}

		if (endline < range.endline) {
			endline = range.endline;
			endcol  = range.endcol;
		}
		else if (endline == range.endline && endcol < range.endcol) {
			endcol = range.endcol;
		}
	}
}
