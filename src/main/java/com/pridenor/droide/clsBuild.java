/*
 * A full-screen white dialog that hosts a clsBuildProject and switches it between a project tab
 * (1) and a console tab (2), each shown by a horizontal and a vertical header. Releasing a touch
 * on a header sets nTab, saves it under "Tab" in the "MyBP" preferences and recolors the headers
 * through setTabBG, and onCreate restores the saved value. orientation and showTab choose which
 * header bar is visible and share nPotrait and nKeyShow, so a bar hidden by showTab stays hidden
 * across orientation changes.
 */
package com.pridenor.droide;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pridenor.droide.util.clsUtil;

public class clsBuild extends Dialog implements View.OnTouchListener {
    clsBuildProject nBP;
    View nBPMain;
    int nTab;
    View[] nTabs;
    boolean nPotrait = false;
    boolean nKeyShow = false;
    Context nContext;

    public clsBuild(Context pContext) {
        super(pContext, R.style.ThemeDialog);
        this.nContext = pContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_project);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        this.nBPMain = findViewById(R.id.BPMain);
        this.nBP = new clsBuildProject(this.nContext, this);
        // Slot 0 stays empty so tab numbers index directly: 1 and 2 are the horizontal project and
        // console headers, and 3 and 4 are their vertical counterparts. The first entry of tTabIds
        // is never read.
        this.nTabs = new View[5];
        int[] tTabIds = {5, R.id.BPHProject, R.id.BPHConsole, R.id.BPVProject, R.id.BPVConsole};
        for (int i = 1; i < 5; i++) {
            this.nTabs[i] = findViewById(tTabIds[i]);
            this.nTabs[i].setOnTouchListener(this);
        }
        this.nTab = getContext().getSharedPreferences("MyBP", Context.MODE_PRIVATE).getInt("Tab", 1);
    }

    public void showMe() {
        // show() must come first because Dialog runs onCreate on the first show, and that builds
        // the nTabs and nBP that setTabBG uses.
        show();
        setTabBG();
        this.nBPMain.requestFocus();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // The tab switches on release.
            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.BPHProject || v.getId() == R.id.BPVProject) {
                    this.nTab = 1;
                } else {
                    this.nTab = 2;
                }
                setTabBG();
                clsUtil.SetPrefInt(this.nContext, "MyBP", "Tab", this.nTab);
                break;
        }
        // Returning false leaves the touch unconsumed, so the view still gets its own handling.
        return false;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The menu key goes to nBP only while the console tab (2) is active.
        return this.nTab == 2 && keycode == KeyEvent.KEYCODE_MENU ? this.nBP.showhideMenu() : super.onKeyDown(keycode, e);
    }

    public void orientation(boolean pPotrait) {
        // While showTab has hidden a bar, orientation only records the new mode and changes no
        // visibility.
        if (!this.nKeyShow) {
            findViewById(R.id.BPTabVert).setVisibility(pPotrait ? View.GONE : View.VISIBLE);
            findViewById(R.id.BPTabHorz).setVisibility(pPotrait ? View.VISIBLE : View.GONE);
        }
        this.nPotrait = pPotrait;
    }

    /**
     * True hides the bar for the current orientation.
     */
    public void showTab(boolean pShow) {
        if (this.nPotrait) {
            findViewById(R.id.BPTabHorz).setVisibility(pShow ? View.GONE : View.VISIBLE);
        } else {
            findViewById(R.id.BPTabVert).setVisibility(pShow ? View.GONE : View.VISIBLE);
        }
        this.nKeyShow = pShow;
    }

    private void setTabBG() {
        // nTab 1 gives 2 and nTab 2 gives 1. Adding 2 picks the vertical header, so both headers
        // of the chosen tab get one color and both headers of the other tab get the second.
        int tTab = (this.nTab % 2) + 1;
        this.nBP.show(this.nTab);
        this.nTabs[this.nTab].setBackgroundColor(-1136128);
        this.nTabs[tTab].setBackgroundColor(-13421773);
        this.nTabs[tTab + 2].setBackgroundColor(-13421773);
        this.nTabs[this.nTab + 2].setBackgroundColor(-1136128);
    }
}
