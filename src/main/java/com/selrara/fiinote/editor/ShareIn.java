package com.selrara.fiinote.editor;

import android.app.Activity;

public class ShareIn extends Activity {
}
