package com.selrara.fiinote.editor;

import android.app.Activity;

public class Send2PC extends Activity {
}
