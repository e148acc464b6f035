/*
 * Static helpers that build and show the app's AlertDialogs, plus two string encoders and a
 * price-text builder. Each dialog method chains a builder and wires small listener classes from
 * this package. Most click listeners call dialog.cancel(), which then runs the cancel listener set
 * on the same dialog. What a button finally does depends on that pairing: close only, finish a
 * ShareIn activity, or finish any activity. No state is kept between calls, and some listeners
 * cast the Context to Activity.
 */
package com.selrara.fiinote.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.widgets.Base64Encoder;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.StoragePaths;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;

public final class DialogHelper
{
	/**
	 * Base64-encodes str.getBytes(charset); an unsupported charset name is swallowed and the
	 * platform default charset is used instead.
	 */
	public static String encodeWithCharset(String str, String charset)
	{
		try
		{
			return Base64Encoder.encode(str.getBytes(charset), false);
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return Base64Encoder.encode(str.getBytes(), false);
	}

	/**
	 * URL-encodes with the named charset; when the name is unsupported, it falls back to the
	 * deprecated one-argument URLEncoder.encode, which uses the platform default encoding.
	 */
	public static String urlEncode(String str, String charset)
	{
		try
		{
			return URLEncoder.encode(str, charset);
		}
		catch (UnsupportedEncodingException e)
		{
			return URLEncoder.encode(str);
		}
	}

	/**
	 * Shows a prompt whose message is buildReadmeText. Cancel only closes it, and the order button
	 * hands off through OrderClickListener.
	 */
	public static final void showOrderDialog(final Activity context)
	{
		View title = ViewInflater.inflate(context, R.layout.dlg_move_to_title);
		((TextView) title.findViewById(R.id.title)).setText(R.string.prompt);
		String str = buildReadmeText(context);
		title.findViewById(R.id.right_btn).setVisibility(View.GONE);
		// setCancelable(false) means the back key does not close this dialog; only its two buttons
		// do.
		new AlertDialog.Builder(context).setCustomTitle(title).setMessage(str).setCancelable(false).setNegativeButton(android.R.string.cancel, new CancelDialogClickListener()).setPositiveButton(R.string.order, new OrderClickListener(context)).show();
	}

	/**
	 * Maps an error code to a permission message naming the file or folder to rename. Every listed
	 * code points under the notes path, except code 5, which names the template path. Example:
	 * error 10 shows prompt_try_rename followed by the notes path plus alarm.nta, wrapped in
	 * braces and blank lines. Any code not listed, including 0 or a negative value, gets the
	 * prompt_sd_fail title and message.
	 */
	public static final void showFileErrorDialog(Activity context, int error)
	{
		if (error == 1)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "pref.ntp\n\n}");
		else if (error == 10)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "alarm.nta\n\n}");
		else if (error == 13)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "sync.nts\n\n}");
		else if (error == 15)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "calendar/index.cti\n\n}");
		else if (error == 11)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "shortcuts.txt\n\n}");
		else if (error == 12)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "symbols.txt\n\n}");
		else if (error == 5)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getTemplatePath() + "\n\n}");
		else if (error == 6)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "\n\n}");
		else if (error == 7)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "notes/index.nti\n\n}");
		else if (error == 8)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "archive/index.nti\n\n}");
		else if (error == 9)
			showMessageDialog(context, context.getString(R.string.prompt_nofilepermission), context.getString(R.string.prompt_try_rename) + "{\n\n" + StoragePaths.getNotesPath() + "trash/index.nti\n\n}");
		else
			showMessageDialog(context, context.getString(R.string.prompt_sd_fail), context.getString(R.string.prompt_sd_fail_msg));

	}

	/**
	 * Shows a cancelable message whose OK button calls cancel(). Both OK and back therefore run
	 * FinishActivityCancelListener, which refreshes NoteStorage and finishes the activity.
	 */
	public static void showMessageDialog(final Activity activity, String title, String body)
	{
		ViewUtils.newDialogBuilder(activity).setOnCancelListener(new FinishActivityCancelListener(activity)).setPositiveButton(android.R.string.ok, new AcknowledgeClickListener()).setCancelable(true).setTitle(title).setMessage(body).show();
	}

	/**
	 * Gives each existing button weight 1 and FILL_PARENT width so the buttons share the row
	 * equally. BUTTON3, BUTTON2 and BUTTON1 are the legacy names for neutral, negative and
	 * positive. getButton returns null for an absent button or an unshown dialog, and such buttons
	 * are skipped. Any failure, such as layout params that are not LinearLayout.LayoutParams, is
	 * swallowed and stops at that button, so buttons already handled keep their changes.
	 */
	public static final void stretchButtons(AlertDialog dlg)
	{
		try
		{
			Button btn1 = dlg.getButton(DialogInterface.BUTTON3);
			Button btn2 = dlg.getButton(DialogInterface.BUTTON2);
			Button btn3 = dlg.getButton(DialogInterface.BUTTON1);
			if (btn3 != null)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn3.getLayoutParams();
				lp.weight = 1.0f;
				lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				btn3.setLayoutParams(lp);
			}
			if (btn2 != null)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn2.getLayoutParams();
				lp.weight = 1.0f;
				lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				btn2.setLayoutParams(lp);
			}
			if (btn1 != null)
			{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn1.getLayoutParams();
				lp.weight = 1.0f;
				lp.width = LinearLayout.LayoutParams.FILL_PARENT;
				btn1.setLayoutParams(lp);
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Lists this app plus each related package found installed, then shows a dialog whose message
	 * replaces %s in illegal_fiinote with that list. A probe counts a package as found when
	 * getPackageInfo succeeds; the exception for a missing package leaves find false. Cancelling
	 * finishes the context, which must be an Activity.
	 */
	public static void showRelatedAppsDialog(final Context context)
	{
		boolean CHN = false;
		LinkedList<String> relatedApps = new LinkedList<String>();
		PackageManager packageManager = context.getPackageManager();
		relatedApps.add("com.selrara.fiinote");
		// Each found package appends a line of the form label(package) after this first entry.
		StringBuilder builder = new StringBuilder(context.getString(R.string.app_name) + "(com.selrara.fiinote)");
		boolean find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.pdf2jpg", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.pdf2jpg");
			builder.append("\n" + context.getString(R.string.app_pdf2images) + "(com.selrara.pdf2jpg)");
		}
		// find is reset before each probe so an earlier hit does not carry over.
		find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.fiicontactnames", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.fiicontactnames");
			builder.append("\n" + context.getString(R.string.app_contact_picker) + "(com.selrara.fiicontactnames)");
		}
		find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.fiirecorder", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.fiirecorder");
			builder.append("\n" + context.getString(R.string.app_voice_recorder) + "(com.selrara.fiirecorder)");
		}
		find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.fiibackup", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.fiibackup");
			builder.append("\n" + context.getString(R.string.app_cloud_helper) + "(com.selrara.fiibackup)");
		}
		find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.key.fiinote", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.key.fiinote");
			builder.append("\n" + context.getString(R.string.fiinote_key) + "(com.selrara.key.fiinote)");
		}
		find = false;
		try
		{
			find = packageManager.getPackageInfo("com.selrara.key.entercode", 0) != null;
		}
		catch (Exception e)
		{
		}
		if (find)
		{
			relatedApps.add("com.selrara.key.entercode");
			builder.append("\n" + context.getString(R.string.fiinote_key) + "(com.selrara.key.entercode)");
		}
		try
		{
			// CHN is true only for language zh with country CN. OpenStoreClickListener uses it to
			// open the website instead of the market.
			CHN = "zh".equals(Locale.getDefault().getLanguage()) && "CN".equals(Locale.getDefault().getCountry());
		}
		catch (Exception e)
		{
		}
		new AlertDialog.Builder(context).setMessage(context.getString(R.string.illegal_fiinote).replace("%s", builder.toString())).setTitle(android.R.string.dialog_alert_title).setNegativeButton(android.R.string.cancel, new DismissClickListener()).setPositiveButton(R.string.enter_market, new OpenStoreClickListener(CHN, context)).setCancelable(true).setOnCancelListener(new FinishOnCancelListener(context)).show();
	}

	/**
	 * The body resource becomes the title. Touching outside also cancels, and cancelling does
	 * nothing extra; the market button opens a publisher search.
	 */
	public static final void showMarketDialog(final Context context, final int body)
	{
		AlertDialog dialog = ViewUtils.newDialogBuilder(context).setTitle(body).setCancelable(true).setPositiveButton(R.string.enter_market, new EnterMarketClickListener(context)).setNegativeButton(android.R.string.cancel, new CloseClickListener()).setOnCancelListener(new NoOpCancelListener()).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * One button labelled OK but placed in the negative slot; it only cancels.
	 */
	public static final void showTitledMessage(Context context, int title, CharSequence body)
	{
		ViewUtils.newDialogBuilder(context).setTitle(title).setMessage(body).setCancelable(true).setNegativeButton(android.R.string.ok, new OkClickListener()).show();
	}

	/**
	 * onOk goes on the positive button. The negative label is No when btnText is R.string.yes,
	 * else Cancel. Cancelling, including through the negative button, finishes the context only
	 * for ShareIn or Send2PC.
	 */
	public static final void showConfirmDialog(Context context, int title, CharSequence body, int btnText, DialogInterface.OnClickListener onOk)
	{
		String titleStr = context.getString(title);
		ViewUtils.newDialogBuilder(context).setPositiveButton(btnText, onOk).setNegativeButton(btnText == R.string.yes ? R.string.no : android.R.string.cancel, new CancelClickListener()).setOnCancelListener(new FinishShareCancelListener(context)).setCancelable(true).setTitle(titleStr).setMessage(body).show();
	}

	/**
	 * Below API 8 (FROYO) this does nothing. Otherwise it sets button -1 with the Cancel label
	 * and, on each show, replaces that button's view click handler with one that calls listener
	 * directly with which = -1.
	 */
	public static void addCancelButton(Context context, ProgressDialog<?> dialogInterface, DialogInterface.OnClickListener listener)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			dialogInterface.setButton(-1, context.getString(android.R.string.cancel), listener);
			dialogInterface.setOnShowListener(new ButtonBindOnShowListener(dialogInterface, listener));
		}
	}

	/**
	 * Same as showTitledMessage, but takes the title as text rather than a resource id.
	 */
	public static final void showTextMessage(Context context, CharSequence title, CharSequence body)
	{
		ViewUtils.newDialogBuilder(context).setTitle(title).setMessage(body).setCancelable(true).setNegativeButton(android.R.string.ok, new ConfirmDismissClickListener()).show();
	}

	/**
	 * Offers either a market link for pkg or a download link built from idx. Example: pkg
	 * com.selrara.fiirecorder in a zh-CN locale with idx "rec" takes the download branch, while
	 * any other locale, or idx null, takes the market branch. com.selrara.fiicontactnames always
	 * takes the download branch, and com.selrara.fiibackup always takes the market branch. Cancel,
	 * back, touching outside and both link buttons all cancel, which finishes a ShareIn context.
	 */
	public static final void showInstallPrompt(final Context context, final String text, final String pkg, final String idx)
	{
		AlertDialog.Builder builder = ViewUtils.newDialogBuilder(context).setTitle(R.string.prompt).setMessage(text).setCancelable(true).setNegativeButton(android.R.string.cancel, new DismissNegativeClickListener()).setOnCancelListener(new FinishShareInCancelListener(context));
		if (!"com.selrara.fiicontactnames".equals(pkg) && ("com.selrara.fiibackup".equals(pkg) || !"zh".equals(Locale.getDefault().getLanguage()) || !"CN".equals(Locale.getDefault().getCountry()) || idx == null))
			builder.setPositiveButton(R.string.enter_market, new OpenMarketClickListener(pkg, context));
		else
			builder.setPositiveButton(R.string.download, new OpenWebsiteClickListener(idx, context));
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * When the saved ignore flag is set, shows prompt_part_sync as a short red toast, through
	 * FiiNote.showToast if the context is a FiiNote. Otherwise it shows a dialog whose second
	 * button stores that flag, so later calls use the toast.
	 */
	public static final void showPartSyncPrompt(Context context)
	{
		if (AppSettings.load(context).partSyncIgnore)
		{
			if (context instanceof FiiNote)
				((FiiNote) context).showToast(SpanUtils.colored(context.getString(R.string.prompt_part_sync), 0xffff0000), Toast.LENGTH_SHORT);
			else
				Toast.makeText(context, SpanUtils.colored(context.getString(R.string.prompt_part_sync), 0xffff0000), Toast.LENGTH_SHORT).show();
		}
		else
		{
			ViewUtils.newDialogBuilder(context).setPositiveButton(android.R.string.ok, new ConfirmClickListener()).setNegativeButton(R.string.notwarnagain, new DisableWarningClickListener()).setCancelable(true).setTitle(R.string.prompt).setMessage(R.string.prompt_part_sync).show();
		}
	}

	/**
	 * Fills %s in prompt_need_app with name, and passes url on as showInstallPrompt's idx.
	 */
	public static final void showNeedAppPrompt(Context context, String name, String appid, String url)
	{
		showInstallPrompt(context, context.getString(R.string.prompt_need_app).replace("%s", name), appid, url);
	}

	/**
	 * Replaces the literal "US$17" in readme4 with "US$ " plus 2.99 formatted to exactly two
	 * decimals for the default locale. For example, an English locale gives "US$ 2.99" and a
	 * German one "US$ 2,99". Text without that literal is returned unchanged.
	 */
	public static String buildReadmeText(Context context)
	{
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return context.getString(R.string.readme4).replace("US$17", "US$ " + nf.format(2.99));
	}
}
