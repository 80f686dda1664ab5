/*
 * Wraps a clsEText in a white RelativeLayout and overlays two buttons that act as draggable scroll
 * thumbs, one along the bottom and one along the right. Dragging a thumb scrolls the inner view by
 * its position scaled through a ratio that onLayout recomputes. Each scroll of the inner view
 * moves the matching thumb into view and starts a delayed fade that later pushes it back off the
 * edge. setScrollButton must run before any touch or scroll event, because both handlers use the
 * margin params it stores. Change events from the inner view are forwarded to this view's own
 * listener.
 */
package com.pridenor.droide.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pridenor.droide.R;

public class clsEditText extends RelativeLayout implements View.OnTouchListener, ViewTreeObserver.OnScrollChangedListener, clsEText.OnChangedListener {
	/**
	 * nScrollX/nScrollY hold the last seen scroll offsets, nDiffX/nDiffY the largest scroll per
	 * axis, and nHBWidth/nBHeight the thumb lengths along their track.
	 */
	int nScrollX, nScrollY, nDiffX, nDiffY, nBHeight, nHBWidth;
	/**
	 * Track pixels per scrolled pixel, horizontal (nHPercent) and vertical (nPercent); 0 when the
	 * content does not exceed the view.
	 */
	double nHPercent, nPercent;
	Button nButton, nHButton;
	clsEText nETMain;
	Context nContext;
	ViewGroup.MarginLayoutParams nMargin, nHMargin;
	int nX, nY;
	clsSButton nHorz, nVert;
	
	public clsEditText(Context pContext){
		super(pContext,null);
		doInit(pContext,null,null,true);
	}
	
	public clsEditText(Context pContext, Button pHorizontal, Button pVertical){
		super(pContext,null);
		doInit(pContext,pHorizontal,pVertical,false);
	}

	public clsEditText(Context pContext, AttributeSet pAttrs){
		super(pContext,pAttrs);
		doInit(pContext,null,null,true);
	}

	private void doInit(Context pContext, Button pHorizontal, Button pVertical,boolean pDefault){
		nContext = pContext;
		nETMain = new clsEText(nContext);
		nScrollX=nETMain.getScrollX();
		nScrollY=nETMain.getScrollY();
		
		setBackgroundColor(Color.WHITE);
		addView(nETMain,new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (pDefault){
			// Default thumbs are 75x55 and 55x75 pixels with a -57 margin, so they start just
			// outside the bottom or right edge.
			RelativeLayout.LayoutParams tPrm1=new RelativeLayout.LayoutParams(75,55);
			tPrm1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			tPrm1.bottomMargin=-57;
			nHButton=new Button(nContext);
			nHButton.setId(1);
			clsUtil.SetBackgroundImage(nContext,nHButton,R.drawable.sbr_horizontal);
			addView(nHButton,tPrm1);
			
			RelativeLayout.LayoutParams tPrm2=new RelativeLayout.LayoutParams(55,75);
			tPrm2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tPrm2.rightMargin=-57;
			nButton=new Button(nContext);
			clsUtil.SetBackgroundImage(nContext,nButton,R.drawable.sbr_vertical);
			nButton.setId(2);
			addView(nButton,tPrm2);
			
			setScrollButton(nHButton,nButton);
		} else {
			setScrollButton(pHorizontal,pVertical);
		}
		nETMain.getViewTreeObserver().addOnScrollChangedListener(this);
		nETMain.setOnChangedListener(this);
	}

	public boolean onTouch(View v, MotionEvent event){
		int tX,tY;
		tX=(int) event.getRawX();
		tY=(int) event.getRawY();
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// Stores the finger-to-thumb offset so the thumb keeps the point where it was
				// grabbed while dragging.
				nX=tX-nHMargin.leftMargin;
				nY=tY-nMargin.topMargin;
				break;
			case MotionEvent.ACTION_MOVE:
				nETMain.stopScroll();
				// Thumbs are told apart by id, so two buttons with the same id would both drive
				// vertical scrolling. Example: nHPercent 0.5 and a drag 40 px past the grab point
				// gives scroll x 80, clamped to 0..nDiffX.
				if (v.getId()==nHButton.getId())
					nETMain.scrollTo(doCheckXY((int)((tX-nX)/nHPercent),nDiffX),nETMain.getScrollY());
				else
					nETMain.scrollTo(nETMain.getScrollX(),doCheckXY((int)((tY-nY)/nPercent),nDiffY));
					
				break;
		}
	    // Consumes every touch on a thumb, including the up event, which needs no handling.
	    return true;
	}

