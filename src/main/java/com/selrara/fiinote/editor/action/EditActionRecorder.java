package com.selrara.fiinote.editor.action;

import android.content.Context;
import android.text.TextUtils;

import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.model.NoteItem;
import com.selrara.fiinote.model.TextBoxState;
import com.selrara.fiinote.model.TextItem;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ActionRecorder;
import com.selrara.fiinote.wxapi.EditorHost;

import java.util.LinkedList;

/**
 * Undo history for the editor. Every record method follows the same pattern. With no current
 * action, the history is cleared and restarted. Otherwise the entries after the current action are
 * dropped, and the change is either merged into the current action or appended as a new one.
 */
public final class EditActionRecorder extends ActionRecorder {

	/**
	 * Milliseconds of the last recorded or merged change. Every merge window (166, 500 or 1500 ms)
	 * is measured from it.
	 */
	private long lastActionTime;
	/**
	 * Span most recently copied out of an edit buffer, updated whenever a text action copies or
	 * prepends text.
	 */
	public FiiSpannableStringBuilder pending;

	public EditActionRecorder(Context host) {
		super(host);
	}

    /**
     * Builds or extends a text undo action. Type 1 can merge with a previous insertion and type 2
     * with a previous removal; any other type always creates a new action. The text in
     * start..cursor is copied from buffer before the action is built, so buffer must still hold
     * it. When start == cursor nothing is copied and the span stays null.
     */
    private void applyTextChange(int type, NoteItem item, int start, int end, FiiSpannableStringBuilder buffer, int cursor, boolean nonPrintable) {
        FiiSpannableStringBuilder span;

        // Case 1: First edit - create initial action
        if (current == null) {
            int textSize = ((EditorHost) host).getCurrentMode();
            span = null;
            if (start != cursor) {
                AppSettings.currentNote.prepare();
                span = SpanUtils.copyRange(buffer, start, cursor, null, null, 0);
                pending = span;
            }
            current = TextAction2.create(type, textSize, item, start, end, span, nonPrintable);
            history.clear();
            history.append(current);
            refreshUi(true);

        } else {
            // Drops the redo branch before merging or appending.
            history.removeFrom(current.next);

            // Case 2: Try to merge with previous text action
            if (type == 1) {
                // Typing merges only within 500 ms, for the same item, while the current action is
                // the same kind and was recorded under the same getCurrentMode() value.
                if (current.kind == type
                        && ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
                        && System.currentTimeMillis() - lastActionTime < 500) {
                    TextReplaceAction prev2 = (TextReplaceAction) current;
                    // Repeated replacement at the same offset merges only if it replaces no more
                    // than the text the action put in, and the newly replaced text begins with the
                    // text already saved, or nothing was saved. The length is
                    // then set to cover just the new insertion.
                    if (item == prev2.document && start == prev2.offset && cursor > start && cursor - start <= prev2.length) {
                        if (prev2.text == null || TextUtils.substring(buffer, start, cursor).startsWith(prev2.text.toString())) {
                            prev2.length = end - start;
                            lastActionTime = System.currentTimeMillis();
                            return;
                        }
                    } else if (item == prev2.document && cursor <= start && start == prev2.offset + prev2.length) {

                        prev2.length += (end - start);
                        lastActionTime = System.currentTimeMillis();
                        return;
                    }
                }
            } else if (type == 2) {
                // Removals use a tighter 166 ms window than typing.
                if (current.kind == type
                        && ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
                        && System.currentTimeMillis() - lastActionTime < 166) {
                    TextAction prev2 = (TextAction) current;
                    // The new removal must end exactly where the saved removal begins. With
                    // prev2.start 20 and 3 saved characters, end must be 17.
                    if (item == prev2.document && end == prev2.start - prev2.text.length()) {
                        // Prepend the newly removed text to the previous removal
                        AppSettings.currentNote.prepare();
                        // Removed text is inserted at index 0 because each merged removal lies
                        // before the text already saved, which keeps it in document order.
                        prev2.text.insert(0, pending = SpanUtils.copyRange(buffer, start, cursor, null, null, 0));
                        lastActionTime = System.currentTimeMillis();
                        return;
                    }
                }
            }

            // Case 3: Create new action
            lastActionTime = System.currentTimeMillis();
            int textSize = ((EditorHost) host).getCurrentMode();
            span = null;
            if (start != cursor) {
                AppSettings.currentNote.prepare();
                span = SpanUtils.copyRange(buffer, start, cursor, null, null, 0);
                pending = span;
            }
            current = TextAction2.create(type, textSize, item, start, end, span, nonPrintable);

            history.append(current);
            refreshUi(true);
        }
    }


