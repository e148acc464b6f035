/*
 * Draws a strip of mode labels (keyboard, handwrite, paint, and a calc label) in the editor's top
 * menu and turns touch x positions into pressed zones. In mode 0 or before a mode is known, it
 * draws three equal thirds, but only in the wide layout. In other modes it draws either three 83dp
 * zones after a centering offset (fancy menu) or one 63dp label for the current mode with that
 * offset on both sides. canPress records pressedZone, setPressed stores the press and redraws, and
 * drawing shades the pressed zone. The label paints are static, so every instance shares the text
 * size that fitTextSize picks, and setTypeface reruns it.
 */
package com.selrara.fiinote.editor.topmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.ViewModeUtils;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;

public  class ScrollButtons extends View implements TouchFilter
{
    	 /**
    	  * Shared by all instances and created by the first constructor; fitTextSize sets its size
    	  * and setTypeface sets its typeface.
    	  */
    	 public static Paint textPaint;
		    private Typeface typeface;
		   	/**
		   	 * Filled by fitTextSize; onDraw takes ascent and descent from it to place the label
		   	 * baseline.
		   	 */
		   	public static Paint.FontMetrics fontMetrics=new Paint.FontMetrics();
		   	private boolean pressed;
		   	/**
		   	 * 0 means the whole strip, 1 keyboard, 2 handwrite, 3 draw, as set by canPress.
		   	 */
		   	private int pressedZone;
		   	/**
		   	 * onDraw stops copying the activity's mode while this is true, except while its own
		   	 * copy is still -1.
		   	 */
		   	public boolean locked;
		   	/**
		   	 * Local copies of the activity's current and pending modes, refreshed in onDraw;
		   	 * canPress refuses touches while currentMode is -1.
		   	 */
		   	private int currentMode=-1;
		   	private int secondaryMode=-1;
		    private Drawable micIcon;
		    /**
		     * Used only for the single-label (non-fancy) layout and created lazily in onDraw.
		     */
		    public static Paint labelPaint;
		    public static Paint.FontMetrics labelMetrics=new Paint.FontMetrics();
		    private final FiiNote activity;
			public ScrollButtons(Context _c,AttributeSet attrs) {
					super(_c,attrs);
					// The view must be inflated with a FiiNote context; any other context throws
					// ClassCastException here.
					activity=(FiiNote)_c;
					// mutate() gives this view its own drawable state, so the red color filter set
					// in drawButton does not tint other users of the same resource.
					micIcon = activity.getResources().getDrawable(R.drawable.mic_w).getConstantState().newDrawable().mutate();
        	            if (textPaint==null)
        	            {
        	            	textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        	            	textPaint.setTextAlign(Paint.Align.CENTER);
        	            }
        	            setDrawingCacheEnabled(false);
        	            setClickable(true);
        	     }

