/*
 * Builds and drives the left-menu search panel. Its modes include plain search (mode 0), link
 * editing (modes 1 and 3) and tag insertion (mode 4). The constructor fills the input from an
 * existing link, a focus text or the editor selection, wires each filter box to a toggle listener,
 * and chooses the buttons by mode. The filter setters keep the filters consistent by enabling and
 * disabling the other controls, and buildResult turns the checked boxes or typed text into a
 * search key. The shared handled flag lets a button listener or SearchResultListener act on the
 * result, but not both.
 */
package com.selrara.fiinote.leftmenu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.InstantAutoComplete;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.dlg.LockDialog;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.layout.SelectableArrayAdapter;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.ShortcutStore;
import com.selrara.fiinote.storage.model.FolderEntry;
import com.selrara.fiinote.text.LinkInfo;
import com.selrara.fiinote.widgets.ViewUtils;

import java.util.LinkedHashSet;

public final class SearchPanel {
    InstantAutoComplete input;
    /**
     * True once the result has been used or must be ignored. SearchResultListener.intercept acts
     * only while it is false, and sets it itself.
     */
    boolean handled;
    final Activity activity;
    final View todoBox, doneBox, orBox, bookmarkBox;
    private final View todoText, doneText, orText, bookmarkText;
    private final TextView title;
    /**
     * Caller-given mode. It chooses the title, the hint, the second button and how buildResult
     * normalizes typed text.
     */
    private int mode;
    private ArticleTypeViewGroup articleTypeGroup;
    /**
     * The link being edited, or null. When its data is set, that data is read as an existing
     * search key string.
     */
    final LinkInfo linkInfo;
    /**
     * Text part of an existing link key whose code is 0 or 8, and null otherwise. Mode 3 uses it
     * for the go-to button and its check against the current book.
     */
    String linkText;

