package com.selrara.fiinote.editor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import com.selrara.common.LicenseCheck;
import com.selrara.fiinote.alarm.AlarmScheduler;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.browser.HomeActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.storage.ActivityCleaner;
import com.selrara.fiinote.storage.AlarmStore;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.backup.BackupManager;
import com.selrara.fiinote.storage.AlarmEntry;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.sync2.DataFlusher;
import com.selrara.fiinote.util.ViewUtils;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

public class FiiNote extends FiiNoteBase {
	public SpanTouchHelper contentHelper;
	public boolean editLocked;
	public String currentNoteName;
	public Throwable error;
	
	public CommandBar topMenu3;
	private boolean needsRefresh;
	private boolean needsRestart;
	public View contentView;
	private SpannableStringBuilder textBuffer;
	
	public final AlarmScheduler alarmScheduler = new AlarmScheduler(this);
	private boolean pendingStartupFlag;
	private int pendingAction = 0;
	public int oldVersionOpen;
	public int oldVersionImport;
	public String oldVersionImportPath;
	private static boolean firstResume=true;
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(lineSpacing==0x11) return;
		if(inDialog) {
			if(contentHelper!=null) contentHelper.reset();

			alarmScheduler.start();
			return;
		}
		
		if(lineSpacing==0xe) {
			alarmScheduler.start();
			AlarmStore.resetActivityAlarm(this);
			releaseResources();
			ActivityCleaner.clean();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			overridePendingTransition(0, 0);
			return;
		}
		
