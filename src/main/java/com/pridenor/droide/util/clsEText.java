/*
 * Wraps a clsET in a ScrollView that does its own one-axis scrolling, both horizontal and
 * vertical. onInterceptTouchEvent fixes the axis from the first move and takes over the gesture
 * once the drag passes 7 px. onTouchEvent follows the finger with up to 11 px of overscroll and
 * snaps back on release, and the gesture detector starts Scroller flings that run() steps by
 * re-posting itself. After the first layout, text edits go to an OnChangedListener, and selection
 * changes update the line:column label and scroll the cursor back into view.
 */
package com.pridenor.droide.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.pridenor.droide.R;

public class clsEText extends ScrollView implements Runnable {
  Context nContext;
  Scroller nScroller;
  private OnChangedListener nListener = null;
  clsET nET;
  ScrollView nETP;
  GestureDetector nGesture;
  /**
   * Raw down position plus scroll offset at touch-down, so nX - rawX is the scroll position that
   * keeps the content under the finger.
   */
  int nX;
  int nY;
  /**
   * Scroll axis of the current gesture: 0 before it is known, 1 or -1 horizontal, 2 or -2
   * vertical. The sign is negative when the finger last moved left or up.
   */
  int nMove;
  int nMoveX;
  int nMoveY;
  /**
   * True once a drag has pulled the target more than 7 px from the current scroll; this makes the
   * view take over the touch stream.
   */
  boolean nMoving = false;
  int nVelocity;
  /**
   * True while a fling is still running; this also makes the view take over touches.
   */
  boolean nScroll = false;
  String nRowColPos = "1:1";
  /**
   * How much wider the editor is than this view, refreshed on each layout; used as the horizontal
   * limit when following the cursor.
   */
  int nDiffX;
  /**
   * Selection end seen last time, so doFocusCursor can tell which end of the selection moved.
   */
  int nSelEnd = 0;
  /**
   * Zero until the first layout has installed the listeners; doFocusCursor does nothing before
   * that.
   */
  int nLoad = 0;
  