    public SearchPanel(Activity activity, View view, int mode, LinkInfo linkInfo, int from, int to, CharSequence focus) {
        this.activity = activity;
        this.linkInfo = linkInfo;
        this.mode = mode;
        linkText = null;
        title = activity.findViewById(R.id.title);
        // Mode 0 hides the title. Modes 3 and 4 show the tag title, and every other mode shows the
        // link title.
        if (mode == 0) {
            title.setVisibility(View.GONE);
        } else if (mode == 3 || mode == 4) {
            title.setText(R.string.tag);
        } else {
            title.setText(R.string.link2search);
        }
        input = activity.findViewById(R.id.text);
        input.showOnFocus = true;
        if (mode == 4) {
            input.setHint(R.string.travel);
        } else {
            input.setHint(null);
        }
        // The suggestion adapter is attached only when recent searches exist. A threshold of 1
        // lets suggestions appear after one typed character.
        final String[] searches = AppSettings.load(this.activity).recentSearches;
        if (searches != null && searches.length > 0) {
            final SelectableArrayAdapter adapter = new SelectableArrayAdapter(input.getContext(), R.layout.auto_list_item, searches);
            input.setAdapter(adapter);
            input.setThreshold(1);
        }
        todoBox = activity.findViewById(R.id.todo);
        todoText = activity.findViewById(R.id.todo_txt);
        doneBox = activity.findViewById(R.id.done);
        doneText = activity.findViewById(R.id.done_txt);
        orBox = activity.findViewById(R.id.or);
        orText = activity.findViewById(R.id.or_txt);
        bookmarkBox = activity.findViewById(R.id.bookmark);
        bookmarkText = activity.findViewById(R.id.bookmark_txt);
        // An existing link key preloads the panel: parseCode gives the kind of key, and the boxes
        // or the text are set to match it.
        if (linkInfo != null && linkInfo.linkData != null) {
            final String query = ((String) linkInfo.linkData).trim();
            int code = SearchHelper.parseCode(query);
            // Codes 0 and 8 carry text, and code 8 also checks OR. If stripPrefix returns null,
            // the input stays empty.
            if (code == 0 || code == 8) {
                final String value = SearchHelper.stripPrefix(code, query);
                if (value != null) {
                    linkText = value;
                    input.setText(value);
                    if (code == 8) {
                        this.setOrChecked(true);
                    }
                }
            } else if (code == 4) {
                this.setBookmarkChecked(true);
            } else {
                if ((code & 2) == 2) {
                    this.setTodoChecked(true);
                }
                if ((code & 1) == 1) {
                    this.setDoneChecked(true);
                }
            }
        }
        articleTypeGroup = activity.findViewById(R.id.article_type_view);
        // The article type view receives this panel and the merged tag list from loadTagList.
        articleTypeGroup.bind(this, loadTagList());
        // Each box shares one listener with its label, so tapping either one flips the same
        // filter.
        final TodoToggleListener listenerTodo = new TodoToggleListener(this);
        todoBox.setOnClickListener(listenerTodo);
        todoText.setOnClickListener(listenerTodo);
        final DoneToggleListener listenerDone = new DoneToggleListener(this);
        doneBox.setOnClickListener(listenerDone);
        doneText.setOnClickListener(listenerDone);
        final BookmarkToggleListener listenerBookmark = new BookmarkToggleListener(this);
        bookmarkBox.setOnClickListener(listenerBookmark);
        bookmarkText.setOnClickListener(listenerBookmark);
        final OrToggleListener listenerOr = new OrToggleListener(this);
        orBox.setOnClickListener(listenerOr);
        orText.setOnClickListener(listenerOr);
        // A given focus text takes precedence over the editor selection. The regex class turns
        // each object-replacement character, vertical bar and whitespace character into a space
        // before trimming.
        if (focus != null) {
            this.input.setText(focus.toString().replaceAll("[\ufffc|\\s]", " ").trim());
        } else if (mode == 0 && this.activity instanceof FiiNote) {
            final EditText edit = ((FiiNote) this.activity).getEditText();
            if (edit != null) {
                int fi = edit.getSelectionStart();
                int se = edit.getSelectionEnd();
                // Only a non-empty selection is used; the start is -1 when the field has no
                // selection. Whichever way it was dragged, fi ends up as the larger offset.
                if (fi != -1 && fi != se) {
                    // fi becomes the larger offset, se the smaller one
                    if (fi <= se) {
                        final int temp = se;
                        se = fi;
                        fi = temp;
                    }
                    // Selections of 20 characters or more are ignored. With se 5 and fi 25, 25 <
                    // 25 fails and nothing is copied; with fi 24, the 19 characters are copied.
                    if (fi < se + 20) {
                        final CharSequence txt = TextUtils.substring(edit.getText(), se, fi);
                        input.setText(txt.toString().replaceAll("[\ufffc|\\s]", " ").trim());
                    }
                }
            }
        }
        // The button with id remove is the mode-specific second action. The ok button gets
        // MenuItemClickListener below in every mode.
        final Button btnDetail = activity.findViewById(R.id.remove);
        final Button btnGo = activity.findViewById(R.id.ok);
        if (mode == 0) {
            btnGo.setText(android.R.string.search_go);
            if (this.activity instanceof FiiNote) {
                btnDetail.setVisibility(View.VISIBLE);
                btnDetail.setText(R.string.find_in_page);
                btnDetail.setOnClickListener(new FindInPageListener(this, this.activity));
            }
        } else if (mode == 1) {
            // Mode 1 offers removing the link being edited.
            btnDetail.setVisibility(View.VISIBLE);
            btnDetail.setOnClickListener(new ApplySearchListener(this, this.activity, linkInfo));
        } else if (mode == 4) {
            // Mode 4 hides both the search_g1 and search_g2 groups.
            activity.findViewById(R.id.search_g1).setVisibility(View.GONE);
            activity.findViewById(R.id.search_g2).setVisibility(View.GONE);
        } else if (mode == 3) {
            activity.findViewById(R.id.search_g1).setVisibility(View.GONE);
            // Mode 3 shows the go-to button only in the editor, when there is link text and that
            // tag book is not already open. For example, link text "work" with current book
            // "##notes/work" hides the group.
            if (!(this.activity instanceof FiiNote)
                    || linkText == null
                    || ("##notes/" + linkText).equals(AppSettings.currentBook)) {
                activity.findViewById(R.id.search_g2).setVisibility(View.GONE);
            } else {
                btnDetail.setVisibility(View.VISIBLE);
                // Because linkText is a String, the char is concatenated as text, so "work" fills
                // %s as "#work".
                btnDetail.setText(activity.getString(R.string.prompt_link_goto).replace("%s", '#' + linkText));
                btnDetail.setOnClickListener(new GotoLinkListener(this, this.activity));
            }
        }
        // An empty input gets focus for typing, while preloaded text is selected so that typing
        // replaces it.
        if (input.getText().length() == 0) {
            input.requestFocus();
        } else {
            input.selectAll();
        }
        btnGo.setOnClickListener(new MenuItemClickListener(this, mode, this.activity, focus, from, to));
        activity.findViewById(R.id.cancel).setOnClickListener(new RefreshClickListener(this));
        // The result listener is stored as the view's tag, so code holding the view can run the
        // panel's result. The handled flag keeps that to a single run.
        if (view != null) {
            view.setTag(new SearchResultListener(this, mode, this.activity));
        }
    }

