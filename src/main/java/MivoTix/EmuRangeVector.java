/*
 * Vector of EmuRange objects ordered by start, with the same cursor iteration as the other
 * vectors. put inserts a range, or puts it in place of the first range it overlaps and returns
 * that one; addIfNoOverlap inserts only when nothing overlaps.
 */
package MivoTix;

import java.util.Enumeration;
import java.util.Vector;

public class EmuRangeVector extends Vector {
	
//########################################################
//###                               EmuRangeVector
//###                                Methods
//########################################################
	
	private Enumeration cursor;
	
	public EmuRangeVector () {
	}
	
	public EmuRange first () {
		this.cursor = this.elements ();
		return this.next ();
	}
	
	public EmuRange next () {
		if (this.cursor.hasMoreElements ()) {
			return (EmuRange) this.cursor.nextElement ();
		}
		else return null;
	}
	
	public EmuRange put (EmuRange rangeIn) {
		EmuRange overlappingRange = null;
		int insertionIndex = this.findInsertIndex (rangeIn);
		if (insertionIndex < 0) {
			// Decodes the -(i + 1) result of findInsertIndex back to the overlapping slot; when
			// the range is simply inserted, null is returned.
			int overlappingIndex = -(insertionIndex + 1);
			overlappingRange = (EmuRange)
				this.elementAt (overlappingIndex);
			super.setElementAt (rangeIn, overlappingIndex);
		}
		else {
			super.insertElementAt (rangeIn, insertionIndex);
		}
		return overlappingRange;
	}
	
	public boolean addIfNoOverlap (EmuRange rangeIn) {
		int insertionIndex = this.findInsertIndex (rangeIn);
		// On any overlap the vector is left unchanged.
		if (insertionIndex < 0) return false;
		super.insertElementAt (rangeIn, insertionIndex);
		return true;
	}
	
	public EmuRange rangeAt (int rangeIndex) {
		return (EmuRange) super.elementAt (rangeIndex);
	}
	
//########################################################
//###                              (EmuRangeVector)
//###                               findInsertIndex
//########################################################
	private int findInsertIndex (EmuRange rangeIn) {
		//finds the appropriate position in the vector for
		//	insertion of the given range, if it overlaps
		//	no other range
		//returns negative index-1 for the first range
		//	which would overlap
		int rangeIndex;
		// Each range covers start through start + length inclusive, so ranges that merely touch
		// count as overlapping. With one range {10, 5}: {16, 2} gives 1 (append), {0, 9} gives 0,
		// {0, 10} gives -1.
		for (rangeIndex = 0;  rangeIndex < this.size ();  rangeIndex++) {
			EmuRange currentRange = this.rangeAt (rangeIndex);
			if (rangeIn.start <=
				currentRange.start + currentRange.length)
			{
				if (currentRange.start >
					rangeIn.start + rangeIn.length) {
					return rangeIndex;
				}
				else { // ranges overlap -- don't create new one
					return -(rangeIndex + 1);
				}
			}
		}
		// No stored range reaches the new start, so append at the end, or at 0 when the vector is
		// empty.
		return rangeIndex;
	}
}
