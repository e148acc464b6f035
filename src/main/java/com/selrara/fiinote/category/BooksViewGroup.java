/*
 * Builds and drives the category panel: a ScrollView whose single vertical LinearLayout stacks
 * three levels of book lists (fixed default books, the notes list with its recent strip, and a
 * folder's children). setBooks fills the lists from a shelf and picks the level to show.
 * showNotesView, showSubView and navigateBack switch levels by toggling visibility, offsetting the
 * inner layout and posting messages to a GroupHandler. dispatchTouchEvent turns a vertical pull
 * past the top or bottom edge into one of those switches. onDraw paints a fading level indicator,
 * and onMeasure sizes the panel to the current level.
 */
package com.selrara.fiinote.category;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrara.fiinote.R;
import com.selrara.fiinote.browser.BrowserActivity;
import com.selrara.fiinote.calendar.CalendarActivity;
import com.selrara.fiinote.data.AppSettings;
import com.selrara.fiinote.data.AppSettings2;
import com.selrara.fiinote.data.NoteTitles;
import com.selrara.fiinote.data.Shelf;
import com.selrara.fiinote.data.book.BookEntry;
import com.selrara.fiinote.editor.EditorHelper;
import com.selrara.fiinote.editor.FiiNote;
import com.selrara.fiinote.leftmenu.RectangleTextView;
import com.selrara.fiinote.logging.EventLogger;

import java.util.LinkedList;

/**
 * 二级书架， 二级目录的布局管理
 *
 */
public class BooksViewGroup extends ScrollView{
    public final BookGroupView booksView ;
    /**
     * Holds booksView, notesView, recentView and subView in that order, so a level's offset inside
     * it is the height of the visible views above it; the transitions scroll this layout
     * separately from the ScrollView's own scroll.
     */
    final LinearLayout contentLayout;
    public final BookGroupView notesView;
    public final BookGroupView subView;
    final RecentView recentView;
    
    /**
     * Must be set through setViewState before a special book is opened or before setBooks has to
     * fall back to the whole shelf, because both write viewState.currentKey.
     */
    ViewState viewState;
    public Shelf shelf;//null for secret, todo, bookmark and calendar
    public String bookKey ;
    /**
     * Starts as the key passed to setBooks but is replaced by "##all" when no entry or folder
     * child in the list matches it.
     */
    public String currentBook;
    /**
     * The level last chosen by a transition; the touch, draw and measure code all branch on it.
     */
    BookGroupView currentView;
    /**
     * The list last given to setBooks, kept so that refresh can rebuild the same content.
     */
    BookEntry[] bookItems;
    private Drawable thumb;
    final Activity activity;
    
    protected final static BookEntry[] defaultBooks = { 
         new BookEntry("##notes/", 0) , 
         new BookEntry("##secret/", 0),
         new BookEntry("##archive/", 0),
         new BookEntry("##trashbox/", 0),
         new BookEntry("##bookmark/", 0),
         new BookEntry("##todo/", 0),
         new BookEntry("##calendar/", 0) ,
     };

    /**
     * Recycled BookItemView objects for obtainItemView; textPool receives the RectangleTextView
     * children that setBooks strips from the recent strip.
     */
    LinkedList itemPool = new LinkedList();
    LinkedList textPool = new LinkedList();
    /**
     * Counts 145dp-wide columns that fit after 8dp margins on both sides, with 5dp of slack; with
     * density 2 and width 1080 this gives (1080 - 32 + 10) / 290 = 3.65, truncated to 3, and it
     * never returns less than 1.
     */
    public static int calcColumns(int width)
    {
        final float itemWidth = 145 * AppSettings.density;
        float space = 8 * AppSettings.density;
        int noteColumns = (int) ( (width - space - space + AppSettings.density*5 ) / itemWidth );
        if ( noteColumns <= 0 ) noteColumns = 1;
        return noteColumns;
    }

