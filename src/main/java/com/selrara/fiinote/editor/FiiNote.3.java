package com.selrara.fiinote.editor;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selrara.fiinote.R;
import com.selrara.fiinote.android.FiiSpannableStringBuilder;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.commonviews.LockScreenController;
import com.selrara.fiinote.dlg.AttachmentPreviewDialog;
import com.selrara.fiinote.dlg.DialogHelper;
import com.selrara.fiinote.editor.core.ContentCache;
import com.selrara.fiinote.editor.core.EditorCore;
import com.selrara.fiinote.editor.core.SpanUtils;
import com.selrara.fiinote.editor.core.calc.IdleTimer;
import com.selrara.fiinote.editor.core.calc.SafeDecimal;
import com.selrara.fiinote.editor.core.write.WriteState;
import com.selrara.fiinote.editor.topmenu.CommandBar;
import com.selrara.fiinote.editor.topmenu.TopMenuController;
import com.selrara.fiinote.sync2.DataFlusher;
import com.selrara.fiinote.leftmenu.QuickLaunchPanel;
import com.selrara.fiinote.leftmenu.SettingsMenu;
import com.selrara.fiinote.leftmenu.SettingsPanel;
import com.selrara.fiinote.model.AttachmentItem;
import com.selrara.fiinote.model.ElementChange;
import com.selrara.fiinote.page.model.PictureElement;
import com.selrara.fiinote.search.SearchHelper;
import com.selrara.fiinote.storage.AppSettings;
import com.selrara.fiinote.storage.BookHandle;
import com.selrara.fiinote.storage.CursorPositionStore;
import com.selrara.fiinote.storage.NoteItem;
import com.selrara.fiinote.storage.NoteStorage;
import com.selrara.fiinote.storage.backup.restore.RestoreState;
import com.selrara.fiinote.storage.NoteEntry;
import com.selrara.fiinote.storage.model.TemplateInfo;
import com.selrara.fiinote.storage.sync.CloudAccount;
import com.selrara.fiinote.text.FiiBackgroundSpan;
import com.selrara.fiinote.text.IconSpan;
import com.selrara.fiinote.text.LineSpan;
import com.selrara.fiinote.widgets.ViewUtils;
import com.selrara.shared.DrawerController;
import com.selrara.shared.ExtraActions;
import com.selrara.shared.PurchaseState;

import java.io.File;

// Editor screen activity logic: opens and shows a note page, restores the
// cursor, scroll and pending jump state, then runs the startup prompts and
// actions that follow.
public class FiiNote extends FiiNoteBase
{
  /**
   * cursorLine holds a jump code, not a line number. cursorColumn is used as the x of a position
   * jump.
   */
  public int cursorLine;
  public int cursorColumn;
  public int jumpY;
  public float jumpZoom;

  private int pendingAction=0;

  public SpannableStringBuilder playIcon;
  private boolean fromBrowser;

