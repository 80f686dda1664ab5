/*
 * A full-screen dialog that browses the file system to pick a file or directory, or to name one,
 * and reports the result with the caller's id and mode. show records the mode and restores the
 * last directory saved for that id under "DFPath"+id in the "MyPrefs" preferences. doListName
 * fills the list shared with clsAdapter, prefixing "1" for directories and "2" for files, so that
 * sorting puts directories first and onGetView can pick an icon and strip the prefix. Tapping a
 * directory enters it, while Up and Back go to its parent. Tapping a file or pressing Save goes
 * through doClose, which stores the directory and calls the listener.
 */
package com.pridenor.droide.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.droide.R;

import java.io.File;
import java.util.ArrayList;

public class clsDialogFile extends Dialog implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        clsAdapter.OnGetViewListener {
    clsAdapter      nAdapter;
    EditText        nDFText;
    TextView        nDFPath;
    ListView        nDFList;
    int             nID,
                    nMode;
    String             nTitle,
                    nFileName,
                    nPath,
                    nFilter;
    /**
     * Shared with the adapter, which holds this same list; each entry is a type digit followed by
     * a name.
     */
    ArrayList       nList = new ArrayList();
    private OnSubmitListener nListener = null;


    public clsDialogFile(Context pContext) {
        super(pContext);
        nFileName = "";
        nPath = "/";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // Text view id 0 with default mode off means clsAdapter binds no text; onGetView does all
        // the binding.
        nAdapter = new clsAdapter(getContext(), R.layout.list_file, 0, nList, false, 0, 0);
        nDFText = (EditText) findViewById(R.id.DFText);
        nDFPath = (TextView) findViewById(R.id.DFPath);
        nDFList = (ListView) findViewById(R.id.DFList);
        nDFList.setAdapter(nAdapter);
        nDFList.setOnItemClickListener(this);
        nAdapter.setOnGetViewListener(this);

        findViewById(R.id.DFCancel).setOnClickListener(this);
        findViewById(R.id.DFSave).setOnClickListener(this);
        findViewById(R.id.DFUp).setOnClickListener(this);
    }


    public void show(int pMode, String pTitle, String pFileName) {
        // Uses id 5 and an empty filter, which matches every file because any name ends with "".
        show(5, pMode, pTitle, pFileName, "");
    }

    public void show(int pID, int pMode, String pTitle) {
        show(pID, pMode, pTitle, "", "");
    }

    public void show(int pID, int pMode, String pTitle, String pFileName, String pFilter) {
        nFileName = pFileName;
        nTitle = pTitle;
        nID = pID;
        nMode = pMode;
        nFilter = pFilter;

        SharedPreferences tSP = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // show runs first because onCreate, which finds the views, runs during the first show; the
        // lines below need those views.
        show();
        int tVDFText = View.GONE;
        int tVDFSave = View.VISIBLE;
        if (nMode==1) {
            // Open mode: id 25 falls back to pFileName as its start directory. Save is hidden, so
            // the choice is made by tapping a file.
            nPath = tSP.getString("DFPath"+pID, (pID != 25 ? "/" : pFileName));
            tVDFSave = View.GONE;
        }
        else {
            if (nMode==2) {
                // Name mode: the name box is shown, prefilled with the suggested name.
                tVDFText = View.VISIBLE;
                nDFText.setText(pFileName);
                nPath = tSP.getString("DFPath"+pID, "/");
            }
            else {
                // Any other mode relabels Save as "Ok" and hides the name box. Modes 21 and up
                // close even with an empty name, so Ok returns the current directory path.
                nDFText.setText("");
                ((Button) findViewById(R.id.DFSave)).setText("Ok");
                nPath = tSP.getString("DFPath"+pID, "/");
            }
        }
        nDFText.setVisibility(tVDFText);
        findViewById(R.id.DFSave).setVisibility(tVDFSave);
        ((TextView) findViewById(R.id.DFTitle)).setText(pTitle);
        doListName(nPath);
    }


