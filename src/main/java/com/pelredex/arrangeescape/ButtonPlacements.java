package com.pelredex.arrangeescape;

import game.core.Level;
import game.core.Piece;
import game.core.Rail;
import java.util.ArrayList;

/**
 * Holds copies of the placed pieces together with their indices in the
 * level.
 */
public final class ButtonPlacements {

	public ArrayList entries, placedIndices, addedIndices;
	public Rail cursor;
	public int toPieceIndex, fromPieceIndex;

	/**
	 * Initialize the ArrayList entries.
	 */
	public ButtonPlacements() {
		this.entries = new ArrayList();
		this.placedIndices = new ArrayList();
		this.addedIndices = new ArrayList();
	}

	/**
	 * Records a copy of the given piece unless its index in the level has
	 * already been recorded.
	 * 
	 * @param toPlace
	 * @param level
	 */
	public final void addPlacement(Piece toPlace, Level level) {
		// indexOf gives -1 for a piece not in the level. All such pieces share that one index, so
		// only the first of them is kept.
		int index = level.pieces.indexOf(toPlace);
		/* skip pieces whose index was already recorded */
		for (int i = 0; i < placedIndices.size(); i++) {
			if (placedIndices.get(i).equals(index)) {
				return;
			}
		}
		// entries and placedIndices grow together, so entry i belongs to level index
		// placedIndices.get(i). The stored entry is a new Piece object, not the level's own
		// instance.
		placedIndices.add(level.pieces.indexOf(toPlace));
		entries.add(new Piece(toPlace));
	}
}
