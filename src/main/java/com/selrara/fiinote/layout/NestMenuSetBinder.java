/*
 * Applies pixel sizes, margins, padding and text sizes to the views of a settings menu after
 * inflation, working only when given the nest_menu_set_layout resource id. It reads density,
 * densityBase and spScale from AppSettings and changes each view's existing layout params in
 * place. The views are handled in screen order: the scroll container, the info and link section,
 * the sync row, the unlink button and the about section.
 */
package com.selrara.fiinote.layout;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.RectTextViewGroup;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;

public final class NestMenuSetBinder implements LayoutApplier{

	@Override
	public void apply(View parent,int mainResource) {
		// Other resource ids return right away. Once the id matches, every id below must be
		// present under parent, because no lookup result is checked for null.
		if(mainResource==R.layout.nest_menu_set_layout){
			ScrollView sv=(ScrollView)parent.findViewById(R.id.id8064);
			LayoutParams scParams=(LayoutParams)sv.getLayoutParams();
			scParams.width=(int)(186.0f*AppSettings.density);
			scParams.height= LayoutParams.MATCH_PARENT;
			sv.setLayoutParams(scParams);

			LinearLayout ll=(LinearLayout)parent.findViewById(R.id.id8065);
			ll.setPadding((int)(10.0f*AppSettings.density),
					(int)(10.0f*AppSettings.density),
					(int)(5.0f*AppSettings.density),
					(int)(10.0f*AppSettings.density));

			TextView lb=(TextView)parent.findViewById(R.id.id8066);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

			lb=(TextView)parent.findViewById(R.id.newversion_info);
			// Padding is a separate setting from the layout params that follow, so the order of
			// the two steps does not matter. At density 2.0 this gives 10 px above and 10 px below
			// the text.
			lb.setPadding(0,(int)(5.0f*AppSettings.density),0,(int)(5*AppSettings.density));
			LinearLayout.LayoutParams lbp=	(LinearLayout.LayoutParams)lb.getLayoutParams();
			lbp.width= LayoutParams.MATCH_PARENT;
			lbp.height= LayoutParams.WRAP_CONTENT;
			lbp.topMargin=(int)(5.0f*AppSettings.density);
			lb.setLayoutParams(lbp);

			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

			RectTextViewGroup rtv = (RectTextViewGroup)parent.findViewById(R.id.set_page_settings);
			LinearLayout.LayoutParams rtvParams=(LinearLayout.LayoutParams)rtv.getLayoutParams();
			rtvParams.width= LayoutParams.MATCH_PARENT;
			rtvParams.height= LayoutParams.WRAP_CONTENT;
			// The int literal 5 is promoted to float by the multiplication, so this truncates the
			// same way as the 5.0f margins.
			rtvParams.topMargin=(int)(5*AppSettings.density);
			rtv.setLayoutParams(rtvParams);

			View spAut=parent.findViewById(R.id.id8067);
			LinearLayout.LayoutParams auParams=(LinearLayout.LayoutParams)spAut.getLayoutParams();
			auParams.width= LayoutParams.MATCH_PARENT;
			// The line is densityBase thick, and its margins scale with density.
			auParams.height=(int)(1.0f*AppSettings.densityBase);
			auParams.leftMargin=(int)(3.0f*AppSettings.density);
			auParams.topMargin=(int)(14.0f*AppSettings.density);
			auParams.rightMargin=(int)(3.0f*AppSettings.density);
			auParams.bottomMargin=(int)(13.0f*AppSettings.density);
			spAut.setLayoutParams(auParams);


			Button bt=(Button)parent.findViewById(R.id.set_ip);
			LinearLayout.LayoutParams btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height=(int)(38.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);


			TextView db=(TextView)parent.findViewById(R.id.set_link_txt);
			LinearLayout.LayoutParams dbParams=(LinearLayout.LayoutParams)db.getLayoutParams();
			dbParams.width= LayoutParams.MATCH_PARENT;
			dbParams.height= LayoutParams.WRAP_CONTENT;
			dbParams.topMargin=(int)(12.0f*AppSettings.density);
			db.setLayoutParams(dbParams);
			db.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

			bt=(Button)parent.findViewById(R.id.set_link);
			btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height= LayoutParams.WRAP_CONTENT;
			btlout.topMargin=(int)(5.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);
            // The minimum width keeps the link button at least 130 dp wide however short its text
            // is.
            bt.setMinWidth((int)(130.0f*AppSettings.density));



			lb=(TextView)parent.findViewById(R.id.set_user);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

			lb=(TextView)parent.findViewById(R.id.id8069);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);



			ImageView ps=(ImageView)parent.findViewById(R.id.set_auto_sync);
			ViewUtils.styleIcon(ps);
			ps.setPadding(0,0,(int)(5.0f*AppSettings.density),0);
			LinearLayout.LayoutParams psParams=(LinearLayout.LayoutParams)ps.getLayoutParams();
			psParams.width= LayoutParams.WRAP_CONTENT;
			psParams.height=(int)(38.0f*AppSettings.density);
			ps.setLayoutParams(psParams);

			db=(TextView)parent.findViewById(R.id.set_auto_sync_txt);
			// Only the text size changes here; this label's layout params stay as the XML set
			// them.
			db.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);


			bt=(Button)parent.findViewById(R.id.set_unlink);
			btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height=(int)(38.0f*AppSettings.density);
			btlout.rightMargin=(int)(5.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			// With a wrap-content width, the 83 dp cap limits how wide long text can make the
			// button. At density 2.0 the cap is 166 px.
			bt.setMaxWidth((int)(83.0f*AppSettings.density));
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);


			View splineAboutSettings=parent.findViewById(R.id.id8077);
			LinearLayout.LayoutParams paramsOfsplineAboutSettings=(LinearLayout.LayoutParams)splineAboutSettings.getLayoutParams();
			paramsOfsplineAboutSettings.width= LayoutParams.MATCH_PARENT;
			paramsOfsplineAboutSettings.height=(int)(1.0f*AppSettings.densityBase);
			paramsOfsplineAboutSettings.leftMargin=(int)(3.0f*AppSettings.density);
			paramsOfsplineAboutSettings.topMargin=(int)(14.0f*AppSettings.density);
			paramsOfsplineAboutSettings.rightMargin=(int)(3.0f*AppSettings.density);
			paramsOfsplineAboutSettings.bottomMargin=(int)(13.0f*AppSettings.density);
			// This divider is styled the same way as the one under the page settings.
			splineAboutSettings.setLayoutParams(paramsOfsplineAboutSettings);


			lb=(TextView)parent.findViewById(R.id.app_info);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);
		}
	}

	

	

}
