/*
 * Draws a circular button holding either a plus sign or one of four icons. It is rotated by a
 * stored angle and shrunk while pressed. onDraw paints a contrasting disc, then a translucent
 * background-colour fill, then the glyph in the set colour. setRotation only records the angle,
 * which onDraw applies itself around the view centre.
 */
package com.selrara.fiinote.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.ThemeColors;
import com.selrara.fiinote.widgets.ViewUtils;

public class RoundButton extends View {

  private CharSequence text;
  private int color;
  /**
   * Grows the view from zero to full size around its centre; duration and interpolator are set in
   * each constructor.
   */
  private Animation pressAnimation = new ScaleAnimation(0, 1.0f, 0, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
      Animation.RELATIVE_TO_SELF, 0.5f);

  /**
   * Read only by onDraw; setRotation stores the angle here instead of handing it to View.
   */
  private float rotationDegrees;
  /**
   * -1 draws a plus; -100 the clock, -101 the mic, -102 the video camera, and any other value the
   * camera drawable.
   */
  private int iconType = -1;

  /**
   * The disc under the fill is white unless the theme ink colour is black, in which case it is
   * black.
   */
  public static void drawCircleBackground(Canvas canvas, float cx, float cy, float radius, int color) {
    ThemeColors.basePaint.setColor(ThemeColors.inkColor != Color.BLACK ? Color.WHITE : Color.BLACK);
    canvas.drawCircle(cx, cy, radius, ThemeColors.basePaint);
    ThemeColors.fillPaint.setColor(color);
    canvas.drawCircle(cx, cy, radius, ThemeColors.fillPaint);
  }

  public RoundButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWillNotDraw(false);
    setDrawingCacheEnabled(false);
    pressAnimation.setDuration(200);
    pressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
  }
  public RoundButton(Context context) {
    super(context);
    setWillNotDraw(false);
    setDrawingCacheEnabled(false);
    pressAnimation.setDuration(200);
    pressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
  }
  static RectF tmpRect = new RectF();

  public final CharSequence getText() {
    return text;
  }
  public final void setColor(int color) {
    this.color = color;
    this.invalidate();
  }
  public final void setText(CharSequence text) {
    // The text is only stored; onDraw does not draw it.
    this.text = text;
  }
  public final void startPressAnimation() {
    // Cancelling and resetting first lets a repeated call restart the animation from zero.
    pressAnimation.cancel();
    pressAnimation.reset();
    startAnimation(pressAnimation);
  }

  public final void setIconType(int type) {
    this.iconType = type;
    this.invalidate();
  }
 
  @Override
  public void onDraw(Canvas canvas) {
    int x = getWidth() / 2;
    int y = getHeight() / 2;
    canvas.save();
    canvas.rotate(rotationDegrees, x,y);

    float thickness = 3 * AppSettings.density;
    float length = 20 * AppSettings.density;
    // The radius leaves a 4dp margin. For example, width 96 px at density 2 gives 48 - 8 = 40.
    float radius = (getWidth() / 2 - 4 * AppSettings.density);

    if (isPressed()) {
      // While pressed, radius, bar length and thickness are scaled by 0.76, so radius 40 becomes
      // 30.4.
      float k = 0.76f;
      radius *= k;length *= k; thickness *= k;
    }

    drawCircleBackground(canvas, x, y, radius, ViewUtils.withAlpha(240, ThemeColors.backgroundColor));
   
    if (iconType == -1) {

      // plus sign
      ThemeColors.fillPaint.setColor(color);
      canvas.drawRect(x - thickness / 2, y - length / 2, x + thickness / 2, y + length / 2, ThemeColors.fillPaint);
      canvas.drawRect(x - length / 2, y - thickness / 2, x + length / 2, y + thickness / 2, ThemeColors.fillPaint);
     
    } else {
      
      // The _w variant is used when color is black, the _b variant otherwise.
      Drawable drawable = getContext().getResources().getDrawable(
          iconType == -100 ? (color == Color.BLACK ? R.drawable.clock_w : R.drawable.clock_b)
              : (iconType == -101 ? (color == Color.BLACK ? R.drawable.mic_w : R.drawable.mic_b) : (
                  iconType == -102 ? (color == Color.BLACK ? R.drawable.videocam_w : R.drawable.videocam_b) :
              (color == Color.BLACK  ? R.drawable.cam_w : R.drawable.cam_b)))
          );
      // The icon fills a square of side length centred on the view: 20dp, or 15.2dp when pressed.
      drawable.setBounds((int)(x-length/2),(int)(y-length/2),(int)(x+length/2),(int)(y+length/2));
      drawable.draw(canvas);
    }
    canvas.restore();
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // Redraws so the pressed shrink shows immediately.
    invalidate();
  }

  @Override
  public void setRotation(float rotation) {
    this.rotationDegrees = rotation;
    invalidate();
  }

}
