/*
 * Declares a separate activity class with all of FiiNoteIME's behaviour unchanged.
 */
package com.selrara.fiinote.wxapi;

public class FiiNoteIMECamera extends FiiNoteIME  {

}
