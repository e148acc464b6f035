/*
 * MediaPlayer error callback for the editor screen: it shows the restore-error toast and stops
 * playback through owner.stop().
 */
package com.selrara.fiinote.editor;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.selrara.fiinote.R;

final class MediaErrorListener
        implements MediaPlayer.OnErrorListener {

    final EditorScreen owner;

    MediaErrorListener(EditorScreen owner) {
        this.owner = owner;
    }

    //播放出错时提示错误并停止
    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        owner.context.showToast(owner.context.getString(R.string.prompt_restore_err), Toast.LENGTH_SHORT);
        owner.stop();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }

}
