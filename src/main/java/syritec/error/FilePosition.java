/*
 * Stores a line and column within a parent location, and packs or unpacks the two into one int so
 * positions can be kept compactly elsewhere. min and max only compare positions that share a
 * location.
 */
package syritec.error;

public class FilePosition implements Location {
	public static int encode(int line, int col) {
		return (line << 10 | (col & 0x03FF));
	}

	public static int decodeLine(int position) {
		return position >> 10;
	}

	public static int decodeCol(int position) {
		return position & 0x03FF;
	}
	
	protected int      line;
	protected int      col;
	protected Location location;

	public FilePosition(int _line, int _col, Location _location) {
		line = _line;
		col = _col;
		location = _location;
	}

	public FilePosition(int position, Location _location) {
		line = decodeLine(position);
		col = decodeCol(position);
		location = _location;
	}

	public FilePosition(FilePosition other) {
		line = other.line;
		col = other.col;
		location = other.location;
	}

	public String toString() {
		return "[" + location + " " + line + ":" + col + "]";
	}

	public int hashCode() {
		return encode(line, col) ^ location.hashCode();
	}

	public boolean equals(FilePosition other) {
		if (other.line != line) return false;
		if (other.col != col) return false;
		if (!location.equals(other.location)) return false;
		return true;
	}

	/**
	 * Compares through the packed form, so columns are matched modulo 1024.
	 */
	public boolean equals(int other) {
		if (encode(line, col) != other) return false;
		return true;
	}

	/**
	 * Returns a copy of the earlier position, or of the other one on a tie; when the locations
	 * differ nothing is compared and this object itself is returned.
	 */
	public FilePosition min(FilePosition other) {
		if (location.equals(other.location)) {
			if (line < other.line) return new FilePosition(this);
			if (other.line < line) return new FilePosition(other);
			
			if (col < other.col) return new FilePosition(this);
			else                 return new FilePosition(other);
		}
		
		return this;
	}

	/**
	 * Returns a copy of the later position, or of the other one on a tie; positions in different
	 * locations leave this object returned as is.
	 */
	public FilePosition max(FilePosition other) {
		if (location.equals(other.location)) {
			if (line > other.line) return new FilePosition(this);
			if (other.line > line) return new FilePosition(other);
			
			if (col > other.col) return new FilePosition(this);
			else                 return new FilePosition(other);
		}
		
		return this;
	}
	
	public int getLine() {
		return line;
	}

	public int getColumn() {
		return col;
	}
}
