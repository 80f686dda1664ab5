/*
 * Shows a full-screen white dialog whose help page is drawn once into a bitmap and displayed by an
 * image view inside a horizontal scroll view. The inner view renders the nObj entries top to
 * bottom, wrapping strings with StaticLayout and drawing drawable resources, with parallel arrays
 * giving spacing and indent. The bitmap is rebuilt only when the measured width grows past the
 * last build width, and orientation() resets that width to force a rebuild.
 */
package com.pridenor.droide;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The nWidth field holds the width of the bitmap last built into nBmp and is shared with the inner
 * view.
 */
public class clsInfo extends Dialog {

	/* VARIABLES
	============================================= */

	int nWidth = 0;
	Bitmap nBmp = null;
	Context nContext;

	/* CONSTRUCTORS
		============================================= */

	public clsInfo(Context pContext) {
		super(pContext);
		nContext = pContext;
	}

	/* PROJECT LAYOUT BASE
	============================================= */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info);
		getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		HorizontalScrollView tContainer = (HorizontalScrollView) findViewById(R.id.inScroll);
		tContainer.addView(new clsImage(nContext));
	}

	/**
	 * Zeroing nWidth makes the next measure pass rebuild the bitmap even at a smaller width.
	 */
	public void orientation() {
		nWidth = 0;
	}

	/* INNERS
	   ============================================= */

	private class clsImage extends ImageView {

		/* VARIABLES
		---------------------------------------------- */

		int nHeight = 0;
		/**
		 * Entry i of each array goes with nObj[i]: nObjTop is the gap above it, nObjLeft the
		 * indent past the left padding, and nObjHeight the advance after a drawable; text advances
		 * by its laid-out height instead.
		 */
		int[] nObjHeight = {
				1, 1, 52, 1,
				89, 1, 1, 1,
				1, 121, 1, 1,
				1, 1, 1, 115,
				1, 1, 1
		};
		int[] nObjLeft = {
				1, 11, 22, 11,
				22, 11, 22, 1,
				11, 22, 11, 11,
				22, 11, 22, 22,
				11, 22, 11
		};
		int[] nObjTop = {
				1, 1, 11, 11,
				11, 11, 1, 11,
				11, 11, 1, 1,
				1, 1, 1, 11,
				11, 1, 11
		};
		Object[] nObj = {
				"Project :",
				"Project/Apk Name : DroideV1.1",
				R.drawable.img_info_apk,
				"Title/App Name : Droide (Android IDE)",
				R.drawable.img_info_app,
				"Root Folder : /storage/project/Droide/",
				"'Root Folder' is your project folder. You can fill it or change it manually. If you want to create a new project, you can not use an existing 'Root Folder' or you can use 'Add Existing', if you want to add your existing project.",
				"Console :",
				"If your project use library, put your library in 'libs Folder'.",
				R.drawable.img_info_libs,
				"After that you can use 'DX tool' to dexed your library and put below parameters in EditText like below picture.",
				"Parameters one by one :",
				"--output=/storage/projects/Droide/dexedLibs/sdklib.dex /storage/projects/Droide/libs/sdklib.jar",
				"Parameters all in one (need big memory and too slowly, if you've big library) :",
				"--output=/storage/projects/Droide/dexedLibs/all.dex /storage/projects/Droide/libs/",
				R.drawable.img_info_dx,
				"Note :",
				"If you've big library, you can dexed with your pc just once and put that in 'dexedLibs Folder'. If you want to use that, you can use 'DexMerger tool' to merger with your dexed project and dexed library or just click 'Run All button' or you can click 'Build button'. This procedure make your build quickly.",
				"If you've 'asset File', put your 'asset File' in 'assets Folder'."
		};
		Resources nRes;
		int nLen;
		int nPaddingLeft;
		int nPaddingTop;
		Paint nPaint;
		TextPaint nPaintText;

		/* CONSTRUCTORS
		---------------------------------------------- */

		public clsImage(Context pContext) {
			super(pContext);
			nRes = pContext.getResources();
			// The length comes from nObjTop; all four arrays have the same number of entries.
			nLen = nObjTop.length;
			nPaddingLeft = 11;
			nPaddingTop = 5;
			nPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			nPaint.setStrokeWidth(1);
			nPaint.setTextSize(25);
			nPaintText = new TextPaint();
			nPaintText.setAntiAlias(true);
			nPaintText.setTextSize(25);
			nPaintText.setColor(Color.WHITE);
		}

		/* EVENTS
		---------------------------------------------- */

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int tWidth = 0;
			// With an unspecified width the previous size is kept; otherwise the width is at least
			// 687, so a 600-pixel spec builds a 687-pixel image, redrawn only when wider than the
			// last.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				tWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), 687);
				if (nWidth < tWidth) {
					nWidth = tWidth;
					nHeight = createImage(tWidth);
				}
			}
			setMeasuredDimension(nWidth, nHeight);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Posted so the layout parameters are set to the built image size after the current
			// layout pass.
			post(new Runnable() {
				public void run() {
					ViewGroup.LayoutParams tPrm = getLayoutParams();
					tPrm.width = nWidth;
					tPrm.height = nHeight;
					setLayoutParams(tPrm);
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (nBmp != null) canvas.drawBitmap(nBmp, 0, 0, nPaint);
		}

		/* PRIVATE METHODS
		---------------------------------------------- */

		private int createImage(int pWidth) {
			// The bitmap is a fixed 5555 pixels tall; the view height comes from the returned
			// total instead.
			nBmp = Bitmap.createBitmap(pWidth, 5555, Bitmap.Config.ARGB_8888);
			Canvas tCanvas = new Canvas(nBmp);
			int tTop = 0;
			// Text wraps within the width minus padding on both sides, less the entry's indent,
			// e.g. 687 - 11 - 11 - 22 = 643.
			int tLWidth = pWidth - nPaddingLeft - nPaddingLeft;
			Bitmap tBmp;
			StaticLayout tLayout;
			tTop += nPaddingTop;
			for (int i = 0; i < nLen; i++)
				if (nObj[i] instanceof Integer) {
					tBmp = BitmapFactory.decodeResource(nRes, (Integer) nObj[i]);
					tTop += nObjTop[i];
					tCanvas.drawBitmap(tBmp, nPaddingLeft + nObjLeft[i], tTop, nPaint);
					tTop += nObjHeight[i];
				} else {
					// Save, translate and restore let each StaticLayout draw from its own origin
					// at the entry's indent and running top.
					tCanvas.save();
					tLayout = new StaticLayout((String) nObj[i], nPaintText, tLWidth - nObjLeft[i], Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
					tTop += nObjTop[i];
					tCanvas.translate(nPaddingLeft + nObjLeft[i], tTop);
					tTop += tLayout.getHeight();
					tLayout.draw(tCanvas);
					tCanvas.restore();
				}
			// Bottom margin of 34 pixels after the last entry.
			tTop += 34;
			return tTop;
		}
	}
}
