/*
 * Turns a ViewGroup into a sliding panel that hides past one screen edge by giving that edge a
 * negative margin. The model picks the edge: 1 left, 2 top, 3 right, any other bottom. Models 1
 * and 3 slide horizontally and the rest vertically. Margin 0 is open and -nSize is closed, where
 * nSize is the bar's length along the slide axis minus pDiff, so pDiff pixels stay on screen. The
 * touch handler drags the bar and settles it on release. shiftBar jumps to a margin while showBar
 * animates to one over 200 ms, and both write through getMargin and setMargin. The listener hears
 * of toggles, closes, visibility changes and finished animations.
 */
package com.pridenor.droide.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class clsBar implements View.OnTouchListener {
    Context                         nContext;
    ViewGroup                       nBar;
    ViewGroup.MarginLayoutParams    nMargin;
    boolean                         nMoveOpen = false,
                                    nVertical = true;
    int                             nMovePos = 0,
                                    nModel = 0,
                                    nPos = 0,
                                    nSize = 0,
                                    nOpenMargin = 0;
    private OnShowHideListener      nListener = null;


    public clsBar(Dialog pDialog, Context pContext, int pId,  int pModel, int pDiff) {
        nBar = (ViewGroup) pDialog.findViewById(pId);
        init(pContext, pId, pModel, pDiff);
    }

    public clsBar(Context pContext, int pId,  int pModel, int pDiff) {
        nBar = (ViewGroup) ((Activity) pContext).findViewById(pId);
        init(pContext, pId, pModel, pDiff);
    }


    private void init(Context pContext, int pId, final int pModel, final int pDiff) {
        // The bar's layout params must be MarginLayoutParams or this cast throws. They are edited
        // in place, and setMargin then requests a new layout.
        nMargin = (ViewGroup.MarginLayoutParams) nBar.getLayoutParams();
        nVertical = pModel %2 !=1;

        // Width and height are 0 until the first layout, so measuring is posted. For example,
        // height 300 with pDiff 40 gives nSize 260 and margin -260, leaving 40 px showing.
        nBar.post(new Runnable() {
            public void run() {
                nSize = (nVertical ? nBar.getHeight():nBar.getWidth())-pDiff;
                setMargin(-nSize);
            }
        });
        nContext = pContext;
        nModel = pModel;
        nBar.setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int tPos;

        // Raw screen coordinates keep the value steady while the bar moves under the finger.
        tPos = (int) (nVertical ? event.getRawY() : event.getRawX());
        // Models 1 and 2 open the other way, so their margin follows the mirrored position.
        int tEdgePos = (nModel < 3 ? -tPos : tPos);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // nPos anchors the margin to the finger. In model 3, margin -200 with a press at x
                // 500 gives nPos 300; moving to 450 sets margin -(450-300) = -150, so the bar
                // follows the finger left.
                nPos = getMargin() + tEdgePos;
                nMovePos = tPos;
                nMoveOpen = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // nMoveOpen ends true when the last move pointed toward the hidden side, and a
                // release then closes the bar.
                nMoveOpen = nMovePos < tPos;
                nMoveOpen = (nModel < 3 ? !nMoveOpen : nMoveOpen);
                nMovePos = tPos;
                shiftBar(-(tEdgePos-nPos));
                break;

            case MotionEvent.ACTION_UP:
                // The anchor includes the margin at press time. For an open bar (margin 0) a
                // release where it was pressed matches, so a tap toggles it shut. For a closed bar
                // a tap falls through with nMoveOpen false and animates it open.
                if (nPos == tEdgePos) {
                    toggleBar();
                    break;
                }
                // nOpenMargin stays 0 in this class, so false animates fully open.
                showBar((nMoveOpen ? -nSize:nOpenMargin));
                break;
        }
        return(true);
    }


    public boolean closeBar(boolean pShift) {
        boolean tRet = true;
        // Acts only when fully open and returns false otherwise; the listener is told in both
        // cases. pShift chooses an instant move over an animated one.
        if (getMargin() != 0) tRet = false;
        else {
            if (pShift) shiftBar(-nSize);
            else showBar(-nSize);
        }
        if (nListener != null) nListener.onShowHide();
        return(tRet);
    }

    public boolean closeBar() {
        return closeBar(false);
    }

    public boolean toggleBar() {
        // A fully open bar closes; any other margin, including a partly dragged one, jumps fully
        // open.
        shiftBar((getMargin()==0 ? -nSize:0));
        if (nListener != null) nListener.onShowHide();
        return(true);
    }

    public boolean showhideBar(int pMode) {
        boolean tRet = true;
        // Mode 1 hides only a visible bar and returns false, without notifying, when it is already
        // hidden. Mode 2 flips visibility. Any other mode changes nothing but still notifies and
        // returns true.
        switch (pMode) {
            case 1:
                if (nBar.getVisibility() == View.VISIBLE) {
                    nBar.setVisibility(View.GONE);
                }
                else {return(false);}
                break;
            case 2:
                nBar.setVisibility((nBar.getVisibility() == View.VISIBLE ? View.GONE:View.VISIBLE));
                break;
        }
        if (nListener != null) nListener.onShowHide();
        return(tRet);
    }


    public void showBar(int pMargin) {
        // The start margin is captured once, and each frame sets start + (target - start) *
        // interpolatedTime. From -260 toward 0, an interpolatedTime of 0.5 gives -130.
        final int tMargin = getMargin();
        // No animation and no listener call when the bar is already at the target.
        if (tMargin != pMargin) {
            Animation tAnm = new Animation() {
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    setMargin(tMargin + (int) ((pMargin - tMargin) * interpolatedTime));
                }
            };
            tAnm.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (nListener != null) nListener.onShowHide();
                }
            });
            tAnm.setDuration(200);
            nBar.startAnimation(tAnm);
        }
    }


    public void shiftBar(int pMargin) {
        // Clamps to the range -nSize..0: with nSize 260, -300 becomes -260 and 20 becomes 0.
        if (pMargin >0) pMargin = 0;
        setMargin((pMargin <-nSize ? -nSize:pMargin));
    }


    private int getMargin() {
        return(nModel == 1 ? nMargin.leftMargin :
                  (nModel == 2 ? nMargin.topMargin :
                     (nModel == 3 ? nMargin.rightMargin : nMargin.bottomMargin)));
    }


    private void setMargin(int pMargin) {
        if (nModel == 1) {
            nMargin.leftMargin = pMargin;
        }
        else {
            if (nModel == 2) {
                nMargin.topMargin = pMargin;
            }
            else {
                if (nModel == 3) {
                    nMargin.rightMargin = pMargin;
                }
                else {
                    nMargin.bottomMargin = pMargin;
                }
            }
        }
        // The params were changed in place, so a new layout is needed for the margin to show.
        nBar.requestLayout();
    }


    public void setOnShowHideListener(OnShowHideListener pListener) {
        nListener = pListener;
    }

    //interface for on show hide listener
    public interface OnShowHideListener {
        void onShowHide();
    }

}
