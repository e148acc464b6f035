/*
 * Fills the emoticon grid from SMILES with an ArrayAdapter, one smile_item per string, and wires
 * taps to insert. Because the adapter is built from the same array, a grid position is always a
 * valid index into SMILES.
 */
package com.selrara.fiinote.leftmenu;

import android.widget.GridView;
import android.widget.ArrayAdapter;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;

/**
 * Binds the emoticon panel (nest_menu_smile_layout): a grid of emoticons; a tap types one at the
 * cursor.
 */
public final class SmileMenu {
	/**
	 * Each entry is one emoticon held as a whole Java string. Most take a surrogate pair and a few
	 * are single characters, so insertion uses the full string rather than single chars.
	 */
	static final String[] SMILES = { "\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06", "\uD83D\uDE05",
			"\uD83D\uDE02", "\uD83D\uDE42", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE07", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE0B",
			"\uD83D\uDE1B", "\uD83D\uDE1C", "\uD83E\uDD14", "\uD83D\uDE10", "\uD83D\uDE11", "\uD83D\uDE36", "\uD83D\uDE0F", "\uD83D\uDE12",
			"\uD83D\uDE44", "\uD83D\uDE2C", "\uD83D\uDE0C", "\uD83D\uDE14", "\uD83D\uDE2A", "\uD83D\uDE34", "\uD83D\uDE37", "\uD83D\uDE0E",
			"\uD83D\uDE15", "\uD83D\uDE1F", "\uD83D\uDE2E", "\uD83D\uDE32", "\uD83D\uDE33", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE31",
			"\uD83D\uDE21", "\uD83D\uDE20", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764", "\u2B50",
			"\u2600", "\u2601", "\u2614", "\u2615", "\uD83C\uDF89", "\uD83C\uDF81" };
	final FiiNote note;

	public SmileMenu(FiiNote note) {
		this.note = note;
		GridView grid = (GridView) note.findViewById(R.id.smile_grid);
		grid.setAdapter(new ArrayAdapter<String>(note, R.layout.smile_item, SMILES));
		grid.setOnItemClickListener(new SmileClickListener(this));
	}

	final void insert(int position) {
		// The emoticon string is inserted at the cursor through the editor's cursor helper, with
		// the flags false and true.
		note.editor.cursorHelper.insertText(SMILES[position], false, true);
	}
}
