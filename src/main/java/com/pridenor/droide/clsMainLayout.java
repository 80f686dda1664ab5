/*
 * Adapts the main screen's layout to the soft keyboard and to screen orientation, and is hosted by
 * the clsMain activity, which its context must be. On each measure pass it compares the display
 * height with its own measured height to decide whether the keyboard is up, then shows or hides
 * the path label and the ad strip and reports the result to the activity through onKeyShow. When
 * the measured height differs from nHeight, it posts a rearrangement of the find and build bars
 * for portrait or landscape and asks the activity to refresh the build bar. onSizeChanged also
 * posts that refresh.
 */
package com.pridenor.droide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridenor.droide.util.clsUtil;

public class clsMainLayout extends LinearLayout 
{
  /**
   * Always cast to clsMain below, so any other context throws ClassCastException on the first
   * measure.
   */
  Context        nContext;
  RelativeLayout nRLFind        = null;
  LinearLayout   nLLBuild       = null;
  LinearLayout   nLLFind        = null;
  LinearLayout   nAdds          = null;
  LinearLayout   nLTRate        = null;
  LinearLayout   nLRRate        = null;
  TextView       nPath          = null;
  /**
   * Last measured height; it starts at 0, so the first non-empty measure always rearranges the
   * bars and refreshes the build bar.
   */
  int            nHeight;    

  public clsMainLayout(Context pContext, AttributeSet pAttrs) 
  {
      super(pContext, pAttrs);
      nContext = pContext;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    // Child views are looked up on first measure rather than in the constructor, because inflation
    // adds them only after this view is constructed.
    if (nPath == null)
    {
      nPath = (TextView)findViewById(R.id.MNPath);
    }
    
    if (nAdds == null)
    {
      nAdds = (LinearLayout)findViewById(R.id.MNAdds);
    }
    
    Display tDisplay = ((clsMain)nContext).getWindowManager().getDefaultDisplay();
    // For example, a 1920 display with an 1890 layout gives 30, so the keyboard counts as hidden;
    // an 1100 layout gives 820, so it counts as shown.
    int     tDiff    = tDisplay.getHeight() - getMeasuredHeight();
    
    if (tDiff < 100) // Layout nearly fills the display: keyboard is taken as hidden
    {
      nPath.setVisibility(View.VISIBLE);
      
      // The ad strip reappears only for non-upgraded users, while the keyboard branch hides it in
      // every case.
      if (!clsUtil.UpgradePro)
      {
        nAdds.setVisibility(View.VISIBLE);
      }      
      
      ((clsMain)nContext).onKeyShow(false);      
    }
    else
    {
      nPath.setVisibility(View.GONE);
      nAdds.setVisibility(View.GONE);
      ((clsMain)nContext).onKeyShow(true);
    }
    
    // Deferred until after this measure pass, because setLayoutParams below requests a new layout.
    // Posted only when the measured height changed, or that new layout would post it again forever.
    if (nHeight != getMeasuredHeight())
    post(new Runnable()
    {
      @Override
      public void run()
      {
        if (nLLBuild == null)
        {
          nLLBuild = (LinearLayout)findViewById(R.id.MNBuild);
        }

        if (nLLFind == null)
        {
          nLLFind = (LinearLayout)findViewById(R.id.MNLLFind);
        }

        if (nRLFind == null)
        {
          nRLFind = (RelativeLayout)findViewById(R.id.MNRLFind);
        }

        if (nLTRate == null)
        {
          nLTRate = (LinearLayout)findViewById(R.id.MNLTRate);
        }

        if (nLRRate == null)
        {
          nLRRate = (LinearLayout)findViewById(R.id.MNLRRate);
        }       
        
        
        ViewGroup.LayoutParams tParam = nRLFind.getLayoutParams();
        
        // Portrait when width is less than height, for example 1080 by 1920: the find row stacks
        // vertically and the first rate row replaces the second.
        if ( getMeasuredWidth() < getMeasuredHeight())
        {
          tParam.width = LayoutParams.MATCH_PARENT;
          nLLFind.setOrientation(LinearLayout.VERTICAL);
          nLTRate.setVisibility(View.VISIBLE);
          nLRRate.setVisibility(View.GONE);
        }
        else
        {
          tParam.width = 0;
          nLLFind.setOrientation(LinearLayout.HORIZONTAL);
          nLTRate.setVisibility(View.GONE);
          nLRRate.setVisibility(View.VISIBLE);
        }
        nRLFind.setLayoutParams(tParam);

        tParam = nLLBuild.getLayoutParams();

        if ( getMeasuredWidth() < getMeasuredHeight())
        {
          // Sizes are in pixels: portrait gives a 153 by 50 horizontal strip of three 51-wide
          // cells, and landscape a 51 by 150 vertical column.
          tParam.width  = 51 * 3;
          tParam.height =  50;
          nLLBuild.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
          tParam.width = 51;
          tParam.height = 50 * 3;
          nLLBuild.setOrientation(LinearLayout.VERTICAL);
        }
        nLLBuild.setLayoutParams(tParam);
      }
    }
    );
    
    // nHeight is updated only here, after the post check above, so both tests compare against the
    // same old height.
    int tHeight = getMeasuredHeight();     
    if (nHeight != tHeight)
    {
      ((clsMain)nContext).doRefreshBuildBar();
      nHeight = tHeight;
    }

  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {  
    super.onSizeChanged(w, h, oldw, oldh);
    // Posted so the activity refreshes the build bar after the current layout pass, once the new
    // size is in place.
    post(new Runnable()
    {
      @Override
      public void run()
      {
        ((clsMain)nContext).doRefreshBuildBar();
      }
    }
    );
  }
  
}