    /**
     * Runs a find in the open page for a search key. Nothing happens for a null key or when no
     * note is current. An encrypted note without a password opens the lock dialog instead of
     * searching.
     */
    public static void openLink(final FiiNote fiiNote, final String text) {
        if (text == null || AppSettings.currentNote == null) {
            return;
        }
        if (AppSettings.currentNote.encrypted && AppSettings.currentNote.password == null) {
            new LockDialog(fiiNote, null, null, false).open();
        } else {
            final int code = SearchHelper.parseCode(text);
            SearchHelper.find(fiiNote, 0, code, SearchHelper.stripPrefix(code, text), 0, false);
        }
    }

    /**
     * A bookmark search uses no text and no other filter, so checking it disables the input and
     * every other box and label. Unchecking enables them all again.
     */
    final void setBookmarkChecked(final boolean b) {
        this.bookmarkBox.setSelected(b);
        this.input.setEnabled(!b);
        ViewUtils.setEnabled(this.orBox, !b);
        ViewUtils.setEnabled(this.orText, !b);
        ViewUtils.setEnabled(this.todoBox, !b);
        ViewUtils.setEnabled(this.todoText, !b);
        ViewUtils.setEnabled(this.doneBox, !b);
        ViewUtils.setEnabled(this.doneText, !b);
    }

    final void setTodoChecked(final boolean b) {
        this.todoBox.setSelected(b);
        this.input.setEnabled(!b && !this.doneBox.isSelected());
        ViewUtils.setEnabled(this.orBox, !b && !this.doneBox.isSelected());
        ViewUtils.setEnabled(this.orText, !b && !this.doneBox.isSelected());
        ViewUtils.setEnabled(this.bookmarkBox, !b && !this.doneBox.isSelected());
        ViewUtils.setEnabled(this.bookmarkText, !b && !this.doneBox.isSelected());
    }

    final void setDoneChecked(final boolean b) {
        this.doneBox.setSelected(b);
        this.input.setEnabled(!b && !this.todoBox.isSelected());
        ViewUtils.setEnabled(this.orBox, !b && !this.todoBox.isSelected());
        ViewUtils.setEnabled(this.orText, !b && !this.todoBox.isSelected());
        ViewUtils.setEnabled(this.bookmarkBox, !b && !this.todoBox.isSelected());
        ViewUtils.setEnabled(this.bookmarkText, !b && !this.todoBox.isSelected());
    }

