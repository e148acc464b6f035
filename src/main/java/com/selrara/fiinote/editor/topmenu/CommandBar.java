/*
 * Drives the editor's floating command bar. The first show call inflates the bar from a ViewStub.
 * Each show variant then fills the title and up to four buttons, sizes them, places the bar, makes
 * it visible and refreshes a FiiNote's top menu. The fields mode, shown, goBackListener and
 * lastChangeTime are shared by every show and hide path: they decide which later hide call may
 * close the bar and whether show plays its pop-in animation. ensureViews must run before any view
 * field is touched, while hide, getMenuId and getBarHeight check barView for null and do nothing
 * before the first show.
 */
package com.selrara.fiinote.editor.topmenu;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.category.DrawableSpan;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.FiiNoteBase;
import com.selrara.fiinote.editor.FiiNoteViewer;
import com.selrara.fiinote.layout.ViewInflater;

/**
 * Floating bar with a title and up to four buttons, inflated lazily from a stub. mode tells
 * callers which command owns the bar, and shown marks bars that hide() may close.
 */
public final class CommandBar
{
    /**
     * Title background that show applies when highlight is true; NORMAL_SPAN is applied otherwise.
     * Each is one shared static instance, reused on every title it colors.
     */
    public static final BackgroundColorSpan HIGHLIGHT_SPAN = new BackgroundColorSpan(-6785);
    public static final BackgroundColorSpan NORMAL_SPAN = new BackgroundColorSpan(-256855888);
    /**
     * Applied to okLabel and to each plain-text ok label that show wraps in a new builder.
     */
    public static final BackgroundColorSpan OK_SPAN = new BackgroundColorSpan(-256855888);
    /**
     * Same role for cancel labels: applied to cancelLabel and to plain cancel texts that show
     * wraps.
     */
    private static final BackgroundColorSpan CANCEL_SPAN = new BackgroundColorSpan(-256855888);
    /**
     * Used only on goBackLabel.
     */
    private static final BackgroundColorSpan GO_BACK_SPAN = new BackgroundColorSpan(-256855888);
    /**
     * Like the other view fields, null until ensureViews runs on the first show call.
     */
    public TextView title;
    public TextView okButton;
    public TextView cancelButton;
    public TextView button4;
    public TextView button5;
    /**
     * Set true by showText, by showThreeButtons and showFourButtons only for mode 0, and by show
     * to whatever the caller passes; hide() acts only while it is set.
     */
    public boolean shown;
    /**
     * Reset to 0 by hide and hideAll; getMenuId reports it only while the bar is visible.
     */
    public int mode;
    private ViewGroup barView;
    private final FiiNoteBase activity;
    /**
     * Set by show when the ok or cancel text it receives is this very goBackLabel object, compared
     * by identity and not by text. triggerCommand calls it with a null View. showText,
     * showThreeButtons, showFourButtons and a full rebuild in show clear it.
     */
    private View.OnClickListener goBackListener;
    /**
     * To make a button act as go-back, callers must pass this exact instance to show; a separate
     * builder with the same text is treated as an ordinary label.
     */
    public SpannableStringBuilder goBackLabel;
    /**
     * Default label that show uses when showOk is true but okText is null; cancelLabel plays the
     * same part for cancel.
     */
    public SpannableStringBuilder okLabel;
    public SpannableStringBuilder cancelLabel;
    public SpannableStringBuilder copyCutLabel;
    public SpannableStringBuilder cropLabel;
    public SpannableStringBuilder selectModeBar;
    /**
     * Milliseconds of the last replacement or hide of the bar. show skips its pop-in animation
     * unless more than 2000 ms have passed since then.
     */
    private long lastChangeTime = 0;

