/*
 * Shows a document passed by an ACTION_VIEW intent in a WebView, after resolving its URI to a
 * local file. A dropdown menu offers sharing, importing, cropping and copying the URL. Results
 * from the crop screen come back through onActivityResult, which imports the cropped image into
 * the notes store or else closes the activity.
 */
package com.selrara.fiinote.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.selrara.fiinote.R;
import com.selrara.fiinote.commonviews.BgView;
import com.selrara.fiinote.commonviews.DropdownMenu;
import com.selrara.fiinote.commonviews.LayoutSpec;
import com.selrara.fiinote.commonviews.PopupMenuAdapter;
import com.selrara.fiinote.dlg.CropWebView;
import com.selrara.fiinote.layout.ViewInflater;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.StoragePaths;
import com.selrara.fiinote.storage.capture.image.ImageImporter;
import com.selrara.fiinote.widgets.ViewUtils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;

public class MhtViewer extends Activity {

	public ViewGroup rootView;
	private View menuButton;
	CropWebView webView;
	/**
	 * lastUrl holds the file URL loaded in onCreate and stays null when nothing was loaded.
	 */
	String lastUrl, pageTitle;

	final void showMenu() {
		String[] items = new String[5];
		// Five rows; the first has no text label.
		items[0] = null;
		items[1] = getString(R.string.share_to);
		items[2] = getString(R.string.import_into_fiinote);
		items[3] = getString(R.string.crop);
		items[4] = getString(android.R.string.copyUrl);
		MhtMenuCallback cb = new MhtMenuCallback(this);
		DropdownMenu menu = new DropdownMenu(this, null, -1, (int) (200.0f * AppSettings.density));
		menu.listener = cb;
		PopupMenuAdapter adp = new PopupMenuAdapter(this, items, -1, 0, -1, 0, menu, true);
		adp.setIcons(R.drawable.left_w, R.drawable.right_w, R.drawable.reload_w);
		menu.listView.setAdapter(adp);
		// 53 = Gravity.TOP | Gravity.RIGHT
		menu.popupWindow.showAtLocation(menuButton, 53, 0, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// The menu key opens the menu here without any loaded-state check.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			showMenu();
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean x = false;
		// Request codes 44 and 62 are handled the same way; any other code is ignored and the
		// activity stays open.
		if (44 == requestCode) {
			x = true;
		}
		else if (62 == requestCode)
			x = true;
		if (x) {
			// Only a successful result with a path is imported, after which the activity stays
			// open; a cancel, missing data or null path closes it.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// On API 10 and up the path comes from the crop library's result, and
				// CROP_ROTATION applies only when that path equals CROP_PATH; otherwise rotation
				// is 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					String path = CropImage.a(data).b();
					String crop_url = data.getStringExtra("CROP_URL");
					String crop_url_title = data.getStringExtra("CROP_URL_TITLE");
					if (path != null) {
						int rot = 0;
						if (path.equals(data.getStringExtra("CROP_PATH")))
							rot = data.getIntExtra("CROP_ROTATION", 0);
						// The image goes into the notes store with the source URL and page title
						// taken from the extras.
						ImageImporter.importImage(this, path, NoteStorage.notesStore(), rot, false, crop_url, crop_url_title);
						return;
					}
				}
				else {
					// Older versions read the path from CROP_RESULT_PATH and always apply
					// CROP_ROTATION, defaulting to 0.
					String path = data.getStringExtra("CROP_RESULT_PATH");
					String crop_url = data.getStringExtra("CROP_URL");
					String crop_url_title = data.getStringExtra("CROP_URL_TITLE");
					if (path != null) {
						int rot = data.getIntExtra("CROP_ROTATION", 0);
						ImageImporter.importImage(this, path, NoteStorage.notesStore(), rot, false, crop_url, crop_url_title);
						return;
					}
				}
			}
			this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and leaves the activity only at its start.
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		AppSettings.screenWidth = dm.widthPixels;
		AppSettings.screenHeight = dm.heightPixels;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StoragePaths.initPaths(this);

		AppSettings.init();
		AppSettings.load(this);
		BgView.resetCache();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Requested before setContentView, as Android requires.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		AppSettings.screenWidth = AppSettings.displayWidth = dm.widthPixels;
		AppSettings.screenHeight = AppSettings.displayHeight = dm.heightPixels;
		{
			View content = ViewInflater.inflate(this, R.layout.mhtviewer_layout);
			this.setContentView(content);
			BgView.applySpec(this, new LayoutSpec(-526345, -526345, -526345, false));
			rootView = (ViewGroup) this.findViewById(R.id.app_root);
			this.findViewById(R.id.menuClose).setOnClickListener(new MhtCloseListener(this));
			menuButton = this.findViewById(R.id.menuBtn);
			menuButton.setOnClickListener(new MhtActionListener(this));
			AppSettings.setupRoot(rootView);
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new MhtLayoutListener(this));
			webView = (CropWebView) this.findViewById(R.id.webview);
			WebSettings webSettings = webView.getSettings();
			// Saved passwords and form data are off, while JavaScript, zoom and the wide viewport
			// are on.
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setUseWideViewPort(true);
			// Display zoom controls exist only from API 11, hence the check; built-in zoom is set
			// on all versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				webSettings.setDisplayZoomControls(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setAppCacheEnabled(false);
			webView.setWebViewClient(new MhtUrlClient(this));
			webView.setWebChromeClient(new MhtChromeClient(this));

			Intent intent = getIntent();
			String action = intent.getAction();

			// Only ACTION_VIEW loads anything. For other actions lastUrl stays null and the view stays
			// blank.
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();

				// Some senders put the URI in EXTRA_STREAM instead of the data field.
				if (uri == null)
					uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

				if (uri != null) {

					// First a direct file path is tried, then a copy named after the content's
					// display name. If both fail, nothing is loaded and the view stays blank.
					String path = ViewUtils.resolvePath(this, uri);
					if (path == null) {
						String title = ViewUtils.queryFileName(this, uri);
						if (title != null) {
							path = ViewUtils.copyToFile(this, uri, title);
						}
					}
					if (path != null) {
						lastUrl = Uri.fromFile(new File(path)).toString();
						webView.loadUrl(lastUrl);
					}
				}
			}
		}
	}
}