    // Encodes the checked filters as a search key: "4" for bookmarks, "1" to "3" for done/todo,
    // otherwise the typed text with an "8_" or "0_" prefix (null when the text is empty).
    final String buildResult() {
        final String text;
        if (bookmarkBox.isSelected()) {
            text = "4";
        } else if (todoBox.isSelected() || doneBox.isSelected()) {
            text = todoBox.isSelected() && doneBox.isSelected()
                    ? "3"
                    : (todoBox.isSelected() ? "2" : "1");
        } else {
            final String prefix;
            final String content;
            // OR text is always lower-cased, and so is plain text in mode 0; other modes use
            // ViewUtils.normalize. For example, OR text " Foo " trims to "Foo", becomes "foo" and
            // gives "8_foo".
            final String s = input.getText().toString().trim();
            if (orBox.isSelected()) {
                prefix = "8_";
                content = s.toLowerCase();
            } else {
                prefix = "0_";
                content = (mode != 0) ? ViewUtils.normalize(s) : s.toLowerCase();
            }
            if (content.length() > 0) {
                // Each call with non-empty text passes that text to addRecentSearch as a side
                // effect of building the key.
                AppSettings.addRecentSearch(content);
                text = prefix + content;
            } else {
                text = null;
            }
        }
        return text;
    }

    final void setOrChecked(final boolean b) {
        this.orBox.setSelected(b);
        ViewUtils.setEnabled(this.bookmarkBox, !b);
        ViewUtils.setEnabled(this.bookmarkText, !b);
        ViewUtils.setEnabled(this.todoBox, !b);
        ViewUtils.setEnabled(this.todoText, !b);
        ViewUtils.setEnabled(this.doneBox, !b);
        ViewUtils.setEnabled(this.doneText, !b);
    }

    /**
     * Merges the "$TAG:" lines from the shortcut store with one generated line for each tag book,
     * in that order. The LinkedHashSet drops exact duplicates and keeps first-seen order; for
     * example, a tag book named work adds "$TAG:work$##work".
     */
    private static String[] loadTagList() {
        final String[] lines = ShortcutStore.getInstance().getLines();
        final LinkedHashSet<String> set = new LinkedHashSet<>();
        for (final String line : lines) {
            if (line.startsWith("$TAG:")) {
                set.add(line);
            }
        }
        for (final FolderEntry book : NoteStorage.notesStore().getBooks()) {
            if (book.isTag()) {
                set.add("$TAG:" + book.name + "$##" + book.name);
            }
        }
        return set.toArray(new String[0]);
    }

    /**
     * True for modes 0, 1, 3 and 4, and false for any other mode, such as 2.
     */
    public final boolean acceptsInput() {
        return mode == 1 || mode == 3 || mode == 4 || mode == 0;
    }

    /** A popup action is about to run: the panel's own result must not act as well. */
    static void prepareAction(SearchPanel panel) {
        panel.handled = true;
    }

    /** Inserts the typed words as a tag, as the tag panel does on close. */
    static void runAltAction(SearchPanel panel) {
        // The flag is cleared first, or intercept would skip. Intercept then sets it again, so a
        // later close does not repeat the action. The mode is forced to 4 here whatever the
        // panel's own mode is.
        panel.handled = false;
        new SearchResultListener(panel, 4, panel.activity).intercept(null, false);
    }

    /** Sets the link of the panel's mode from the typed words. */
    static void runEditorAction(SearchPanel panel) {
        panel.handled = false;
        // Same reset as runAltAction, but the action follows the panel's own mode.
        new SearchResultListener(panel, panel.mode, panel.activity).intercept(null, false);
    }

    public final boolean isOrSelected() {
        return orBox.isSelected();
    }

    /**
     * Closes the left menu of whichever host activity type is showing it. Any other activity type
     * is left alone.
     */
    public final void dismiss() {
        if (this.activity instanceof FiiNote) {
            ((FiiNote) this.activity).pageScrollFrame.closeMenu(true);
        } else if (this.activity instanceof BrowserActivity) {
            ((BrowserActivity) this.activity).pageScrollFrame.closeMenu(true);
        } else if (this.activity instanceof CalendarActivity) {
            ((CalendarActivity) this.activity).pageScrollFrame.closeMenu(true);
        }
    }
}
