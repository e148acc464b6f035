/*
 * Shows a guide overlay with a string resource and lets the user pick a text scale before
 * dismissing it. showText calls updateButtons first, which inflates the views from a ViewStub on
 * first use and reloads textScale from the saved dpiScale. It then shows the first character and
 * posts message 1 to GuideHandler after 70 ms, keeping text and visibleChars for that handler. The
 * text-size and OK listeners hold this controller and read or change its textScale, activity and
 * views directly. Both hide methods remove pending message 1.
 */
package com.selrara.fiinote.commonviews;

import static com.selrara.fiinote.storage.AppSettings.densityBase;
import static com.selrara.fiinote.storage.AppSettings.load;
import static com.selrara.fiinote.storage.AppSettings.spScale;

import android.app.Activity;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.layout.ViewInflater;

public final class GuideWindowController {
	/**
	 * Ascending percentages; scaleLabels is indexed in parallel, and its entry 0 stays null until
	 * TextSizeClickListener fills it.
	 */
	static final int[] textScales=new int[]{100,110,115,120,125};
	static final String[] scaleLabels=new String[]{null,"+ 10%","+ 15%","+ 20%","+ 25%"};
	
	
	public GuideWindowController(Activity activity) {
		this.activity=activity;
	}
	Activity activity;
	Handler handler=new GuideHandler(this);
	public ScrollGuideLayout guideLayout;
	TextView guideText;
    View textSizeButton;
    private Button okButton;
	
    public static int computeTextScale(DisplayMetrics dm) {
    	// Example: a 1080 px short side with densityBase 3 gives 100*1080/3/320 = 112.5, cast to
    	// 112; the loop then returns 110.
    	int textScale=(int) (100*Math.min(dm.widthPixels, dm.heightPixels)/densityBase/320f);
    	// The loop stops before index 0, so 100 is the fallback when no larger step fits.
    	for(int i=textScales.length-1;i>0;i--) {
    		if(textScales[i]<=textScale) {
    			return textScales[i];
    		}
    	}
    	return 100;
    }
    static int indexOfScale(int scale) {
    	for(int i=0;i<textScales.length;i++) {
    		if(scale==textScales[i])
    			return i;
    	}
    	// A scale not in the table maps to the last index, so it is treated as 125.
    	return textScales.length-1;
    }
	
	
	
	
	int textScale;
	int visibleChars;
	CharSequence text;
	public final void showText(int text, boolean setScale) {
		final CharSequence s=activity.getString(text);
		 updateButtons(setScale);
		// The resource string must be non-empty, because only its first character is shown at the
		// start.
		visibleChars=1;
		this.text=s;
		guideText.setText(s.subSequence(0, visibleChars));
		handler.sendEmptyMessageDelayed(1, 70);
		// Uses textScale, which updateButtons loaded above. For example, 110 gives
		// 17.6*densityBase/spScale.
		guideText.setTextSize(16f*densityBase*textScale/100f/spScale);
		OkClickListener ok=new OkClickListener(this, setScale);
		okButton.setOnClickListener(ok);
	}
	public final void updateButtons(boolean textScalable) {
		// Reloading here drops any unsaved scale picked during a previous showing.
		textScale=load(activity).dpiScale;
		if(guideLayout==null && guideLayout==null) {
			ViewStub vs=(ViewStub) activity.findViewById(R.id.guide_window_stub);
			ViewInflater.inflate(vs, R.layout.guide_window);
			guideLayout=(ScrollGuideLayout) activity.findViewById(R.id.guide_window);
			guideText=(TextView) activity.findViewById(R.id.guide_text);
			guideText.setMovementMethod(new ScrollingMovementMethod());
			textSizeButton =activity.findViewById(R.id.guide_text_size);
			textSizeButton.setOnClickListener(new TextSizeClickListener(this));
			okButton =(Button) activity.findViewById(R.id.guide_ok);
		}
		if(textScalable) {
			int index=indexOfScale(textScale);
			((Button)textSizeButton).setText(index==0?activity.getString(R.string.text_size):scaleLabels[index]);
			textSizeButton.setVisibility(View.VISIBLE);
			okButton.setText(android.R.string.ok);
		}else {
			textSizeButton.setVisibility(View.INVISIBLE);
			okButton.setText(R.string.i_know);
		}
		guideLayout.show(null, 0xffd8d8d8);
		// Clears the text; showText then puts the first character back.
		guideText.setText("");
	}
	
	public final boolean isShowing() {
		return guideLayout!=null && guideLayout.getVisibility()==View.VISIBLE;
	}
	public final void hideAnimated() {
		if(isShowing()){
			handler.removeMessages(1);
			AnimationSet anim=new AnimationSet(false);
			Animation a=AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
			a.setDuration(800);
		    anim.addAnimation(a);
			// The pivot is the layout centre in pixels, so the window grows to 2x around its
			// middle while it fades.
			Animation s=new ScaleAnimation(1, 2, 1, 2,guideLayout.getWidth()/2, guideLayout.getHeight()/2);
			s.setInterpolator(new AccelerateDecelerateInterpolator());
			s.setDuration(a.getDuration());
		    anim.addAnimation(s);
		    anim.setDuration(a.getDuration());
			guideLayout.startAnimation(anim);
			// Setting this right after starting the animation makes isShowing false at once, while
			// the animation still plays.
			guideLayout.setVisibility(View.INVISIBLE);
			a.setAnimationListener(new HideAnimationListener(this));
		}
	}
	public final void hideImmediately() {
		if(isShowing()){
			handler.removeMessages(1);
			guideLayout.hide(null);
		}
	}
	
}
