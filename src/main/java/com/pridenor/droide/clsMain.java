/*
 * Runs the editor's main screen: it holds a set of editor tabs, each a clsEdit that sits both in
 * the adapter nAdFiles (which also tracks the current position) and as a child view of nETC, and
 * it keeps only the selected one visible. onCreate restores the open tabs in the background from
 * the "MyPath" preferences, or opens the file passed by a view intent, and then wires the
 * toolbars, find bars and ads. Button clicks go through onClick, which may first show an
 * interstitial ad and replay the click when it closes, and then through doOnClick. Each tab's ID,
 * path and changed flag are kept in preferences and updated as files are opened, saved, selected
 * and closed, so the set of tabs can be rebuilt on the next start.
 */
package com.pridenor.droide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.droide.util.clsAdapter;
import com.pridenor.droide.util.clsAsyncTask;
import com.pridenor.droide.util.clsBar;
import com.pridenor.droide.util.clsDialogFile;
import com.pridenor.droide.util.clsDragView;
import com.pridenor.droide.util.clsEditText;
import com.pridenor.droide.util.clsExceptionHandler;
import com.pridenor.droide.util.clsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class clsMain extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        clsDialogFile.OnSubmitListener, clsSetting.OnChangeSettingListener, clsBar.OnShowHideListener,
        clsEdit.OnChangedListener, clsEditText.OnScrollListener, clsEdit.OnOpenedListener, clsEdit.OnSavedListener
{
    /**
     * Set around the early finish() in onCreate and read by onDestroy to decide whether to stop
     * the ads.
     */
    boolean nOnFinish = false;
    /**
     * Holds a clicked view whose action is deferred until the interstitial ad closes; onAdClosed
     * runs it and clears it.
     */
    View nViewClick = null;
    
    ListView nLVFiles;
    TextView nMNFind, nMNReplace, nTVPath;
    LinearLayout nETC;
    
    /**
     * Holds every open clsEdit tab and the selected position; every add or remove here is matched
     * by the same add or remove on nETC, so that list index and view stay paired.
     */
    clsAdapter nAdFiles;
    clsBar nBarMenu, nBarFind;
    clsDragView nBuild;

    clsSetting nSetting;
    clsBuild nDlgBuild;
    clsDialogFile nDlgFile;
    clsMainUtil nUtil = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // When the activity is only being brought back to the front, this new instance finishes at
        // once and sets nothing else up, so nUtil stays null and onDestroy's null check skips
        // StopAdds.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            nOnFinish = true;
            finish();
            nOnFinish = false;
        } else
        {
            Thread.setDefaultUncaughtExceptionHandler(new clsExceptionHandler(this));
            
            setContentView(R.layout.main);
            
            nUtil = new clsMainUtil(this);
            
            nSetting = new clsSetting(this);
            nDlgBuild = new clsBuild(this);
            nDlgFile = new clsDialogFile(this);
    
            nBarMenu = new clsBar(this, R.id.MNRightBar, 3, 30);
            nBarFind = new clsBar(this, R.id.MNLLFind, 4, 0);
            // The build bar's starting visibility comes from setting slot 4, the same slot that
            // onChangeSetting case 4 applies later.
            nBuild = new clsDragView(this, R.id.MNBuild, new int[] { R.id.MNBProject2, R.id.MNBCompile, R.id.MNTSave2 }, Boolean.parseBoolean(clsUtil.SettingValues[4]));

            nAdFiles = new clsAdapter(this, R.layout.list_menu_file, 0, new String[] {}, true, -8960, -1118482);
            
            // Setting slot 1 holds the background colour as an int string, as case 1 of
            // onChangeSetting also parses it.
            getWindow().setBackgroundDrawable(new ColorDrawable(Integer.parseInt(clsUtil.SettingValues[1])));
            
            nLVFiles = (ListView)findViewById(R.id.MNFiles);
            nTVPath = (TextView)findViewById(R.id.MNPath);
            nMNFind = (TextView)findViewById(R.id.MNFind);
            nMNReplace = (TextView)findViewById(R.id.MNReplace);
            nETC = (LinearLayout)findViewById(R.id.MNETC);
    
            nLVFiles.setAdapter(nAdFiles);
            
            // The ad area is hidden for the upgraded version.
            findViewById(R.id.MNAdds).setVisibility(clsUtil.UpgradePro ? View.GONE : View.VISIBLE);

            clsAsyncTask tTask = new clsAsyncTask(this);
            tTask.setOnAsyncListener(new clsAsyncTask.OnAsyncListener()
            {
                SharedPreferences tSP = getSharedPreferences("MyPref", MODE_PRIVATE);
                
                @Override
                public void onRun(Activity pActivity, int pID)
                {
                    // A "Firsttime" flag that defaults to true makes nUtil.init run only on the
                    // first launch; after that the flag is stored as false.
                    if (tSP.getBoolean("Firsttime", true))
                    {
                        nUtil.init(pActivity);
                        SharedPreferences.Editor tSPeditor = tSP.edit();
                        tSPeditor.putBoolean("Firsttime", false);
                        tSPeditor.commit();
                    }

                    Intent tIntent = getIntent();
                    // A view intent opens only the passed file's path; the saved tabs are not
                    // restored in that case.
                    if (Intent.ACTION_VIEW.equals(tIntent.getAction()))
                    {
                        doOpen(tIntent.getData().getPath());
                    } else
                    {
                        clsMain tMain = (clsMain)pActivity;
                        int tPos = 0, n = 0;
                        SharedPreferences tSP2 = getSharedPreferences("MyPath", MODE_PRIVATE);
                        String tSelectedID = tSP.getString("FileSelected", "");
                        // The TreeMap orders the saved ID-to-path entries by key; doNew makes keys
                        // from millisecond timestamps, so keys of equal length come back in
                        // creation order.
                        TreeMap<String, ?> tMap = new TreeMap<String, Object>(tSP2.getAll());
                        for (Map.Entry<String, ?> tEntry : tMap.entrySet())
                        {
                            clsEdit tEdit = new clsEdit(tMain, tEntry.getKey(), tEntry.getValue().toString());
                            tEdit.load(false);
                            // Only the tab whose ID matches the stored "FileSelected" stays
                            // visible and records its index. If none matches, tPos stays 0 and
                            // doSelect(0) makes the first tab visible again.
                            if (tEdit.getID().equals(tSelectedID))
                            {
                                tPos = n;
                            } else
                            {
                                tEdit.setVisibility(View.GONE);
                            }
                            
                            nETC.addView(tEdit);
                            nAdFiles.add(tEdit);
                            
                            tEdit.setOnChangedListener(tMain);
                            tEdit.setOnScrollListener(tMain);
                            tEdit.setOnSavedListener(tMain);
                            n++;
                        }
                        
                        // With no saved tabs, an untitled tab is created, so the adapter is never
                        // left empty.
                        if (nAdFiles.getCount() == 0)
                        {
                            doNew("");
                        } else
                        {
                            doSelect(tPos);
                        }
                    }
                }

                @Override
                public void onFinish(Activity pActivity, int pID)
                {
                    // The list is refreshed after the background run, once all restored tabs have
                    // been added.
                    nAdFiles.notifyDataSetChanged();
                }
                
            });
            
            tTask.execute();
    
            nMNFind.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // The background label shows a "Search" hint only while the find box is empty.
                    if (s.toString().equals(""))
                    {
                        ((TextView)findViewById(R.id.MNFindBK)).setText("Search");
                    } else
                    {
                        ((TextView)findViewById(R.id.MNFindBK)).setText("");
                    }
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
    
            });
    
            nMNReplace.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // Same hint behaviour for the replace box, with "Replace" as the hint.
                    if (s.toString().equals(""))
                    {
                        ((TextView)findViewById(R.id.MNReplaceBK)).setText("Replace");
                    } else
                    {
                        ((TextView)findViewById(R.id.MNReplaceBK)).setText("");
                    }
                }
    
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
    
            });
            
            clsUtil.Info = new clsInfo(this);
            
            nSetting.setOnChangeSettingListener(this);
            
            nLVFiles.setOnItemClickListener(this);
            
            nDlgFile.setOnSubmitListener(this);
            
            nBarMenu.setOnShowHideListener(this);
            nBarFind.setOnShowHideListener(this);

            clsUtilConsole.init(this);
            
            nUtil.setButtonClickListener();
            
            // Look up the AdView as a resource and load a request.
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            nAdView = (AdView)this.findViewById(R.id.adView);
            nAdRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            nAdView.loadAd(nAdRequest);
            
            // Create the interstitial.
            nAdInterstitial = new InterstitialAd(this);
            nAdInterstitial.setAdUnitId("YOUR_AD_UNIT_ID");
            
            // Begin loading your interstitial.
            nAdInterstitial.loadAd(nAdRequest);

            // Set the AdListener.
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
                    // Replays the click deferred by onClick, so the user's action still happens
                    // after the ad is dismissed.
                    if (nViewClick != null)
                    {
                        doOnClick(nViewClick);
                        nViewClick = null;
                    }
                }
            });
        }
    }
    
    InterstitialAd nAdInterstitial;
    AdView nAdView;
    AdRequest nAdRequest;
    
    @Override
    protected void onStop()
    {
        super.onStop();

        // Each tab's content is saved on every stop, so the tabs can be rebuilt on the next start.
        int tCount = nAdFiles.getCount();
        for (int n = 0; n < tCount; n++)
        {
            ((clsEdit)nAdFiles.getItem(n)).saveContent(false);
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Ads are started on each start unless the app is upgraded.
        if (!clsUtil.UpgradePro)
        {
            nUtil.ShowAdds(this);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The build dialog is told portrait (true) or landscape (false) only while it is showing;
        // any other orientation value leaves it unchanged.
        if (nDlgBuild.isShowing())
        {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                nDlgBuild.orientation(false);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                nDlgBuild.orientation(true);
            }
        }
        
        clsUtil.Info.orientation();
    }

    @Override
    public boolean onChangeSetting(int pIndex, String pValue)
    {
        // Stays false if parsing or applying the value throws; the error message is then shown and
        // false is returned.
        boolean tReturn = false;
        
        try
        {
            // The value is applied once per open tab, so the window background (case 1) and the
            // build bar (case 4) are set again on each pass; with no tabs nothing is applied, yet
            // true is still returned.
            for (int i = 0; i < nAdFiles.getCount(); i++)
            {
                clsEdit tEdit = (clsEdit)nAdFiles.getItem(i);
                switch (pIndex)
                {
                    case 0:
                        tEdit.putWidth(Integer.parseInt(pValue));
                        break;
    
                    case 1:
                        tEdit.getET().setBackgroundColor(Integer.parseInt(pValue));
                        getWindow().setBackgroundDrawable(new ColorDrawable(Integer.parseInt(pValue)));
                        break;
                    case 2:
                        tEdit.getET().setTextColor(Integer.parseInt(pValue));
                        break;
                    case 3:
                        tEdit.getET().setTextSize(Integer.parseInt(pValue));
                        break;
                    case 4:
                        nBuild.setVisibility(Boolean.parseBoolean(pValue));
                        break;
                }
            }
            
            tReturn = true;
        } catch (Exception ex)
        {
            clsUtil.ShowMsg(this, ex.getMessage().toString());
        }
        
        return tReturn;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Upgrade and rate buttons skip the interstitial and act at once.
            case R.id.MNBTUpgrade:
            case R.id.MNBTRate:
            case R.id.MNBRUpgrade:
            case R.id.MNBRRate:
                doOnClick(v);
                break;
            
            default:
                if (nAdInterstitial.isLoaded())
                {
                    // nextInt(21) gives 0 to 20 and seven of those values are below 7, so about
                    // one click in three shows the ad; the click is kept in nViewClick and run
                    // from onAdClosed.
                    if (new Random().nextInt(21) < 7)
                    {
                        nViewClick = v;
                        nAdInterstitial.show();
                    } else
                    {
                        doOnClick(v);                        
                    }
                } else
                {
                    // A new load is requested only while no ad is ready, so a ready ad is kept
                    // for a later click.
                    nAdInterstitial.loadAd(nAdRequest);
                    doOnClick(v);
                }
                break;
        }
    }
    
    public void doOnClick(View v)
    {
        // Every action below works on the currently selected tab.
        final clsEdit tEdit = (clsEdit)nAdFiles.getCurrentItem();
        switch (v.getId())
        {
            case R.id.MNTNew:
                doNew("");
                break;                                
            case R.id.MNTOpen:
            case R.id.MNTSaveAs:
                // Mode 1 opens and mode 2 saves; onSubmit receives the same mode back to choose
                // between doOpen and saving the current tab.
                if (v.getId() == R.id.MNTOpen)
                {
                    nDlgFile.show(1, "Open", tEdit.toString());
                } else
                {
                    nDlgFile.show(2, "Save As", tEdit.getName());
                }
                break;
            case R.id.MNBOpen:
            case R.id.MNBProject2:
                // Buttons on the draggable build bar are ignored while it is being dragged, so a
                // drag does not also trigger them.
                if (!nBuild.isDrag())
                    nDlgBuild.showMe();
                break;
            case R.id.MNBCompile:
                if (!nBuild.isDrag())
                {
                    SharedPreferences tSP = getSharedPreferences("MyBP", MODE_PRIVATE);
                    String tProjectName = tSP.getString("2131099667_2131099673", "");
                    String tRootFolder = tSP.getString("2131099667_2131099682", "");
                    String tPath = tSP.getString("PPath", "");
                    
                    // The package path is built as root folder + "bin/" + project name + ".apk";
                    // for example root "/sdcard/App/" and name "Demo" give
                    // "/sdcard/App/bin/Demo.apk". The root folder must end with a separator for
                    // this to form a valid path.
                    clsUtilConsole.run(this, 21, tRootFolder + "bin/" + tProjectName + ".apk", tPath);
                    clsUtilConsole.Build(true);
                }
                break;
            case R.id.MNTSave2:
                // The build bar's save button falls through to the normal save unless a drag is in
                // progress.
                if (nBuild.isDrag())
                    break;
            case R.id.MNTSave:
                // A tab with no path has never been saved, so saving it opens Save As with its
                // name.
                if (tEdit.getPath().equals(""))
                {
                    nDlgFile.show(2, "Save As", tEdit.getName());
                } else
                {
                    tEdit.saveFile();
                }
                break;
            case R.id.MNTClose:
                doCloseDialog("");
                break;
            case R.id.MNTUndo:
                tEdit.doUndo();
                break;
            case R.id.MNTRedo:
                tEdit.doRedo();
                break;
            case R.id.MNTSetting:
                nSetting.show();
                break;                                
            case R.id.MNBRun:
                if (!nBuild.isDrag())
                {
                    SharedPreferences tSP = getSharedPreferences("MyBP", MODE_PRIVATE);
                    String tPackageName = tSP.getString("2131099667_2131099679", "");
                    clsUtilConsole.runApp(this, tPackageName);
                }
                break;
            case R.id.MNBTUpgrade:
            case R.id.MNBRUpgrade:
            {
                String tPackage = "com.pridenor.droide.pro";
                
                // The store app's URI scheme is tried first; if no activity handles it, the same
                // details page is opened on the web instead.
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tPackage)));
                } catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + tPackage)));
                }
                break;
            }
            case R.id.MNBTRate:
            case R.id.MNBRRate:
            {
                String tPkg = "com.pridenor.droide";
                
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tPkg)));
                } catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + tPkg)));
                }
                break;
            }
            case R.id.MNTFindUp: tEdit.findPrevious(nMNFind.getText().toString()); break;
            case R.id.MNTFindDown: tEdit.findNext(nMNFind.getText().toString()); break;
            case R.id.MNTReplace: tEdit.replace(nMNFind.getText().toString(), nMNReplace.getText().toString()); break;
            case R.id.MNTReplaceAll: tEdit.replaceAll(nMNFind.getText().toString(), nMNReplace.getText().toString()); break;
        }
    }

    @Override
    public void onItemClick(AdapterView< ? > a, View v, int position, long id)
    {
        switch (a.getId())
        {
            case R.id.MNFiles:
                doSelect(position);
                break;
        }
    }
    
    @Override
    public void onSubmit(String pFileName, int pID, int pMode)
    {
        // Mode 2 comes from Save As and writes the current tab to the chosen name; any other mode
        // opens the file.
        if (pMode == 2)
        {
            ((clsEdit)nAdFiles.getCurrentItem()).saveFile(pFileName);
        } else
        {
            doOpen(pFileName);
        }
    }

    @Override
    public void onScroll(boolean pStart)
    {
        // The build bar is hidden while the editor scrolls (pStart true) and shown again when
        // scrolling stops.
        nBuild.showMe(!pStart);
    }
    
    @Override
    public void onOpened(clsEdit pEdit)
    {
        nETC.addView(pEdit);
        nAdFiles.add(pEdit);
        nAdFiles.notifyDataSetChanged();
        doSelect(nAdFiles.getCount() - 1);
        
        pEdit.setOnChangedListener(this);
        pEdit.setOnScrollListener(this);
        pEdit.setOnSavedListener(this);
        
        clsUtil.SetPrefString(this, "MyPath", pEdit.getID(), pEdit.getPath());
    }
    
    @Override
    public void onSaved(clsEdit pEdit)
    {
        clsUtil.SetPrefString(this, "MyPath", pEdit.getID(), pEdit.getPath());
        clsUtil.SetPrefBoolean(this, "MyChanged", pEdit.getID(), pEdit.isChanged());
        
        String tPath = pEdit.getPathName();
        int tCount = nAdFiles.getCount();
        for (int n = 0 ; n < tCount; n++)
        {
            clsEdit tEdit = (clsEdit)nAdFiles.getItem(n);
            // The saved tab itself is skipped by comparing with the selected position, since a
            // save always applies to the current tab.
            if (tEdit.getPathName().equals(tPath) && nAdFiles.getPos() != n)
            {
                clsUtil.RemovePref(this, "MyChanged", tEdit.getID());
                clsUtil.RemovePref(this, "MyContent", tEdit.getID());
                clsUtil.RemovePref(this, "MyPath", tEdit.getID());
                
                nETC.removeView(tEdit);
                nAdFiles.remove(n);
                break;
            }
        }
        
        nTVPath.setText(pEdit.getPathName());
        nAdFiles.notifyDataSetChanged();
        // Passing false refreshes the undo, redo and save buttons from the tab's new unchanged
        // state.
        onChanged(pEdit, false);
    }
    
    @Override
    public void onShowHide()
    {
        // Showing or hiding either bar changes the available space, so the build bar is laid out
        // again.
        nBuild.refresh();
    }
    
    /**
     * Passes keyboard visibility on to the build dialog only while it is showing.
     */
    public void onKeyShow(boolean pShow)
    {
        if (nDlgBuild.isShowing())
        {
            nDlgBuild.showTab(pShow);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (!nOnFinish)
        {
            if (nUtil != null)
            {
                nUtil.StopAdds();
            }
        }
    }
    
    public void doKeyboardHideShow()
    {
        nBuild.refresh();
    }
    
    public void doRefreshBuildBar()
    {
        nBuild.refresh();
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e)
    {
        switch (keycode)
        {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the find bar (mode 2) and returns whether the bar consumed
                // the key.
                return nBarFind.showhideBar(2);
        }
    
        return super.onKeyDown(keycode, e);
    }
    
    @Override
    public void onBackPressed()
    {
        // Back first closes the menu bar, then hides the find bar (mode 1); the app exits only
        // when neither bar consumed the press.
        if (!nBarMenu.closeBar())
        {
            if (!nBarFind.showhideBar(1))
            {
                nUtil.exit(nAdFiles);
            }
        }
    }
    
    private void doNew(String pPath)
    {
        // The current time in milliseconds becomes the tab's ID, and that ID is the key under
        // which its path, content and changed flag are stored. An empty path gives an untitled
        // tab.
        clsEdit tEdit = new clsEdit(this, String.valueOf(System.currentTimeMillis()), pPath);
        // The tab joins the containers only in onOpened, after load(true) completes, not here.
        tEdit.setOnOpenedListener(this);                                             
        tEdit.load(true);
    }

    public void doCloseDialog(final String pPath)
    {
        final clsEdit tEdit = (clsEdit)nAdFiles.getCurrentItem();
        // A tab with unsaved changes is closed only after the user confirms; otherwise it closes
        // at once.
        if (tEdit.isChanged())
        {
            new AlertDialog.Builder(this)
                .setTitle("Close File")
                .setMessage("This file has unsaved changes. Do you want to close this file ?")
                .setPositiveButton("Yes, Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        doClose(pPath);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        } else
        {
            doClose(pPath);
        }
    }
    
    private void doClose(String pPath)
    {
        clsEdit tEdit = (clsEdit)nAdFiles.getCurrentItem();
        // The closed tab's stored entries are removed, so it is not restored on the next start.
        clsUtil.RemovePref(this, "MyChanged", tEdit.getID());
        clsUtil.RemovePref(this, "MyContent", tEdit.getID());
        clsUtil.RemovePref(this, "MyPath", tEdit.getID());
        
        nETC.removeView(tEdit);
        nAdFiles.removeSelected();
        
        // Closing the last tab opens a new one with pPath: an empty path gives a blank tab, and
        // doOpen passes a real path to replace a blank tab with the file.
        if (nAdFiles.getCount() == 0)
        {
            doNew(pPath);
        } else
        {
            doSelect(nAdFiles.getPos());
        }
    }
    
    private void doOpen(String pPath)
    {
        int tIndex = -1;
        int tCount = nAdFiles.getCount();
        
        // A lone untitled, unchanged tab is replaced rather than kept: doClose removes it, finds
        // the adapter empty, and opens pPath in a new tab.
        if (tCount == 1)
        {
            clsEdit tEdit = (clsEdit)nAdFiles.getItem(0);
            if (tEdit.getPath().equals("") && !tEdit.isChanged())
            {
                doClose(pPath);
                return;
            }
        }
        
        for (int n = 0 ; n < tCount; n++)
        {
            // Matching is on the full path; the first tab already showing the file is reloaded
            // from disk and selected instead of opening a second copy.
            if (((clsEdit)nAdFiles.getItem(n)).getPath().equals(pPath))
            {
                tIndex = n;
                break;
            }
        }
        
        if (tIndex != -1)
        {
            clsEdit tEdit = (clsEdit)nAdFiles.getItem(tIndex);
            tEdit.loadFile();
            doSelect(tIndex, tEdit);
        } else
        {
            doNew(pPath);
        }
    }
    
    private void doSelect(int pPos)
    {
        clsEdit tEdit = (clsEdit)nAdFiles.getItem(pPos);
        doSelect(pPos, tEdit);
    }

    private void doSelect(int pPos, clsEdit pEdit)
    {
        pEdit.setVisibility(View.VISIBLE);
        pEdit.requestFocus();
        // The previously selected tab is hidden only when it is a different tab; reselecting the
        // current one leaves it visible.
        if (nAdFiles.getCount() > 1 && pPos != nAdFiles.getPos())
        {
            ((clsEdit)nAdFiles.getItem(nAdFiles.getPos())).setVisibility(View.GONE);
        }
        
        pEdit.setRowColPos();
        nTVPath.setText(pEdit.getPathName());
        nAdFiles.setPos(pPos);
        onChanged(pEdit, false);
        
        // The selected ID is saved so that onCreate can restore this selection on the next start.
        clsUtil.SetPrefString(this, "MyPref", "FileSelected", pEdit.getID());
    }
    
    @Override
    public void onChanged(clsEdit pEdit, boolean pFirstChange)
    {
        // The first change to a tab refreshes the file list so its entry can show the changed
        // state.
        if (pFirstChange)
        {
            nAdFiles.notifyDataSetChanged();
        }
        
        doSetEnabled(R.id.MNTUndo, R.drawable.ico_undo, R.drawable.ico_dundo, pEdit.canUndo());
        doSetEnabled(R.id.MNTRedo, R.drawable.ico_redo, R.drawable.ico_dredo, pEdit.canRedo());
        // Save buttons are enabled as soon as the first change arrives, even when isChanged does
        // not yet report it.
        doSetEnabled(R.id.MNTSave, R.drawable.ico_save, R.drawable.ico_dsave, pEdit.isChanged() || pFirstChange);
        doSetEnabled(R.id.MNTSave2, R.drawable.ico_save, R.drawable.ico_dsave, pEdit.isChanged() || pFirstChange);
    }

    /**
     * Enables or disables a toolbar button and swaps its icon to match, so a disabled button also
     * looks disabled.
     */
    private void doSetEnabled(int pID, int pEnableID, int pDisableID, boolean pEnable)
    {
        ImageButton tButton = (ImageButton)findViewById(pID);
        tButton.setEnabled(pEnable);
        tButton.setImageResource(pEnable ? pEnableID : pDisableID);
    }
}