    // reuses a pooled item view when one is available
    static BookItemView obtainItemView(BooksViewGroup group, BookEntry entry, int size, boolean isFolder, boolean isCurrent)
    {
        BookItemView item;
        if ( group.itemPool.isEmpty() )
        {
            item = new BookItemView(group.getContext(), entry, size, isFolder, isCurrent);
        }
        else
        {
            // A recycled view may still show the pressed or selected look from its last use, so
            // both are cleared before it is rebound.
            item = (BookItemView) group.itemPool.removeFirst();
            item.setSelected(false);
            item.setPressed(false);
            item.bind(group.getContext(), entry, size, isFolder, isCurrent);
        }
        return item;
    }

    // returns true when a stepped scroll animation was started
    static boolean smoothScrollToY(BooksViewGroup group, int targetY)
    {
        boolean animated = false;
        int scrollY = group.getScrollY();
        // Splits the distance into about 13.3 steps; with density 2, scrolling 0 to 40 gives a
        // step of 3, which is within 4px, so the built-in smoothScrollTo runs, while 0 to 100
        // gives 7.5 and starts a SmoothScrollThread.
        float step = (targetY - scrollY) / 13.333333F;
        if ( Math.abs(step) <= 2 * AppSettings.density )
        {
            group.smoothScrollTo(0, targetY);
        }
        else
        {
            new SmoothScrollThread(group, scrollY, step, targetY).start();
            animated = true;
        }
        return animated;
    }

    static boolean handleSpecialBook(BooksViewGroup group, String bkey)
    {
        return group.openSpecialBook(bkey);
    }
    
    /**
     * Shows only the given level with no animation; the recent strip follows the notes level,
     * hidden with it or reset when it is shown.
     */
    private void showView(BookGroupView bkv)
    {
        currentView = bkv;
        if(booksView != bkv){
            booksView.setVisibility(GONE);
        }else{
            booksView.setVisibility(VISIBLE);
        }
        if(notesView != bkv){ 
            notesView.setVisibility(GONE); 
            recentView.setVisibility(GONE);
        } else {
            notesView.setVisibility(VISIBLE);
            recentView.reset();
        }
        if(subView != bkv){   subView.setVisibility(GONE);   }
        else subView.setVisibility(VISIBLE);
    }
    
    /**
     * Each branch clears the current key and reloads the view state before switching pages, so the
     * old selection is dropped first; outside BrowserActivity only an event is logged.
     */
    private boolean openSpecialBook(String bkey){
        boolean result = false;
        
        if("##secret/".equals(bkey)){
            if(!AppSettings.isPasswordSet(activity)){
                // With no password stored the secret book is not opened; the prompt is shown and
                // the result is still true.
                EditorHelper.promptPassword(activity, true);
            }else{
                viewState.currentKey = null;
                viewState.reload(true);
                if ( activity instanceof BrowserActivity )
                    ((BrowserActivity)activity).showSecret();
                else
                    EventLogger.log(activity, "n5");
            }
            result = true;
        } else if("##todo/".equals(bkey)){
            viewState.currentKey = null;
            viewState.reload(true);
            if ( activity instanceof BrowserActivity )
                ((BrowserActivity)activity).showPage(2)
                ;
            else
                EventLogger.log(activity, "n2");
            result = true;
        } else if("##bookmark/".equals(bkey)){
            viewState.currentKey = null;
            viewState.reload(true);
            if ( activity instanceof BrowserActivity )
                ((BrowserActivity)activity).showPage(4);
            else
                EventLogger.log(activity, "n4");
            result = true;
        }
        
        return result;
    }
    
    /**
     * Frames left in the indicator fade; onDraw lowers it by one per frame, and each level switch
     * zeroes it.
     */
    int fadeFrames;
    
    /**
     * Receives the what-1 transition messages posted below; every switch first removes what codes
     * 1 to 4 so that an earlier transition cannot continue over a new one.
     */
    public Handler handler = new GroupHandler(this);
    
