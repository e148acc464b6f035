/*
 * Works out in the background what a share or view Intent carries, then acts on it on the UI
 * thread. The result follows a three-way rule: null means nothing usable was found, an empty
 * string means owner.files has been set, and any other string is text to send. onPostExecute
 * closes the screen on null or on text that is too large; otherwise it opens PcSendDialog.
 */
package com.selrara.fiinote.editor;

import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.dlg.BackgroundTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

//处理Intent携带的附件内容
final class IntentContentTask
        implements BackgroundTask {

    final Send2PC owner;
    final String action;
    final android.content.Intent intent;
    final ArrayList items;

    IntentContentTask(Send2PC owner, String action, android.content.Intent intent, ArrayList items) {
        this.owner = owner;
        this.action = action;
        this.intent = intent;
        this.items = items;
    }

    //过滤附件文件
    private String resolveContent() {
        android.net.Uri uri;
        String contentToSend;

        //通过Intent.ACTION_SEND或VIEW打开
        if (android.content.Intent.ACTION_SEND.equals(action) || android.content.Intent.ACTION_VIEW.equals(action)) {

            if (android.content.Intent.ACTION_VIEW.equals(action)) {
                uri = intent.getData();
            } else uri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);

            // Each action tries its own source first and then the other as a fallback; for
            // example, a VIEW Intent with no data URI falls back to EXTRA_STREAM.
            if (uri == null) {

                if (android.content.Intent.ACTION_VIEW.equals(action)) {
                    uri = intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                } else uri = intent.getData();
            }

            File f = owner.getFileByUri(uri);
            // When no file can be resolved, the text extras are used instead.
            if (f == null) {

                CharSequence c1 = null;
                CharSequence c2 = null;

                // An exception while reading the extras leaves both values null, which is then
                // treated as nothing to send.
                try {
                    c1 = intent.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT);
                    c2 = intent.getCharSequenceExtra(android.content.Intent.EXTRA_SUBJECT);
                } catch (Exception e) {
                    ;
                }

                if (c1 == null && c2 == null)
                    contentToSend = null;
                else {
                    // The subject comes first and is trimmed, then the text follows after a CRLF.
                    // For example, subject " Hi " and text "body" give "Hi\r\nbody".
                    StringBuilder sb = new StringBuilder();

                    if (c2 != null)
                        sb.append(c2.toString().trim());

                    if (c1 != null && c1.length() > 0) {
                        if (sb.length() > 0)
                            sb.append("\r\n");
                        sb.append(c1);
                    }

                    // A blank subject with empty text gives null rather than "", so it is not
                    // mistaken for the file case.
                    contentToSend = sb.length() > 0 ? sb.toString() : null;
                }
            } else {
                owner.files = new File[]{f};
                // An empty string signals that files were set, which keeps this case apart from
                // null (failure).
                contentToSend = "";
            }

        } else {
            //根据URL列表获取其中的文件
            LinkedList<File> list = new LinkedList<>();

            if (items != null) {
                for (Object i : items) {
                    // Each item is cast to Uri. Items that don't resolve to a file are skipped,
                    // and if none resolve the result is null.
                    File f = owner.getFileByUri((android.net.Uri) i);
                    if (f != null)
                        list.add(f);
                }
            }

            if (list.isEmpty())
                contentToSend = null;
            else {
                owner.files = list.toArray(new File[0]);
                contentToSend = "";
            }
        }
        return contentToSend;
    }

    @Override
    public final Object doInBackground() {
        return resolveContent();
    }

    @Override
    public final void onPostExecute(Object result) {
        String contentToSend = (String) result;

        if (contentToSend == null) {
            Toast.makeText(owner, R.string.prompt_nofilepermission, Toast.LENGTH_LONG).show();
            owner.finish();
            return;
        }

        // Only text is size-checked, and the limit is in UTF-8 bytes, so a multibyte character
        // counts more than once toward 374326.
        if (contentToSend.length() > 0) {
            try {
                if (contentToSend.getBytes("UTF-8").length > 374326) {
                    Toast.makeText(owner, "You can not send more than 374326 bytes at once!", Toast.LENGTH_LONG).show();
                    owner.finish();
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                ;
            }

            // owner.text is set only for text; the file case relies on owner.files, set in the
            // background.
            owner.text = contentToSend;
        }
        PcSendDialog.start(owner);
    }
}