  public final void showPage(NoteItem note,boolean keepZoom,int searchType,String searchText,int initialMode,boolean searchReplace)
  {  
    this.autoSaver.hide();
    this.topMenu3.dismissMode(12);
    this.topMenu3.dismissMode(13);
    this.topMenu3.dismissMode(14);

    // The pending action is read and cleared up front, so it runs for this page only and never
    // replays.
    int initialAction=pendingAction;
    pendingAction=0;
    
    DataFlusher.flush();
    
    Log.d( "FreeNote","showPage: "+note.id);    
    
    // This drops messages queued for the previous page before message 9 is scheduled again.
    uiHandler2.removeMessages(1);
    uiHandler2.removeMessages(9);
    uiHandler2.removeMessages(10);
    uiHandler2.removeMessages(11);
    
    final CloudAccount wa=CloudAccount.getInstance();
    // The whole page setup runs only when a CloudAccount instance exists.
    if(wa!=null) 
    {
      synchronized(wa.syncLock) 
      {
        // A note that is not loaded is reopened through openNote with the saved align, search and
        // layout values. Those values are then reset to -1/null so they apply only once.
        if(!keepZoom && !note.isLoaded()) 
        {
          AppSettings.prepare();
          final NoteEntry ne=NoteStorage.findEntry(note.id,NoteStorage.getBook(note.bookId));
          openNote(ne==null?this.currentNote():ne,0L,AppSettings.lastAlignIndex,AppSettings.lastSearchText,AppSettings.lastLayoutIndex,false,true);
          AppSettings.lastAlignIndex=-1;
          AppSettings.lastSearchText=null;
          AppSettings.lastLayoutIndex=-1;
          return;
        }
        AppSettings.currentPage=note;
      }
    
      EditorCore.currentPageId=note.id;
      EditorCore.onPageChanged();

      canShowKeyboard=true;
      uiHandler2.sendEmptyMessageDelayed(9,100L);

      if(!NoteStorage.isSameBook(note.bookId,AppSettings.currentBook))
      {
        if(NoteStorage.isAllBook(note.bookId))
          AppSettings.setCurrentBook("##notes/##all");
        else
          AppSettings.setCurrentBook(note.bookId);
      }
    
      if(needsRefresh)
      {
        needsRefresh=false;
        final boolean same=note.isAttachmentsReady();
        final BookHandle wb=NoteStorage.getBook(note.bookId);
        // The sync lock is taken before the storage lock. Other code taking both must use the same
        // order to avoid deadlock.
        synchronized(wa.syncLock) 
        {
          synchronized(NoteStorage.lock) 
          {
            NoteEntry ne=wb.getEntry(note.id);
            if(ne!=null) 
            {
              ne.update(note,same);
              wb.saveEntry(this, ne);
            }
          }
        }
      }
    
      historyManager.clear();
      WriteState.getInstance().apply(this,AppSettings.currentPage.writeParams(fontLevel));
    
      updateMenuIcon();
      showSelectedNote();
    
      if(AppSettings.currentPage!=null)
      {
        if(AppSettings.currentPage.formulaCount>0)
        {
          this.calcState=SafeDecimal.ZERO;
          idleTimer.schedule(1200L);
        }
      }
    
      AppSettings.currentPage.prepare();
    
      editor.resetState();
    
      editor.setRTL(AppSettings.currentPage.rtl);
      editor.header.titleView.setRTL(AppSettings.currentPage.rtl);
      applyTypeface(AppSettings.loadTypeface(AppSettings.currentPage.typefaceName()));
    
      // The grid is turned off for pages with no background whose scale is under 0.2, for example
      // 0.15.
      if(AppSettings.currentPage.drawing.background==null && AppSettings.currentPage.gridSize>0 && AppSettings.currentPage.scale(fontLevel)<0.2f)
      {
        AppSettings.currentPage.gridSize=-1;
        AppSettings.currentPage.gridMode=0;
      }
      editor.electronView.reset();     
      // Text size is scale*22*density. For example, 1.0*22*2.0 gives 44px.
      editor.getPaint().setTextSize(AppSettings.currentPage.scale(fontLevel)*22.0F*AppSettings.density);
      editor.header.titleView.getPaint().setTextSize(AppSettings.currentPage.scale(fontLevel)*22.0F*AppSettings.density);

      editor.selectionBar.reset();
      editor.elementSelector.reset();
      editor.inkLayer.clear();
    
      editor.zoom=1.0F;
      editor.scrollTo(0, 0);
    
      pageDirty=false;
    
      scrolling=true;
      editor.setLineSpacing(0.0F,AppSettings.brushScales[AppSettings.currentPage.lineSpacingIndex()]);
      editor.header.titleView.setLineSpacing(0.0F,AppSettings.brushScales[AppSettings.currentPage.titleLineSpacingIndex()]);
      // Left padding is (14+indent*scale)*density. For example, indent 2, scale 1 and density 2
      // give 32px. Right padding is 14*density, and the top is 0.
      editor.setPadding((int)((14.0F+AppSettings.currentPage.indentLevel()*AppSettings.currentPage.scale(fontLevel))*AppSettings.density),(int)(0.0F*AppSettings.density),(int)(14.0F*AppSettings.density),0);
    
      // Reuse the remembered password to open an encrypted page, or forget it
      if(!AppSettings.lockOnShow && AppSettings.password!=null && (AppSettings.currentPage.password==null || AppSettings.password.equals(AppSettings.currentPage.password)))
      {
        // If decryption throws, the page stays encrypted with no password and falls into the
        // locked view below.
        if(AppSettings.currentPage.encrypted && AppSettings.currentPage.password==null)
        {
          try
          {
            AppSettings.currentPage.decrypt(AppSettings.password);
          }
          catch(Exception ex){}
        }
      }
      else
        AppSettings.currentPage.password=null;

      // An encrypted page with no password is never loaded. Its text is replaced by the title plus
      // a tap-to-open prompt, open panels are closed, and any startup action is dropped.
      if(AppSettings.currentPage.encrypted && AppSettings.currentPage.password==null)
      {
        AppSettings.currentPage.lock();
        AppSettings.currentPage.drawing.clear();
        FiiSpannableStringBuilder editable=new FiiSpannableStringBuilder(AppSettings.currentPage.title()+"\n");
        editable.setSpan(new FiiBackgroundSpan(),0,editable.length()-1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String m=getString(R.string.clickhere2opensecret);
        editable.append(m);
        editable.append('\uFFFC');

        {
          // This is the offset where the prompt begins, one char before the trailing icon char.
          // For example, title "A" gives "A\n" (2), a 5-char prompt gives 7, and the icon gives 8,
          // so start=8-5-1=2.
          int start=editable.length()-m.length()-1;
          editable.setSpan(new IconSpan(15,0,null),editable.length()-1,editable.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          // The tag range includes the icon char, but the value range below stops before it.
          SpanUtils.setTag(editable,start,editable.length(),1,"0_"+m.trim());
          SpanUtils.setValue(editable,start,editable.length()-1,70,0.0F);
        }

        editor.setText(editable);

        if(scrollFrame.isMenuOpen()) scrollFrame.closeMenu(true);
        if(editor.searchBar.isShowing()) editor.searchBar.hide();
        if(editor.calcPanel.isShowing()) editor.calcPanel.hide();
        if(autoSaver.isShowing()) autoSaver.hide();
        if(editor.electronView.isOpen()) editor.electronView.close(true);
        if(editor.selectionBar.isShowing()) editor.selectionBar.hide(true);
        if(documentController.isShowing()) documentController.hide();
        topMenu3.dismissAll();
        // Only modes 0 and 6 survive a locked page.
        if(pendingMode!=0 && pendingMode!=6)
          pendingMode=0;
        initialAction=0;
      }
      else
      {
        try {
          // shownText starts as the stored text. The branches below rebind it to the editor's
          // buffer, so the identity check further down tells which path ran.
          AppSettings.currentPage.shownText=AppSettings.currentPage.text;
        
          AppSettings.currentPage.load((Context)this);

          FiiSpannableStringBuilder s=AppSettings.currentPage.buildContent(0,0,0.0F);
          if(s==null)
          {
            if(AppSettings.currentPage.text!=null)
            {
              // Strip carriage returns from the stored text
              int pos=0;
              try{
                // The search restarts at the same pos because deleting shifts the following chars
                // left.
                while((pos=TextUtils.indexOf(AppSettings.currentPage.text,'\r',pos))!=-1)
                {
                  AppSettings.currentPage.text.delete(pos, pos+1);
                  AppSettings.currentPage.textModified=true;
                  AppSettings.currentPage.modified=true;
                }
              }catch(Exception ex){}
            }
        
            editor.setText(AppSettings.currentPage.text==null?new FiiSpannableStringBuilder():AppSettings.currentPage.text);
            // Text and shownText now share the editor's buffer, so later edits land in the stored
            // text.
            AppSettings.currentPage.text=AppSettings.currentPage.shownText=(FiiSpannableStringBuilder)editor.getText();
            
            ContentCache.load(AppSettings.currentPage.elements());
          }
          else {
            editor.setText(s);
            AppSettings.currentPage.shownText=(FiiSpannableStringBuilder)editor.getText();
            AppSettings.currentPage.afterLoad();
          }
        } catch (final Exception e) {
          // Load errors are reported, but the page setup continues.
          DialogHelper.showError(this, R.string.prompt_error, ViewUtils.errorText(e));
        }
        if(AppSettings.currentPage.modified)
        {        
          final TemplateInfo nc=AppSettings.currentPage.template();
          if(nc!=null && nc.name!=null && nc.showHint) 
            showToast((CharSequence)(getString(R.string.template)+": "+nc.name), Toast.LENGTH_SHORT);
        }
      }
    
      scrolling=false;
    
      // This is an identity check, not equals. The saved cursor is restored only when the editor
      // holds the page's stored text object. When buildContent produced a separate builder, the
      // cursor goes to 0.
      if(AppSettings.currentPage.text!=null && AppSettings.currentPage.text==AppSettings.currentPage.shownText)
      {
        if(AppSettings.currentPage.startsAtTop())
        {
          gestureHandler.forget(AppSettings.currentPage.id);
          editor.setSelection(0);
        }
        else
        {
          int len=AppSettings.currentPage.text.length();
          int curSel=gestureHandler.restore(AppSettings.currentPage.id,AppSettings.currentPage.lastSaved);
          try 
          {
            // The restored offset is clamped to the text length.
            if(curSel<len)
              editor.setSelection(curSel);
            else
              editor.setSelection(len);
          } catch (Exception ex) {}
        }
      }
      else 
      {
        gestureHandler.forget(AppSettings.currentPage.id);
        editor.setSelection(0);
      }
    
      this.scrollFrame.closeMenu(true);
    
      if(pendingMode==6)
        editor.zoom=editor.electronView.fitZoom();
    
      // The page uses mode 0 when zoom is kept, recovery is pending, or the book is missing or
      // special. Otherwise the default mode applies once: 7 for pages with formulas, else
      // defState, with 5 mapped to 3 in annotation mode. Every branch clears applyDefaultMode.
      if(pendingMode!=6 && (keepZoom || NoteStorage.needsRecovery() || AppSettings.currentBook==null || NoteStorage.isSpecialBook(AppSettings.currentBook)))
      {
        AppSettings.applyDefaultMode=false;
        checkAndLoad(0,false,true,false);
      }
      else if(pendingMode==0 && AppSettings.applyDefaultMode && AppSettings.currentPage.allowsDefaultMode())
      {
        AppSettings.applyDefaultMode=false;

        int mode;
        if(AppSettings.currentPage.formulaCount>0)
          mode=7;
        else
          mode=AppSettings.instance((Context)null).defState;
      
        checkAndLoad(mode==5 && AppSettings.instance((Context)null).annotationMode?3:mode,false,true,false);
      
        if(!AppSettings.instance((Context)null).annotationMode)
        {
          AppSettings.instance((Context)null).getClass();
        }
      }
      else 
      {
        AppSettings.applyDefaultMode=false;
      
        checkAndLoad(pendingMode,false,true,false);
      
        if(currentMode==7)
          editor.calcPanel.refresh();
      }
    
      // Startup actions run only when zoom is not kept.
      if(!keepZoom)
      {
        if(initialAction==1)
        {
          contentHelper.prepare();
          contentHelper.show();
        }
        else if(initialAction==2)
          clipboardController.show();
        else if(initialAction==7)
          PayBarController.show(this,true);
        else if(initialAction==8) 
          PayBarController.show(this,false);
        else if(initialAction==9) 
          PayBarController.showPlan(this,true,0);
        else if(initialAction==10) 
          PayBarController.showPlan(this,true,1);
        else if(initialAction==11) 
          PayBarController.showPlan(this,false,0);
        else if(initialAction==12) 
          PayBarController.showPlan(this,false,1);
        else if(initialAction==3)
          QuickLaunchPanel.openPageSettings(this,SettingsMenu.pageSettingsAction);
        else if(initialAction==4)
          QuickLaunchPanel.openTouchSettings(this,SettingsPanel.touchListener);
        else if(initialAction==5)
          QuickLaunchPanel.openEditSettings(this,SettingsMenu.editSettingsAction);
        else if(initialAction==6)
          QuickLaunchPanel.openEditSettingsPanel(this,SettingsMenu.editSettingsAction);
        else if(initialAction==13)
        {
          scrollFrame.showMenu(R.layout.nest_menu_set_layout, false, true, null, false);
          new SettingsMenu(this,false);
        }
        else if(initialAction==14)
          drawerController.open(true);
        else if(initialAction==15)
        {
          drawerController.open(false);
          ExtraActions.show(this);
        }
      }
    
      // cursorLine carries a one-shot jump code, and editorState carries the index it refers to.
      // Position and span jumps apply only in mode 3. cursorLine is zeroed afterwards in every
      // case.
      if(cursorLine>0) 
      {
        if(currentMode==3 && cursorLine==JUMP_POSITION)
        {
          cursorLine=0;
          editor.zoom=jumpZoom;
          editor.move(cursorColumn,jumpY,true);
        }
        else if(currentMode==3 && cursorLine==JUMP_SPAN)
        { 
          cursorLine=0;
        
          LineSpan[] list = AppSettings.currentPage.text.getSpans(0,AppSettings.currentPage.text.length(),LineSpan.class);
          if(editorState<list.length) editor.post(new SelectItemTask(this,list));
        }
        else if(cursorLine==JUMP_ITEM)
        {
          cursorLine=0;
        
          ElementChange o=null;
          int index=0; 
          o=(ElementChange)AppSettings.currentPage.drawing.firstElement;
          // This walks the element list to the editorState-th element. It yields null when the
          // index is past the end.
          while(o!=null && index!=editorState)
          {
            o=(ElementChange)o.next;
            ++index;
          }
          if(o!=null && (o instanceof PictureElement || o instanceof AttachmentItem))
          {
            checkAndLoad(4,false,false,true);
            editor.elementSelector.select(o,false);
            editor.post(new RunDeferredEditTask(this));
          }
        }
        else if(cursorLine==OPEN_ATTACHMENT)
        {
          cursorLine=0;
        
          ElementChange o=null;
          int index=0; 
          o=(ElementChange)AppSettings.currentPage.drawing.firstElement;
          while(o!=null && index!=editorState)
          {
            o=(ElementChange)o.next;
            ++index;
          }
          if((o instanceof AttachmentItem))
          {
            setEditing(false);
          
            int curSel=AppSettings.currentPage.indexOf((AttachmentItem)o);
            // A -1 index opens nothing.
            if(curSel!=-1)
            {
              File f=((AttachmentItem)o).getFile(AppSettings.currentPage);
              String label=AttachmentItem.displayName(((AttachmentItem)o).fileName);
              if(ViewUtils.isPreviewable(f.getName()))
                new AttachmentPreviewDialog(this,Uri.fromFile(f).toString(),curSel,label,false).show();
              else
                attachmentViewer.open(f,curSel,((AttachmentItem)o).type,44,label,false,false);
            }
          }
        }
        cursorLine=0;
      } 
    
      // The caret restarts only in mode 0 at zoom 1.
      if(currentMode!=6 && editor.zoom==1.0F)
      {
        lastTouchTime=System.currentTimeMillis();
        if(currentMode==0)
          editor.caret.restart();
      }
      editor.invalidate();
      this.topMenuController.zoomInfo.invalidate();
    
      BrowserActivity.transitionPending=false;
    
      topMenuController.toggleMenu(false,AppSettings.currentPage.menuState());
      if(ViewModeUtils.isTextMode(currentMode)) try{inputMethodManager.restartInput(editor);}catch(Exception ex){}
    
      // The prompts below form a chain where the first match shows and returns, so at most one
      // prompt appears per page show. The finally block clears fromBrowser on every exit.
      try
      {
        if(keepZoom)
        {
          attachmentViewer.close();
          topMenu3.show(getString(R.string.corrupt_page),
              getString(R.string.exit),new SaveAndExitListener(this),
              getString(R.string.revision_history),new DismissMenuListener(this),
              null,true,true,true,0, true,false);

          afterPrompt();
          return;
        }
        AppSettings.currentPage.bindEditor(editor);
        if(attachmentViewer.isShowing())
        {
          afterPrompt();
          return;
        }

        // Without cached settings the method returns before afterPrompt and before the recent-page
        // entry.
        if(AppSettings.cachedInstance==null) return;
      
        hideKeyboard();
      
        if(AppSettings.instance((Context)null).storagePath!=null  && !new File(AppSettings.instance((Context)null).storagePath).equals(Environment.getExternalStorageDirectory()))
        {
          DataSourceChangedDialog ds=new DataSourceChangedDialog(this);
          topMenu3.show(getString(R.string.datasource_changed),
              getString(R.string.more_), ds,
              null,null,ds,true,false, false,9,true, false);
        
          afterPrompt();
          return;
        }
      
        if(toolbarVisible && !AppSettings.instance((Context)null).toolbarHintShown)
        {
          showToolbarTip();
          afterPrompt();
          return;
        }
      
        // This is reached only when none of the earlier prompts returned, so pages shown with
        // those prompts are not recorded as recent.
        AppSettings.addRecentPageId(note.id);
      
        if(NoteStorage.needsRecovery())
        {
          topMenu3.show(getString(R.string.need_recover),null,new RestoreListener(this),
              null,new RestoreCancelListener(this)
              ,null,true,true,true,0,true,false);
          afterPrompt();
          return;
        }
      
        if(RestoreState.justRestored)
        {
          RestoreState.justRestored=false;
          if(RestoreState.canUndo())
          {
            topMenu3.show(getString(R.string.undo_last_restore),null,new UndoRestoreListener(this),
                null,new UndoRestoreCancelListener(this)
                ,null,true,true,true,0,true,false);
            afterPrompt();
            return;
          }
        }
      
        if(this.currentNoteName!=null)
        {
          String name=this.currentNoteName;
          this.currentNoteName=null;
          topMenu3.show(getString(R.string.prompt_lastpage2trash),
              getString(R.string.undo),new MoveToFolderListener(this,name),null,null,null,true,false, true,0,true,true);
          afterPrompt();
          return;
        }
      
        if(searchType!=-1)
        {
          // Search types 5, 6, 7 and 9 to 15 run no find here. initialMode is passed only for
          // types other than 0 and 8, and only when it is positive.
          if(searchType!=5 && searchType!=6 && searchType!=7 && (searchType<9 || searchType>15))
          {
            if(searchType!=0 && searchType!=8 && initialMode>0)
              SearchHelper.find(this,initialMode,searchType,searchText,searchReplace?3:0,true);
            else
              SearchHelper.find(this, 0, searchType,searchText,searchReplace?3:0,true);
          }
        }
        else if(initialMode!=-1)
        {
          openNoteIfUnlocked(AppSettings.currentPage,initialMode);
        }
      
        if(contentHelper!=null && contentHelper.isShowing())  
        {
          afterPrompt();
          return;
        }
      
        if(CloudAccount.getInstance().session!=null && AppSettings.instance((Context)null).autoDelAtt && NoteStorage.isCloudBook(AppSettings.currentPage.bookId) && !AppSettings.currentPage.isAttachmentsReady())
        {
          topMenu3.show(getString(R.string.download_att),
              getString(R.string.download),new DownloadAttListener(this),null,null,null,true,false, true,0,false,true);
          afterPrompt();
          return;
        }
      
        if(AppSettings.currentPage.drawing.fptInfo.count>0 && currentMode!=6)
        {
          topMenu3.show(getString(R.string.fpt_tips1),playIcon,new FptTipsListener(this),null,null,null,true,false, true,0,true,true);
          afterPrompt();
          return;
        } 
      
        // The trial date is stamped with now when it is 0 and the app is not purchased, or when it
        // is 1 and the app is purchased.
        if((AppSettings.instance(this).trialDate==0L && !PurchaseState.isPurchased(this)) || (AppSettings.instance(this).trialDate==1L && PurchaseState.isPurchased(this))) AppSettings.setTrialDate(System.currentTimeMillis());
        
        // The tip bar appears on never-saved pages when the app is not activated and the trial
        // date is 0 or more than 604800000 ms (7 days) ago.
        if(AppSettings.currentPage.lastSaved==0L && AppSettings.instance(this).trialDate!=1L && !AppSettings.isActivated(this) && (AppSettings.instance(this).trialDate==0L || System.currentTimeMillis()-AppSettings.instance(this).trialDate>604800000L))
        {
          editor.tipBar.show();
        }
           
        // Days left until the VIP subscription expires, -1 when not within 30 days
        CloudAccount account=CloudAccount.getInstance();
        int day;
        if(account.session!=null && account.userId!=null && account.vip && account.pendingOrder==null && account.plan!=0)
        {
          // expireTime is in seconds, and integer division truncates. For example, 36 hours left
          // gives 1 day.
          long days=(account.expireTime*1000L-System.currentTimeMillis())/86400000L;
          if(days<=30L && days>=0L)
            day=(int)days;
          else
            day=-1;
        }
        else
          day=-1;
          
        // Zero days left, meaning under a full day, shows no prompt.
        if(day>0)
        {
          topMenu3.show(getString(R.string.vip_expire).replace("%s", String.valueOf(day)),
              getString(R.string.order),new ShowOrderListener(this),null,null,null,true,false, true,0,false,true);
          afterPrompt();
          return;
        }

        // The toolbar is refreshed only when neither a search nor an initial mode was requested.
        if(searchType==-1 && initialMode==-1)
        {
          updateToolbar();
        }
      }
      finally
      {
        fromBrowser=false;    
      }
    }
  }

  /**
   * These are the jump codes stored in cursorLine. 0 means no jump.
   */
  public static int JUMP_POSITION=1;
  public static int JUMP_ITEM=2;
  public static int JUMP_SPAN=3;
  public static int OPEN_ATTACHMENT=4;
  
  /**
   * This is the index used by the jump codes, either a LineSpan index or an element position in
   * the page's drawing list.
   */
  public int editorState;

  private boolean needsRefresh;

  public SpanTouchHelper contentHelper;
  
  public final LockScreenController actionHandler=new LockScreenController(this);
  public final TopMenuController topMenuController=new TopMenuController(this);
  public final DrawerController drawerController=new DrawerController(this);
  public final CursorPositionStore gestureHandler=new CursorPositionStore(this);
  
  public final IdleTimer idleTimer=new IdleTimer(new CalcCallbackImpl(this));
  public SafeDecimal calcState=SafeDecimal.ZERO;
  public boolean pageDirty;

  public EditorScreen autoSaver;
  
  public DocumentController documentController;
  
  public CommandBar topMenu3;

  public String currentNoteName;
  
  public ScrollFrameLayout scrollFrame;

  public Handler uiHandler2=new EditorMessageHandler(this);
}
