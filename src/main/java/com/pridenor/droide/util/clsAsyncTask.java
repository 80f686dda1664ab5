/*
 * Runs listener callbacks on the UI thread after a short pause, while a shared, non-cancelable
 * spinner dialog is shown. onPreExecute adds the task to the clsUtil.RunAsyncTask count and builds
 * the dialog only when no other task is counted. doInBackground waits about half a second, then
 * posts the onRun callbacks to the UI thread. onPostExecute removes the task from the count, calls
 * onFinish, and dismisses the dialog once the count is 0. The dialog is static, so it carries the
 * loading text of whichever task created it. nID passes to every callback unchanged, so one
 * listener can tell tasks apart.
 */
package com.pridenor.droide.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class clsAsyncTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Static so that every running task shows and dismisses the same dialog.
     */
    static ProgressDialog   nProgress = null;
    Activity                nActivity;
    String                  nLoading;
    int                     nID;
    private OnAsyncListener nOnAsyncListener = null;
    private OnRunListener   nOnRunListener = null;



    public clsAsyncTask(Activity pActivity) {
        // Tasks built without an id all report id 1.
        init(pActivity, "Please Wait...", 1);
    }

    public clsAsyncTask(Activity pActivity, String pLoading) {
        init(pActivity, pLoading, 1);
    }

    public clsAsyncTask(Activity pActivity, String pLoading, int pID) {
        init(pActivity, pLoading, pID);
    }


    @Override
    protected Void doInBackground(Void... pParams) {
        try {
            // Only this pause runs off the UI thread; the listener work itself is posted to the UI
            // thread, so onRun may touch views.
            Thread.sleep(555);
            nActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nOnAsyncListener !=null) nOnAsyncListener.onRun(nActivity, nID);
                    if (nOnRunListener !=null) nOnRunListener.onRun(nActivity, nID);
                }
            });
        }
        catch (InterruptedException e){
        	// An interrupted pause skips both onRun callbacks.
        	clsUtil.ShowMsg(nActivity, e.getMessage().toString());
        }
        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... pValue) {

    }


    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        nActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clsUtil.RunAsyncTask counts running tasks. Only the task that finds it at 0
                // builds the shared dialog, and the task that brings it back to 0 dismisses it.
                if (clsUtil.RunAsyncTask==0) {
                    nProgress = new ProgressDialog(nActivity);
                    nProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    nProgress.setCanceledOnTouchOutside(false);
                    nProgress.setCancelable(false);
                    nProgress.setIndeterminate(true);
                    nProgress.setMessage(nLoading);
                    nProgress.show();
                }
                clsUtil.RunAsyncTask++;
            }
        });
    }


    @Override
    protected void onPostExecute(Void pVoid) {
        super.onPostExecute(pVoid);
        // The count drops before onFinish runs, and the dialog is dismissed after onFinish
        // returns, only if no other task is still counted.
        clsUtil.RunAsyncTask--;
        if (nOnAsyncListener !=null) nOnAsyncListener.onFinish(nActivity, nID);
        if (nProgress != null && clsUtil.RunAsyncTask == 0) {
            nProgress.dismiss();
            nProgress = null;
        }
    }


    private void init(Activity pActivity, String pLoading, int pID) {
        nActivity = pActivity;
        nLoading = pLoading;
        nID = pID;
    }



    // ---interface for on OnAsyncListener---
    public interface OnAsyncListener {
        void onRun(Activity pActivity, int pID);
        void onFinish(Activity pActivity, int pID);
    }

    //event for OnAsyncListener
    public void setOnAsyncListener(OnAsyncListener pListener) {
        nOnAsyncListener = pListener;
    }

    //interface for on OnRunListener
    public interface OnRunListener {
        void onRun(Activity pActivity, int pID);
    }

    //event for OnRunListener
    public void setOnRunListener(OnRunListener pListener) {
        nOnRunListener = pListener;
    }

}