        	     @Override
        	       public PointerIcon onResolvePointerIcon(MotionEvent me, int pointerIndex) {
        	         	  return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_ARROW);
        	       }
		    private int computeOffset(boolean isFancy)
	          {
		    	// With vertical room, an extra 45dp is counted as part of the content being
		    	// centered.
		    	int textWidth = MenuScrollView.computeContentWidth(isFancy,activity.topMenuController.hasVerticalRoom);
	    		final int panelWidth=(int) (isFancy?249*AppSettings.density:63*AppSettings.density);
	    		int contentWidth=textWidth;
	    		if (activity.topMenuController.hasVerticalRoom)
	    			contentWidth=(int)(contentWidth+45*AppSettings.density);
	    		// Centers the content in the space left of screenWidth, minus 18dp. With density 1,
	    		// screenWidth 400, a non-fancy panel (63), content 100 and no extra button:
	    		// (400-24-63-100)/2-18 = 88.5, truncated to 88.
	    		int offset=(int) ((AppSettings.screenWidth-24*AppSettings.density-panelWidth-contentWidth)/2-(18*AppSettings.density));
				// Clamped so a narrow screen gives no margin rather than a negative one.
				if (offset<0) 
					offset=0;
				return offset;
	          }
			  /**
			   * Tries sizes 19 down to 14 and keeps the first at which all three labels fit in
			   * 62dp; fitsTextSize leaves that size on textPaint, and 13 is the fallback. If
			   * handwrite plus "+" measures 70px at 19 but 61px at 18 (density 1), the size stays
			   * at 18.
			   */
			  public static void fitTextSize(Context context)
	          {
	          	float maxWidth=62*AppSettings.density;
	          	 String k=context.getString(R.string.keyboard)+"+";
	          	 String hw=context.getString(R.string.handwrite)+"+";
	          	 String paint=context.getString(R.string.paint);
	          	if (fitsTextSize(maxWidth,19,k,hw,paint))
	          		;
	          	else if (fitsTextSize(maxWidth,18,k,hw,paint))
	          		;
	          	else if (fitsTextSize(maxWidth,17,k,hw,paint))
	          		;
	          	else if (fitsTextSize(maxWidth,16,k,hw,paint))
	          		;
	          	else if (fitsTextSize(maxWidth,15,k,hw,paint))
	          		;
	          	else if (fitsTextSize(maxWidth,14,k,hw,paint))
	          		;
	          	else
	          		textPaint.setTextSize((13)*AppSettings.density);
	          	// Metrics must be taken after the final size, or the baselines in onDraw would use
	          	// a stale size.
	          	textPaint.getFontMetrics(fontMetrics);
	          }
			  /**
			   * Shades left..right over the full height when this button or the whole strip (zone
			   * 0) is pressed. When active while the content helper is showing, it puts a red 13dp
			   * mic icon before the text and centres the pair. With density 1, centerX 100 and a
			   * 50px label, the icon starts at x=68.5, truncated to 68, and the text centre moves
			   * to 106.5.
			   */
			  private void drawButton(Canvas canvas,int button,float baseLineTop,float left,float right,float centerX,float centerY,boolean active,boolean momentary)
	          {
	          	if (pressed&&(pressedZone==0||button==pressedZone))
	          	{
	          		ThemeColors.fillPaint.setColor(activity.getResources().getColor(R.color.button_pressed));
	    			canvas.drawRect(left,0,right,getHeight(), ThemeColors.fillPaint);
	          	}
	          	
	          	// Button 1 is keyboard, 5 calc, 2 handwrite; any other number shows paint.
	          	String text=activity.getString(button==1?R.string.keyboard:button==5?R.string.calc:button==2?R.string.handwrite:  R.string.paint);
	    		if (momentary&&(button==1||button==2))
	    			text+="+";
	    		if (active&&activity.contentHelper.isShowing())
	    		{
	    			float textWidth = textPaint.measureText(text);
	    			micIcon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
	    			float iconWidth=13* AppSettings.density;
	      			float x=centerX-(textWidth+iconWidth)/2;
	      			if (x<0)
	      				x=0;
	      			micIcon.setBounds((int)x,(int)(centerY-iconWidth/2+AppSettings.density),(int)(x+iconWidth+0.5f),(int)(iconWidth/2+centerY+AppSettings.density));
	      			micIcon.draw(canvas);
	      			centerX+=iconWidth/2;
	    		}
	    		canvas.drawText(text,centerX,baseLineTop, textPaint);
	          }
			  // True when all three labels fit into maxWidth at the given text size
			  private static boolean fitsTextSize(float maxWidth,int size,String k,String hw,String paint)
	          {
	          	// The size is set as a side effect, so the size that passes remains on textPaint.
	          	textPaint.setTextSize(size*AppSettings.density);
	          	AppSettings.load(null);
	          	// A label exactly as wide as maxWidth still counts as fitting.
	          	return !(textPaint.measureText(hw)>maxWidth)&&!(textPaint.measureText(k)>maxWidth)&&!(textPaint.measureText(paint)>maxWidth);
	          }
	          public final int getPressedZone()
	          {
	        	  return pressedZone;
	          }
	          public final void setTypeface(Typeface _typeface)
	          {
	        	 // A new typeface (or the light sans-serif fallback for null) changes label
	        	 // widths, so the size is fitted again before redrawing.
	        	 if (_typeface!=typeface)
	        	 {
	        		 typeface=_typeface;
	        		 textPaint.setTypeface(typeface==null?Typeface.create("sans-serif-light",Typeface.NORMAL):typeface);
	        		 fitTextSize(activity);
	        		 invalidate();
	        	 }
	        	 else if(typeface==null&&textPaint.getTypeface()==null)
       			 {
	        		 // Reached when null is passed while the paint has no typeface yet, as on a
	        		 // first call with null, since typeface starts as null.
	        		 textPaint.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
	        		 fitTextSize(activity);
	        		 invalidate();
	        	}
	          }
			/**
			 * In mode 0, zones start at x=0 and only the wide layout accepts presses. In non-fancy
			 * modes any x inside the measured strip counts as zone 0. In fancy modes three 83dp
			 * zones start at the offset: with density 2 and offset 40, x=250 falls in 206..372 and
			 * gives zone 2.
			 */
			@Override
			public final boolean canPress(MotionEvent e) {
				if (activity.currentMode==-1||currentMode==-1)
					return false;
				float xr=e.getX();
				if (currentMode==0)
				{
					final boolean wholeButton=activity.topMenuController.wideLayout;
					if (!wholeButton)
					{
						pressedZone=0;
						return false;
					}
					final float zoneWidth=83* AppSettings.density;
				    if (xr>=0&&xr<zoneWidth)// keyboard
				    	pressedZone=1;
					else if (xr>=zoneWidth&&xr<2*zoneWidth) // handwrite
						pressedZone=2;
					else if (xr>=2*zoneWidth&&xr<3*zoneWidth) // draw
						pressedZone=3;
					else
						return false;
					return true;
				}
				else
				{
					final boolean fancy=activity.fancyMenu;
					if (!fancy)
					{
						pressedZone=0;
						float offset = computeOffset(activity.fancyMenu);
						return xr>=0&&xr<offset+offset+63* AppSettings.density;
					}
					AppSettings.load(null);
					int zoneWidth=(int)(83* AppSettings.density);
					float offset = computeOffset(activity.fancyMenu);
					 if (xr>=offset&&xr<zoneWidth+offset)// keyboard
					    	pressedZone=1;
						else if (xr>=zoneWidth+offset&&xr<zoneWidth+offset+zoneWidth) // handwrite
							pressedZone=2;
						else if (xr>=zoneWidth+offset+zoneWidth&&xr<zoneWidth+(offset+zoneWidth+zoneWidth)) // draw
							pressedZone=3;
						else
							return false;
					return true;
				}
			}
			public boolean isPressed() { return pressed;}
			// Outside mode 0 the strip is as wide as its label or zones and their offsets, leaving the rest to the tools.
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				// Width is the 249dp or 63dp panel plus the centering offset on each side; the
				// height measured by super is kept.
				if (activity.currentMode!=0&&activity.currentMode!=-1)
					setMeasuredDimension((int)((activity.fancyMenu?249:63)* AppSettings.density)+2*computeOffset(activity.fancyMenu), getMeasuredHeight());
			}
			 
            @Override
            public void onDraw(Canvas canvas)
            {
            	
 				final boolean phone=!activity.isTablet;
                final int paddingTop = getPaddingTop();
                final int paddingBottom = getPaddingBottom();
                // Centres the text box vertically inside the padding; ascent is negative, so
                // height 48, ascent -14 and descent 4 give (48-4+14)/2 = 29.
                final float baseLineTop=(getHeight() + paddingTop - paddingBottom - fontMetrics.descent - fontMetrics.ascent)/2;
                final float centerY=(getHeight() + paddingTop - paddingBottom)/2;
                // && binds tighter than ||, so the modes are copied when unlocked with a known
                // activity mode, or whenever the local copy is still -1.
                if (!locked&&activity.currentMode!=-1||currentMode==-1) {currentMode=activity.currentMode;secondaryMode=activity.pendingMode;}
                if (currentMode==0||currentMode==-1)
                {
                	if (activity.topMenuController.wideLayout)
                	{
                		ScrollButtons.textPaint.setColor(ThemeColors.textColor);
                		
                		 // getWidth()/3 is integer division before widening, so a 250px view gives
                		 // thirds of 83.
                		 float thirdWidth=getWidth()/3;
    	        		// No label is active here; on phones the keyboard and handwrite labels get
    	        		// a trailing "+".
    	        		drawButton(canvas,1,baseLineTop,0,thirdWidth,thirdWidth/2,centerY,false,phone);
    	        		drawButton(canvas,2,baseLineTop,thirdWidth,thirdWidth+thirdWidth,thirdWidth+(thirdWidth/2),centerY,false,phone);
    	        		drawButton(canvas,3,baseLineTop,thirdWidth+thirdWidth,thirdWidth+thirdWidth+thirdWidth,thirdWidth+thirdWidth+(thirdWidth/2),centerY,false,phone);
                	}
                }
                else
                {
					 int offset = computeOffset(activity.fancyMenu);
                	if (activity.fancyMenu)
              		{
              			 AppSettings.load(null);
              			int zoneWidth=(int)(83* AppSettings.density);
              			boolean active=false;
              	        // && binds tighter than ||: keyboard modes and mode 4 always mark this
              	        // label active, and mode 5 does so on tablets or when the pending mode is
              	        // a keyboard mode or 3. Active labels use the fixed grey 0x80808080.
              	        active=ViewModeUtils.isKeyboardMode(currentMode)||currentMode==4||currentMode==5&&(!phone||ViewModeUtils.isKeyboardMode(secondaryMode)||secondaryMode==3);
  	        			 ScrollButtons.textPaint.setColor(  active? 0x80808080:ThemeColors.textColor);
  	        			drawButton(canvas,1,baseLineTop,offset,offset+zoneWidth,offset+zoneWidth/2,centerY,active,phone);
      					active=currentMode==2||currentMode==4||currentMode==5&&(!phone||secondaryMode==2||secondaryMode==3);
       	         		   ScrollButtons.textPaint.setColor(active ? 0x80808080:ThemeColors.textColor);
  	        			drawButton(canvas,2,baseLineTop,offset+zoneWidth,offset+zoneWidth+zoneWidth,offset+zoneWidth+zoneWidth/2,centerY,active,phone);
      					active=currentMode==3||currentMode==4||currentMode==5&&(!phone||secondaryMode==3);
       	         		   ScrollButtons.textPaint.setColor(active ? 0x80808080:ThemeColors.textColor);
      	        			drawButton(canvas,3,baseLineTop,offset+zoneWidth+zoneWidth,offset+zoneWidth+zoneWidth+zoneWidth,offset+zoneWidth+zoneWidth+zoneWidth/2,centerY,active,phone);
              		}
                	else
                	{
                		 boolean active=false;
                		 boolean showPlus=false;
	               		if (labelPaint==null)
                		{
	               			labelMetrics=new Paint.FontMetrics();
                			labelPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
                			 // Created once at the size fitTextSize chose for the mode labels.
                			 labelPaint.setTextSize(textPaint.getTextSize());
                			labelPaint.getFontMetrics(labelMetrics);
                			labelPaint.setTextAlign(Paint.Align.CENTER);
                		}
                		// Decides if the single label is grey: mode 4, or mode 5 on tablets or
                		// with pending mode 3.
                		active=currentMode==4||currentMode==5&&(!phone||secondaryMode==3);
                		labelPaint.setColor(active?0x80808080:   ThemeColors.textColor);
                		showPlus=phone;
                		 final float baseLineTop2=(getHeight() + paddingTop - paddingBottom - labelMetrics.descent - labelMetrics.ascent)/2;
                		// Modes 4 and 5 show the pending mode's label; keyboard modes map to 1, 2
                		// stays 2, 7 maps to calc (5) and any other mode to paint (3).
                		int currentMode2=currentMode!=4&&currentMode!=5?currentMode:secondaryMode;
                		currentMode2=ViewModeUtils.isKeyboardMode(currentMode2)?1:currentMode2==2?2:currentMode2==7?5 :3;
                		 // The press shade spans the whole measured strip, offsets included.
                		 if (pressed&&(pressedZone==0||currentMode2==pressedZone))
            	          	{
            	          		ThemeColors.fillPaint.setColor(activity.getResources().getColor(R.color.button_pressed));
            	    			canvas.drawRect(0,0,63* AppSettings.density+(offset+offset),getHeight(), ThemeColors.fillPaint);
            	          	}
            	          	
                		 String text=activity.getString(currentMode2==1?R.string.keyboard:currentMode2==5?R.string.calc:currentMode2==2?R.string.handwrite:  R.string.paint);
                		 if (showPlus&&(currentMode2==1||currentMode2==2))
                			 text+="+";
                		 // Centred in the 63dp panel that follows the left offset.
                		 canvas.drawText(text,offset+63* AppSettings.density/2,baseLineTop2,labelPaint);
                	}
                				
            	}
            }

            /**
             * Redraws so the press shade appears or clears; isPressed reads this same flag back.
             */
            @Override
            public void setPressed(boolean _pressed)
            {
            	pressed=_pressed;
            	invalidate();
            }
	}
