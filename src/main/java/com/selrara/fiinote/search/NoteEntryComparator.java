package com.selrara.fiinote.search;

import com.selrara.fiinote.storage.NoteEntry;

import java.util.Comparator;

/**
 * Pinned pages by pin order first, then the most recently modified.
 */
final class NoteEntryComparator implements Comparator<NoteEntry> {
	@Override
	public int compare(NoteEntry a, NoteEntry b) {
		if (a.pinOrder != b.pinOrder) {
			if (a.pinOrder == 0)
				return 1;
			if (b.pinOrder == 0)
				return -1;
			return a.pinOrder < b.pinOrder ? -1 : 1;
		}
		return a.modified > b.modified ? -1 : a.modified < b.modified ? 1 : 0;
	}
}
