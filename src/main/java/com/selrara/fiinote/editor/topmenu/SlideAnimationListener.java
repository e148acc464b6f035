package com.selrara.fiinote.editor.topmenu;

import android.view.animation.Animation;

final class SlideAnimationListener implements Animation.AnimationListener
{
    final SlideAnimationRunnable parent;

    SlideAnimationListener(SlideAnimationRunnable parent)
    {
        super();
        this.parent = parent;
    }

    public final void onAnimationEnd(Animation animation)
    {
        // cancelled and hiding are read when the slide ends, so setting cancelled before then
        // suppresses restoreToolbarOf.
        if (!this.parent.cancelled)
        {
            TopMenuController.restoreToolbarOf(this.parent.owner, this.parent.hiding);
        }
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }
}