    @Override
    public View onGetView(int position, View pConvertView, ViewGroup parent) {
        String tText = (String) nList.get(position);
        // The first character is the type digit written by doListName.
        String tIsFile = tText.substring(0, 1);

        TextView tView = (TextView) pConvertView.findViewById(R.id.ListFileText);
        View tDirectory = pConvertView.findViewById(R.id.ListFileDirectory);
        View tFile = pConvertView.findViewById(R.id.ListFileFile);
        tDirectory.setVisibility((tIsFile.equals("1") ? View.VISIBLE :View.INVISIBLE));
        tFile.setVisibility((tIsFile.equals("2") ? View.VISIBLE :View.INVISIBLE));
        tView.setPadding(11, 15, 15, 15);
        tView.setText(tText.substring(1, tText.length()));
        return pConvertView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.DFUp:
                onBackPressed();
                break;
            case R.id.DFSave:
                // nPath always ends with a separator after doListName, so "/sdcard/" plus "a.txt"
                // gives the full path.
                doClose(nPath+nDFText.getText().toString());
                break;
            case R.id.DFCancel:
                dismiss();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        String tName = (String) adapter.getItemAtPosition(position);
        // Drops the type digit, then joins the name to nPath without doubling the separator.
        tName = tName.substring(1, tName.length());
        if (nPath.endsWith(File.separator)) {
            tName = nPath+tName;
        }
        else {
            tName = nPath+File.separator+tName;
        }
        File tFile = new File(tName);
        if (tFile.isDirectory()) {
            doListName(tName);
        }
        else {
            // A file tap puts its last path segment in the name box. Unless the title is exactly
            // "Save As", the tap also submits at once.
            nDFText.setText(tName.substring(tName.lastIndexOf("/")+1));
            if (!nTitle.equals("Save As")) doClose(tName);
        }
    }


    @Override
    public void onBackPressed() {
        // At root, Back does nothing instead of closing the dialog; otherwise "/sdcard/" goes up
        // to "/".
        if (!nPath.equals("/")) {
            doListName((new File(nPath)).getParent());
        }
    }


    private void doListName(String pPath) {
        // Cleared without a refresh; one notifyDataSetChanged follows once the inserts and sort
        // are done.
        nAdapter.clear();
        // Adds a trailing separator so that later concatenations form valid paths.
        pPath = pPath+(pPath.endsWith(File.separator) ? "":File.separator);
        nPath = pPath;
        nDFPath.setText(pPath);
        File tDir = new File(pPath);
        if (tDir.canRead()) {
            File[] tNames = tDir.listFiles();
            // listFiles gives null when the system refuses or fails the listing.
            if (tNames != null) for (File tName:tNames) {
                if (tName.isDirectory()) {
                    nAdapter.insert("1"+tName.getName());
                }
                else {
                    // Mode 21 lists directories only. Names are lowercased before the suffix test,
                    // so ".txt" matches "A.TXT".
                    if (nMode !=21 && tName.getName().toLowerCase().endsWith(nFilter)) {
                            nAdapter.insert("2"+tName.getName());
                    }
                }
            }
        }
        // A case-insensitive sort of the digit-prefixed strings puts "1" directories before "2"
        // files, each group alphabetical.
        nAdapter.sort();
        nAdapter.notifyDataSetChanged();
        nDFList.setSelection(0);
    }


    private void doClose(String pFileName) {
        // Modes below 21 need a non-empty name box, which a file tap fills in open mode; modes 21
        // and up close regardless.
        if (nMode >= 21 || !nDFText.getText().toString().equals("")) {
            doSavePath();
            dismiss();
            if (nListener != null) nListener.onSubmit(pFileName, nID, nMode);
        }
    }


    private void doSavePath() {
        SharedPreferences tSP = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor tSPeditor = tSP.edit();
        // Only modes 1, 2, 21 and 22 store the directory; any other mode leaves the saved value
        // unchanged.
        switch (nMode) {
            case 1:
                tSPeditor.putString("DFPath" + nID, nPath);
                break;
            case 2:
                tSPeditor.putString("DFPath" + nID, nPath);
                break;
            case 21:
            case 22:
                tSPeditor.putString("DFPath" + nID, nPath);
                break;
            default:
                break;
        }
        // commit writes synchronously before the listener runs.
        tSPeditor.commit();
    }



    //interface for on submit listener
    public interface OnSubmitListener {
        void onSubmit(String pFile, int mID, int mMode);
    }

    //event for submit
    public void setOnSubmitListener(OnSubmitListener pListener) {
        nListener = pListener;
    }

}
