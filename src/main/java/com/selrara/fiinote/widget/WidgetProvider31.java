/*
 * A separate provider class that behaves exactly as WidgetProvider, adding nothing.
 */
package com.selrara.fiinote.widget;

public class WidgetProvider31 extends WidgetProvider {
}
