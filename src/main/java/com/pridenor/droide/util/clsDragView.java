/*
 * Lets the user long-press any of the given handle views to drag a container around its
 * RelativeLayout parent, then drop it into one of four corners. While dragging, onTouch turns the
 * finger's offset from the long-press point into margins using the multipliers in nMS. On release
 * it compares that offset with half the free space to pick a corner code, applies that corner's
 * parent-alignment rules through setMargin(int), clears the margins and saves the code under
 * MyPref/BuildBarAlign. The constructor restores the saved code. nMS is filled only by
 * setMargin(int) for codes 5, 6, 9 and 10, and both the move and release steps read it.
 */
package com.pridenor.droide.util;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class clsDragView implements View.OnTouchListener {
  Context nContext;
  View nContainer;
  /**
   * Six multipliers for the current corner: indices 0 to 3 turn the drag offset (dx, dy, dx, dy)
   * into left, top, right and bottom margins, and indices 4 and 5 give the sign of the horizontal
   * and vertical thresholds used on release.
   */
  int[] nMS;
  GestureDetector nGesture;
  /**
   * Raw screen point of the long press; move offsets are measured from it.
   */
  int nX;
  int nY;
  /**
   * Last drag offset from the long-press point, in pixels; read on release to choose the corner.
   */
  int nMarginX;
  int nMarginY;
  boolean nDrag = false;
  /**
   * Corner code currently applied: 1 or 2 for left or right, plus 4 or 8 for top or bottom.
   */
  int nModel;

  public clsDragView(Context pContext,
      int pContainerId,
      int[] pId,
      boolean pVisible) {

    Activity tActivity = (Activity) pContext;
    nContext = pContext;
    nContainer = tActivity.findViewById(pContainerId);
    setVisibility(pVisible);

    // Restore the saved alignment once the container is attached
    nContainer.post(new Runnable() {
      @Override
      public void run() {

        // Falls back to 10, bottom-right, when no alignment has been saved.
        setMargin(
            clsUtil.GetPrefInt(
                nContext,
                "MyPref",
                "BuildBarAlign",
                10));
      }

    });

    // A null id array leaves the container with no drag handles.
    if (pId != null) {
      for (int I = 0; I < pId.length; I++) {
        tActivity.findViewById(pId[I]).setOnTouchListener(this);
      }
    }

    nGesture = new GestureDetector(

        new GestureDetector.SimpleOnGestureListener() {

          @Override
          public void onLongPress(MotionEvent event) {

            // Start point for the drag; onTouch only moves the container once this has set nDrag.
            nX = (int) event.getRawX();
            nY = (int) event.getRawY();
            nDrag = true;

            ((Vibrator) nContext.getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(125);
          }
        });
  }

  public boolean onTouch(View v, MotionEvent event) {

    int tX = (int) event.getRawX();
    int tY = (int) event.getRawY();

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // Each new touch clears the drag flag, so the margins only follow the finger after a long
      // press within that same gesture.
      nDrag = false;
      break;
    case MotionEvent.ACTION_UP:
      if (nDrag) {
        int tWidth = ((View) nContainer.getParent()).getWidth()
            - nContainer.getWidth();
        int tHeight = ((View) nContainer.getParent())
            .getHeight()
            - nContainer.getHeight();
        nModel = 0;

        // Worked example at bottom-right (nMS[4] = -1) with 600 px of free width: the threshold is
        // -300, so a drag of -400 px picks left (+1), while -100 px stays right (+2).
        if (nMarginX < nMS[4] * (tWidth / 2)) {
          nModel++;
        } else {
          nModel += 2;
        }
        if (nMarginY < nMS[5] * (tHeight / 2)) {
          nModel += 4;
        } else {
          nModel += 8;
        }

        // Pin to the chosen corner first, then clear the drag margins on the same layout params so
        // the container sits flush against that corner.
        setMargin(nModel);
        setMargin(0, 0, 0, 0);

        clsUtil.SetPrefInt(nContext,
            "MyPref",
            "BuildBarAlign",
            nModel);
      }
      break;
    case MotionEvent.ACTION_MOVE:
      if (nDrag) {
        // At top-left ({1,1,0,0,...}) this gives leftMargin = dx and topMargin = dy; at
        // bottom-right the right and bottom margins take -dx and -dy. Either way the container
        // follows the finger.
        nMarginX = tX - nX;
        nMarginY = tY - nY;
        setMargin(nMarginX * nMS[0],
            nMarginY * nMS[1],
            nMarginX * nMS[2],
            nMarginY * nMS[3]);
      }
    }

    // Every event also reaches the gesture detector so it can time the long press; its result is
    // what this listener returns.
    return nGesture.onTouchEvent(event);
  }

  public boolean isDrag() {
    return nDrag;
  }

  public void setVisibility(boolean pVisible) {

    // Posted to the container's queue rather than applied at once.
    nContainer.post(new Runnable() {
      @Override
      public void run() {

        nContainer.setVisibility(!pVisible
            ? View.GONE
            : View.VISIBLE);
      }
    });
  }

  private void setMargin(int pLeft,
      int pTop,
      int pRight,
      int pBottom) {
    // Needs MarginLayoutParams; the cast fails otherwise.
    ViewGroup.MarginLayoutParams tMargin = (ViewGroup.MarginLayoutParams) nContainer
        .getLayoutParams();

    tMargin.bottomMargin = pBottom;
    tMargin.rightMargin = pRight;
    tMargin.leftMargin = pLeft;
    tMargin.topMargin = pTop;

    nContainer.setLayoutParams(tMargin);
  }

  // Model: 1 = left, 2 = right, plus 4 = top, 8 = bottom
  private void setMargin(int pModel) {

    RelativeLayout.LayoutParams tParam = (RelativeLayout.LayoutParams) nContainer
        .getLayoutParams();
   
    nModel = pModel;

    // Each case first removes the opposite rules with addRule(..., 0) and then adds its own. Any
    // code other than 5, 6, 9 or 10 leaves the rules and nMS as they were.
    switch (pModel) {
    case 5:
      tParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      nMS = new int[] { 1, 1, 0, 0, 1, 1 };
      break;
    case 6:
      tParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      nMS = new int[] { 0, 1, -1, 0, -1, 1 };
      break;
    case 9:
      tParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      nMS = new int[] { 1, 0, 0, -1, 1, -1 };
      break;
    case 10:
      tParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      tParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      nMS = new int[] { 0, 0, -1, -1, -1, -1 };
      break;
    default:
    }

    nContainer.setLayoutParams(tParam);

    // Applying a corner also shows the container, subject to the setting checked in showMe.
    showMe(true);
  }

  public void showMe(boolean pShow) {

    // Visibility only changes when setting 4 parses as true; otherwise the call does nothing.
    if (Boolean.parseBoolean(clsUtil.SettingValues[4])) {
      nContainer.setVisibility(!pShow ? View.GONE
          : View.VISIBLE);
    }
  }

  public void refresh() {
    final View tView = (View) nContainer.getParent();
    ViewTreeObserver tOS = tView.getViewTreeObserver();
    // Waits for the parent's next layout pass, removes itself so it fires once, then reapplies the
    // current corner rules.
    tOS.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        ViewTreeObserver tOS1 = tView.getViewTreeObserver();
        tOS1.removeOnGlobalLayoutListener(this);
        setMargin(nModel);
      }
    });
  }
}