	/**
	 * Writes the selected state of each item in the current layer, in list order. flags must be at
	 * least as long as the layer, or an ArrayIndexOutOfBoundsException is thrown. An empty layer
	 * leaves every entry false.
	 */
	private static boolean[] snapshotFlags(boolean[] flags) {
		NoteItem n = (NoteItem) AppSettings.currentNote.layer.head;
		int count = 0;
		while (n != null) {
			flags[count] = n.selected;
			n = (NoteItem) n.next;
			count++;
		}
		return flags;
	}


	/**
	 * Moves within 1500 ms of each other under the same getCurrentMode() value sum into one action.
	 * For example, (3,4) then (2,-1) becomes (5,3).
	 */
	public final void recordPoint(float offsetX, float offsetY) {

		// Case 1: No last action - create initial MoveAction3
		if (current == null) {
			lastActionTime = System.currentTimeMillis();
			current = new MoveAction3(offsetX, offsetY);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous MoveAction3 (same editor type)
			if (current.kind == 12
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 1500) {
				((MoveAction3) current).offsetX += offsetX;
				((MoveAction3) current).offsetY += offsetY;
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new MoveAction3
				lastActionTime = System.currentTimeMillis();
				current = new MoveAction3(offsetX, offsetY);
				history.append(current);
				refreshUi(true);
			}
		}
	}


