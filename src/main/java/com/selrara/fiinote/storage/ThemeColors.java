package com.selrara.fiinote.storage;

public class ThemeColors {
}
