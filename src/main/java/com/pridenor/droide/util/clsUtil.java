/*
 * Static helpers and shared state: a settings table, folder paths, SharedPreferences wrappers, a
 * message dialog queue and file helpers. The file helpers report IOExceptions through ShowMsg
 * instead of throwing. Messages go into nMsg as context/message pairs and are shown one dialog at
 * a time, each dismissal showing the next. Display time comes from SettingValues[6], so that entry
 * must hold a whole number of seconds.
 */
package com.pridenor.droide.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.pridenor.droide.R;
import com.pridenor.droide.clsInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class clsUtil {
	/**
	 * Each name starts with a one-digit prefix before its label; the string in SettingValues at
	 * the same index is its value.
	 */
	public static String[] SettingNames = {"0Width (3500 - 12500 pixel)","1Background Color","1Font Color","0Font Size (8 - 255 pixel)","2Show Project Bar","2Space on Enter Key pressed","0Duration of Info Message (1 - 60 Second)","2Show Message, if file is saved","2Show Message after build App or run Tool"};
	public static String[] SettingValues = {"3500","" + Color.WHITE,"" + Color.BLACK,"15","true","true","3","true","true"}; 
	public static String DroideHFolder = "/sdcard/.Droide/";
	public static String DroideFolder = "/sdcard/Droide/";
	public static int RunAsyncTask = 0;
	public static boolean UpgradePro = false;
	public static clsInfo Info = null;
	
	/**
	 * API 16 (Jelly Bean) and up use setBackground; older versions use the deprecated
	 * setBackgroundDrawable.
	 */
	@SuppressWarnings("deprecation")
	public static void SetBackgroundImage(Context pContext, View pObj, int pImageID){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			pObj.setBackgroundDrawable(pContext.getResources().getDrawable(pImageID));
		} else {
			pObj.setBackground(pContext.getResources().getDrawable(pImageID));
		}
	}

	/**
	 * Each wrapper opens preference file pName in private mode; commit writes at once and its
	 * success result is ignored.
	 */
	public static void RemovePref(Context pContext, String pName, String pKey){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		SharedPreferences.Editor tSPeditor = tSP.edit();
		tSPeditor.remove(pKey);
		tSPeditor.commit();
	}
	
	public static boolean GetPrefBoolean(Context pContext, String pName, String pKey, boolean pDefault){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		return tSP.getBoolean(pKey,pDefault);
	}

	public static int GetPrefInt(Context pContext, String pName, String pKey, int pDefault){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		return tSP.getInt(pKey,pDefault);
	}

	public static String GetPrefString(Context pContext, String pName, String pKey, String pDefault){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		return tSP.getString(pKey,pDefault);
	}

	public static void SetPrefBoolean(Context pContext, String pName, String pKey, boolean pValue){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		SharedPreferences.Editor tSPeditor = tSP.edit();
		tSPeditor.putBoolean(pKey,pValue);
		tSPeditor.commit();
	}

	public static void SetPrefInt(Context pContext, String pName, String pKey, int pValue){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		SharedPreferences.Editor tSPeditor = tSP.edit();
		tSPeditor.putInt(pKey,pValue);
		tSPeditor.commit();
	}

	public static void SetPrefString(Context pContext, String pName, String pKey, String pValue){
		SharedPreferences tSP = pContext.getSharedPreferences(pName,Context.MODE_PRIVATE);
		SharedPreferences.Editor tSPeditor = tSP.edit();
		tSPeditor.putString(pKey,pValue);
		tSPeditor.commit();
	}
	
	// File getToolFolder
	static File nToolFolder=null;
	
	/**
	 * Cached after the first call, so later calls ignore the context passed in.
	 */
	public static File getToolFolder(Context pContext) {
		if (nToolFolder==null) {
			nToolFolder = new File(pContext.getFilesDir(),"tools");
		}
		return nToolFolder;
	}
	
	// UTIL - Messages
	static ArrayList<Object> nMsg=new ArrayList<Object>();
	
	private static void doShowMsg(){
		// The head pair of the queue is shown: index 0 is the context and index 1 the message.
		final Dialog tDialog = new Dialog((Context)nMsg.get(0),R.style.ThemeDialog);
		final View.OnClickListener tClick = new View.OnClickListener() {
			public void onClick(View v){
				tDialog.dismiss();
			}
		};
		tDialog.setContentView(R.layout.dialog_msg);
		TextView tText =(TextView) tDialog.findViewById(R.id.dlgText);
		tText.setText(nMsg.get(1)+"");
		tText.setOnClickListener(tClick);
		tDialog.findViewById(R.id.dlgLayout).setOnClickListener(tClick);
		tDialog.show();
		// Auto-dismiss after SettingValues[6] seconds, e.g. "3" gives 3000 ms; a tap on the text
		// or the layout dismisses sooner.
		final Handler tHandler = new Handler();
		final Runnable tRunnable = new Runnable(){
			public void run(){
				if (tDialog.isShowing())tDialog.dismiss();
			}
		};
		tDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog) {
				// Cancels the pending timer, then drops the shown pair and shows the next one if
				// any remain.
				tHandler.removeCallbacks(tRunnable);
				nMsg.remove(0);
				nMsg.remove(0);
				if (nMsg.size()!=0)doShowMsg();
			}
		});
		tHandler.postDelayed(tRunnable, Integer.parseInt(SettingValues[6])*1000);
	}
	
	public static void ShowMsg(Context pContext, Object pMessage){
		// A duration of "0" turns messages off entirely.
		if (!SettingValues[6].equals("0")){
			// queued as context/message pairs, shown one after another
			nMsg.add(pContext);
			nMsg.add(pMessage);
			// A size of 2 means the queue was empty, so showing starts here; otherwise the dismiss
			// chain picks up this message.
			if (nMsg.size()==2)doShowMsg();
		}
	}
	
	/**
	 * Returns "" on an empty path without a message, and on a missing file or error after showing
	 * a message.
	 */
	public static String ReadFile(Context pContext, String pPath){
		if (!pPath.equals("")){
			try{
				File tFile = new File(pPath);
				if (tFile.exists()){
					try (FileInputStream tFI = new FileInputStream(tFile)){
						// Reads into a buffer sized by the file length and decodes it with the
						// default charset.
						byte[] tInhaltByte = new byte[(int)tFile.length()];
						tFI.read(tInhaltByte);
						return new String(tInhaltByte);
					}catch (IOException e){
						clsUtil.ShowMsg(pContext,e.getMessage().toString());
					}
				} else {
					clsUtil.ShowMsg(pContext,"Cannot find '" + pPath + "'");
				}
			}catch(Exception ex){
				clsUtil.ShowMsg(pContext,ex.getMessage().toString());
			}
		}
		return "";
	}

	/**
	 * FileOutputStream creates or truncates the file; a missing parent folder surfaces as an
	 * IOException shown as a message.
	 */
	public static void WriteFile(Context pContext, String pName, String pStr){
		File tFile=new File(pName);
		FileOutputStream tFO = null;
		try{
			tFO = new FileOutputStream(tFile);
			if (!tFile.exists())tFile.createNewFile();
			tFO.write(pStr.getBytes());
			tFO.flush();
		}catch(IOException e){
			clsUtil.ShowMsg(pContext,e.getMessage().toString());
		} finally {
			if (tFO != null){
				try{
					tFO.close();
				}catch(IOException e){
					clsUtil.ShowMsg(pContext,e.getMessage().toString());
				}
			}
		}
	}
	
    /**
     * Null streams are ignored; close errors are shown, not thrown.
     */
    public static void closeStream(Context pContext, Closeable pStream){
        if(pStream!=null){
            try {
            	pStream.close();
            } catch(IOException e){
				clsUtil.ShowMsg(pContext,e.getMessage().toString());
            }
        }
    }
    
    /**
     * Creates parent folders, then copies in 1024-byte chunks until read returns 0 or -1. Both
     * streams are always closed; returns pWrite, or null after an IOException.
     */
    public static File inputStreamToFile(Context pContext,InputStream pRead, File pWrite){
        FileOutputStream tStream = null;
        try{
        	pWrite.getParentFile().mkdirs();
        	tStream=new FileOutputStream(pWrite);
            byte[] tBuffer = new byte[1024];
            int bytesRead;
            while((bytesRead=pRead.read(tBuffer))>0) {
            	tStream.write(tBuffer, 0, bytesRead);
            }
        } catch(IOException e){
			clsUtil.ShowMsg(pContext,e.getMessage().toString());
    		pWrite=null;
        } finally {
        	clsUtil.closeStream(pContext,pRead);
        	clsUtil.closeStream(pContext,tStream);
        }
        return pWrite;
    }     

}
