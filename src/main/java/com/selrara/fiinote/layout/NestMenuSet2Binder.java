/*
 * Resizes and restyles the views of one settings menu layout after inflation, converting fixed dp
 * and text sizes into pixels through the density values in AppSettings. The single apply method
 * does nothing unless it is handed the nest_menu_set2_layout resource id. When it is, it walks the
 * menu from top to bottom: the scroll container, the inner padding, the section labels, the
 * icon-and-label rows, the dividers and the buttons. Each view's existing layout params are edited
 * in place and then set back, so any field not touched here keeps its value from the layout XML.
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

/**
 * Holds no fields, so one instance can be reused for any number of apply calls.
 */
public final class NestMenuSet2Binder implements LayoutApplier{

	@Override
	public void apply(View parent,int mainResource) {
		// Any other resource id leaves the view untouched. Once the id matches, every findViewById
		// result below is used without a null check, so each of these ids must exist under parent
		// or the call throws.
		if(mainResource==R.layout.nest_menu_set2_layout){
			ScrollView sv=(ScrollView)parent.findViewById(R.id.id8079);
			LayoutParams scParams=(LayoutParams)sv.getLayoutParams();
			// The menu width is 186 dp converted to pixels and truncated by the int cast, for
			// example 186 × 1.5 = 279 px.
			scParams.width=(int)(186.0f*AppSettings.density);
			scParams.height= LayoutParams.MATCH_PARENT;
			sv.setLayoutParams(scParams);

            LinearLayout ll=(LinearLayout)parent.findViewById(R.id.id8080);
            // The right padding is half the other sides. At density 2.0 this gives 20, 20, 10 and
            // 20 px.
            ll.setPadding((int)(10.0f*AppSettings.density),
                    (int)(10.0f*AppSettings.density),
                    (int)(5.0f*AppSettings.density),
                    (int)(10.0f*AppSettings.density));

            TextView lb=(TextView)parent.findViewById(R.id.id8081);
            // setTextSize takes sp, so the value passed is 13 × density / spScale rather than 13.
            // With density 2.0 and spScale 2.5 that is 10.4 sp. The same formula is used for every
            // 13-size label in this method.
            lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

            RectTextViewGroup rtv = (RectTextViewGroup)parent.findViewById(R.id.set_settings21);
            // The cast needs rtv's direct parent to be a LinearLayout; otherwise it throws
            // ClassCastException. The params are changed in place, so gravity or weight from the
            // XML are kept.
            LinearLayout.LayoutParams rtvParams=(LinearLayout.LayoutParams)rtv.getLayoutParams();
            rtvParams.width= LayoutParams.MATCH_PARENT;
            rtvParams.height= LayoutParams.WRAP_CONTENT;
            rtvParams.topMargin=(int)(5*AppSettings.density);
            rtv.setLayoutParams(rtvParams);

			View spAut=parent.findViewById(R.id.id8083);
			LinearLayout.LayoutParams auParams=(LinearLayout.LayoutParams)spAut.getLayoutParams();
			auParams.width= LayoutParams.MATCH_PARENT;
			// Only the thickness uses densityBase; the margins use density. At density 2.0 the
			// margins come to 6, 28, 6 and 26 px.
			auParams.height=(int)(1.0f*AppSettings.densityBase);
			auParams.leftMargin=(int)(3.0f*AppSettings.density);
			auParams.topMargin=(int)(14.0f*AppSettings.density);
			auParams.rightMargin=(int)(3.0f*AppSettings.density);
			auParams.bottomMargin=(int)(13.0f*AppSettings.density);
			spAut.setLayoutParams(auParams);



            lb=(TextView)parent.findViewById(R.id.id8084);
            lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

            lb=(TextView)parent.findViewById(R.id.id8085);
            lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);



			ImageView pb=(ImageView)parent.findViewById(R.id.set_page_breaks);
			ViewUtils.styleIcon(pb);
			// This runs after styleIcon, so it replaces any padding that call set. Only the
			// right side keeps a gap before the label.
			pb.setPadding(0,0,(int)(5.0f*AppSettings.density),0);
			LinearLayout.LayoutParams pbParams=(LinearLayout.LayoutParams)pb.getLayoutParams();
			pbParams.width= LayoutParams.WRAP_CONTENT;
			// Every icon in this menu is given the same 38 dp height as the label next to it, so
			// the row height follows that value.
			pbParams.height=(int)(38.0f*AppSettings.density);
			pb.setLayoutParams(pbParams);

			TextView db=(TextView)parent.findViewById(R.id.set_page_breaks_txt);
			LinearLayout.LayoutParams dbParams=(LinearLayout.LayoutParams)db.getLayoutParams();
			// In a LinearLayout a zero width gets space only through layout weight, so the label's
			// width depends on the weight it already carries.
			dbParams.width=0;
			dbParams.height=(int)(38.0f*AppSettings.density);
			db.setLayoutParams(dbParams);
			db.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);

