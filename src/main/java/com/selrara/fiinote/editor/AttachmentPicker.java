package com.selrara.fiinote.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.backup.BackupManager;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ItemLayer;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.fiinote.wxapi.EditorHost;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts the system pickers (files, images, camera, folders) and viewers for a host activity; the
 * results come back to the host's onActivityResult under the request code given.
 */
public final class AttachmentPicker {

	final Activity activity;
	int requestCode;
	private boolean cameraPending;
	private File shown;

	public AttachmentPicker(EditorHost host) {
		this.activity = (Activity) host;
	}

	public AttachmentPicker(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	/**
	 * Takes a photo for request code requestCode; with chooser the user may pick the camera app.
	 */
	public final void capture(int requestCode, boolean chooser) {
		this.requestCode = requestCode;
		cameraPending = true;
		ViewUtils.runChecked(activity, new CameraCaptureTask(activity, chooser, requestCode), true);
	}

	public final void recordVideo() {
		requestCode = 5;
		startForResult(activity, new Intent(MediaStore.ACTION_VIDEO_CAPTURE), requestCode);
	}

	/**
	 * Request code 50 hands the picture (turned by rotation degrees) to the cropper, whose result
	 * comes back under 50; 71 shares the file; any other code opens the file for viewing.
	 */
	public final void showAttachment(File file, int index, int rotation, int requestCode, String label, boolean keep, boolean replace) {
		if (requestCode == 50) {
			Intent intent = CropImage.activity(Uri.fromFile(file)).getIntent(activity);
			intent.putExtra("CROP_PATH", file.getPath());
			intent.putExtra("CROP_ROTATION", rotation);
			startForResult(activity, intent, requestCode);
			return;
		}
		if (requestCode == 71) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeOf(file.getName()));
			intent.putExtra(Intent.EXTRA_STREAM, ViewUtils.getUri(activity, file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
			return;
		}
		shown = file;
		open(activity, file.getPath());
	}

	/**
	 * Copies file into the open page's attachment folder and puts it on the page as an attachment item, at the top
	 * left of what the editor shows.
	 */
	public final void attach(File file, int index, Uri uri, int requestCode, String label, boolean keep, boolean replace) {
		if (AppSettings.currentNote == null || !(activity instanceof FiiNoteBase))
			return;
		FiiNoteBase base = (FiiNoteBase) activity;
		File dir = new File(AppSettings.currentNote.getAttachDir());
		dir.mkdirs();
		File dest = new File(dir, System.currentTimeMillis() + "_" + file.getName());
		if (!ViewUtils.copyFiles(file, dest, true, null)) {
			base.showToast(R.string.prompt_save_err, Toast.LENGTH_LONG);
			return;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(dest.getAbsolutePath(), o);
		int size = (int) (48 * AppSettings.density);
		int w = o.outWidth > 0 ? o.outWidth : size;
		int h = o.outHeight > 0 ? o.outHeight : size;
		ItemLayer layer = new ItemLayer();
		layer.addItem(new AttachmentItem(dest.getName(), base.editor.getScrollX() + 20 * AppSettings.density, base.editor.getScrollY() + 20 * AppSettings.density, w, h));
		base.clipboardController.insertLayer(null, layer, null, false);
	}

	/**
	 * Results of the pickers started here: a taken photo or picked file goes on the page. Returns
	 * false for results that are neither for an attachment nor for the settings' backup and restore.
	 */
	public final boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings' restore (19, a zip) and backup (20 to 22, a folder; backup kinds 1 to 3).
		if (requestCode >= 19 && requestCode <= 22) {
			Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
			String path = ViewUtils.resolvePath(activity, uri);
			// a zip that is no file of the device (a drive's) is read through a copy
			if (path == null && uri != null && requestCode == 19)
				path = ViewUtils.copyToFile(activity, uri, "restore.zip");
			if (path == null) {
				if (uri != null)
					Toast.makeText(activity, requestCode == 19 ? R.string.prompt_restore_err : R.string.prompt_save_err, Toast.LENGTH_LONG).show();
			} else if (requestCode == 19) {
				BackupManager.restoreFile(activity, path);
			} else {
				AppSettings.setExportDir(path);
				BackupManager.backup(activity, path, requestCode - 19);
			}
			return true;
		}
		// Codes of the attach pickers: camera 4, video 5, images 42/50/51, files 48/59, media 60,
		// web pages 75.
		if (requestCode != this.requestCode && requestCode != 4 && requestCode != 5 && requestCode != 42 && requestCode != 48
				&& requestCode != 50 && requestCode != 51 && requestCode != 59 && requestCode != 60 && requestCode != 75)
			return false;
		if (resultCode != Activity.RESULT_OK) {
			cameraPending = false;
			return true;
		}
		File file = null;
		if (requestCode == 50) {
			CropImage.ActivityResult crop = CropImage.a(data);
			if (crop != null && crop.b() != null)
				file = new File(crop.b());
		} else if (cameraPending || requestCode == 42 && (data == null || data.getData() == null)) {
			// a photo taken from the picture chooser (42) comes back without a uri, in the camera's file
			cameraPending = false;
			file = new File(Environment.getExternalStorageDirectory(), "fiinote_temp.jpg");
		} else if (data != null && data.getData() != null) {
			String path = ViewUtils.resolvePath(activity, data.getData());
			// a file that is no file of the device (Downloads', a drive's) is read through a copy
			if (path == null)
				path = ViewUtils.copyToFile(activity, data.getData(), ViewUtils.queryFileName(activity, data.getData()));
			if (path != null)
				file = new File(path);
		}
		// A picture for the page (42) is cropped first.
		if (file != null && file.exists() && requestCode == 42)
			showAttachment(file, -1, ViewUtils.getRotation(activity, file.getPath()), 50, null, false, false);
		else if (file != null && file.exists())
			attach(file, -1, Uri.fromFile(file), requestCode, null, false, false);
		return true;
	}

	public final boolean isShowing() {
		return shown != null;
	}

	public final void close() {
		shown = null;
	}

	/**
	 * filter is a ";" list of "*.ext" patterns, null for any file. open picks an existing file;
	 * otherwise a folder is chosen to save into (dir, when given, is where the chooser starts).
	 */
	public static void pickFiles(Activity activity, int requestCode, String filter, boolean open, String roots, String dir) {
		Intent intent;
		if (open) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			String[] types = mimeTypes(filter);
			if (types.length == 1) {
				intent.setType(types[0]);
			} else {
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
			}
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			if (dir != null)
				intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeStart(dir));
		}
		startForResult(activity, intent, requestCode);
	}

	public static void pickFiles(Activity activity, int requestCode, String filter, boolean open, String roots, String dir, File target) {
		// The file to be saved goes along so the result handler knows what to write.
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(target == null ? "*/*" : mimeOf(target.getName()));
		if (target != null)
			intent.putExtra(Intent.EXTRA_TITLE, target.getName());
		startForResult(activity, intent, requestCode);
	}

	/**
	 * Backup into (paths given) or restore from (paths null) a cloud drive: the system picker
	 * offers the drives; the results come back as those of the zip backup (22) and restore (19).
	 */
	public static void runCloud(Activity activity, String[] paths) {
		if (paths == null)
			pickFiles(activity, 19, "*.zip", true, null, null);
		else
			pickFiles(activity, 22, null, false, TextUtils.join(";", paths), null);
	}

	/**
	 * Images (and videos with allowVideo) from the gallery; with camera the user first chooses
	 * between the camera and the gallery.
	 */
	public static void pickImage(final Activity activity, final int requestCode, boolean camera, final boolean allowVideo) {
		final AttachmentPicker picker = new AttachmentPicker(activity, requestCode);
		if (!camera) {
			new ImagePickTask(picker, allowVideo).run();
			return;
		}
		String[] items = new String[]{activity.getString(R.string.camera), activity.getString(R.string.gallery)};
		new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					ViewUtils.runChecked(activity, new CameraCaptureTask(activity, true, requestCode), true);
				else
					ViewUtils.runChecked(activity, new ImagePickTask(picker, allowVideo), true);
			}
		}).show();
	}

	final void pickMedia(boolean allowVideo, String mime) {
		cameraPending = false;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (allowVideo) {
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mime.split(","));
		} else {
			intent.setType(mime.split(",")[0]);
		}
		startForResult(activity, intent, requestCode);
	}

	/**
	 * Lets the user pick the page that receives shared content (request codes 45 and 46).
	 */
	public static void pick(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setClass(activity, BrowserActivity.class);
		startForResult(activity, intent, requestCode);
	}

	/**
	 * The attachment picker of the editor's quick-launch bar: any file, inserted as an attachment.
	 */
	public static void start(Activity activity) {
		pickFiles(activity, 59, null, true, null, null);
	}

	public static void open(Activity activity, String path) {
		File file = new File(path);
		openUri(activity, ViewUtils.getUri(activity, file), mimeOf(file.getName()));
	}

	public static void openUri(Activity activity, Uri uri, String mime) {
		// a file goes to the other app through the app's file provider, as open does (a file:// uri makes the platform throw)
		if ("file".equals(uri.getScheme()))
			uri = ViewUtils.getUri(activity, new File(uri.getPath()));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mime);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
		}
	}

	/** Help of a screen (topic 37: the widget setup): the app's site, where its help texts point (PcSendDialog). */
	public static void launch(Activity activity, int topic) {
		openUrl(activity, "https://" + AppSettings.serverHost);
	}

	public static void openUrl(Activity activity, String url) {
		openUri(activity, Uri.parse(url), null);
	}

	static String mimeOf(String name) {
		int dot = name.lastIndexOf('.');
		String mime = dot == -1 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		return mime == null ? "*/*" : mime;
	}

	static String[] mimeTypes(String filter) {
		if (filter == null)
			return new String[]{"*/*"};
		ArrayList<String> list = new ArrayList<String>();
		for (String pattern : filter.split(";")) {
			String mime = mimeOf(pattern.trim());
			if (!list.contains(mime))
				list.add(mime);
		}
		return list.toArray(new String[list.size()]);
	}

	// The tree chooser starts only at a document uri; a folder of the shared storage is given as one.
	private static Uri treeStart(String dir) {
		String root = Environment.getExternalStorageDirectory().getPath();
		if (!dir.equals(root) && !dir.startsWith(root + "/"))
			return Uri.fromFile(new File(dir));
		String rel = dir.substring(root.length()).replaceAll("^/+|/+$", "");
		return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + rel);
	}

	private static void startForResult(Activity activity, Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.prompt_err_use, Toast.LENGTH_LONG).show();
		}
	}
}