    /**
     * Copied into fadeFrames on the next touch event that is not a pull, then put back to 20, so
     * any other value set here lasts for one touch only.
     */
    public int defaultFade = 20;

    public BooksViewGroup(Context context, AttributeSet attr) {
        super(context, attr);
        // The context must be an Activity; any other context fails this cast.
        this.activity = (Activity) context;
        
        thumb = activity.getResources().getDrawable(R.drawable.mythumb);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);        
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(params);
        addView(contentLayout);
        // 导航栏
        LinearLayout.LayoutParams booksParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 第一次列表
        booksView = new BookGroupView(this, context, defaultBooks);
        booksView.setLayoutParams(booksParams);
        // 第二次列表
        notesView = new BookGroupView(this, context);
        notesView.setLayoutParams(booksParams);
        // 第三次列表
        subView = new BookGroupView(this, context);
        subView.setLayoutParams(booksParams);
        subView.setVisibility(GONE);
        // 第四次列表
        {
            LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            recentParams.leftMargin = recentParams.rightMargin = (int)(6*AppSettings.density);
            recentView = new RecentView(this, context);
            recentView.setLayoutParams(recentParams);
            recentView.setVisibility(GONE);
        }
        // 分割线高度
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (8 * AppSettings.density));
        
        // The add order fixes the stacking that getListHeight and the contentLayout offsets depend
        // on.
        contentLayout.addView(booksView);
        contentLayout.addView(notesView);
        contentLayout.addView(recentView);
        contentLayout.addView(subView);
    }
    
    /**
     * Moves from the books level to the notes level; booksView is left visible and its height is
     * passed as arg1 (arg2 4) to the handler, which takes over from here.
     */
    private void showNotesView()
    {
        fadeFrames = 0;
        currentView = notesView;
        contentLayout.scrollTo(0, 0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        
        booksView.setVisibility(VISIBLE);
        subView.setVisibility(GONE);
        notesView.setVisibility(VISIBLE);
        recentView.reset();
        
        scrollTo(0, 0);
        handler.sendMessage(handler.obtainMessage(1, booksView.getMeasuredHeight(), 4));
    }
    
    /**
     * Picks the level to leave by checking visibility from the top level down, so while booksView
     * is still visible the panel just snaps back to the books level.
     */
    public final void navigateBack()
    {
        fadeFrames = 0;
        contentLayout.scrollTo(0, 0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        
        if ( booksView.getVisibility() == VISIBLE )
        {
            currentView = booksView;
            scrollTo(0, 0);
            
            notesView.setVisibility(GONE);
            recentView.setVisibility(GONE);
            subView.setVisibility(GONE);
        }
        else if ( notesView.getVisibility() == VISIBLE )
        {
            currentView = booksView;
            
            subView.setVisibility(GONE);//->books
            booksView.setVisibility(VISIBLE);
            // Books becomes visible above the notes, so the layout is offset by the books height
            // to keep the notes where they were before the handler message (arg2 2) runs.
            contentLayout.scrollTo(0, booksView.getMeasuredHeight());
            
            handler.sendMessage(handler.obtainMessage(1, 0, 2));
        }
        else if ( subView.getVisibility() == VISIBLE )
        {
            currentView = notesView;
            
            booksView.setVisibility(GONE);//->notes
            notesView.setVisibility(VISIBLE);
            recentView.reset();
            
            // Notes and recent are shown above the sub level, so the layout is offset by their
            // combined height before the handler message (arg2 3) runs.
            contentLayout.scrollTo(0, getListHeight());
            
            handler.sendMessage(handler.obtainMessage(1, 0, 3));
        }
    }
    
    public final void setViewState(ViewState vstate)
    {
        this.viewState = vstate;
    }

    /**
     * Stores the shelf and keys, marks the matching default book, clears the lists and, when list
     * is non-null, refills them and shows bgv or, when bgv is null, starts an animated switch to
     * the level that holds the current book.
     */
    public final void setBooks(BookEntry[] list, Shelf shelf, String book, String currentBook, BookGroupView bgv)
    {
        this.currentBook = currentBook;
        this.shelf = shelf;
        this.bookKey = book;
        
        // The highlight step runs only after booksView holds all seven default items; before that
        // the indexes below would not exist.
        if (booksView.getChildCount() == defaultBooks.length)
        {
            // update books state
            for (int i = 0; i < defaultBooks.length; ++i)
                ((BookItemView)booksView.getChildAt(i)).setHighlighted(false);
            
            if (shelf == null)
            {
                if ("##secret/".equals(book))
                    ((BookItemView)booksView.getChildAt(1)).setHighlighted(true);
                else if ("##todo/".equals(book))
                    ((BookItemView)booksView.getChildAt(5)).setHighlighted(true);
                else if ("##bookmark/".equals(book))
                    ((BookItemView)booksView.getChildAt(4)).setHighlighted(true);
                else
                    ((BookItemView)booksView.getChildAt(6)).setHighlighted(true);
            }
            else if (shelf == NoteTitles.notesShelf())
                ((BookItemView)booksView.getChildAt(0)).setHighlighted(true);
            else if (shelf == NoteTitles.archiveShelf())
                ((BookItemView)booksView.getChildAt(2)).setHighlighted(true);
            else if (shelf == NoteTitles.trashShelf())
                ((BookItemView)booksView.getChildAt(3)).setHighlighted(true);
        }
        
        notesView.reset();
        subView.reset();
        
        // recent: return the text views to the pool
        RecentView recent = this.recentView;
        // The count is taken before removeAllViews so that every child reaches the pool before the
        // strip is emptied.
        int childCount = recent.getChildCount();
        for (int i = 0; i < childCount; ++i)
        {
            View child = recent.getChildAt(i);
            recent.group.textPool.addLast((RectangleTextView) child);
        }
        recent.removeAllViews();
        recent.setVisibility(GONE);
        
        this.bookItems = list;
        
        if(list!=null){
            //展开系列
            String collapseId = NoteTitles.folderIdOf(this.currentBook);
            boolean collapsetocurrent = false;
            //当前页查找不到，定位到 所有
            for ( BookEntry be:list)
            {
                if ( be instanceof BookFolder )
                {
                    if ( collapseId != null )
                        if ( be.key.substring(4).equals(collapseId) )
                        {
                            for ( BookEntry te: ((BookFolder)be).children)
                            {
                                if ( te.key.equals(this.currentBook)) 
                                {
                                    collapsetocurrent = true;
                                    break;
                                }
                            }
                            
                            if ( collapsetocurrent ) break;
                        }
                }
                else if ( collapseId == null )
                    if ( be.key != null && be.key.equals(this.currentBook) )
                    {
                        collapsetocurrent = true;
                        break;
                    }
            }
            
            // When no match is found, the selection falls back to the whole shelf, and the folder
            // id is dropped so no sub level is built.
            if (!collapsetocurrent)
            {
                this.currentBook = "##all";
                viewState.currentKey = shelf.prefix()+this.currentBook;
                this.viewState.select(viewState.currentKey);
                collapseId = null;
            }
            
            notesView.populate(shelf, this.bookItems, this.currentBook);
            recentView.populate(shelf, this.bookItems, this.currentBook);
            
            // If the book sits in a folder, that folder's children fill the sub level, which is
            // animated in from the notes level or restored as bgv, and the method returns here.
            if ( collapseId != null )
                for (BookEntry folder:list)
                    if ( folder instanceof BookFolder && folder.key.equals("$$$$"+collapseId) )
                    {
                        subView.populate(shelf, ((BookFolder)folder).children, this.currentBook);
                        if ( bgv == null )
                        {
                            notesView.setVisibility(VISIBLE);
                            recentView.reset();
                            
                            this.showSubView();
                        }
                        else showView(bgv);
                        return;
                    }
            
            // Without a folder the sub level is empty, so a request to restore it falls back to
            // the notes level.
            if(bgv==subView) bgv = notesView;
            if(bgv==null){
                this.showNotesView();
            }else{
                showView(bgv);
            }
        }
    }

    /**
     * Moves to the sub level: if it is already visible the view snaps to it; if notes are visible
     * the books are hidden and the handler gets the list height as arg1 (arg2 2). With neither
     * visible only currentView changes.
     */
    public final void showSubView()
    {
        fadeFrames = 0;
        currentView = subView;
        contentLayout.scrollTo(0, 0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        
        if(subView.getVisibility() == VISIBLE){
            scrollTo(0, 0);
            booksView.setVisibility(GONE);
            notesView.setVisibility(GONE);
            recentView.setVisibility(GONE);
        }else if ( notesView.getVisibility() == VISIBLE ) {
            booksView.setVisibility(GONE);
            subView.setVisibility(VISIBLE);
            scrollTo(0, 0);
            handler.sendMessage(handler.obtainMessage(1, getListHeight(), 2));
        }
    }
    
    /**
     * Pull-gesture state set on ACTION_DOWN: canPullDown and atBottom record whether a downward or
     * upward pull may switch levels from the current scroll position.
     */
    private boolean dragStarted,gestureActive,canPullDown,atBottom;
    private int touchStartX,touchStartY;
    /**
     * Integer.MIN_VALUE marks that the current gesture has already switched levels, so the rest of
     * its events are consumed.
     */
    private int activePointerX = Integer.MIN_VALUE;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        int action = event.getAction();
        boolean clicked = false;

        if ( action == MotionEvent.ACTION_DOWN )
        {
            // With no content, no current level or a null shelf (a special book), pulls are turned
            // off for this gesture.
            if ( getChildCount() == 0 || currentView == null || shelf == null ) 
                gestureActive = false;
            else
            {
                activePointerX = x;
                touchStartX = x;
                touchStartY = y;

                dragStarted = false;
                gestureActive = true;
                // Pulling down needs a level above, so the books level never allows it, and other
                // levels allow it only when scrolled to the top.
                canPullDown = currentView==booksView ? false : getScrollY() == 0;
                // The bottom edge leads further down only when a deeper level exists: the sub
                // level when it has children, otherwise the notes level.
                atBottom = getScrollY() == getChildAt(0).getBottom() - getHeight();
                if (atBottom)
                    if (subView.getChildCount()!=0)
                        atBottom = (currentView==subView ? false : true);
                    else
                        atBottom = (currentView==notesView ? false : true);
            }
            
            clicked = super.dispatchTouchEvent(event);
        }
        else if ( !gestureActive || !atBottom && !canPullDown )
        {
            // Every event that is not part of a pull restarts the indicator fade.
            fadeFrames = defaultFade;
            defaultFade = 20;
            invalidate();
            return super.dispatchTouchEvent(event);
        }
        else if ( activePointerX == Integer.MIN_VALUE )
        {
            // the pull gesture has already been handled
            return true;
        }
        else if ( action == MotionEvent.ACTION_MOVE )
        {
            // With density 2, a sideways move over 120px before any vertical drag cancels the pull
            // for the rest of the gesture.
            if ( !dragStarted && gestureActive && Math.abs(x - touchStartX) > 60 * AppSettings.density )
            {
                gestureActive = false;
            }

            // A vertical move over 20dp (40px at density 2) starts the drag; the switch itself
            // needs 30dp.
            if ( gestureActive && !dragStarted && Math.abs(y - touchStartY) > 20 * AppSettings.density )
            {
                dragStarted = true;
            }

            if ( dragStarted )
            {
                if ( y - touchStartY < -20*AppSettings.density )
                {
                    // An upward pull of more than 30dp while at the bottom moves one level down.
                    // The event is turned into ACTION_CANCEL before it is passed on so that
                    // children and the ScrollView drop the touch, and the sentinel makes later
                    // events of this gesture be consumed.
                    if ( atBottom && y - touchStartY < -30*AppSettings.density )
                    {
                        if(currentView == booksView){
                            showNotesView();
                        }else if ( currentView == notesView )
                            showSubView();
                        gestureActive = true;
                        activePointerX = Integer.MIN_VALUE;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    canPullDown = false;
                }
                else if ( y - touchStartY > 20*AppSettings.density )
                {
                    // Same handling as above for a downward pull from the top, which goes one
                    // level up. Each direction clears the flag of the other so that a gesture
                    // cannot do both.
                    if ( canPullDown && y - touchStartY > 30*AppSettings.density )
                    {
                        navigateBack();
                        gestureActive = true;
                        activePointerX = Integer.MIN_VALUE;
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    atBottom = false;
                }
            }
            
            clicked = super.dispatchTouchEvent(event);
        }
        else
        {
            // Clearing the sentinel on UP or CANCEL lets the next gesture go through normally.
            if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL )
                activePointerX = Integer.MIN_VALUE;
            clicked = super.dispatchTouchEvent(event);
        }

        return clicked;
    }

    /**
     * Height of the notes level, adding the recent strip only when it is visible and the notes
     * have been measured; this is the offset of subView inside contentLayout.
     */
    public final int getListHeight()
    {
        int height = notesView.getMeasuredHeight();
        if ( height > 0 && recentView.getVisibility()==VISIBLE ) height += recentView.getMeasuredHeight();
        
        return height;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each frame draws the indicator and posts a redraw 50ms later until fadeFrames reaches
        // zero, so the default 20 frames last about one second.
        if(currentView!=null)
        if (fadeFrames > 0) {
         --fadeFrames;
           
         // The indicator is a 2dp strip at the left padding; with the two flags it sits in the top
         // band for the books level, the middle band when a deeper level exists, and the bottom
         // band for the deepest level.
         boolean showThumb = (currentView != booksView);
         boolean thumbAtRight = !((currentView == notesView || subView.getChildCount() != 0) 
             && (currentView == subView || subView.getChildCount() == 0));

         // The canvas is in content coordinates, so every bound adds scrollY to stay fixed on
         // screen; range is how far the content can scroll.
         final int scrollY = getScrollY();
         final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
         final int height = getHeight();
         final int leftPadding = getPaddingLeft(); 
         int length = 0, top = 0;
         if ( showThumb && thumbAtRight )
         {
             if (range <= 0)
             {
                 // Content that cannot scroll gets a fixed middle third.
                 top = scrollY + height / 3;
                 thumb.setBounds(leftPadding, top, leftPadding + (int)(2*AppSettings.density), scrollY + height*2/3);
             }
             else
             {
                 // Length is half the height scaled by the visible share and capped at a quarter.
                 // With height 800, extent 800 and range 800, length is 200, and its centre moves
                 // from 200 at the top scroll to 600 at the bottom.
                 length = (height/2 * computeVerticalScrollExtent() / computeVerticalScrollRange());
                 if(length > (height/4))length = (height/4);
                 top = scrollY + (height/2 * getScrollY() / range) + height/4 - length/2;
                 thumb.setBounds(leftPadding, top, leftPadding + (int)(2*AppSettings.density), scrollY + (height/2 * getScrollY() / range) + height/4 + length/2);
             }
         }
         else if ( showThumb )
         {
             if (range <= 0)
             {
                 // The bottom band ends between height/2 and height as the scroll moves; content
                 // that cannot scroll gets 0.618 of the height to the bottom.
                 thumb.setBounds(leftPadding, scrollY + (int)(height*0.618f), leftPadding + (int)(2*AppSettings.density), scrollY + height);
             }
             else
             {
                 length = (height/2 * computeVerticalScrollExtent() / computeVerticalScrollRange());
                 if(length > (height/4))length = (height/4);
                 thumb.setBounds(leftPadding, scrollY + height/2 - length/2 + (height/2 * getScrollY() / range) - length/2, leftPadding + (int)(2*AppSettings.density), scrollY + (height/2 * getScrollY() / range) + height/2);
             }
         }
         else if ( thumbAtRight )
         {
             if (range <= 0)
             {
                 // The top band starts between 0 and height/2; content that cannot scroll gets the
                 // top 0.382 of the height.
                 thumb.setBounds(leftPadding, scrollY, leftPadding + (int)(2*AppSettings.density), scrollY + (int)(height*0.382f));
             }
             else
             {
                 length = (height/2 * computeVerticalScrollExtent() / computeVerticalScrollRange());
                 if(length > (height/4))length = (height/4);
                 thumb.setBounds(leftPadding, scrollY + (height/2 * getScrollY() / range), leftPadding + (int)(2*AppSettings.density), scrollY + (height/2 * getScrollY() / range) + length);
             }
         }
         else
         {
             fadeFrames = 0;
             return;
         }
         
         // Fade-out over the last 16 frames: alpha is 240 at 15 and falls to 15 at 0.
         if (fadeFrames < 16)
             thumb.setAlpha(15 * fadeFrames + 15);
         else
             thumb.setAlpha(255);
         thumb.draw(canvas);

         final int fadeDuration = 50;
         postInvalidateDelayed(fadeDuration);
       }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First measures at an exact height of screen height minus 200dp, the largest the panel
        // may be.
        int ch = getContext().getResources().getDisplayMetrics().heightPixels;
        int bh = (int) (ch - 200*AppSettings.density);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(bh, MeasureSpec.EXACTLY));
        
        int ah;
        // The content height of the current level, falling back to the books level when it is zero
        // or unmeasured.
        if (notesView == currentView)
            ah = getListHeight();
        else if (currentView != null)
            ah = currentView.getMeasuredHeight();
        else
            ah = 0;
        if (ah == 0) ah = booksView.getMeasuredHeight();
        // The panel shrinks to its content only when at least 200dp of screen would remain. With
        // density 2 on a 1920px screen, content of 600 gives height 600, while content of 1600
        // leaves 320px and keeps the 1520px from the first pass.
        if (ch - ah - getPaddingTop() < 200*AppSettings.density)
        {
            
        }
        else
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ah + getPaddingTop(), MeasureSpec.EXACTLY));    
        
        // After each measure the owning activity's category panel is told to refresh.
        Context context = getContext();
        if(context instanceof FiiNote)
            ((FiiNote)context).categoryManager.refresh();
        else if  ( context instanceof BrowserActivity)
            ((BrowserActivity)context).categoryPanel.refresh();
        else if  ( context instanceof CalendarActivity)
            ((CalendarActivity)context).categoryBrowser.refresh();
    }

    /**
     * Rebuilds from the stored state and passes the current level as bgv, so the same level is
     * restored without a transition, then refreshes the counts.
     */
    public final void refresh()
    {
        this.setBooks(this.bookItems, this.shelf, bookKey, currentBook, currentView);
        
        updateCounts();
    }

    public final void updateCounts()
    {
        // The indexes follow the defaultBooks order. Counts for the special books come from
        // AppSettings2, and counts for the three shelves from their own prefixCount.
        if (booksView.getChildCount() != defaultBooks.length)
            return;
        ((BookItemView)booksView.getChildAt(1)).setCount(AppSettings2.counts().secretCount);
        ((BookItemView)booksView.getChildAt(5)).setCount(AppSettings2.counts().todoCount);
        ((BookItemView)booksView.getChildAt(4)).setCount(AppSettings2.counts().bookmarkCount);
        ((BookItemView)booksView.getChildAt(6)).setCount(AppSettings2.counts().calendarCount);
        
        ((BookItemView)booksView.getChildAt(0)).setCount(NoteTitles.notesShelf().prefixCount());
        ((BookItemView)booksView.getChildAt(2)).setCount(NoteTitles.archiveShelf().prefixCount());
        ((BookItemView)booksView.getChildAt(3)).setCount(NoteTitles.trashShelf().prefixCount());
    }
}
