/*
 * Forwards every click on its view to the static LeftMenuState.handleClick, passing the state it
 * was built with.
 */
package com.selrara.fiinote.leftmenu;

import android.view.View;

final class LeftMenuClickListener implements View.OnClickListener
{
    final LeftMenuState state;

    LeftMenuClickListener(LeftMenuState leftMenuState)
    {
        state = leftMenuState;
    }

    public final void onClick(View v)
    {
        LeftMenuState.handleClick(state);
    }
}