	/**
	 * Merges only when neither the new call nor the current action has an offset and the pivot
	 * matches by exact float equality. Scales multiply and skews add, so scale 1.5 then 2.0 gives
	 * 3.0. Any offset starts a new action.
	 */
	public final void recordTransform(float scale, float skew, float offsetX, float offsetY, float centerX, float centerY) {

		// Case 1: No last action - create initial MatrixAction
		if (current == null) {
			current = new MatrixAction(scale, skew, offsetX, offsetY, centerX, centerY);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous MatrixAction (no offset, same pivot)
			if (current.kind == 13
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& offsetX == 0 && offsetY == 0
					&& ((MatrixAction) current).offsetX == 0
					&& ((MatrixAction) current).offsetY == 0
					&& ((MatrixAction) current).pivotX == centerX
					&& ((MatrixAction) current).pivotY == centerY
					&& System.currentTimeMillis() - lastActionTime < 1500) {
				((MatrixAction) current).scale *= scale;
				((MatrixAction) current).skew += skew;
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new MatrixAction
				lastActionTime = System.currentTimeMillis();
				current = new MatrixAction(scale, skew, offsetX, offsetY, centerX, centerY);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Counts within 500 ms add up in one DeleteAction. recordItemAdd passes 1.
	 */
	public final void recordCounter(int count) {
		// Case 1: No last action - create first delete action
		if (current == null) {
			current = new DeleteAction(((EditorHost) host).getCurrentMode(), count);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous delete (same editor type)
			if (current.kind == 4
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 500) {
				((DeleteAction) current).count += count;
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new delete action
				lastActionTime = System.currentTimeMillis();
				current = new DeleteAction(((EditorHost) host).getCurrentMode(), count);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	public final void recordInsert(int start, int end, int length, FiiSpannableStringBuilder buffer) {
		onReplace(start, end, length, buffer, false);
	}

    /**
     * In plain mode no item is targeted and the settings are marked dirty. Otherwise a selected
     * item is required and getCurrentMode() must be 5, or nothing is recorded. start + end marks the
     * end of the replaced range and start + length the end of the inserted text.
     */
    public final void onReplace(int start, int end, int length, FiiSpannableStringBuilder buffer, boolean nonPrintable) {
        NoteItem targetItem;

        // Validate editor state
        if (ViewModeUtils.isTextMode(((EditorHost) host).getCurrentMode())) {
            targetItem = null;
            AppSettings.currentNote.changed = true;

        } else {
            targetItem = ((EditorHost) host).getEditor().selection.selectedItem;

            if (targetItem == null || ((EditorHost) host).getCurrentMode() != 5) {
                return;
            }

            AppSettings.currentNote.layer.relayoutPending = true;
        }

        // Dispatch to appropriate text action factory based on edit type
        if (end > 0) {
            // Only a nonzero replaced range with nothing inserted counts as a removal (type 2).
            // Everything else is recorded as an insertion (type 1).
            if (length == 0) {
                applyTextChange(2, targetItem, start, start + end, buffer, start + end, nonPrintable);
            } else {
                applyTextChange(1, targetItem, start, start + length, buffer, start + end, nonPrintable);
            }
        } else {
            applyTextChange(1, targetItem, start, start + length, buffer, start + end, nonPrintable);
        }

        // Show selection popup
        if (host instanceof FiiNote && AppSettings.currentNote != null && AppSettings.currentNote.isSelected()) {
            if (ViewModeUtils.isTextMode(((EditorHost) host).getCurrentMode())) {
                ((FiiNote) host).promptSelectAll();
            }
        }
    }

	/**
	 * Replacements merge with no time limit when the type, start and end all match. A merge only
	 * refreshes the time, so the action keeps the text from the first call.
	 */
	public final void recordReplace(int start, int end, FiiSpannableStringBuilder text) {
		NoteItem item;
		int type = ((EditorHost)host).getCurrentMode();

		// Treat editor types 0 and 6 as type 1
		if (type == 0 || type == 6) {
			type = 1;
		}

		// Validate editor state
		if (ViewModeUtils.isTextMode(type)) {
			item = null;
			AppSettings.currentNote.changed = true;

		} else {
			item = ((EditorHost)host).getEditor().selection.selectedItem;

			if (item == null || type != 5) {
				return;
			}
			
			AppSettings.currentNote.layer.relayoutPending = true;
		}

		((EditorHost)host).getAutoSave().notifyChanged();

		// Case 1: No last action - create first replace action
		if (current == null) {
			current = TextAction2.create(3, type, item, start, end, text, false);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous replace (same selection range)
			if (current.kind == 3
					&& ((EditAction) current).type == type
					&& start == ((SpanAction) current).start
					&& end == ((SpanAction) current).end) {
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new replace action
				lastActionTime = System.currentTimeMillis();
				current = TextAction2.create(3, type, item, start, end, text, false);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Object moves within 1500 ms add up like recordPoint. The merged action keeps the first obj;
	 * the obj of later calls is not compared.
	 */
	public final void recordMove(NoteItem obj, float offsetX, float offsetY) {
		// Case 1: No last action - create initial MoveObjectAction
		if (current == null) {
			current = new MoveObjectAction(obj, offsetX, offsetY);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous MoveObjectAction (same editor type)
			if (current.kind == 14
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 1500) {
				((MoveObjectAction) current).offsetX += offsetX;
				((MoveObjectAction) current).offsetY += offsetY;
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new MoveObjectAction
				lastActionTime = System.currentTimeMillis();
				current = new MoveObjectAction(obj, offsetX, offsetY);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Within 1500 ms each call appends another TransformItem to the same group, so one undo step
	 * covers them all, each with its own object and values.
	 */
	public final void recordShape(NoteItem obj, float scale, float offsetX, float offsetY, float centerX, float centerY) {

		// Case 1: No last action - create first TransformGroupAction
		if (current == null) {
			current = new TransformGroupAction(new TransformItem(obj, scale, offsetX, offsetY, centerX, centerY));
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous TransformGroupAction (same editor type)
			if (current.kind == 23
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 1500) {
				((TransformGroupAction) current).items.add(new TransformItem(obj, scale, offsetX, offsetY, centerX, centerY));
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new TransformGroupAction
				lastActionTime = System.currentTimeMillis();
				current = new TransformGroupAction(new TransformItem(obj, scale, offsetX, offsetY, centerX, centerY));
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Same merge rule as recordTransform, applied to one object. The object passed to later merged
	 * calls is not compared.
	 */
	public final void recordTransform(NoteItem ellipse, float scale, float skew, float offsetX, float offsetY, float centerX, float centerY) {

		// Case 1: No last action - create first ObjectTransformAction
		if (current == null) {
			current = new ObjectTransformAction(ellipse, scale, skew, offsetX, offsetY, centerX, centerY);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous ObjectTransformAction (no offset, same pivot)
			if (current.kind == 15
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& offsetX == 0 && offsetY == 0
					&& ((ObjectTransformAction) current).offsetX == 0
					&& ((ObjectTransformAction) current).offsetY == 0
					&& ((ObjectTransformAction) current).pivotX == centerX
					&& ((ObjectTransformAction) current).pivotY == centerY
					&& System.currentTimeMillis() - lastActionTime < 1500) {
				((ObjectTransformAction) current).scale *= scale;
				((ObjectTransformAction) current).skew += skew;
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new ObjectTransformAction
				current = new ObjectTransformAction(ellipse, scale, skew, offsetX, offsetY, centerX, centerY);
				lastActionTime = System.currentTimeMillis();
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Items styled within 500 ms accumulate in one InsertAction through addItem.
	 */
	public final void recordItemRemove(NoteItem item, int style) {

		// Case 1: No last action - create first InsertAction
		if (current == null) {
			current = new InsertAction(((EditorHost) host).getCurrentMode(), item, style);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous InsertAction (same editor type)
			if (current.kind == 5
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 500) {
				((InsertAction) current).addItem(item, style);
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new InsertAction
				lastActionTime = System.currentTimeMillis();
				current = new InsertAction(((EditorHost) host).getCurrentMode(), item, style);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Bindings recorded within 500 ms accumulate in one BatchAction through addEntry.
	 */
	public final void recordBinding(NoteItem item, ElementChange binding) {

		// Case 1: No last action - create first BatchAction
		if (current == null) {
			current = new BatchAction(host, ((EditorHost) host).getCurrentMode(), item, binding);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous BatchAction (same editor type)
			if (current.kind == 6
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 500) {
				((BatchAction) current).addEntry(host, item, binding);
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new BatchAction
				lastActionTime = System.currentTimeMillis();
				current = new BatchAction(host, ((EditorHost) host).getCurrentMode(), item, binding);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * Never merges: every call is its own undo step.
	 */
	public final void recordAttribute(ElementChange target, int attribute) {

		// Case 1: No last action - create first BatchAction2
		if (current == null) {
			current = new BatchAction2(target, attribute);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new BatchAction2 (no merging)
			current = new BatchAction2(target, attribute);
			history.append(current);
			refreshUi(true);
		}
	}

	/**
	 * Never merges. The current time is still stored, which restarts the window for the next
	 * mergeable change.
	 */
	public final void recordMove(TextItem item, LinkedList<NoteItem> items, float offsetX, float offsetY) {

		// Case 1: No last action - create first MoveAction2
		if (current == null) {
			current = new MoveAction2(((EditorHost) host).getCurrentMode(), offsetX, offsetY, item, items);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new MoveAction2 (no merging)
			lastActionTime = System.currentTimeMillis();
			current = new MoveAction2(((EditorHost) host).getCurrentMode(), offsetX, offsetY, item, items);
			history.append(current);
			refreshUi(true);
		}
	}

	public final void recordMark(TextBoxState state) {

		// Case 1: No last action - create first SwapAction
		if (current == null) {
			current = new SwapAction(((EditorHost) host).getCurrentMode(), state);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new SwapAction (no merging)
			current = new SwapAction(((EditorHost) host).getCurrentMode(), state);
			history.append(current);
			refreshUi(true);
		}
	}

	public final void recordClear(ItemLayer snapshot) {

		// Case 1: No last action - create first RestoreElementsAction
		if (current == null) {
			current = new RestoreElementsAction(((EditorHost) host).getCurrentMode(), snapshot);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new RestoreElementsAction (no merging)
			current = new RestoreElementsAction(((EditorHost) host).getCurrentMode(), snapshot);
			history.append(current);
			refreshUi(true);
		}
	}

	public final void recordFocusFlag(ItemLayer snapshot, boolean respectFlag) {
		// Case 1: No last action - create first IndexRestoreAction
		if (current == null) {
			current = new IndexRestoreAction(((EditorHost) host).getCurrentMode(), snapshot, respectFlag);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new IndexRestoreAction (no merging)
			current = new IndexRestoreAction(((EditorHost) host).getCurrentMode(), snapshot, respectFlag);
			history.append(current);
			refreshUi(true);
		}
	}

	/**
	 * Appends a caller-built action unchanged and makes it current.
	 */
	public final void recordAction(EditAction action) {
		// Case 1: No last action - set first action directly
		if (current == null) {
			current = action;
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always set action directly (no merging)
			current = action;
			history.append(current);
			refreshUi(true);
		}
	}

	/**
	 * Never merges. Each call records its own list of removed elements.
	 */
	public final void recordRemoval(LinkedList<IndexedElement> items) {

		// Case 1: No last action - create first DeleteAction3
		if (current == null) {
			current = new DeleteAction3(((EditorHost) host).getCurrentMode(), items);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new DeleteAction3 (no merging)
			lastActionTime = System.currentTimeMillis();
			current = new DeleteAction3(((EditorHost) host).getCurrentMode(), items);
			history.append(current);
			refreshUi(true);
		}
	}


	/**
	 * Only a FiiNote host is redrawn and has its undo button toggled. Other hosts get no UI
	 * update.
	 */
	@Override
	protected final void refreshUi(boolean undoVisible) {
		if (host instanceof FiiNote) {
			((FiiNote)host).editor.invalidate();

			if (undoVisible) {
				((FiiNote)host).topMenuController.menuGroup.scheduleUndoRedoRefresh();
			} else {
				((FiiNote)host).topMenuController.menuGroup.refreshUndoRedoState();
			}
		}
	}

	/**
	 * Redo is ignored while the soft keyboard is shown.
	 */
	@Override
	public final void redo() {
		if (((EditorHost)host).isSoftKeyboardShown() == false) {
			super.redo();
		}
	}

	/**
	 * A repeat within 500 ms only refreshes the time, so the action keeps the first index and
	 * later ones are not stored.
	 */
	public final void recordTimer(int index) {

		// Case 1: No last action - create first LayerAction
		if (current == null) {
			current = new LayerAction(((EditorHost) host).getCurrentMode(), index);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous LayerAction (same editor type)
			if (current.kind == 16
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& System.currentTimeMillis() - lastActionTime < 500) {
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new LayerAction
				lastActionTime = System.currentTimeMillis();
				current = new LayerAction(((EditorHost) host).getCurrentMode(), index);
				history.append(current);
				refreshUi(true);
			}
		}
	}

	/**
	 * With 0, the elapsed time exceeds every merge window, so the next change always starts a new
	 * action. Actions call this after they run.
	 */
	public final void resetLastTime() {
		lastActionTime = 0;
	}

	/**
	 * Collapses every action after startFrom (or the whole history when startFrom is null) into
	 * one CompositeAction that becomes current. For example, A,B,C,D with startFrom B leaves
	 * A,B,Composite(C,D). Nothing happens when no action follows, and the UI is not refreshed.
	 */
	public final void commit(EditAction startFrom) {
		EditAction first;

		// Case 1: No starting point - start from the beginning of history
		if (startFrom == null) {
			first = (EditAction) history.head;
		} else {
			// Case 2: Start from the action after the given action
			first = (EditAction) startFrom.next;
		}

		// Case 3: No actions to merge
		if (first == null) {
			return;
		}

		// Merge all following actions into one composite action
		CompositeAction action = new CompositeAction(first);
		// The chain is walked before removeFrom detaches it from the history.
		EditAction following = first;
		while ((following = (EditAction) following.next) != null) {
			action.add(following);
		}

		history.removeFrom(first);
		current = action;
		history.append(current);
	}

	/**
	 * Skipped entirely while the soft keyboard is shown. Otherwise any composing text is committed
	 * first. ignoreChanges is false only during super.undo() and is then restored to
	 * its earlier value.
	 */
	@Override
	public final void undo() {
		if (((EditorHost)host).isSoftKeyboardShown() == false) {
			if (((EditorHost) host).getEditor().cursorHelper != null) {
				((EditorHost) host).getEditor().cursorHelper.commitComposing();
			}
			boolean ignoreChanges = false;
			if (host instanceof FiiNote) {
				ignoreChanges = ((FiiNote) host).ignoreChanges;
				((FiiNote) host).ignoreChanges = false;
			}
			super.undo();
			if (host instanceof FiiNote) {
				((FiiNote) host).ignoreChanges = ignoreChanges;
			}
		}
	}

	/**
	 * Snapshots the selected flag of every item. A repeat within 500 ms with the same layer size
	 * only refreshes the time, keeping the first snapshot. A different size starts a new action
	 * because the flags are matched by position.
	 */
	public final void recordSnapshot() {

		// Case 1: No last action - create first ToggleStateAction
		if (current == null) {
			current = new ToggleStateAction(snapshotFlags(new boolean[AppSettings.currentNote.layer.count]));
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Try to merge with previous ToggleStateAction (same layout, same editor type, recent)
			if (current.kind == 11
					&& ((EditAction) current).type == ((EditorHost) host).getCurrentMode()
					&& ((ToggleStateAction) current).flags != null
					&& AppSettings.currentNote.layer.count == ((ToggleStateAction) current).flags.length
					&& System.currentTimeMillis() - lastActionTime < 500) {
				lastActionTime = System.currentTimeMillis();

			} else {
				// Case 3: Create new ToggleStateAction
				lastActionTime = System.currentTimeMillis();
				current = new ToggleStateAction(snapshotFlags(new boolean[AppSettings.currentNote.layer.count]));
				history.append(current);
				refreshUi(true);
			}
		}
	}

	public final void recordItemAdd() {
		recordCounter(1);
	}

	public final void recordFrameChange() {

		// Case 1: No last action - create first MoveAction
		if (current == null) {
			current = new MoveAction(((EditorHost) host).getCurrentMode());
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new MoveAction (no merging)
			current = new MoveAction(((EditorHost) host).getCurrentMode());
			history.append(current);
			refreshUi(true);
		}
	}

	public final void recordReset() {

		// Case 1: No last action - create first ResetAction
		if (current == null) {
			current = new ResetAction(((EditorHost) host).getCurrentMode());
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new ResetAction (no merging)
			current = new ResetAction(((EditorHost) host).getCurrentMode());
			history.append(current);
			refreshUi(true);
		}
	}

	/**
	 * DeleteAction2 captures the currently selected items of the layer when it is constructed.
	 */
	public final void recordErase() {

		// Case 1: No last action - create first DeleteAction2
		if (current == null) {
			current = new DeleteAction2(AppSettings.currentNote.layer);
			history.clear();
			history.append(current);
			refreshUi(true);

		} else {
			history.removeFrom(current.next);

			// Case 2: Always create new DeleteAction2 (no merging)
			current = new DeleteAction2(AppSettings.currentNote.layer);
			history.append(current);
			refreshUi(true);
		}
	}
}
