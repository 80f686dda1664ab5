/*
 * Drives an on-device Android build chain (aapt, ECJ, DX, DexMerger, ApkBuilder, ZipSigner) from
 * six argument strings kept in shared preferences, and mirrors everything the tools print into a
 * TextView console. init must run first: it allocates nArgs and redirects System.out and
 * System.err into nOut, which appends to nConsoleText. run then starts a clsAsyncTask that calls
 * one tool or the whole chain and afterwards pushes nConsoleText to the view and saves it. nBuild
 * suppresses console updates and forces the next scroll to the bottom.
 */
package com.pridenor.droide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.sdklib.build.ApkBuilderMain;
import com.android.dx.command.dexer.Main;
import com.android.dx.merge.DexMerger;
import com.pridenor.droide.util.clsAsyncTask;
import com.pridenor.droide.util.clsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

public class clsUtilConsole {
	/**
	 * Number of argument slots, one per tool; indexes 0 to 5 follow the order runAll uses.
	 */
	public static int ArgsLen = 6;
	
	/**
	 * Replaces System.out and System.err after init, so tool output lands in nConsoleText.
	 */
	static ByteArrayOutputStream nOut;
	static TextView nConsole = null;
	/**
	 * While true, setConsoleText leaves the view alone, and the next scrollConsole jumps to the
	 * bottom and clears this flag.
	 */
	static boolean nBuild = false;	
	static String nConsoleText = "";	
	static String[] nArgs;
	static Context nContext;
	
	/**
	 * Stored args are loaded only when the "PPath" preference is non-empty; otherwise every slot
	 * is set to "". nArgs is allocated before resetArgs, which writes into it.
	 */
	public static void init(Context pContext){
		SharedPreferences tSP = pContext.getSharedPreferences("MyBP", Context.MODE_PRIVATE);

		nContext = pContext;
		nArgs = new String[ArgsLen];
		if(!tSP.getString("PPath", "").equals("")){  
			for(int i=0;i<ArgsLen;i++)
				nArgs[i] = tSP.getString("ARGS" + i, "");
		}else{
			resetArgs();			
		}
		
		// Collects everything written to System.out/System.err into the console text
		nOut = new ByteArrayOutputStream()
		{
			@Override
			public void write(int oneByte)
			{

			}
			@Override
			public void write(byte[] buf,int offset, int len)
			{
		  	  // Each written chunk is decoded and appended, so prints from any tool build up in
		  	  // one string.
		  	  nConsoleText += new String(buf, offset, len);		  	 	      
			}

		};
		
		try{
			
			// Both streams share nOut, so errors and normal output interleave in the order they
			// are written.
			System.setErr(new PrintStream(nOut));
			System.setOut(new PrintStream(nOut));
			
		}catch(Exception ex){
			clsUtil.ShowMsg(nContext, ex.getMessage().toString());
		}
		
	}
	
	public static void scrollConsole(final Context pContext){
		scrollConsole(pContext, true);
	}
	
	public static void scrollConsole(final Context pContext, final boolean pRun){
	       // The console's parent must be a ScrollView, and nConsole must already be set by
	       // setConsole.
	       final ScrollView tScroll = (ScrollView)nConsole.getParent();
           // Posting to the view runs the scroll after the new text has been laid out.
           nConsole.post(new Runnable() {
            public void run() {
            	if(pRun || nBuild){
            		nBuild = false; 
            		tScroll.fullScroll(View.FOCUS_DOWN);
            	}else{
            		// Restores the position saved under "ConsoleY" in the "MyBP" preferences, or 0
            		// if none is saved.
            		tScroll.scrollTo(0, clsUtil.GetPrefInt(pContext, "MyBP", "ConsoleY", 0));
            	}
              }
            });
	}

	public static void setConsole(final Context pContext, TextView pConsole, String pText){
		nConsole = pConsole;
		// Drops a fixed deprecation banner that a tool prints, then restores the saved scroll
		// position.
		nConsole.setText(pText.replace("\nTHIS TOOL IS DEPRECATED. See --help for more information.\n", ""));
		scrollConsole(pContext, false);
		
	}
	
