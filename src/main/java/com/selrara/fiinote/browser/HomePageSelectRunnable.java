/*
 * Runnable that switches the home category pager to page 1 without a scroll animation.
 */
package com.selrara.fiinote.browser;

final class HomePageSelectRunnable implements Runnable {
    final HomeActivity activity;

    HomePageSelectRunnable(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.categoryPager.pager.setCurrentItem(1, false);
    }
}