  public clsEText(Context pContext) {
    
    super(pContext);
    nContext = pContext;
    nScroller = new Scroller(pContext);
    nET = new clsET(nContext);
    // Settings 0 to 3 hold width, background colour, text colour and text size as integer strings;
    // Integer.parseInt throws on anything else.
    nET.setBackgroundColor(Integer.parseInt(clsUtil.SettingValues[1]));
    nET.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(clsUtil.SettingValues[0]),
        ViewGroup.LayoutParams.WRAP_CONTENT));
    nET.setFocusable(true);
    nET.setFocusableInTouchMode(true);
    nET.setGravity(Gravity.TOP + Gravity.LEFT);
    nET.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    nET.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    nET.setPadding(5, 0, 11, 0); //Wegen Cursor
    nET.setSingleLine(false);
    nET.setTextColor(Integer.parseInt(clsUtil.SettingValues[2]));
    nET.setTextSize(Integer.parseInt(clsUtil.SettingValues[3]));
    nET.requestFocus();
    
    // Both listeners are attached only after the first layout, when getLayout() has a value for
    // the selection handler to use. The layout listener then removes itself.
    nET.getViewTreeObserver().addOnGlobalLayoutListener(
      
        new ViewTreeObserver.OnGlobalLayoutListener() {
          
          @Override
          public void onGlobalLayout() {
            
            nET.getViewTreeObserver()
                .removeGlobalOnLayoutListener(this);
            
            nET.addTextChangedListener(
              
                new TextWatcher() {
                  
                  @Override
                  public void afterTextChanged(Editable s) {
                    
                    if (nListener != null) {
                      nListener.onChanged();
                    }
                  }

                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                  }
                });
            
            nET.setOnSelectionChangedListener(
              
              new clsET.OnSelectionChangedListener() {
                
                @Override
                public void onSelectionChanged(int selStart, int selEnd) {
                  
                  int tLine = nET.getLayout()
                      .getLineForOffset(selStart);
                  int tColumn = selStart
                      - nET.getLayout()
                          .getLineStart(tLine);
                  // Shown as line:column, both counted from 1.
                  nRowColPos = (tLine + 1) + ":" + (tColumn + 1);
                  setRowColPos();
                  // End is passed before start; doFocusCursor decides which one to keep visible.
                  doFocusCursor(selEnd, selStart);
                }
              });
            nLoad = 1;
          }
        });
    
    setFillViewport(true);
    setVerticalScrollBarEnabled(false);
    addView(nET);
    // Kept so the anonymous gesture listener can reach this view.
    nETP = this;
    
    nGesture = new GestureDetector(
      
        new GestureDetector.SimpleOnGestureListener() {
          
          @Override
          public boolean onFling(MotionEvent e1,
              MotionEvent e2,
              float velocityX,
              float velocityY) {
            // Flings only along the current gesture's axis, with a range from 0 to the overflow on
            // that axis. Velocity is negated because a finger moving left must raise the scroll
            // position.
            if (Math.abs(nMove) == 1) {
              nVelocity = -(int) velocityX;
              nScroller.fling(nETP.getScrollX(),
                  0,
                  nVelocity,
                  0,
                  0,
                  doGetDiffSize(false),
                  0,
                  0);
            } else {
              nVelocity = -(int) velocityY;
              nScroller.fling(0,
                  nETP.getScrollY(),
                  0,
                  nVelocity,
                  0,
                  0,
                  0,
                  doGetDiffSize(true));
            }
            // Starts the run() loop that steps the scroller.
            post(clsEText.this);
            return true;
          }
          
          @Override
          public boolean onDown(MotionEvent event) {
            // Touching down stops a running fling.
            if (!nScroller.isFinished()) {
              nScroller.abortAnimation();
            }
            return true;
          }
        });
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    
    int tX = (int) event.getRawX();
    int tY = (int) event.getRawY();
    
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      nX = getScrollX() + tX;
      nY = getScrollY() + tY;
      nMoving = false;
      nMoveX = tX;
      nMoveY = tY;
      // During a fling the axis is kept, so catching the fling carries on along the same axis.
      if (nScroller.isFinished()) {
        nMove = 0;
      }
      break;
    case MotionEvent.ACTION_MOVE:
      if (nMove == 0) {
        // The larger offset of the first move picks the axis: dx = 10 and dy = 4 gives horizontal.
        if (Math.abs(tX - nMoveX) > Math.abs(tY - nMoveY)) {
          nMove = 1; //x
        } else {
          nMove = 2; //y
        }
      }
      if (nMove == 1) {
        // The target is clamped to at most 11 px beyond either end before it is compared with the
        // current scroll.
        tX = doCheckXY(nX - tX, 11, false);
        if (tX > getScrollX() + 7 || tX < getScrollX() - 7) {
          nMoving = true;
        }
      } else {
        tY = doCheckXY(nY - tY, 11, true);
        if (tY > getScrollY() + 7 || tY < getScrollY() - 7) {
          nMoving = true;
        }
      }
      break;
    }
    // Returning true sends later events to onTouchEvent instead of the editor.
    return nScroll | nMoving;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    int tX = (int) event.getRawX();
    int tY = (int) event.getRawY();
    
    switch (event.getAction()) {
    case MotionEvent.ACTION_UP:
      if (Math.abs(nMove) == 1) {
        // On release the position is snapped back inside 0 to the overflow, undoing any 11 px
        // overscroll.
        scrollTo(doCheckXY(getScrollX(), 0, false), getScrollY());
      } else {
        scrollTo(getScrollX(), doCheckXY(getScrollY(), 0, true));
      }
      break;
    case MotionEvent.ACTION_MOVE:
      if (Math.abs(nMove) == 1) {
        // The direction sign is stored in nMove and also drives doScroll; the last position is
        // then updated for the next step.
        doScroll(doCheckXY(nX - tX, 11, false), nMove = tX < nMoveX ? -1 : 1);
        nMoveX = tX;
      } else {
        doScroll(doCheckXY(nY - tY, 11, true), nMove = tY < nMoveY ? -2 : 2);
        nMoveY = tY;
      }
      break;
    }
    return nGesture.onTouchEvent(event);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    
    // Taken before super.onLayout, from the sizes measured for this pass.
    nDiffX = nET.getMeasuredWidth() - getMeasuredWidth();
    super.onLayout(changed, left, top, right, bottom);
  }
  
  public void run() {
    
    // Advances the fling one step and re-posts itself while the fling runs; once it finishes,
    // nScroll turns false.
    if (nScroller.computeScrollOffset()) {
      if (Math.abs(nMove) == 1) {
        doScroll(nScroller.getCurrX(), nMove);
      } else {
        doScroll(nScroller.getCurrY(), nMove);
      }
      post(this);
    }
    
    nScroll = !nScroller.isFinished();
  }
  
  /**
   * Clamps pXY into [-pExt, pDiff + pExt]. With pDiff 200 and pExt 11, -20 gives -11, 250 gives
   * 211 and 100 stays; with pExt 0 it clamps into the plain scroll range.
   */
  private int doCheckXY(int pXY, int pExt, int pDiff) {
    
    pXY = pXY < -pExt ? -pExt : pXY;
    return pXY > pDiff + pExt ? pDiff + pExt : pXY;
  }
  
  /**
   * Same clamp, with the limit taken from doGetDiffSize for the chosen axis.
   */
  private int doCheckXY(int pXY, int pExt, boolean pVert) {
    
    int tDiff = doGetDiffSize(pVert);
    pXY = pXY < -pExt ? -pExt : pXY;
    return pXY > tDiff + pExt ? tDiff + pExt : pXY;
  }
  
  /**
   * Largest scroll on that axis: measured content size minus measured view size.
   */
  private int doGetDiffSize(boolean pVert) {
    
    return !pVert ? nET.getMeasuredWidth()
        - getMeasuredWidth() : nET.getMeasuredHeight()
            - getMeasuredHeight();
  }
  
  /**
   * Scrolls only when the target lies further in the finger's direction. Moving left (pMove -1) at
   * scrollX 100, a target of 120 scrolls while 90 is ignored, so the view never steps back against
   * the motion.
   */
  private void doScroll(int pValue, int pMove) {
    
    if (Math.abs(pMove) == 1) {
      if (pMove < 0) {
        if (getScrollX() < pValue) {
          scrollTo(pValue, getScrollY());
        }
      } else if (pValue < getScrollX()) {
        scrollTo(pValue, getScrollY());
      }
    } else {
      if (pMove < 0) {
        if (getScrollY() < pValue) {
          scrollTo(getScrollX(), pValue);
        }
      } else if (pValue < getScrollY()) {
        scrollTo(getScrollX(), pValue);
      }
    }
  }
  
  private void doFocusCursor(int pEnd, int pStart) {
    
    if (nLoad != 0) {
      Layout tL = nET.getLayout();
      Rect tRect = new Rect();
      boolean tScroll = false;
      // Follows the end of the selection that moved: the end if it differs from last time,
      // otherwise the start.
      int tCursor = nSelEnd != pEnd
          ? pEnd
          : pStart;
      int tX;
      int tY;
      
      int tLine = tL.getLineForOffset(tCursor);
      tX = (int) tL.getPrimaryHorizontal(tCursor);
      nET.getLineBounds(tLine, tRect);
      
      // Keeps 11 px clear at the sides. With width 400 and scrollX 0, a caret at x 420 exceeds 389
      // and gives tX = 420 - 389 = 31, which leaves it 11 px from the right edge.
      if (tX > getScrollX()
          + getMeasuredWidth()
          - 11) {
        tX -= getMeasuredWidth()
            - 11;
        tScroll = true;
      } else if (tX < getScrollX() + 11) {
        tX -= 11;
        tScroll = true;
      } else {
        tX = getScrollX();
      }
      
      // Same idea vertically with 5 px, using the bounds of the caret's line.
      if (tRect.bottom > getScrollY()
          + getMeasuredHeight()
          - 5) {
        tY = tRect.bottom
            - getMeasuredHeight()
            + 5;
        tScroll = true;
      } else if (tRect.top < getScrollY() + 5) {
        tY = tRect.top - 5;
        tScroll = true;
      } else {
        tY = getScrollY();
      }
      
      if (tScroll) {
        // The horizontal limit is nDiffX; the vertical limit is layout height minus view height,
        // kept at zero or above by Math.max. An axis that needed no move keeps its current scroll.
        scrollTo(doCheckXY(tX, 0, nDiffX),
            doCheckXY(tY,
                0,
                Math.max(tL.getHeight(), getMeasuredHeight())
                    - getMeasuredHeight()));
      }
      nSelEnd = pEnd;
    }
  }
  
  public EditText getET() {
    
    return nET;
  }
  
  /**
   * Sets the editor's layout width; this takes effect on the next layout, which also refreshes
   * nDiffX.
   */
  public void putWidth(int pWidth) {
    
    ViewGroup.LayoutParams tParam = nET.getLayoutParams();
    tParam.width = pWidth;
    nET.setLayoutParams(tParam);
  }
  
  public void stopScroll() {

    nScroller.abortAnimation();
  }
  
  public void setRowColPos() {
    
    // Only runs when this view is visible. It assumes the editor's seventh ancestor is a
    // LinearLayout holding R.id.MNPos; otherwise the cast fails or the lookup returns null.
    if (getVisibility() == View.VISIBLE) {
      ((TextView) ((LinearLayout) nET
          .getParent()
          .getParent()
          .getParent()
          .getParent()
          .getParent()
          .getParent()
          .getParent()).findViewById(R.id.MNPos)).setText(nRowColPos);
    }
  }
  
  public void setOnChangedListener(OnChangedListener pListener) {
    // One listener at a time; it is called after every text change once the first layout is done.
    nListener = pListener;
  }

  public interface OnChangedListener {

    void onChanged();
  }
}