		try {
			if(lineSpacing==0 && (editLocked || (lineSpacing=NoteStorage.init(this, false))==0)) {
				EditorCore.editor=this;
				DataFlusher.flush(this);
				if(contentHelper!=null) contentHelper.reset();
				
				
				int rst=0;
				if(editLocked) {
					if(AppSettings.load(null).homepage!=5 || LicenseCheck.check(this)) {
						rst=AppSettings.load(null).homepage;
					}
				}
				
				if(editLocked) {
					long tnow=System.currentTimeMillis();
					if(needsRestart==true || AppSettings.load(null).checkAlarm==0) {
						AppSettings.setCheckAlarm(tnow);
					} else {
						if(tnow-AppSettings.load(null).checkAlarm>30L*24*3600*1000) {
							AppSettings.setCheckAlarm(tnow);
							
							NoteStorage.cleanTempFiles();
						}
					}
				}
				editLocked=false;
				
				stateHolder.clear();
				int orie=AppSettings.load(null).orientation()-1;
				if(orie!=getRequestedOrientation())setRequestedOrientation(AppSettings.load(null).orientation()-1);
				topMenu3.dismiss();
				topMenu.hide();
				alarmScheduler.start();
				
				Intent intent=getIntent();
				if(oldVersionOpen==0 && intent.getBooleanExtra("OPEN_FROM_OLDVERSION", false)) oldVersionOpen=1;
				else if(oldVersionImport==0) {
					oldVersionImportPath=intent.getStringExtra("IMPORT_FROM_OLDVERSION");
					if(oldVersionImportPath!=null) oldVersionImport=1;
				}
					
				if(rst!=0 && intent.getBooleanExtra("RUN_SELF", false)) {
					rst=0;
				}
				if(needsRestart) {
					if(AppSettings.load(this).currentPage==null) {
						InputStream stream=null;
						try {
							String l=Locale.getDefault().getLanguage();
							if("zh".equals(l) && "CN".equals(Locale.getDefault().getCountry())) l="cn";
							stream=getAssets().open(l+".zip");
						} catch(Exception x) {
							try {
								stream=getAssets().open("en.zip");
							} catch(Exception xx) {}
						}
						if(stream!=null) {
							BackupManager.restoreStream(this, stream, true);
							return;
						}
					}
					rst=0;
					intent.setData(null);
					AlarmStore.resetActivityAlarm(this);
				}
				needsRefresh=false;
				
				pendingStartupFlag=NoteFlagHolder.ready;
				NoteFlagHolder.ready=false;
				
				if(firstResume) {
					try {
						AlarmStore.getInstance().scheduleAll(this, null, false, true);
					} catch(Throwable x) {}
					firstResume=false;
				}
				
				// process uri
				NoteEntry page=null;
				Uri uri=intent.getData();
				if(uri!=null && ("fiinote_restore".equals(uri.getScheme()) || "fiinote_open".equals(uri.getScheme()) || "fiin".equals(uri.getScheme()) || "fiinote_browse".equals(uri.getScheme()))) {
					String path=uri.getHost();
					// follow-up once the note is resolved: the link number, or -1 for a plain note link
					int linkAction=0;
					do {
						try {
							if("fiinote_browse".equals(uri.getScheme())) {
								// search text
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								try {
									path=URLEncoder.encode(path, "UTF-8");
								} catch(Exception x) {}
								Intent browseIntent=new Intent(this, BrowserActivity.class);
								browseIntent.setData(Uri.parse("fiinote_find://"+path));
								startActivity(browseIntent);
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("1".equals(path)) {
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								startActivity(new Intent(this, BrowserActivity.class));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("11".equals(path) && (intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) {
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								Intent browseIntent=new Intent(this, CalendarActivity.class);
								browseIntent.setData(Uri.parse("fiinote_cal://1"));
								startActivity(browseIntent);
								if(Build.VERSION.SDK_INT<16) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if("2".equals(path) || "11".equals(path)) {
								// calendar
								AlarmStore.resetActivityAlarm(this);
								releaseResources();
								ActivityCleaner.clean();
								startActivity(new Intent(this, CalendarActivity.class));
								finish();
								overridePendingTransition(0, 0);
								return;
							}
							if((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)!=0) {
								break;
							}
							if("0".equals(path)) {
								autoUnlock();
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
							}
							else if("3".equals(path)) {
								autoUnlock();
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=3;
							}
							else if("4".equals(path)) {	
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=4;
							}
							else if("5".equals(path)) {	
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=5;
							} else if("6".equals(path)) {
								page=resolveNote();
								linkAction=6;
							} else if("7".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=7;
							} else if("8".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								pendingTool=7;
								page=resolveNote();
							} else if("9".equals(path)) {
								page=resolveNote();
								linkAction=9;
							} else if("10".equals(path)) {	
								page=resolveNote();
								linkAction=10;
							} else if(path.startsWith("12+")) {
								autoUnlock();
								
								if(Build.VERSION.SDK_INT<16) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
							} else if(path.startsWith("13+")) {
								autoUnlock();
								
								if(Build.VERSION.SDK_INT<16) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
								linkAction=13;
							} else if(path.startsWith("14+")) {
								if(Build.VERSION.SDK_INT<16) sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
								path=path.substring(3);
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
								}
								page=resolveNote();
								linkAction=14;
							} else if(path.startsWith("15+")) {
								path=path.substring(3);
								page=null;
								if(path.charAt(0)=='b') {
									path=path.substring(1);
									try {
										path=URLDecoder.decode(path, "UTF-8");
									} catch(Exception x) {}
									AppSettings.openNoteFile(path, true);
									page=resolveSpecial();
								}
							} else if("16".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveNote();
								linkAction=16;
							} else if("17".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=17;
							} else if("18".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=18;
							} else if("19".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=19;
							} else if("20".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=20;
							} else if("21".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=21;
							} else if("22".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=22;
							} else if("23".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=23;
							} else if("24".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=24;
							} else if("25".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=25;
							} else if("26".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=26;
							} else if("27".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=27;
							} else if("28".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=28;
							} else if("29".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=29;
							} else if("30".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=30;
							} else if("31".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=31;
							} else if("32".equals(path)) {
								AppSettings.setCurrentBook("##notes/##all");
								page=resolveSpecial();
								linkAction=32;
							} else {
								page=NoteStorage.findPage(path, NoteStorage.storeFor(AppSettings.defaultStorePath));
								linkAction=-1;
							}
						} catch(Exception x) {
							page=null;
							break;
						}
						try {
							switch(linkAction) {
							case -1:
								if(page!=null && "fiinote_restore".equals(uri.getScheme())) {
									needsRefresh=true;
								} else {
									autoUnlock();
								}
								break;
							case 3:
							case 13:
								pendingAction=1;
								break;
							case 4:
							case 14:
								noteMenu.perform(4, true);
								break;
							case 5:
								noteMenu.toggle();
								break;
							case 6:
								noteMenu.toggle(true);
								break;
							case 7:
								pendingAction=2;
								break;
							case 9:
								ImportHelper.pickFiles(this, 59, null, true, null, null);
								break;
							case 10:
								ImportHelper.pickFiles(this, 60, "*.mp3;*.mp4;*.m4v;*.mkv;*.3gpp;*.3gp;*.webm;*.ts", true, null, null);
								break;
							case 16:
								ImportHelper.openImport(this);
								break;
							case 17:
								pendingAction=3;
								break;
							case 18:
								pendingAction=5;
								break;
							case 19:
								pendingAction=6;
								break;
							case 20:
								pendingAction=4;
								break;
							case 21:
								pendingAction=7;
								break;
							case 22:
								pendingAction=8;
								break;
							case 23:
								pendingAction=9;
								break;
							case 24:
								pendingAction=10;
								break;
							case 25:
								pendingAction=11;
								break;
							case 26:
								pendingAction=12;
								break;
							case 27:
								noteMenu.perform(42, true, false);
								break;
							case 28:
								ImportHelper.pickFiles(this, 48, "*.pdf;*.jpg;*.png;*.gif;*.bmp", true, null, null);
								break;
							case 29:
								ImportHelper.pickFiles(this, 75, "*.htm;*.html;*.mht", true, null, null);
								break;
							case 30:
								pendingAction=13;
								break;
							case 31:
								pendingAction=14;
								break;
							case 32:
								pendingAction=15;
								break;
							}
						} catch(Exception x) {}
					} while(false);
					rst=0;
				}
				
				if(uri!=null && ("fiinote_alarm".equals(uri.getScheme()) || "fiinote_snooze_alarm".equals(uri.getScheme()))) {
					String alarmId=uri.getHost();
					AlarmEntry alm=AlarmStore.getInstance().findById(alarmId);
					if(alm!=null) {
						if(alm.bookPath==null || (page=NoteStorage.findPage(alm.bookPath, (BookHandle)null))==null || page.isBusy()) {
							releaseResources();
							ActivityCleaner.clean();
							Intent browseIntent=new Intent(this, CalendarActivity.class);
							browseIntent.putExtra("RUN_SELF", true);
							browseIntent.setData(Uri.parse("fiinote_alarm://"+alarmId));
							browseIntent.setFlags(882900992);
							startActivity(browseIntent);
							finish();
							overridePendingTransition(0, 0);
							return;
						}
						if(alm.autoUnlockFlag) {
							Log.d("FreeNote","auto unlock reason: alarm auto unlock");
							autoUnlock();
						}
					} else {
						page=null;
					}
					ActivityCleaner.clean();
					startAlarm(alarmId);
					rst=0;
				} else {
					// no alarm
					AlarmStore.resetActivityAlarm(this);
				}
				
				if(rst==3) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, HomeActivity.class);
					browseIntent.putExtra("NOTEBOOK", true);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==4) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, HomeActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				}else if(rst==1) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, BrowserActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==2) {
					releaseResources();
					ActivityCleaner.clean();
					Intent browseIntent=new Intent(this, CalendarActivity.class);
					startActivity(browseIntent);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else if(rst==5) {
					pendingAction=14;
				}
				editor.selection.clear();
				switchToNote(page, true);
				return;
			}
			else {
				NoteStorage.refresh();
				if(lineSpacing==3) {
					releaseResources();
					finish();
					return;
				} else if(lineSpacing==2) {
					com.selrara.fiinote.dlg.DialogHelper.showMessageDialog(this, getString(com.selrara.fiinote.R.string.prompt_error), ViewUtils.stackTraceOf(error));
				} else if(lineSpacing==0x10) {
					com.selrara.fiinote.dlg.DialogHelper.showRelatedAppsDialog(this);
				} else {
					com.selrara.fiinote.dlg.DialogHelper.showFileErrorDialog(this, lineSpacing);
				}
				return;
			}
		} catch (Throwable e) {
			lineSpacing=2;
			error=e;
			com.selrara.fiinote.dlg.DialogHelper.showMessageDialog(this, getString(com.selrara.fiinote.R.string.prompt_error), ViewUtils.stackTraceOf(e));
		} finally {
			needsRestart=false;
		}
	}
}
