package com.selrara.fiinote.editor.core.write.erase;

import android.content.Context;

import com.selrara.fiinote.widgets.ActionRecorder;
import com.selrara.fiinote.widgets.Callback;
import com.selrara.fiinote.wxapi.WriteArea;

/**
 * The undo history of the write area: each stroke written and each erase (the strokes one
 * erase gesture took) is a step; undo and redo flip those strokes and scroll back to where the
 * step happened.
 */
public final class EraseCallback extends ActionRecorder {
	private final WriteArea area;

	/** A written stroke. */
	private final class WriteStep extends Callback {
		final int scrollX, stroke;

		WriteStep(final int scrollX, final int stroke) {
			super(1);
			this.scrollX = scrollX;
			this.stroke = stroke;
		}

		@Override
		protected void execute(final Context context) {
			area.restoreViewport(scrollX, stroke, 1);
		}

		@Override
		protected boolean executeWith(final Context context, final Callback callback) {
			area.restoreViewport(scrollX, stroke, 1);
			return true;
		}
	}

	/** The strokes one erase gesture took. */
	private final class EraseStep extends Callback {
		final int eraseId;
		int[] strokes = new int[8];
		int count;
		boolean open = true;

		EraseStep(final int eraseId) {
			super(2);
			this.eraseId = eraseId;
		}

		@Override
		protected void execute(final Context context) {
			area.restoreViewportFromArray(eraseId, strokes, count);
		}

		@Override
		protected boolean executeWith(final Context context, final Callback callback) {
			area.restoreViewportFromArray(eraseId, strokes, count);
			return true;
		}
	}

	public EraseCallback(final Context context, final WriteArea area) {
		super(context);
		this.area = area;
	}

	private void record(final Callback step) {
		history.removeFrom(current == null ? history.head : current.next);
		history.append(step);
		current = step;
		refreshUi(true);
	}

	/** Records the stroke with that index, written at the scroll offset. */
	public final void addStroke(final int scrollOffset, final int index) {
		if (current instanceof EraseStep)
			((EraseStep) current).open = false;
		record(new WriteStep(scrollOffset, index));
	}

	/** Called by StrokeRenderer.eraseStrokes once for each stroke an erase takes. */
	public final void onErase(final int eraseId, final int stroke, final int strokeCount) {
		EraseStep step = current instanceof EraseStep && ((EraseStep) current).open && ((EraseStep) current).eraseId == eraseId
				? (EraseStep) current : null;
		if (step == null) {
			if (current instanceof EraseStep)
				((EraseStep) current).open = false;
			step = new EraseStep(eraseId);
			record(step);
		}
		if (step.count == step.strokes.length)
			step.strokes = java.util.Arrays.copyOf(step.strokes, step.count * 2);
		step.strokes[step.count++] = stroke;
	}

	@Override
	protected void refreshUi(final boolean undoVisible) {
		area.invalidate();
	}
}