			ImageView pv=(ImageView)parent.findViewById(R.id.set_forceFiiPDF);
			ViewUtils.styleIcon(pv);
			// The padding comes after styleIcon here too, for the same reason as on the
			// page-breaks icon.
			pv.setPadding(0,0,(int)(5.0f*AppSettings.density),0);
			LinearLayout.LayoutParams pvParams=(LinearLayout.LayoutParams)pv.getLayoutParams();
			pvParams.width= LayoutParams.WRAP_CONTENT;
			pvParams.height=(int)(38.0f*AppSettings.density);
			pv.setLayoutParams(pvParams);
			TextView pvd=(TextView)parent.findViewById(R.id.set_forceFiiPDF_txt);
			LinearLayout.LayoutParams pvdParams=(LinearLayout.LayoutParams)pvd.getLayoutParams();
			pvdParams.width=0;
			pvdParams.height=(int)(38.0f*AppSettings.density);
			pvd.setLayoutParams(pvdParams);
			pvd.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);






			View spPrevew=parent.findViewById(R.id.id8087);
			LinearLayout.LayoutParams previewParams=(LinearLayout.LayoutParams)spPrevew.getLayoutParams();
			previewParams.width= LayoutParams.MATCH_PARENT;
			previewParams.height=(int)(1.0f*AppSettings.densityBase);
			previewParams.leftMargin=(int)(3.0f*AppSettings.density);
			previewParams.topMargin=(int)(14.0f*AppSettings.density);
			previewParams.rightMargin=(int)(3.0f*AppSettings.density);
			previewParams.bottomMargin=(int)(13.0f*AppSettings.density);
			spPrevew.setLayoutParams(previewParams);

			lb=(TextView)parent.findViewById(R.id.id8088);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);



			ImageView fs=(ImageView)parent.findViewById(R.id.set_first_strong);
			ViewUtils.styleIcon(fs);
			fs.setPadding(0,0,(int)(5.0f*AppSettings.density),0);
			LinearLayout.LayoutParams fsParams=(LinearLayout.LayoutParams)fs.getLayoutParams();
			fsParams.width= LayoutParams.WRAP_CONTENT;
			fsParams.height=(int)(38.0f*AppSettings.density);
			fs.setLayoutParams(fsParams);

			db=(TextView)parent.findViewById(R.id.set_first_strong_txt);
			dbParams=(LinearLayout.LayoutParams)db.getLayoutParams();
			dbParams.width=0;
			dbParams.height=(int)(38.0f*AppSettings.density);
			db.setLayoutParams(dbParams);
			db.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);




			// bt and btlout are reused for each button below. Each one reads the params of the
			// newly found view, so nothing carries over from the previous button.
			Button bt=(Button)parent.findViewById(R.id.set_rtl);
			LinearLayout.LayoutParams btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height=(int)(38.0f*AppSettings.density);
			btlout.topMargin=(int)(5.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);








			// This third divider gets exactly the same thickness and margins as the other two.
			View divider = parent.findViewById(R.id.id8086);
			LinearLayout.LayoutParams paramsOfdivider = (LinearLayout.LayoutParams) divider.getLayoutParams();
			paramsOfdivider.width = LayoutParams.MATCH_PARENT;
			paramsOfdivider.height = (int) (1.0f * AppSettings.densityBase);
			paramsOfdivider.leftMargin = (int) (3.0f * AppSettings.density);
			paramsOfdivider.topMargin = (int) (14.0f * AppSettings.density);
			paramsOfdivider.rightMargin = (int) (3.0f * AppSettings.density);
			paramsOfdivider.bottomMargin = (int) (13.0f * AppSettings.density);
			divider.setLayoutParams(paramsOfdivider);






			// lb now holds a view whose params are changed as well as its text size. That needs
			// recover_desc to sit directly inside a LinearLayout.
			lb=(TextView)parent.findViewById(R.id.recover_desc);
			LinearLayout.LayoutParams lbr= (LinearLayout.LayoutParams)lb.getLayoutParams();
			lbr.width= LayoutParams.MATCH_PARENT;
			lbr.height= LayoutParams.WRAP_CONTENT;
			lbr.topMargin=(int)(8.0f*AppSettings.density);
			lb.setLayoutParams(lbr);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);



			lb=(TextView)parent.findViewById(R.id.download_themes);
			LinearLayout.LayoutParams td= (LinearLayout.LayoutParams)lb.getLayoutParams();
			td.width= LayoutParams.MATCH_PARENT;
			td.height= LayoutParams.WRAP_CONTENT;
			// The 12 dp top margin gives this text more space above it than the 8 dp used for the
			// recovery description.
			td.topMargin=(int)(12.0f*AppSettings.density);
			lb.setLayoutParams(td);
			lb.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);


			bt=(Button)parent.findViewById(R.id.set_filelocation);
			btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height= LayoutParams.WRAP_CONTENT;
			btlout.topMargin=(int)(5.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);
            // A 130 dp minimum width means short button text cannot make the button narrower than
            // that. The backup and restore buttons use the same minimum.
            bt.setMinWidth((int)(130.0f*AppSettings.density));



			bt=(Button)parent.findViewById(R.id.set_backup);
			btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			// Unlike the file-location button, backup and restore have a fixed 38 dp height
			// instead of wrapping their content.
			btlout.height= (int) (38.0f * AppSettings.density);
			btlout.topMargin=(int)(20.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);
			bt.setMinWidth((int)(130.0f*AppSettings.density));



			bt=(Button)parent.findViewById(R.id.set_restore);
			btlout=(LinearLayout.LayoutParams)bt.getLayoutParams();
			btlout.width= LayoutParams.WRAP_CONTENT;
			btlout.height=(int)(38.0f*AppSettings.density);
			// Restore gets a bottom margin and no top margin, so it keeps whatever top margin the
			// XML gave it.
			btlout.bottomMargin=(int)(5.0f*AppSettings.density);
			bt.setLayoutParams(btlout);
			bt.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);
            bt.setMinWidth((int)(130.0f*AppSettings.density));

			View splineAboutSettings=parent.findViewById(R.id.id8078);
			LinearLayout.LayoutParams paramsOfsplineAboutSettings=(LinearLayout.LayoutParams)splineAboutSettings.getLayoutParams();
			paramsOfsplineAboutSettings.width= LayoutParams.MATCH_PARENT;
			paramsOfsplineAboutSettings.height=(int)(1.0f*AppSettings.densityBase);
			paramsOfsplineAboutSettings.leftMargin=(int)(3.0f*AppSettings.density);
			paramsOfsplineAboutSettings.topMargin=(int)(14.0f*AppSettings.density);
			paramsOfsplineAboutSettings.rightMargin=(int)(3.0f*AppSettings.density);
			paramsOfsplineAboutSettings.bottomMargin=(int)(13.0f*AppSettings.density);
			splineAboutSettings.setLayoutParams(paramsOfsplineAboutSettings);

			lb=(TextView)parent.findViewById(R.id.set_license);
			// The license text uses 12 rather than 13 in the same formula, so it comes out
			// slightly smaller than the other labels.
			lb.setTextSize(12.0f*AppSettings.density/AppSettings.spScale);




			ImageView rl=(ImageView)parent.findViewById(R.id.report_log);
			ViewUtils.styleIcon(rl);
			// The padding goes after styleIcon, as in the other icon rows.
			rl.setPadding(0,0,(int)(5.0f*AppSettings.density),0);

			LinearLayout.LayoutParams rlParams=(LinearLayout.LayoutParams)rl.getLayoutParams();
			rlParams.width= LayoutParams.WRAP_CONTENT;
			rlParams.height=(int)(38.0f*AppSettings.density);
			rl.setLayoutParams(rlParams);

			db=(TextView)parent.findViewById(R.id.report_log_txt);
			dbParams=(LinearLayout.LayoutParams)db.getLayoutParams();
			// The report-log label follows the same zero-width, 38 dp pattern as the other icon
			// rows.
			dbParams.width=0;
			dbParams.height=(int)(38.0f*AppSettings.density);
			db.setLayoutParams(dbParams);
			db.setTextSize(13.0f*AppSettings.density/AppSettings.spScale);







		}
	}

}
