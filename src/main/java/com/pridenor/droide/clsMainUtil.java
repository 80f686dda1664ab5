/*
 * Helper bound to the clsMain activity that covers several tasks: it confirms exit, copies bundled
 * asset files to disk, runs a repeating interstitial ad cycle and wires toolbar buttons to the
 * activity. The context must be a clsMain that also implements View.OnClickListener, because both
 * casts run in the constructor. In the ad cycle, ShowAdds creates one clsAdds and starts it. Start
 * loads an ad and schedules a show 180 seconds later, closing the ad calls Start again, and
 * StopAdds cancels any pending show.
 */
package com.pridenor.droide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.pridenor.droide.util.clsAdapter;
import com.pridenor.droide.util.clsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class clsMainUtil  
{
  Context                   nContext;   
  clsMain                   nMain;

  clsAdds                   nAdds;
  
  View.OnClickListener      nClick;
        
  // --------------------------------------------------------------------------
  
  public clsMainUtil(Context pContext)
  {
    nContext = pContext;
    nMain    = (clsMain)nContext;
    // One listener serves every button wired in setButtonClickListener, so the activity must tell
    // clicks apart by view id.
    nClick = (View.OnClickListener)nContext;
  }
  
  /**
   * Finishes the activity only on Yes; Cancel has no listener and just dismisses the dialog.
   */
  public void exit(clsAdapter pAdFiles)
  {
    new AlertDialog.Builder(nContext)
    .setTitle("Exit")
    .setMessage("Do you want to exit ?")
    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,
        int whichButton)
      {
        nMain.finish();
      }
    })
    .setNegativeButton("Cancel", null).show();
  }

  /**
   * Each asset is copied only when its target file is absent, so repeated calls keep existing
   * files. Any exception, such as a missing asset, skips the remaining copies and shows its
   * message; String.valueOf turns a null message into the text null.
   */
  public void init(Context pContext)
  {
    try
    {
      // Copy aapt binaries to the tool folder
      String[] tFiles = {"aapt-arm", "aapt-arm-pie", "aapt-x86", "aapt-x86-pie"};
      
      File tFolder = clsUtil.getToolFolder(pContext);
      if (!tFolder.exists())
      {
        tFolder.mkdirs();
      }
      
      // The bound of 4 matches the four names in tFiles.
      for (int i = 0; i < 4; i++)
      {
        File tFile = new File(tFolder, tFiles[i]);
        if (!tFile.exists())
        {
          clsUtil.inputStreamToFile(pContext, pContext.getAssets().open(tFiles[i]), tFile);
        }
      }
      
      // API Jar
      tFolder = new File(clsUtil.DroideHFolder);
      if (!tFolder.exists())
      {
        tFolder.mkdirs();
      }      
      
      File tFile = new File(tFolder, "android-api.jar");
      if (!tFile.exists())
      {
        clsUtil.inputStreamToFile(pContext, pContext.getAssets().open("android-api.jar"), tFile);
      }
        
    } 
    catch (Exception e)
    {
      clsUtil.ShowMsg(pContext, String.valueOf(e.getMessage()));
    }       
  }   
  
  /**
   * The ad helper is built on the first call and reused; each call restarts its load-and-wait
   * cycle.
   */
  public void ShowAdds(Context pContext)
  {
    if (nAdds == null)
    {
      nAdds = new clsAdds(pContext);
    }
    
    nAdds.Start();
  }
  
  /**
   * Does nothing when ShowAdds has never been called.
   */
  public void StopAdds()
  {
    if (nAdds != null) 
    {
      nAdds.Stop();
    }
  }
      
  /**
   * Owns one interstitial ad and a Handler timer that tries to show it after a delay.
   */
  private class clsAdds
  {
    Context          eContext;
    /**
     * True once an ad has been shown in the current cycle, so the timer does not show it again;
     * Start resets it.
     */
    boolean          nShow;
    Handler          eHandler;
    Runnable         eRunnable;
    
    AdRequest        nAdRequest;
    InterstitialAd   nAdInterstitial;
    
    public clsAdds(Context pContext)
    {                        
    	eContext = pContext;
    
    	if (eHandler == null)
    	{
    	  // A Handler created with no arguments posts to the looper of the thread that constructs
    	  // it.
    	  eHandler  = new Handler();
    	  eRunnable = new Runnable()
        {
          @Override
          public void run()
          {
            // If the ad has not loaded when the timer fires, ShowMe does nothing and no new show
            // is scheduled until Start runs again.
            if (!nShow)
            {
              ShowMe();
            }
          }
        };
    	}

      MobileAds.initialize(eContext, "YOUR_ADMOB_APP_ID");

      nAdRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
      nAdInterstitial = new InterstitialAd(eContext);
      nAdInterstitial.setAdUnitId("YOUR_AD_UNIT_ID");
      nAdInterstitial.loadAd(nAdRequest);
      // Closing a shown ad calls Start, which loads the next ad and schedules the next show.
      nAdInterstitial.setAdListener(new AdListener()
      {
        @Override
        public void onAdLoaded()
        {
        }
        @Override
        public void onAdFailedToLoad(int errorCode)
        {
        }
        
        @Override
        public void onAdOpened()
        {
        }
        
        @Override
        public void onAdLeftApplication()
        {
        }
        
        @Override
        public void onAdClosed()
        {
          Start();
        }
      });
    }
    
    public void Stop()
    {
      // The handler is dropped after cancelling, and Start builds a new one, so the cycle can be
      // resumed.
      eHandler.removeCallbacks(eRunnable);
      eHandler = null;    	
    }
    
    public void Start()
    {
      if (eHandler == null)
      {
        eHandler = new Handler();
      }
      nShow = false;
      // A fresh ad is requested at the start of each cycle so it has the whole delay to load.
      nAdInterstitial.loadAd(nAdRequest);
      // Show the ad after 180 Secs
      eHandler.postDelayed(eRunnable, 180000); 
    }
    
    public void ShowMe()
    {
      // Shows only a loaded ad, and cancels any pending timer run so the same cycle cannot show it
      // twice.
      if (nAdInterstitial.isLoaded()) 
      {
        nShow = true;
        eHandler.removeCallbacks(eRunnable);
        nAdInterstitial.show();
      }
    }
  }
  
  /**
   * Must be called after the activity's content view is set, because any id that findViewById
   * cannot find makes setOnClickListener throw NullPointerException.
   */
  public void setButtonClickListener()
  {
    nMain.findViewById(R.id.MNBProject2).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBOpen).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBCompile).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBRun).setOnClickListener(nClick);
    
    nMain.findViewById(R.id.MNTSave2).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTSave).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTSaveAs).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTClose).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTOpen).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTNew).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBTUpgrade).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBRUpgrade).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBTRate).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNBRRate).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTUndo).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTRedo).setOnClickListener(nClick);
    
    nMain.findViewById(R.id.MNTFindUp).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTFindDown).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTReplace).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTReplaceAll).setOnClickListener(nClick);
    nMain.findViewById(R.id.MNTSetting).setOnClickListener(nClick);
  }
}
