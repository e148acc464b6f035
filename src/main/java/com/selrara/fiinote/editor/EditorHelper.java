package com.selrara.fiinote.editor;

public final class EditorHelper {
}
