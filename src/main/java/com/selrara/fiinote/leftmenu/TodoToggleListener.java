package com.selrara.fiinote.leftmenu;

import android.view.View;

final class TodoToggleListener implements View.OnClickListener {
    final SearchPanel owner;

    TodoToggleListener(SearchPanel panel) {
        this.owner = panel;
    }

    @Override
    public final void onClick(View view) {
        // Goes through setTodoChecked so the dependent controls are enabled or disabled too.
        boolean checked = !this.owner.todoBox.isSelected();
        this.owner.setTodoChecked(checked);
    }
}
