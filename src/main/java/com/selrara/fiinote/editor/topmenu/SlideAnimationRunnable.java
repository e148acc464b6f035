/*
 * Slides the menu strip sideways over 200 ms and, when the second menu group is visible, slides
 * that group right by its own width. Both slides use an accelerate-decelerate curve. hiding and
 * cancelled are read by SlideAnimationListener when the menu slide ends.
 */
package com.selrara.fiinote.editor.topmenu;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.selrara.fiinote.storage.AppSettings;

final class SlideAnimationRunnable implements Runnable
{
    public boolean hiding;
    public boolean cancelled;
    final TopMenuController owner;

    SlideAnimationRunnable(TopMenuController owner)
    {
        super();
        this.owner = owner;
    }

    public final void run()
    {
        int width = MenuScrollView.computeContentWidth(this.owner.editor.landscape, this.owner.hasVerticalRoom);
        int scrollWidth = (int) (this.owner.editor.landscape ? 249f * AppSettings.density : 63f * AppSettings.density);
        int contentWidth = this.owner.hasVerticalRoom ? (int) (width + AppSettings.density * 45f) : width;
        // The free width left after a 24dp margin, the scroll width and the content width is
        // halved, 18dp is subtracted, and the result is floored at 0. Example at density 2,
        // portrait, width 1080, content 600: (1080 − 48 − 126 − 600) / 2 − 36 = 117.
        int sideMargin = (int) ((AppSettings.screenWidth - 24f * AppSettings.density - scrollWidth - contentWidth) / 2f
                - 18f * AppSettings.density);
        int translateX = sideMargin < 0 ? 0 : sideMargin;

        // The slide distance continues that example: 1080 − 126 − 84 − 117 − 90 = 663 px to the
        // right.
        TranslateAnimation menuTranslateX = new TranslateAnimation(0f,
                AppSettings.screenWidth - scrollWidth - 42f * AppSettings.density - translateX
                - AppSettings.density * 45f, 0f, 0f);
        menuTranslateX.setInterpolator(new AccelerateDecelerateInterpolator());
        menuTranslateX.setDuration(200L);
        this.owner.scrollAnimMenu.startAnimation(menuTranslateX);
        menuTranslateX.setAnimationListener(new SlideAnimationListener(this));
        // This slide has no listener of its own; end-of-slide handling comes only from the menu
        // animation.
        if(this.owner.menuGroup2.getVisibility()==View.VISIBLE) {
            TranslateAnimation actionTranslateY = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f);
            actionTranslateY.setInterpolator(new AccelerateDecelerateInterpolator());
            actionTranslateY.setDuration(200);
            owner.menuGroup2.startAnimation(actionTranslateY);
        }
    }
}