	public static void setConsoleText(final Context pContext, String pText){
		if(!nBuild){ 
			if(nConsole != null){
				nConsole.setText(pText.replace("\nTHIS TOOL IS DEPRECATED. See --help for more information.\n", ""));
				scrollConsole(pContext);
			}			
		}		
	}
	
	/**
	 * Requires nArgs to be allocated; it does not create the array.
	 */
	public static void resetArgs(){
		for(int i=0;i<ArgsLen;i++)
			nArgs[i] = "";
	}

	/**
	 * Stores the caller's array itself, so its length sets which indexes getArg and setArg accept.
	 */
	public static void setArgs(String[] pArgs){
		nArgs = pArgs;
	}
	
	public static String getArg(int pIndex){
		return nArgs[pIndex];
	}	

	public static void setArg(int pIndex, String pValue){
		nArgs[pIndex] = pValue;
	}	
	
	/**
	 * pIndex 0 to 5 runs one tool with its own args, 22 runs the whole chain, and 21 runs the
	 * chain and installs pApkPath only if every step succeeded. An empty pPath stops before any
	 * task is created.
	 */
	public static void run(Context pContext, final int pIndex, final String pApkPath, final String pPath)  {
		nContext = pContext;		
		
		if(pPath.equals(""))
		{
    		clsUtil.ShowMsg(nContext, "Please open your project first");
    		return;			
		}		
		// The cast requires pContext to be an Activity.
		final clsAsyncTask tTask = new clsAsyncTask((Activity)nContext) ;

		if(nConsole != null)
			nConsole.setText("");
		
		// Cleared here so the saved console holds only this run's output.
		nConsoleText = "";
		tTask.setOnRunListener(new clsAsyncTask.OnRunListener() {

			 public void onRun(Activity pActivity, int pID) {
				 if(pIndex < 7){
					 	// Splitting on runs of whitespace turns "-f  -m res" into
					 	// ["-f","-m","res"]; a leading space yields an empty first element.
					 	String[] tArg = nArgs[pIndex].split("\\s+");
						switch(pIndex){
							case 0:
								doRunAapt(true, tArg);
							break;
							case 1:
								doRunECJ(true, tArg);
							break;
							case 2:
								doRunDX(true, tArg);
							break;
							case 3:
								doRunDEXMerger(true, tArg);
							break;
							case 4:
								doRunAPKBuilder(true, tArg);
							break;
							case 5:
								doRunZIPSigner(true, tArg);
							break;	
						}
				 }else if(pIndex == 22){
					runAll();
				 }else if(pIndex == 21){
					if(runAll()){
						clsUtilConsole.installApp(nContext, pApkPath);
					}
				 }
				 // Runs after the tools finish, then saves the same text under "Console" for later
				 // restore.
				 setConsoleText(nContext, nConsoleText);	
				 clsUtil.SetPrefString(nContext, "MyBP", "Console", nConsoleText);
			  }
		});
  	  
    	tTask.execute();

	}

	/**
	 * Each step runs only if the previous one returned true, so the first failure ends the chain.
	 * pShowFinish is false, so a single "Finish" is printed at the end.
	 */
	private static boolean runAll() {
		boolean tRet = false;
		if(doRunAapt(false, nArgs[0].split("\\s+"))){
			 if(doRunECJ(false, nArgs[1].split("\\s+"))){
				 if(doRunDX(false, nArgs[2].split("\\s+"))){
					 if(doRunDEXMerger(false, nArgs[3].split("\\s+"))){
						 if(doRunAPKBuilder(false, nArgs[4].split("\\s+"))){
							 if(doRunZIPSigner(false, nArgs[5].split("\\s+"))){
								showConsoleMsg(5,"Finish"); 
								tRet = true;
							 }
						 }							 
					 }
				 }					 
			 }				 
		 }	
		return tRet;
	}	
	

	/**
	 * An empty package name counts as no open project; a package with no launch intent gets a
	 * message instead of an exception.
	 */
	public static void runApp(Context pContext, String pPackageName){
		if(pPackageName.equals("")){
	    	clsUtil.ShowMsg(pContext, "Please open your project before run your app");
	    	return ;
		}
    	try{
    		Intent tIntent = pContext.getPackageManager().getLaunchIntentForPackage(pPackageName);
    		if(tIntent == null){
    			clsUtil.ShowMsg(pContext, "Cannot run '" + pPackageName + "', please check your package.");
    		}else{
    			pContext.startActivity(tIntent);
    		}
    	}catch(Exception ex){
    		clsUtil.ShowMsg(pContext, ex.getMessage().toString());
    	}
	}
	