    /**
     * Builds every label once per bar from the activity's strings and drawables. No view is
     * touched here, since the views are inflated only on the first show.
     */
    public CommandBar(FiiNoteBase context)
    {
        this.activity = context;
        goBackLabel = new SpannableStringBuilder(context.getString(R.string.goback));
        // SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of the label is not
        // colored.
        goBackLabel.setSpan(GO_BACK_SPAN, 0, goBackLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        okLabel = new SpannableStringBuilder(context.getString(android.R.string.ok));
        okLabel.setSpan(OK_SPAN, 0, okLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancelLabel = new SpannableStringBuilder(context.getString(android.R.string.cancel));
        cancelLabel.setSpan(CANCEL_SPAN, 0, cancelLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Four characters: a space, two object-replacement characters and a space. The copy icon
        // covers index 1, the cut icon covers index 2, and the background span from 0 to 4 covers
        // all four, padding included.
        copyCutLabel = new FiiSpannableStringBuilder(" \ufffc\ufffc ");
        copyCutLabel.setSpan(new DrawableSpan(context.getResources().getDrawable(R.drawable.copy_w), 5, 0, -256855888), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyCutLabel.setSpan(new DrawableSpan(context.getResources().getDrawable(R.drawable.cut_w), 0, 0, -256855888), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyCutLabel.setSpan(new BackgroundColorSpan(-256855888), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Three characters; the crop icon covers index 1 and the background span from 0 to 3
        // covers the icon and both spaces.
        cropLabel = new FiiSpannableStringBuilder(" \ufffc ");
        cropLabel.setSpan(new DrawableSpan(context.getResources().getDrawable(R.drawable.crop_w), 0, 0, -13388830), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cropLabel.setSpan(new BackgroundColorSpan(-13388830), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The selection bar's tool button: the menu icon on the button background.
        selectModeBar = new FiiSpannableStringBuilder(" \ufffc ");
        selectModeBar.setSpan(new DrawableSpan(context.getResources().getDrawable(R.drawable.menu_w), 0, 0, -256855888), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        selectModeBar.setSpan(new BackgroundColorSpan(-256855888), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Gives 0 for a FiiNote whose toolbar is GONE; that check comes first. Any other activity that
     * is not a FiiNoteViewer gets 62dp, and a viewer gets 47dp. At density 2 that is 124 px or 94
     * px.
     */
    private float getTopOffset()
    {
        if (this.activity instanceof FiiNote && ((FiiNote) this.activity).topMenuController.toolbar.getVisibility() == View.GONE)
        {
            return 0.0f;
        }
        if (!(this.activity instanceof FiiNoteViewer))
        {
            return (62.0f) * AppSettings.density;
        }
        return (47.0f) * AppSettings.density;
    }

    /**
     * Inflates only once. Before the first show barView is null, which hide, getMenuId
     * and getBarHeight check for.
     */
    private void ensureViews()
    {
        if (this.barView != null)
        {
            return;
        }
        // The stub is looked up only on this first call. An Android ViewStub leaves its parent
        // once inflated, so a later lookup would find nothing; the null check above keeps this
        // from running twice.
        ViewInflater.inflate((ViewStub) this.activity.findViewById(R.id.cmd_bar_stub), R.layout.cmd_bar);

        // These lookups search the whole activity, not just the bar, so these ids must not occur
        // elsewhere in its layout or the wrong view could be found.
        this.barView = (ViewGroup) this.activity.findViewById(R.id.cmd_bar);
        this.title = (TextView) this.activity.findViewById(R.id.cmd_txt);
        this.okButton = (TextView) this.activity.findViewById(R.id.cmd_ok_txt);
        this.cancelButton = (TextView) this.activity.findViewById(R.id.cmd_cancel_txt);
        this.button4 = (TextView) this.activity.findViewById(R.id.cmd_btn_4);
        this.button5 = (TextView) this.activity.findViewById(R.id.cmd_btn_5);
    }

    /**
     * Returns -1 both before the first show and after any hide, because hide leaves the bar
     * INVISIBLE rather than VISIBLE.
     */
    public final int getMenuId()
    {
        if (this.barView != null && this.barView.getVisibility() == View.VISIBLE)
        {
            return this.mode;
        }
        return -1;
    }

    /**
     * With a go-back listener registered, its onClick runs with a null View, so that listener must
     * not read the view. Otherwise this behaves like hide(targetMode) and closes the bar only if
     * its mode matches.
     */
    public final void triggerCommand(int targetMode)
    {
        if (this.goBackListener != null)
        {
            this.goBackListener.onClick(null);
        }
        else
        {
            hide(targetMode);
        }
    }

    /**
     * Title-only bar in mode 0 with shown set, so hide() can close it. A negative y puts the
     * bar at the default 13dp, 36dp; otherwise y is measured below getTopOffset().
     */
    public final void showText(CharSequence text, View.OnClickListener listener, float x, float y)
    {
        ensureViews();
        // Stamping the time when a visible bar is replaced keeps show from replaying its
        // pop-in animation for two seconds.
        if (this.barView.getVisibility() == View.VISIBLE)
        {
            this.lastChangeTime = System.currentTimeMillis();
        }
        // Restores the single-line title, since show may have set it to multi-line through its
        // singleLine argument.
        this.title.setSingleLine(true);
        // With no go-back listener, triggerCommand falls back to hide until show registers one
        // again.
        this.goBackListener = null;
        this.shown = true;
        this.mode = 0;
        this.okButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);
        this.button4.setVisibility(View.GONE);
        this.button5.setVisibility(View.GONE);

        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.title.getLayoutParams();
        // No buttons sit to the right of the title here. This margin must be reset because earlier
        // button variants set it to the width of their buttons.
        titleParams.rightMargin = 0;
        this.title.setLayoutParams(titleParams);
        this.title.setText(text);
        this.title.setClickable(true);
        this.title.setOnClickListener(listener);

        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) this.barView.getLayoutParams();
        // x is used as raw pixels. y is added to getTopOffset(): at density 2 on a FiiNoteViewer,
        // y 10 gives topMargin 94 + 10 = 104.
        if (y >= 0.0f)
        {
            frameParams.leftMargin = (int) x;
            frameParams.topMargin = (int) (getTopOffset() + y);
        }
        else
        {
            frameParams.leftMargin = (int) ((13.0f) * AppSettings.density);
            frameParams.topMargin = (int) ((36.0f) * AppSettings.density);
        }
        this.barView.setLayoutParams(frameParams);
        // Unlike show, this variant starts no pop-in animation.
        this.barView.setVisibility(View.VISIBLE);

        // topMenu is reached through the FiiNote cast, so other activities skip this refresh.
        if (this.activity instanceof FiiNote)
        {
            ((FiiNote) this.activity).topMenu.refresh();
        }
    }

    /**
     * Delegates with mode 14 and no fourth button, so shown stays false and only hide(14) or
     * hideAll closes the bar. The cancel button is hidden when cancelListener is null.
     */
    public final void showWithOkCancel(CharSequence title, View.OnClickListener titleListener,
                                       CharSequence okText, View.OnClickListener okListener,
                                       CharSequence cancelText, View.OnClickListener cancelListener,
                                       float x, float y)
    {
        showThreeButtons(title, titleListener, okText, okListener, cancelText, cancelListener, null, null, x, y, 14);
    }

    /**
     * shown is set only for mode 0, so bars in any other mode close only through hide with
     * that mode.
     */
    public final void showThreeButtons(CharSequence title, View.OnClickListener titleListener,
                                       CharSequence okText, View.OnClickListener okListener,
                                       CharSequence cancelText, View.OnClickListener cancelListener,
                                       CharSequence button4Text, View.OnClickListener button4Listener,
                                       float x, float y, int targetMode)
    {
        ensureViews();
        if (this.barView.getVisibility() == View.VISIBLE)
        {
            this.lastChangeTime = System.currentTimeMillis();
        }
        // Base button width of 44dp, which is 88 px at density 2.
        float buttonWidth = (44.0f) * AppSettings.density;
        this.title.setSingleLine(true);
        this.goBackListener = null;
        this.shown = (targetMode == 0);
        this.mode = targetMode;

        // The ok button is always shown here and takes the listener as given; there is no fallback
        // to defaultClickListener as in show.
        this.okButton.setText(okText);
        this.okButton.setOnClickListener(okListener);
        this.okButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams okParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
        okParams.width = (int) buttonWidth;
        this.okButton.setLayoutParams(okParams);

        // A null listener hides the cancel button and ignores cancelText.
        if (cancelListener == null)
        {
            this.cancelButton.setVisibility(View.GONE);
        }
        else
        {
            this.cancelButton.setText(cancelText);
            this.cancelButton.setOnClickListener(cancelListener);
            this.cancelButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams();
            // Labels longer than four characters get two base widths, others 1.51. At density 2,
            // "Cancel" gives 176 px and "No" gives 132 px after the cast truncates 132.88.
            cancelParams.width = (int) (cancelText.length() > 4 ? 2.0f * buttonWidth : 1.51f * buttonWidth);
            this.cancelButton.setLayoutParams(cancelParams);
        }

        if (button4Listener == null)
        {
            this.button4.setVisibility(View.GONE);
        }
        else
        {
            this.button4.setText(button4Text);
            this.button4.setOnClickListener(button4Listener);
            this.button4.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams btn4Params = (RelativeLayout.LayoutParams) this.button4.getLayoutParams();
            // Same rule with one base width for short labels: at density 2, a three-letter label
            // gets 88 px and a six-letter one 176 px.
            btn4Params.width = (int) (button4Text.length() > 4 ? 2.0f * buttonWidth : buttonWidth);
            this.button4.setLayoutParams(btn4Params);
        }
        // The fifth button belongs only to showFourButtons.
        this.button5.setVisibility(View.GONE);

        // This amount goes to the title's right margin and, negated, to the ok button's left
        // margin, so the two stay in step. It is always two base widths here, 176 px at density 2,
        // and both must be changed together.
        int totalButtonWidth = (int) (buttonWidth + buttonWidth);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.title.getLayoutParams();
        titleParams.rightMargin = totalButtonWidth;
        this.title.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams offsetParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
        offsetParams.leftMargin = -totalButtonWidth;
        this.okButton.setLayoutParams(offsetParams);

        this.title.setText(title);
        this.title.setClickable(true);
        this.title.setOnClickListener(titleListener);

        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) this.barView.getLayoutParams();
        if (y >= 0.0f)
        {
            frameParams.leftMargin = (int) x;
            frameParams.topMargin = (int) (getTopOffset() + y);
        }
        else
        {
            frameParams.leftMargin = (int) ((13.0f) * AppSettings.density);
            frameParams.topMargin = (int) ((36.0f) * AppSettings.density);
        }
        this.barView.setLayoutParams(frameParams);
        this.barView.setVisibility(View.VISIBLE);

        if (this.activity instanceof FiiNote)
        {
            ((FiiNote) this.activity).topMenu.refresh();
        }
    }

    /**
     * Shows all four buttons at one base width each, with no null checks on their texts or
     * listeners. Four base widths, 352 px at density 2, are reserved right of the title and
     * matched by the ok button's negative left margin. Like showThreeButtons, it sets shown only
     * for mode 0 and uses x and y the same way.
     */
    public final void showFourButtons(CharSequence title, View.OnClickListener titleListener,
                                      CharSequence okText, View.OnClickListener okListener,
                                      CharSequence cancelText, View.OnClickListener cancelListener,
                                      CharSequence button4Text, View.OnClickListener button4Listener,
                                      CharSequence button5Text, View.OnClickListener button5Listener,
                                      float x, float y, int targetMode)
    {
        ensureViews();
        if (this.barView.getVisibility() == View.VISIBLE)
        {
            this.lastChangeTime = System.currentTimeMillis();
        }
        float buttonWidth = (44.0f) * AppSettings.density;
        this.title.setSingleLine(true);
        this.goBackListener = null;
        this.shown = (targetMode == 0);
        this.mode = targetMode;

        this.okButton.setText(okText);
        this.okButton.setOnClickListener(okListener);
        this.okButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams okParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
        okParams.width = (int) buttonWidth;
        this.okButton.setLayoutParams(okParams);

        this.cancelButton.setText(cancelText);
        this.cancelButton.setOnClickListener(cancelListener);
        this.cancelButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams();
        cancelParams.width = (int) buttonWidth;
        this.cancelButton.setLayoutParams(cancelParams);

        this.button4.setText(button4Text);
        this.button4.setOnClickListener(button4Listener);
        this.button4.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams btn4Params = (RelativeLayout.LayoutParams) this.button4.getLayoutParams();
        btn4Params.width = (int) buttonWidth;
        this.button4.setLayoutParams(btn4Params);

        this.button5.setText(button5Text);
        this.button5.setOnClickListener(button5Listener);
        this.button5.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams btn5Params = (RelativeLayout.LayoutParams) this.button5.getLayoutParams();
        btn5Params.width = (int) buttonWidth;
        this.button5.setLayoutParams(btn5Params);

        int totalButtonWidth = (int) (buttonWidth + buttonWidth + buttonWidth + buttonWidth);
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.title.getLayoutParams();
        titleParams.rightMargin = totalButtonWidth;
        this.title.setLayoutParams(titleParams);

        RelativeLayout.LayoutParams offsetParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
        offsetParams.leftMargin = -totalButtonWidth;
        this.okButton.setLayoutParams(offsetParams);

        this.title.setText(title);
        this.title.setClickable(true);
        this.title.setOnClickListener(titleListener);

        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) this.barView.getLayoutParams();
        if (y >= 0.0f)
        {
            frameParams.leftMargin = (int) x;
            frameParams.topMargin = (int) (getTopOffset() + y);
        }
        else
        {
            frameParams.leftMargin = (int) ((13.0f) * AppSettings.density);
            frameParams.topMargin = (int) ((36.0f) * AppSettings.density);
        }
        this.barView.setLayoutParams(frameParams);
        this.barView.setVisibility(View.VISIBLE);

        if (this.activity instanceof FiiNote)
        {
            ((FiiNote) this.activity).topMenu.refresh();
        }
    }

    /**
     * The full-featured variant. It always places the bar at 13dp, 36dp, sizes ok and cancel to
     * their measured text, takes shown from the caller, and is the only variant that can register
     * the go-back listener or play the pop-in animation.
     */
    public final void show(CharSequence title, CharSequence okText, View.OnClickListener okListener,
                                  CharSequence cancelText, View.OnClickListener cancelListener,
                                  View.OnClickListener titleListener,
                                  boolean showOk, boolean showCancel, boolean shown, int targetMode, boolean highlight, boolean singleLine)
    {
        this.ensureViews();
        // Buttons 4 and 5 are hidden even on the title-only path below.
        this.button4.setVisibility(View.GONE);
        this.button5.setVisibility(View.GONE);
        // Stamped before the animation check further down, so replacing a bar that is still
        // visible never animates.
        if (this.barView.getVisibility() == View.VISIBLE)
        {
            this.lastChangeTime = System.currentTimeMillis();
        }
        float buttonWidth = (44.0f) * AppSettings.density;
        // A full rebuild happens for mode 0, for a change of mode, or while the current mode is
        // 10. Re-showing the same other mode, for example 14 while in 14, only swaps the title
        // text and its span. Buttons, listeners, position, shown and goBackListener are then kept.
        if (targetMode == 0 || this.mode != targetMode || this.mode == 10)
        {
            this.title.setSingleLine(singleLine);
            this.goBackListener = null;
            float okWidth = buttonWidth;
            if (showOk)
            {
                SpannableStringBuilder okLabelText;
                // A null okText selects the shared okLabel instance.
                if (okText == null)
                {
                    okLabelText = this.okLabel;
                }
                else
                {
                    // A SpannableStringBuilder is shown as is, keeping the caller's own spans.
                    // Only the goBackLabel instance registers goBackListener.
                    if (okText instanceof SpannableStringBuilder)
                    {
                        okLabelText = (SpannableStringBuilder) okText;
                        if (okLabelText == this.goBackLabel)
                        {
                            this.goBackListener = okListener;
                        }
                    }
                    else
                    {
                        // Any other CharSequence is wrapped in a new builder colored with OK_SPAN.
                        okLabelText = new SpannableStringBuilder(okText);
                        okLabelText.setSpan(OK_SPAN, 0, okLabelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                this.okButton.setText(okLabelText);
                // Without a listener the button falls back to the shared defaultClickListener.
                if (okListener != null)
                {
                    this.okButton.setOnClickListener(okListener);
                }
                else
                {
                    this.okButton.setOnClickListener(this.defaultClickListener);
                }
                this.okButton.setVisibility(View.VISIBLE);
                // Width is the measured text plus 6dp, at least one base width and at most a third
                // of the shorter screen side. At density 2, a 120 px label gives 132 px; on a
                // screen whose short side is 1080, a 500 px label is capped at 360 px.
                okWidth = Math.min(Math.max(this.okButton.getPaint().measureText(okLabelText.toString()) + (6.0f) * AppSettings.density, buttonWidth), Math.min(AppSettings.screenWidth, AppSettings.screenHeight) / 3);
                RelativeLayout.LayoutParams okParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
                okParams.width = (int) okWidth;
                this.okButton.setLayoutParams(okParams);
            }
            else
            {
                this.okButton.setVisibility(View.GONE);
            }
            // A hidden button still counts one base width in totalOffset below.
            float cancelWidth = buttonWidth;
            if (showCancel)
            {
                SpannableStringBuilder cancelLabelText;
                if (cancelText == null)
                {
                    cancelLabelText = this.cancelLabel;
                }
                else
                {
                    if (cancelText instanceof SpannableStringBuilder)
                    {
                        cancelLabelText = (SpannableStringBuilder) cancelText;
                        // Checked after the ok branch, so if both buttons carry goBackLabel, the
                        // cancel listener wins.
                        if (cancelLabelText == this.goBackLabel)
                        {
                            this.goBackListener = cancelListener;
                        }
                    }
                    else
                    {
                        cancelLabelText = new SpannableStringBuilder(cancelText);
                        cancelLabelText.setSpan(CANCEL_SPAN, 0, cancelLabelText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                this.cancelButton.setText(cancelLabelText);
                if (cancelListener != null)
                {
                    this.cancelButton.setOnClickListener(cancelListener);
                }
                else
                {
                    this.cancelButton.setOnClickListener(this.defaultClickListener);
                }
                this.cancelButton.setVisibility(View.VISIBLE);
                cancelWidth = Math.min(Math.max(this.cancelButton.getPaint().measureText(cancelLabelText.toString()) + (6.0f) * AppSettings.density, buttonWidth), Math.min(AppSettings.screenWidth, AppSettings.screenHeight) / 3);
                RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) this.cancelButton.getLayoutParams();
                cancelParams.width = (int) cancelWidth;
                this.cancelButton.setLayoutParams(cancelParams);
            }
            else
            {
                this.cancelButton.setVisibility(View.GONE);
            }
            // Example at density 2: ok 132 px plus cancel 88 px gives 220, so the title reserves
            // 220 px and the ok button shifts by -220.
            int totalOffset = (int) (cancelWidth + okWidth);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) this.title.getLayoutParams();
            titleParams.rightMargin = totalOffset;
            this.title.setLayoutParams(titleParams);
            RelativeLayout.LayoutParams offsetParams = (RelativeLayout.LayoutParams) this.okButton.getLayoutParams();
            offsetParams.leftMargin = -totalOffset;
            this.okButton.setLayoutParams(offsetParams);
            SpannableStringBuilder titleText;
            // A SpannableStringBuilder title is not copied, so the caller's own builder receives
            // the span set next.
            if (title instanceof SpannableStringBuilder)
            {
                titleText = (SpannableStringBuilder) title;
            }
            else
            {
                titleText = new SpannableStringBuilder(title);
            }
            titleText.setSpan(highlight ? HIGHLIGHT_SPAN : NORMAL_SPAN, 0, titleText.length(), 65569);
            this.title.setText(titleText);
            // A null listener makes the title unclickable instead of clearing its previous
            // listener.
            if (titleListener != null)
            {
                this.title.setClickable(true);
                this.title.setOnClickListener(titleListener);
            }
            else
            {
                this.title.setClickable(false);
            }
            this.shown = shown;
            this.mode = targetMode;
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) this.barView.getLayoutParams();
            // Unlike the other variants, show takes no position and always uses the default spot.
            frameParams.leftMargin = (int) ((13.0f) * AppSettings.density);
            frameParams.topMargin = (int) ((36.0f) * AppSettings.density);
            this.barView.setLayoutParams(frameParams);
            this.barView.setVisibility(View.VISIBLE);
            // If the layout ellipsizes the title as a marquee, it scrolls only while selected.
            this.title.setSelected(true);
            // For example, hide at time t then show at t + 1500 ms gives no animation, while show
            // at t + 2500 ms pops in.
            if (System.currentTimeMillis() - this.lastChangeTime > 2000L)
            {
                // Scales both axes from 0 to 1 around the bar's center; pivot type 1 is
                // Animation.RELATIVE_TO_SELF with pivots at 0.5, and the animation lasts 250 ms.
                Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.5f, 1, 0.5f);
                animation.setDuration(250L);
                this.barView.startAnimation(animation);
            }
            if (this.activity instanceof FiiNote)
            {
                ((FiiNote) this.activity).topMenu.refresh();
            }
        }
        else
        {
            // Title-only update for a bar that stays in the same mode; the highlight span is still
            // applied.
            SpannableStringBuilder titleText;
            if (title instanceof SpannableStringBuilder)
            {
                titleText = (SpannableStringBuilder) title;
            }
            else
            {
                titleText = new SpannableStringBuilder(title);
            }
            titleText.setSpan(highlight ? HIGHLIGHT_SPAN : NORMAL_SPAN, 0, titleText.length(), 65569);
            this.title.setText(titleText);
        }
    }

    /**
     * Needs both shown and mode 0, since it delegates to hide(0). A bar shown by show with shown
     * true but a non-zero mode is left open.
     */
    public final void hide()
    {
        if (this.shown)
        {
            hide(0);
        }
    }

    /**
     * Returns true only when it actually hid the bar; a different mode or a bar never inflated
     * gives false.
     */
    public final boolean hide(int targetMode)
    {
        if (this.barView != null && this.mode == targetMode)
        {
            // While the activity is zooming, a mode 0 bar stays up and false is returned; bars of
            // other modes close anyway.
            if (!this.activity.zooming || targetMode != 0)
            {
                this.lastChangeTime = System.currentTimeMillis();
                // Uses INVISIBLE rather than GONE. The time stamp above keeps an immediate reshow
                // from animating, and getMenuId and getBarHeight now report no bar.
                this.barView.setVisibility(View.INVISIBLE);
                this.mode = 0;
                this.shown = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Closes only when the go-back label is in use, and only through hide(), which needs mode 0
     * with shown set.
     */
    public final void dismissIfListener()
    {
        if (this.goBackListener != null)
        {
            hide();
        }
    }

    /**
     * Hides the bar whatever command owns it, even while zooming.
     */
    public final void hideAll()
    {
        if (this.barView != null && this.barView.getVisibility() == View.VISIBLE)
        {
            this.lastChangeTime = System.currentTimeMillis();
            this.barView.setVisibility(View.INVISIBLE);
            this.mode = 0;
            this.shown = false;
        }
    }

    /**
     * Lays the visible bar out again, after the screen or the toolbar above it changed.
     */
    public final void refresh()
    {
        if (this.barView != null && this.barView.getVisibility() == View.VISIBLE)
        {
            this.barView.requestLayout();
            this.barView.invalidate();
        }
    }

    /**
     * Right after the first show, before a layout pass has measured the bar, the measured height
     * can still be 0.
     */
    public final int getBarHeight()
    {
        if (this.barView != null && this.barView.getVisibility() == View.VISIBLE)
        {
            return this.barView.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * Created during construction with this bar as argument. show uses it for ok or cancel
     * whenever no listener is given.
     */
    public View.OnClickListener defaultClickListener = new CommandBarClickListener(this);
}
