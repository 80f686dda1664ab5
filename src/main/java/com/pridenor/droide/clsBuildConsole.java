/*
 * Runs a build-console dialog in which the user picks one of six build tools from a list, edits
 * that tool's argument line, and runs one tool or the whole chain, installs the resulting APK, or
 * refreshes, resets or saves the argument set. Each argument line is kept in three places at once:
 * the SharedPreferences file "MyBP" under "ARGS<index>", clsUtilConsole's in-memory copy, and,
 * after Save, the project file after its first blank-line-separated block. An empty nPath means no
 * project is open, and Install, Refresh, Reset and Save then do nothing useful. openProject or a
 * restored path must fill nET before Install or Refresh can build paths.
 */
package com.pridenor.droide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pridenor.droide.util.clsAdapter;
import com.pridenor.droide.util.clsBar;
import com.pridenor.droide.util.clsUtil;

import java.io.File;

public class clsBuildConsole implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Passed both as aapt's -I and as ECJ's -bootclasspath in createArgs.
     */
    String nApiFile = clsUtil.DroideHFolder + "android-api.jar";
    String nNewLine = System.getProperty("line.separator");
    /**
     * The order matters, because setToolPos relabels nBtn[0] with the selected tool's name.
     */
    int[] nBtnId = {
	    R.id.BPCTool,
	    R.id.BPCRun,
	    R.id.BPCRunAll,
	    R.id.BPCInstall,
	    R.id.BPCRefresh,
	    R.id.BPCReset,
	    R.id.BPCSave};
    Context nContext;
    Dialog nDialog;
    String nPath;
    TextView nConsole;
    ListView nTools;
    EditText nArg;
    RelativeLayout nMenu;
    clsBar nBarMenu;
    clsAdapter nAdTools;
    /**
     * nET holds the project field texts; index 0 is used as the project name, 3 as the root folder
     * and 4 as the main activity.
     */
    int nBtnLen;
    Button[] nBtn;
    int nETLen;
    int nArgLen;
    String[] nET;

    public clsBuildConsole(Context pContext, Dialog pDialog, String pPath, EditText[] pET)
    {
	final SharedPreferences tSP;
	tSP=pContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);
	nContext=pContext;
	nDialog=pDialog;
	nPath=pPath;

	nConsole=(TextView)nDialog.findViewById(R.id.BPCConsole);
	nTools=(ListView)nDialog.findViewById(R.id.BPCTools);
	nArg=(EditText)nDialog.findViewById(R.id.BPCArg);
	nMenu=(RelativeLayout)nDialog.findViewById(R.id.BPCToolMenu);

	nBarMenu=new clsBar(pDialog,pContext, R.id.BPCMenu, 4, 0);
	nAdTools=new clsAdapter(pContext,R.layout.list_menu,0,new String[]{"Aapt","ECJ","DX","DexMerger","ApkBuilder","ZipSigner"}, true, 0xFFFFDD00, 0xFFEEEEEE);

	nTools.setAdapter(nAdTools);
	nTools.setOnItemClickListener(this);
	nMenu.setOnClickListener(this);

	nBtnLen=nBtnId.length;
	nBtn=new Button[nBtnLen];
	for(int I=0;I<nBtnLen;I++)
	{
	    nBtn[I]=(Button)nDialog.findViewById(nBtnId[I]);
	    nBtn[I].setOnClickListener(this);
	}

	nETLen=pET.length;
	nArgLen=clsUtilConsole.ArgsLen;
	nET=new String[nETLen];
	// With no project open, nET entries stay null until openProject fills them.
	if(!nPath.equals(""))
	{
	    for(int I=0;I<nETLen;I++)
		nET[I]=tSP.getString("2131099667_"+pET[I].getId(), "");
	}

	// Each edit is stored as the argument of the currently selected tool, both in memory and in
	// the preferences, so switching tools keeps it.
	nArg.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s)
		{
		    clsUtilConsole.setArg(nAdTools.getPos(), s.toString());
		    clsUtil.SetPrefString(nContext, "MyBP", "ARGS"+nAdTools.getPos(), s.toString());
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}
		});

	// Saves the console's scroll position as "ConsoleY" when the dialog closes.
	pDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface dialog) 
	{
	    final SharedPreferences.Editor tSPeditor;
	    tSPeditor=tSP.edit();
	    tSPeditor.putInt("ConsoleY", ((ScrollView)nDialog.findViewById(R.id.BPCSConsole)).getScrollY());
	    tSPeditor.commit();
	}});
    }

    @Override
	public void onClick(View v)
    {
	switch(v.getId())
	{
	case R.id.BPCTool:
	case R.id.BPCToolMenu:
	{
	    // Toggles the list and its overlay together.
	    int tVisible=View.VISIBLE;
	    // The overlay's visibility decides the new state for both views.
	    if(nMenu.getVisibility()==View.VISIBLE) tVisible=View.GONE; 
	    nTools.setVisibility(tVisible);
	    nMenu.setVisibility(tVisible);
	}
	break;
	case R.id.BPCRun:
	{
	    clsUtilConsole.run(nContext, nAdTools.getPos(), "", nPath);
	}
	break;
	case R.id.BPCRunAll:
	{
	    // Passes the fixed code 22 instead of a list position; the list positions here are 0 to 5.
	    clsUtilConsole.run(nContext, 22, "", nPath);
	}
	break;
	case R.id.BPCInstall:
	{
	    if(nPath.equals(""))
		clsUtil.ShowMsg(nContext,"Please open your project first");	
	    else
		clsUtilConsole.installApp(nContext, nET[3]+"bin/"+nET[0]+".apk");
	}break;
	case R.id.BPCRefresh:
	// Like Reset and Save, Refresh needs an open project, whose fields fill nET.
	if(!nPath.equals(""))
	{
	    // The arguments are rebuilt from the folders now on disk and go only into the preferences
	    // and memory; the project file stays unchanged.
	    setArgs(createArgs(nET[0],nET[3],nET[4]));
	    clsUtil.ShowMsg(nContext,"Click 'Save' to save your refresh");	
	}
	break;
	case R.id.BPCReset:
	{
	    resetArgs();
	}
	break;
	case R.id.BPCSave:
	{
	    saveArgs();
	}
	break;
	default:
	break;
	}
    }

    @Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
    {
	setToolPos(position);
    }

    public void closeProject()
    {
	// nPath is cleared first, so show() and the buttons then treat the console as having no
	// project.
	nPath="";
	clsUtilConsole.resetArgs();
	resetProject();
    }

    private void resetProject()
    {
	clsUtil.SetPrefString(nContext, "MyBP", "Console", "");
	clsUtilConsole.Build(false);
      	nConsole.setText("");
	setToolPos(0);
    }

    /**
     * The fields are copied before the reset, the loaded arguments then replace what resetProject
     * showed for tool 0, and nPath is set last.
     */
    public void openProject(String pPath, String pArgs, EditText[] pET)
    {
	for(int I=0; I<nETLen; I++)
	    nET[I]=pET[I].getText().toString();

	resetProject();
	setArgs(pArgs);
	nPath=pPath;
    }

    /**
     * Returns one line per list entry, in list order, with each step's output feeding the next:
     * .apk.res, bin/classes, classes.dex, the merged classes.dex, .apk.unsigned, then the signed
     * .apk. pRootFolder must end with "/".
     */
    public String[] createArgs(String pProjectName, String pRootFolder, String pMActivity)
    {
	String pDexedLibsFolder=pRootFolder+"dexedLibs/";
	String pLibsFolder=pRootFolder+"libs/";
	String pAssetsFolder=pRootFolder+"assets/";
	File tFAssets=new File(pAssetsFolder);
	File tFLibs=new File(pLibsFolder);
	String tAssets;
	String tLibs;
	// -A and -extdirs are added only when the assets and libs folders exist.
	if(tFAssets.exists()==false)
	    tAssets="";
	else
	    tAssets=" -A "+pAssetsFolder;
	if(tFLibs.exists()==false)
	    tLibs="";
	else
	    tLibs=" -extdirs "+pLibsFolder;
	// Every regular file in dexedLibs joins DexMerger's inputs; for example, root "/p/" holding
	// a.jar adds " /p/dexedLibs/a.jar".
	String tDexedLibs="";
	File tDir=new File(pDexedLibsFolder);
    	if(tDir.exists()&&tDir.canRead())
    	{
    	    File[] tNames=tDir.listFiles();
    	    for (File tName:tNames)
    	    {
    			if(tName.isFile())
    			    tDexedLibs+=" "+pDexedLibsFolder+tName.getName();
    	    }
    	}

	String[] tArgs={
		"p -m"+tAssets+" -J "+pRootFolder+"gen -M "+pRootFolder+"AndroidManifest.xml -v -S "+pRootFolder+"res -I "+nApiFile+" -f -F "+pRootFolder+"bin/"+pProjectName+".apk.res",
		"-deprecation -1.5 -bootclasspath "+nApiFile+tLibs+" -classpath "+pRootFolder+"src:"+pRootFolder+"gen -d "+pRootFolder+"bin/classes "+pMActivity,
		"--output="+pRootFolder+"bin/classes.dex "+pRootFolder+"bin/classes",
		pRootFolder+"bin/classes.dex"+tDexedLibs+" "+pRootFolder+"bin/classes.dex",
		pRootFolder+"bin/"+pProjectName+".apk.unsigned -u -z "+pRootFolder+"bin/"+pProjectName+".apk.res -f "+pRootFolder+"bin/classes.dex -rf "+pRootFolder+"src",
		"-I "+pRootFolder+"bin/"+pProjectName+".apk.unsigned -O "+pRootFolder+"bin/"+pProjectName+".apk -M testkey"
		};

	return tArgs;
    }
	
    /**
     * Expects at least nArgLen lines, since the private overload indexes each one.
     */
    public void setArgs(String pArgs)
    {
	setArgs(pArgs.split(nNewLine));
    }

    /**
     * Setting nArg fires the TextWatcher, which stores the same value again; the committed
     * preferences and clsUtilConsole then both hold the whole set.
     */
    private void setArgs(String[] pArgs)
    {
	int I;
	SharedPreferences tSP=nContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);
	final SharedPreferences.Editor tSPeditor;
	tSPeditor=tSP.edit();
	for(I=0; I<nArgLen; I++)
	{
	    if(I==nAdTools.getPos())
	    	nArg.setText(pArgs[I]);
	    tSPeditor.putString("ARGS"+I, pArgs[I]);
	}
	tSPeditor.commit();
	clsUtilConsole.setArgs(pArgs);
    }

    /**
     * Always reports the event as handled.
     */
    public boolean showhideMenu()
    {
	nBarMenu.showhideBar(2);
	return true;
    }

    /**
     * The saved tool choice and console text are restored only while a project is open.
     */
    public void show()
    {
	SharedPreferences tSP=nContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);
	if(!nPath.equals(""))
	{
	    setToolPos(tSP.getInt("ToolPos", 0));
	    clsUtilConsole.setConsole(nContext, nConsole, tSP.getString("Console", ""));
	}
	else
	{
	    setToolPos(0);
	    clsUtilConsole.setConsole(nContext, nConsole, "");
	}       
    }

    /**
     * Setting nArg fires the TextWatcher, which rewrites "ARGS<pos>" with the same text.
     */
    private void setToolPos(int pPos)
    {
	nAdTools.setPos(pPos);

	String tStr=clsUtilConsole.getArg(pPos);
	nArg.setText(tStr);
	nBtn[0].setText((String)nAdTools.getItem(pPos));

	nMenu.setVisibility(View.GONE);
	nTools.setVisibility(View.GONE);	
	nAdTools.notifyDataSetChanged();
	clsUtil.SetPrefInt(nContext, "MyBP", "ToolPos", pPos);
    }

    private void resetArgs()
    {
	String[] tVal;
	if(!nPath.equals(""))
	{
	    // Padding with blank lines and "$" keeps the split from dropping the argument block and lines
	    String tStr=clsUtil.ReadFile(nContext, nPath)+nNewLine+nNewLine+nNewLine+nNewLine+"$";
	    // For example, the file "A\n\nt1\nt2\n" plus the padding splits into "A", "t1\nt2", "" and
	    // "\n$", so tVal[1] is the argument block.
	    tVal=tStr.split(nNewLine+nNewLine);
	    // For example, "t1\nt2" followed by seven line breaks and "$" splits into t1, t2, six
	    // empty lines and "$", which fills every argument slot.
	    setArgs(tVal[1]+nNewLine+nNewLine+nNewLine+nNewLine+nNewLine+nNewLine+nNewLine+"$");
	    clsUtil.ShowMsg(nContext,"Click 'Save' to save your reset");
	}
    }

    /**
     * Keeps only the text before the file's first blank line, then writes a blank line and one
     * line per stored argument; any later blocks are dropped.
     */
    private void saveArgs()
    {
	String[] tVal;
	if(!nPath.equals(""))
	{
	    SharedPreferences tSP=nContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);
	    String tStr=clsUtil.ReadFile(nContext, nPath)+nNewLine+nNewLine;

	    tVal=tStr.split(nNewLine+nNewLine);
	    tVal[0]+=nNewLine+nNewLine;
	    for(int I=0; I<nArgLen; I++)
		tVal[0]+=tSP.getString("ARGS"+I, "")+nNewLine;

	    clsUtil.WriteFile(nContext, nPath, tVal[0]);
	    clsUtil.ShowMsg(nContext,"Saved");
	}
    }
}