	public void onScrollChanged() {
		int tX=nETMain.getScrollX();
		int tY=nETMain.getScrollY();
		// Only the axis whose offset changed is moved. Example: tY 200 with nPercent 0.25 sets
		// topMargin 50.
		if (nScrollX!=tX){
			nScrollX =tX;
			nHMargin.leftMargin=(int)(tX*nHPercent);
			// Resetting the negative hide margin to 0 brings the thumb back inside the edge.
			nHMargin.bottomMargin=0;
			nHButton.requestLayout();
			nHorz.doStart(nHButton);
		}
		if (nScrollY!=tY){
			nScrollY=tY;
			nMargin.topMargin=(int)(tY*nPercent);
			nMargin.rightMargin=0;
			nButton.requestLayout();
			nVert.doStart(nButton);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		// Largest scroll equals content size minus view size.
		nDiffX=nETMain.getET().getMeasuredWidth()-(right-left);
		nDiffY=nETMain.getET().getMeasuredHeight()-(bottom-top);
		// Example: view 400 wide, thumb 75, content 1000 gives (400-75)/600 ≈ 0.54, so full scroll
		// 600 puts the thumb's left at 325 and its right edge flush with the view.
		nHPercent=doDiv(((right-left)-nHBWidth),nETMain.getET().getMeasuredWidth()-(right-left));
		nPercent=doDiv(((bottom-top)-nBHeight),nETMain.getET().getMeasuredHeight()-(bottom-top));
	}
	
	private OnChangedListener nOnChangedListener = null;	
	
	public interface OnChangedListener {
		void onChanged();
	}	
	
	@Override
	public void onChanged() {
		if(nOnChangedListener!=null){
			nOnChangedListener.onChanged();
		}
	}	

	/**
	 * Returns 0 for a zero divisor instead of Infinity or NaN.
	 */
	private double doDiv(double pValue,int pDiv){
		return pDiv!=0 ? (pValue/pDiv) : 0d;
	}
	
	/**
	 * One instance per thumb, each owning an alpha fade from 1 to 0 that runs 500 ms after a 1000
	 * ms delay.
	 */
	private class clsSButton{
		AlphaAnimation nAnm;
		public clsSButton(final Button pButton){
			nAnm = new AlphaAnimation(1.0f, 0.0f);
			nAnm.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation anim){
					// The vertical thumb is hidden to the right, the other below, by its own size
					// plus 2 px.
					if (pButton.getId()==nButton.getId())
						((ViewGroup.MarginLayoutParams)pButton.getLayoutParams()).rightMargin=-(pButton.getWidth()+2);
					else
						((ViewGroup.MarginLayoutParams)pButton.getLayoutParams()).bottomMargin=-(pButton.getHeight()+2);
					// The scroll listener gets true when a fade starts and false once the thumb is
					// hidden.
					if (nOnScrollListener!=null) nOnScrollListener.onScroll(false);
					pButton.requestLayout();
				}
	
				public void onAnimationRepeat(Animation anim){
					// nothing to do here
				}
	
				public void onAnimationStart(Animation anim){
					if (nOnScrollListener!=null) nOnScrollListener.onScroll(true);
				}
			});
			nAnm.setDuration(500);
			nAnm.setStartOffset(1000);
		}
		/**
		 * Each scroll change starts the animation again, restarting its delay while scrolling
		 * continues.
		 */
		public void doStart(Button pButton){
			pButton.startAnimation(nAnm);
		}
	}
	
	/**
	 * Clamps to 0..pMax. Example: -5 gives 0, 900 with pMax 600 gives 600.
	 */
	private int doCheckXY(int pXY,int pMax){
		if (pXY<0) pXY=0;
		return pXY<=pMax ? pXY : pMax;
	}
	
	/**
	 * Both buttons must already have MarginLayoutParams with a fixed width and height, since these
	 * are cast and read here.
	 */
	public void setScrollButton(Button pHorizontal, Button pVertical){
		nHButton=pHorizontal;
		nButton=pVertical;

		nHorz=new clsSButton(nHButton);
		nVert=new clsSButton(nButton);

		nHBWidth =nHButton.getLayoutParams().width;
		nBHeight =nButton.getLayoutParams().height;
		
		nHMargin= (ViewGroup.MarginLayoutParams)nHButton.getLayoutParams();
		nMargin= (ViewGroup.MarginLayoutParams)nButton.getLayoutParams();
		nMargin.leftMargin=-57;
		nHMargin.leftMargin=-57;
		
		nHButton.setOnTouchListener(this);
		nButton.setOnTouchListener(this);
	}
	
	public EditText getET() {
		return nETMain.getET();
	}
	
	public void putWidth(int pWidth){
		nETMain.putWidth(pWidth);
	}
	
	public void setRowColPos(){
		nETMain.setRowColPos();
	}

	public void setOnChangedListener(OnChangedListener pListener) {
		nOnChangedListener = pListener;
	}

	private OnScrollListener nOnScrollListener = null;

	public interface OnScrollListener {
		void onScroll(boolean onStart);
	}

	public void setOnScrollListener(OnScrollListener pListener) {
		nOnScrollListener = pListener;
	}	
	
}