	/**
	 * Opens the system package installer for the APK at pPath through a file Uri, in a new task so
	 * it works from a non-Activity context.
	 */
	public static void installApp(Context pContext, String pPath){
		File tFile = new File(pPath); 
		Intent tInstall = new Intent(Intent.ACTION_VIEW)
		                      .setDataAndType(Uri.fromFile(tFile),
		                      "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pContext.startActivity(tInstall);		
	}	
	
	// Show debug message
	private static boolean showConsoleMsg(int pType, String pMsg) {
		return showConsoleMsg(pType, pMsg, null);
	}	
	
	/**
	 * Types 1 and 5 print to System.out, and so to the console; types 2 and 5 also show a message
	 * when setting 8 parses as true. Always returns false, so failure paths can return its result.
	 */
	private static boolean showConsoleMsg(int pType, String pMsg, Exception e) {     
		if(pType == 1 || pType == 5)
		{
		    System.out.print(pMsg);
		    if(e != null)
		    	e.printStackTrace();
		    System.out.println("\n");
		}
	    
	    //If setting 8 is enabled, also show a Toast message
	    if(Boolean.parseBoolean(clsUtil.SettingValues[8]) && ( pType==2 || pType==5))
	    	clsUtil.ShowMsg(nContext, pMsg);
	    return false;
	}	

	public static void Build(boolean pBuild){
		nBuild = pBuild;
	}

	//ZipSigner
	private static boolean doRunZIPSigner(boolean pShowFinish, String[] pArgs){
		boolean tResult = true;
		showConsoleMsg(1,"Running ZipSigner");

		try {
				// A non-zero return code is treated as failure.
				int tRet = clsSignApk.main(pArgs);
				if(tRet != 0)
				{
					showConsoleMsg(5,"ZipSigner failed with error code " + tRet);
					return false;
				}
				
				// In the chain the finish message is skipped and success is returned at once.
				if(!pShowFinish){
					return tResult;
				}
				
		} catch (Exception ex) {
              return showConsoleMsg(5, "ZipSigner failed", ex);
        }
		
		showConsoleMsg(5,"Finish ZipSigner");
		return tResult;
	}
	
	//ApkBuilder
	private static boolean doRunAPKBuilder(boolean pShowFinish, String[] pArgs) {

		boolean tResult = true;
		try {
			showConsoleMsg(1,"Running ApkBuilder");
			// Success is judged only by the absence of an exception; no exit code is checked.
			ApkBuilderMain.main(pArgs);	
			System.out.println("");
			
			if(!pShowFinish){
				return tResult;
			}			
			
		} catch (Exception ex) {
			  System.out.println("");
              return showConsoleMsg(5, "ApkBuilder failed", ex);
        }
		
		showConsoleMsg(5,"Finish ApkBuilder");
		
		return tResult;
	}
	
	//DEXMerger
	private static boolean doRunDEXMerger(boolean pShowFinish, String[] pArgs){

		boolean tResult = true;
		
		try {
			showConsoleMsg(1,"Running DexMerger");
			// Like ApkBuilder, only an exception marks failure.
			DexMerger.main(pArgs);	
			System.out.println("");
			
			if(!pShowFinish){
				return tResult;
			}					
			
		} catch (Exception ex) {				
			System.out.println("");
              return showConsoleMsg(5, "DexMerger failed", ex);			                    
        }
		
		showConsoleMsg(5,"Finish DexMerger");
		
		return tResult;		
		
	}

	//DX
	private static boolean doRunDX(boolean pShowFinish, String[] pArgs){
		boolean tResult = true;
		try {
			showConsoleMsg(1,"Running DX");
			
			// Arguments are parsed into a dx options object and run in-process, so no separate
			// process is started.
			Main.Arguments tArgs = new Main.Arguments();
			tArgs.parse(pArgs);			
			
			int tRet = Main.run(tArgs);		
			
			showConsoleMsg(1, "ExitValue: " + tRet);
			// A non-zero exit value fails the step without a finish message.
			if(tRet != 0)
				return false;
			
			if(!pShowFinish){
				return tResult;
			}					

		} catch (Exception ex) {
              return showConsoleMsg(5, "DX failed", ex);
        }
		
		showConsoleMsg(5,"Finish DX");
		
		return tResult;
	}
	
			
	//ECJ
	private static boolean doRunECJ(boolean pShowFinish, String[] pArgs) {
		
		boolean tResult = false;			

		showConsoleMsg(1,"Running ECJ");
		// With systemExit false, compile reports success as its boolean result; its output goes to
		// the redirected System streams.
		org.eclipse.jdt.internal.compiler.batch.Main tMain = new org.eclipse.jdt.internal.compiler.batch.Main(new PrintWriter(System.out), new PrintWriter(System.err), false/*systemExit*/, null/*options*/, null/*progress*/);			
		if(!tMain.compile(pArgs)){
			showConsoleMsg(1,"");
			showConsoleMsg(5,"Compilation with ECJ failed");   					           	
		}else{
			showConsoleMsg(1,"");
			if(pShowFinish)
				showConsoleMsg(5,"Finish ECJ");
			tResult = true;
		}	
		
		return tResult;

	}
		
	//AAPT 
	private static boolean doRunAapt(boolean pShowFinish, String[] pArgs) {

		boolean tResult = false;
		
		// API 16 and above select the position-independent aapt build.
		boolean tPie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		// The first three ABI letters pick the binary: "x86_64" gives "x86", and "armeabi-v7a"
		// gives "arm", so API 16+ uses aapt-arm-pie.
		String tType = Build.CPU_ABI.substring(0,3).toLowerCase(Locale.US);
		// One extra slot at index 0 holds the tool path, so pArgs ["package","-f"] becomes
		// [path,"package","-f"].
		String[] tArgs = new String[pArgs.length + 1];	
		
		showConsoleMsg(1,"Running Aapt");
		String tToolName;
		if(tType.equals("x86")) {
			tToolName = tPie ? "aapt-x86-pie" : "aapt-x86" ;
		}else {
			tToolName = tPie ? "aapt-arm-pie" : "aapt-arm" ;
		}		
		File tTool = new File(clsUtil.getToolFolder(nContext), tToolName);	
		// Owner-only executable flag; if it cannot be set, aapt is not started and the step fails.
		if(!tTool.setExecutable(true, true)){						
			showConsoleMsg(5,"Unable to make AAPT executable");        	
		}else{
			tArgs[0] = tTool.getAbsolutePath();
			System.arraycopy(pArgs, 0, tArgs, 1, pArgs.length);
				  Process tProcess;
			      try {
			    	  		tProcess = new ProcessBuilder(tArgs).redirectErrorStream(true).start();
			    	  		// stderr is merged into stdout, which is read while the process runs, so
			    	  		// a full pipe never blocks it.
			    	  		copyStream(tProcess.getInputStream(), nOut);
			    	  		int tRet = tProcess.waitFor();
			    	  		tProcess.destroy();
			    	  		
							showConsoleMsg(1, "\nExitValue: " + tRet); 
							if(tRet != 0)
							{
								showConsoleMsg(5, "Aapt failed");
								return tResult;
							}
							
					} catch (IOException e) {
						return showConsoleMsg(5, "Aapt failed", e);
					}catch (InterruptedException e) {
						return showConsoleMsg(5, "Aapt failed", e);
					}

		 				  
			 if(pShowFinish)
					showConsoleMsg(5,"Finish Aapt");
			tResult = true;				
		}			 
		
		return tResult;
	}
	

	/**
	 * Reads 8192-byte chunks until end of stream and appends each decoded chunk to nConsoleText;
	 * an IOException shows its message and ends the copy.
	 */
	private static void copyStream(InputStream pIS, OutputStream pOS)
	{
	    byte[] buffer = new byte[8192];
	    int length;
	    try
	        {
	    	while((length = pIS.read(buffer)) != -1)
			  nConsoleText += new String(buffer, 0, length);		  	 	    
	        }
	    catch(IOException e)
	        {
		    clsUtil.ShowMsg(nContext, e.getMessage().toString());
	        }
	}		

}
