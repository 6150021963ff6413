package syritec.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Widening a range by merging positions and ranges into it.
 */
class FileRangeTest {
	private final Location here = new StringLocation("here");

	@Test
	void mergeMovesAColumnOnlyOnItsOwnLine() {
		FileRange byPosition = new FileRange(2, 5, 4, 3, here);
		byPosition.merge(new FilePosition(3, 1, here));
		byPosition.merge(new FilePosition(3, 9, here));
		FileRange byEncoded = new FileRange(2, 5, 4, 3, here);
		// The encoded form takes the start and end as two encoded positions.
		byEncoded.merge(FilePosition.encode(3, 1), FilePosition.encode(3, 9));
		FileRange byRange = new FileRange(2, 5, 4, 3, here);
		byRange.merge(new FileRange(3, 1, 3, 9, here));

		assertEquals("[here 2:5-4:3]", byPosition.toString());
		assertEquals("[here 2:5-4:3]", byEncoded.toString());
		assertEquals("[here 2:5-4:3]", byRange.toString());

		// 2:1 is on the first line and left of column 5, so the start becomes 2:1; 4:9 is on the
		// last line and right of column 3, so the end becomes 4:9.
		byRange.merge(new FileRange(2, 1, 4, 9, here));
		assertEquals("[here 2:1-4:9]", byRange.toString());
	}
}
