/*
 * Resizes the views of the nest menu layout to pixel sizes scaled from fixed dp-like numbers, and
 * leaves every other layout untouched. The single apply method reads the static scale factors in
 * AppSettings (density, spScale, densityBase) and derives each size from them, so they must be set
 * before it runs. For each view it fetches the current LayoutParams, changes them and sets them
 * back. Setting them back makes the view request a new layout. The casts expect the row icons, row
 * texts, divider and logos to sit directly inside LinearLayout parents.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

// Scales the sizes, paddings and text of the nest menu views by the screen density
public final class NestMenuViewSetup implements LayoutApplier {

  /**
   * Looks up each view by id and casts it. A missing id gives null and a NullPointerException at
   * the next call, and a parent that is not a LinearLayout gives a ClassCastException. Every size
   * is a float product cast to int, which drops the fraction, so each value rounds down rather
   * than to the nearest pixel.
   */
  @Override
  public final void apply(View root, int layoutId) {
    // Any other layoutId falls through with no change.
    if (layoutId == R.layout.nest_menu_widget) {
      ScrollView scMenu = (ScrollView) root.findViewById(R.id.id8064);
      ViewGroup.LayoutParams lp = scMenu.getLayoutParams();
      // The menu is 186 units wide in pixels. At density 1.5 that is 279 px, and at 2.625 it is
      // 488.25, cut to 488. MATCH_PARENT height lets the scroll area fill its parent vertically.
      lp.width = (int) (AppSettings.density * 186);
      lp.height = LayoutParams.MATCH_PARENT;
      scMenu.setLayoutParams(lp);
      
      LinearLayout nest_icon = (LinearLayout) root.findViewById(R.id.id8065);
      // The padding is 10 on left, top and bottom but 5 on the right. At density 2 this gives 20,
      // 20, 10, 20 px.
      nest_icon.setPadding((int)(AppSettings.density * 10),(int)(AppSettings.density * 10),(int)(AppSettings.density * 5),(int)(AppSettings.density * 10));
      
      TextView tv_hint = (TextView) root.findViewById(R.id.id8066);
      // setTextSize(float) takes sp units, so the wanted pixel figure, density times 13, is
      // divided by spScale before it is passed. With density 2 and spScale 2 the call gets 13.
      tv_hint.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      // Each menu row pairs an icon with a text view and gets the same sizing. Both are 38 units
      // high, and the icon carries a 5 unit gap on its right.
      ImageView im_item = (ImageView) root.findViewById(R.id.widget_21);
      // setPadding below replaces all four paddings, including any that styleIcon or the XML gave.
      // So the icon ends with only the right-hand gap.
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      // The variable mlp is reused for every row, and each row must be written back with
      // setLayoutParams before the variable is reassigned.
      LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      // At density 1.5 the height is 57 px, and at 2.625 it is 99.75, cut to 99.
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      TextView tv_item = (TextView) root.findViewById(R.id.widget_21_txt);
      // A width of 0 gives the text only the space its layout weight grants. This method leaves
      // the weight unchanged.
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      // Same sizing as the row above. The 5 unit right padding is 7 px at density 1.5, since 7.5
      // is cut down.
      im_item = (ImageView) root.findViewById(R.id.widget_22);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_22_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      

      // The rows are not handled in id order. Each block is self-contained, so reordering or
      // removing one block does not affect the others.
      im_item = (ImageView) root.findViewById(R.id.widget_31);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_31_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      // Same icon sizing. Width stays WRAP_CONTENT, so the icon's drawable decides how wide it is.
      im_item = (ImageView) root.findViewById(R.id.widget_41);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_41_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      im_item = (ImageView) root.findViewById(R.id.widget_42);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_42_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      
      // Same row pattern again. Its text size uses the same density times 13 over spScale formula
      // as the rest.
      im_item = (ImageView) root.findViewById(R.id.widget_24);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_24_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      

      // Same row pattern. Any change to row height should be made in every block, or rows will
      // differ in height.
      im_item = (ImageView) root.findViewById(R.id.widget_33);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_33_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      im_item = (ImageView) root.findViewById(R.id.widget_34);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_34_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);

      
      
      // Same icon and text sizing as the rows above.
      im_item = (ImageView) root.findViewById(R.id.widget_36);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_36_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      

      // Same row pattern. The icon is styled first, then padded and sized.
      im_item = (ImageView) root.findViewById(R.id.widget_44);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_44_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      im_item = (ImageView) root.findViewById(R.id.widget_46);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_46_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      

      // Same row pattern. The text again gets width 0 and the same 38 unit height as its icon.
      im_item = (ImageView) root.findViewById(R.id.widget_55);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_55_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      
      // Last menu row, sized like the others.
      im_item = (ImageView) root.findViewById(R.id.widget_66);
      ViewUtils.styleIcon(im_item);
      im_item.setPadding(0, 0, (int)(AppSettings.density * 5), 0);
      mlp = (LinearLayout.LayoutParams) im_item.getLayoutParams();
      mlp.width = LayoutParams.WRAP_CONTENT;
      mlp.height = (int)(AppSettings.density * 38);
      im_item.setLayoutParams(mlp);
      
      tv_item = (TextView) root.findViewById(R.id.widget_66_txt);
      mlp = (LinearLayout.LayoutParams) tv_item.getLayoutParams();
      mlp.width = 0;
      mlp.height = (int)(AppSettings.density * 38);
      tv_item.setLayoutParams(mlp);
      tv_item.setTextSize(AppSettings.density * 13 / AppSettings.spScale);
      
      

      
      
      

      // The divider spans the full width, with small side margins and more space above it than
      // below.
      View nest_dv = root.findViewById(R.id.id8144); // divider
      LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) nest_dv.getLayoutParams();
      llp.width = LayoutParams.MATCH_PARENT;
      // The divider height uses densityBase, not density. When densityBase is below 1, for example
      // 0.75, the cast gives 0 px and the divider has no height.
      llp.height = (int) (1 * AppSettings.densityBase);
      llp.leftMargin = (int) (3 * AppSettings.density);
      // The margins are 3 left and right, 14 on top and 6 at the bottom. At density 2 that is 6,
      // 28, 6 and 12 px.
      llp.topMargin = (int) (14 * AppSettings.density);
      llp.rightMargin = (int) (3 * AppSettings.density);
      llp.bottomMargin = (int) (6 * AppSettings.density);
      nest_dv.setLayoutParams(llp);


      
      // Each logo image is a 40 unit square with 6 units of margin on every side. So each one
      // takes 52 units along its row, or 80 px plus 12 px each side at density 2.
      ImageView ib = (ImageView) root.findViewById(R.id.set_logo);
      // The variable llp is reused here, so the divider's params must already have been set back
      // before this reassignment.
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      

      // Same square size and margins as the first logo.
      ib = (ImageView) root.findViewById(R.id.set_logo_br);
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
      // Same square size and margins as the first logo.
      ib = (ImageView) root.findViewById(R.id.set_logo_cal);
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
      // Same square size and margins as the first logo.
      ib = (ImageView) root.findViewById(R.id.set_logo_add);
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
      // Same square size and margins as the first logo.
      ib = (ImageView) root.findViewById(R.id.set_logo_cam);
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
      // Same square size and margins as the first logo.
      ib = (ImageView) root.findViewById(R.id.set_logo_mic);
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
      // This logo alone also gets inner padding, which shrinks its drawable inside the same 40
      // unit box.
      ib = (ImageView) root.findViewById(R.id.set_logo_ssm);
      // Padding and box size are cut separately, so the space left for the image is (int)(40d)
      // minus 2 times (int)(13d). At density 2 that is 80 - 52 = 28 px. At density 1.5 it is 60 -
      // 38 = 22 px, because 19.5 is cut to 19.
      int sw = (int) (13*AppSettings.density);
      ib.setPadding(sw, sw, sw, sw);
      // Padding is set before the params, but the two are independent, so their order does not
      // change the result.
      llp = (LinearLayout.LayoutParams) ib.getLayoutParams();
      llp.width = (int) (40*AppSettings.density);
      llp.height = (int) (40*AppSettings.density);
      llp.leftMargin = (int) (6*AppSettings.density);
      llp.topMargin = (int) (6*AppSettings.density);
      llp.rightMargin = (int) (6*AppSettings.density);
      llp.bottomMargin = (int) (6*AppSettings.density);
      ib.setLayoutParams(llp);
      
    }
  }
}
