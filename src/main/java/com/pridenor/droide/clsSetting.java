/*
 * Shows the app's settings as a full-screen list dialog. At construction it loads saved strings
 * from the "MyPrefs" preferences into clsUtil.SettingValues, and it writes a changed entry back.
 * The first character of each setting name is a type digit: 0 for text, 1 for color, 2 for
 * checkbox. Tapping a row opens the nested input dialog, which is a text field or an HSV color
 * picker, while a checkbox changes in place. Both paths set the shared nSelect and nValue and then
 * start clsAsyncTask, which asks the registered listener and, if it agrees, stores, redraws and
 * saves the value.
 */
package com.pridenor.droide;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenor.droide.util.clsAdapter;
import com.pridenor.droide.util.clsUtil;

/**
 * Acts as its own row-click listener and as the adapter's row builder, so each list row is
 * rendered by onGetView below.
 */
public class clsSetting extends Dialog implements AdapterView.OnItemClickListener, clsAdapter.OnGetViewListener {

    Context			nContext;
    ListView		nSTList;
    clsAdapter		nAdapter;
    clsSettingInput	nInput;
    View.OnClickListener	nOnClickListener;

    int[] nListType		= { R.id.LSVText, R.id.LSVImage, R.id.LSVCheck };
    /**
     * Each row is indexed by the type digit and lists the visibility of the text, image and
     * checkbox views, so exactly one stays visible.
     */
    int[][] nListVisible= { { View.VISIBLE, View.GONE, View.GONE },{ View.GONE, View.VISIBLE, View.GONE },{ View.GONE, View.GONE, View.VISIBLE } };
    
    /**
     * Index of the setting being edited and its new value as a string; written by the checkbox
     * handler, onItemClick and the input dialog, then read by clsAsyncTask on the UI thread.
     */
    int nSelect			= 0;
    String nValue		= "";

    public interface OnChangeSettingListener { boolean onChangeSetting( int pPosition, String pValue); }

    private OnChangeSettingListener nListener	= null;
    
    public clsSetting(Context pContext) {
		super(pContext);
		nContext = pContext;
		
		// A stored string replaces the current value only if present; otherwise the value already
		// in clsUtil.SettingValues stays as the default. Keys are the full setting names, type
		// digit included.
		SharedPreferences tSP = getContext().getSharedPreferences( "MyPrefs", Context.MODE_PRIVATE );
		for( int i=0; i < clsUtil.SettingValues.length; i++ )
			clsUtil.SettingValues[i] = tSP.getString( clsUtil.SettingNames[i], clsUtil.SettingValues[i] );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.setting);
		getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

		nAdapter = new clsAdapter( getContext(), R.layout.list_setting, 0, clsUtil.SettingNames, false, 0, 0 );
		nSTList = (ListView) findViewById(R.id.STList);
		nSTList.setAdapter( nAdapter );
		nSTList.setOnItemClickListener( this );
		nAdapter.setOnGetViewListener( this );
		nInput	= new clsSettingInput(getContext());
		// Checkbox rows skip the input dialog: the tag set in onGetView gives the position, and
		// the checked state becomes "true" or "false".
		nOnClickListener = new View.OnClickListener() {
	       	@Override
	       	public void onClick( View pView ) {
				CheckBox tCheck = (CheckBox) pView;
				nSelect = Integer.parseInt( tCheck.getTag().toString() );
				nValue	= Boolean.toString( tCheck.isChecked() );
				new clsAsyncTask( (Activity) nContext).execute();
			}
		};
	}

	@Override
	public View onGetView(int position, View convertView, ViewGroup parent) { 

		String tText 	= clsUtil.SettingNames[position];
		// The leading digit picks the row layout; e.g. a name "2Sound" hides the text and image
		// views, shows the checkbox and labels the row "Sound".
		int tType		= Integer.parseInt( tText.substring( 0, 1 ) );
		
		// Row views are recycled, so visibility is set again on every call rather than only once.
		for( int i=0; i < 3; i++ ) convertView.findViewById(nListType[i]).setVisibility(nListVisible[tType][i]);

		((TextView) convertView.findViewById(R.id.LSText)).setText( tText.substring(1, tText.length() ) );
		((LinearLayout) convertView.findViewById(R.id.LSLL)).setPadding( 11, 11, 11, 11 );

		switch( tType ) {
		case 0:
			((TextView) convertView.findViewById(R.id.LSVText)).setText( clsUtil.SettingValues[position] );
			break;
		case 1:
			((ImageView) convertView.findViewById(R.id.LSVColor)).setBackgroundColor( Integer.parseInt( clsUtil.SettingValues[position] ) );
			break;
		case 2:
			CheckBox tCheck = (CheckBox) convertView.findViewById(R.id.LSVCheck);
			tCheck.setChecked( Boolean.parseBoolean( clsUtil.SettingValues[position] ) );
			// Tag and listener are set on every call because a recycled row may have belonged to
			// another position.
			tCheck.setTag( position );
			tCheck.setOnClickListener( nOnClickListener );
		    break;
		}
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type digit is read from the name again to choose text or color editing; the editor
		// reads nSelect only when Change is pressed.
		nInput.show( clsUtil.SettingValues[position], Integer.parseInt( clsUtil.SettingNames[position].substring( 0, 1 ) ) );
		nSelect = position;
	}

    /**
     * Applies one pending change: waits 555 ms behind a non-cancelable spinner, then on the UI
     * thread offers nSelect and nValue to the listener, and commits only if it returns true.
     */
    private class clsAsyncTask extends AsyncTask<Void, Integer, Void> {
    	
    	Activity 		nActivity;
    	ProgressDialog 	nProgress;
    	
    	public clsAsyncTask( Activity context ) {
    		nActivity = context;
    	}
        
    	@Override
    	protected Void doInBackground(Void... params) {

			try {
				Thread.sleep( 555 );	
				// The listener call, array update, adapter refresh and save touch views, so they
				// are queued onto the UI thread instead of running in the background thread.
				nActivity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if( nListener.onChangeSetting( nSelect,nValue ) ) {
							clsUtil.SettingValues[nSelect] = nValue;
							nAdapter.notifyDataSetChanged();
							doSaveSetting();
						}
					}
				} );
			} catch (InterruptedException e) {
        	   clsUtil.ShowMsg( nActivity, e.getMessage().toString() );
			}
    		return null;
		}

    	@Override
    	protected void onProgressUpdate(Integer... values) {
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// onPreExecute already runs on the UI thread, so this runnable executes at once; the
    		// spinner cannot be cancelled by back or outside touches while the task runs.
    		nActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					nProgress = new ProgressDialog( nActivity );
					nProgress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		    		nProgress.setCanceledOnTouchOutside( false );
		    		nProgress.setCancelable( false );
		    		nProgress.setIndeterminate(true);
		    		nProgress.setMessage( "Please Wait..." );
		    		nProgress.show();
				}
			});
    	}

    	@Override
    	protected void onPostExecute(Void pResult ) {
    		super.onPostExecute( pResult );
    		// nProgress was created synchronously in onPreExecute, so it exists by the time this
    		// runs.
    		nProgress.dismiss();
    	}
    }      
	
    /**
     * Writes only the entry at nSelect; commit saves synchronously, so the value is stored when
     * this returns.
     */
    private void doSaveSetting() {
		SharedPreferences tSP = getContext().getSharedPreferences( "MyPrefs", Context.MODE_PRIVATE );
		SharedPreferences.Editor tSPeditor = tSP.edit();
		tSPeditor.putString( clsUtil.SettingNames[nSelect], clsUtil.SettingValues[nSelect] );
		tSPeditor.commit();
    }

    /**
     * Editor dialog for one setting: a text field for type 0 or a color picker for type 1, made of
     * a saturation/brightness square and a hue strip. The picker's position is kept in pixels
     * scaled to nSize and is converted to and from HSV.
     */
    public class clsSettingInput extends Dialog implements View.OnClickListener {

        View			nBtnCancel;
        View			nBtnChange;
        View			nLayoutMain;
        View			nLayoutMainTop;
        clsColorView	nColorMain;
        clsColorView	nColorHue;
        Dialog			nDialog;
        Handler 		nHandler = new Handler();

        /**
         * Indexed by setting type; only slots 0 and 1 are filled by the layout.
         */
        View[]			nInput		= new View[3];
        /**
         * HSV of the value being edited, filled by show and turned into pixel positions by resize.
         */
        float[]		    nHSV		= new float[3];
        /**
         * Cursor in the square (x is saturation, y is inverted brightness) and the hue marker's
         * height, each kept within 0..nSize.
         */
        float			nX			= 0;
        float			nY			= 0;
        float			nH			= 0;

        int				nBtnHeight	= 0;
        /**
         * Side of the picker square in pixels, computed in resize and used for drawing and touch
         * clamping.
         */
        int				nSize		= 0;
        int				nType		= 0;
        View			nLayout;
        Paint			nPaint		= new Paint( Paint.ANTI_ALIAS_FLAG );

        public clsSettingInput( Context pContext ) {
            super( pContext, R.style.ThemeDialog );
            nPaint.setTextAlign( Paint.Align.CENTER );
            nPaint.setStrokeWidth( 1 );
            nPaint.setTextSize( 12 );
            nDialog = this;
            // Building the layout assigns the button and panel fields, so it has to come before
            // the listeners are attached below.
            nLayout = new clsSettingInputLayout(pContext);
            nBtnCancel.setOnClickListener( this );
            nBtnChange.setOnClickListener( this );
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature( Window.FEATURE_NO_TITLE );
            setContentView( nLayout );
    		getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        
        @Override
        public void onClick( View pView ) {
            switch ( pView.getId() ) {
                case R.id.STIChange:
                	nValue = "";
                    switch ( nType ) {
                        case 0: nValue = ((EditText) nInput[0]).getText().toString();
                        	break;
                        case 1:
                            // Pixels back to HSV: with nSize 300, nH 150, nX 150 and nY 75 this
                            // gives hue 180, saturation 0.5 and brightness 0.75.
                            float[] tHSV = { nH*360f/nSize, nX/nSize, 1f-(nY/nSize) }; 
                            nValue = Integer.toString(Color.HSVToColor( tHSV ));
                            break;
                    }
                    try {
                    	// Only positions 0, 3 and 6 are clamped. If the text is not numeric,
                    	// parseInt throws, the message is shown and no task starts, but the dialog
                    	// still closes.
                    	switch( nSelect ) {
                        	case  0: nValue = doCheckValue( nValue, 3500, 12500 ); break;
	                        case  3: nValue = doCheckValue( nValue, 8, 255 ); break;
	                        case  6: nValue = doCheckValue( nValue, 1, 60 ); break;
                    	}
	                    // The value reaches clsAsyncTask through the outer nValue; nothing is
	                    // stored until the listener accepts it.
	                    new clsAsyncTask( (Activity) nContext).execute();
	                } catch (Exception ex){
	                	clsUtil.ShowMsg( nContext, ex.getMessage().toString() );
	                }
                    // falls through to close the dialog
                case R.id.STICancel:
                    // Hides the editor view so that the next show, which may be of the other type,
                    // starts with only its own input visible.
                    nInput[nType].setVisibility( View.GONE );
                    nDialog.dismiss();
                    break;
            }
        }

        @Override
        public void onBackPressed() {
	            nInput[nType].setVisibility( View.GONE );
	            super.onBackPressed();
        }

        public void show( String pValue, int pType ) {
            nType = pType;
            
            try {
	            switch ( nType ) {
	            	case 0: ((EditText) nInput[0]).setText( pValue );
        				break;
	            	// Only the HSV array is set here; resize turns it into cursor positions once
	            	// sizes are known.
	            	case 1: Color.colorToHSV( Integer.parseInt(pValue ), nHSV);
	            		break;
	            }
            } catch (Exception ex) {
            	clsUtil.ShowMsg( clsSetting.this.nContext, ex.getMessage().toString() );
            }

        	LinearLayout.LayoutParams tPrm1		= (LinearLayout.LayoutParams) nLayoutMain.getLayoutParams();
        	LinearLayout.LayoutParams tPrm2		= (LinearLayout.LayoutParams) nLayoutMainTop.getLayoutParams();          	

            // The color picker fills the screen with the top panel taking the spare height, while
            // the text editor shrinks to its content.
            if( nType == 1 ) {
            	// Measured sizes may still be zero before the dialog is first laid out; the
            	// layout's onSizeChanged calls resize again once a real size is known.
            	resize( nLayout.getMeasuredWidth(), nLayout.getMeasuredHeight() );
            	
	            tPrm1.width		= LinearLayout.LayoutParams.MATCH_PARENT;
	            tPrm1.height	= LinearLayout.LayoutParams.MATCH_PARENT;
	            
	            tPrm2.width		= LinearLayout.LayoutParams.MATCH_PARENT;
	            tPrm2.height	= 0;
	            tPrm2.weight	= 1;            	
            } else {
	            tPrm1.width		= LinearLayout.LayoutParams.WRAP_CONTENT;
	            tPrm1.height	= LinearLayout.LayoutParams.WRAP_CONTENT;

	            tPrm2.width		= LinearLayout.LayoutParams.WRAP_CONTENT;
	            tPrm2.height	= LinearLayout.LayoutParams.WRAP_CONTENT;
	            tPrm2.weight	= 0;            	
            }

        	nLayoutMain.setLayoutParams(tPrm1);
        	nLayoutMainTop.setLayoutParams(tPrm2);
        	
            nInput[nType].setVisibility( View.VISIBLE );
            show();
        }

        public void resize( final int pWidth, final int pHeight ) {
        	// Posted so it runs after the current layout pass, when the Change button has a
        	// measured height.
        	nHandler.post( new Runnable() {
				@Override
				public void run() {
		            int tSize = Math.min( pWidth, pHeight );
		            nBtnHeight = nBtnChange.getMeasuredHeight();
		            // Leaves room for margins and the buttons: e.g. 720x1280 with a 96-pixel
		            // button gives tSize 720 and nSize 591, and hue 180 then puts nH at 295.5.
		            nSize = tSize-33-nBtnHeight;
		            nH = nHSV[0]*nSize/360f;
		            nX = nHSV[1]*nSize;
		            nY = (1f-nHSV[2])*nSize;

		        	LinearLayout.LayoutParams tPrm	= (LinearLayout.LayoutParams) nLayoutMain.getLayoutParams();
		            // The main panel becomes a tSize square, so the picker keeps its shape in
		            // either orientation.
		            tPrm.width			= tSize;
		            tPrm.height		= tSize;
		            nLayoutMain.setLayoutParams(tPrm);				
				}
			});
        }
 
        /**
         * Clamps a numeric string to pMin..pMax; e.g. "15000" with 3500..12500 becomes "12500".
         * Non-numeric text makes parseInt throw, and onClick reports the message.
         */
        private String doCheckValue( String pValue, int pMin, int pMax ) {
        	int tValue = Integer.parseInt( pValue );
            if( tValue > pMax ) tValue = pMax;
            if( tValue < pMin ) tValue = pMin;
        	return Integer.toString( tValue );
        }
        
        /**
         * Root view of the editor; its constructor fills the outer dialog's view fields, so it
         * must be built before any of them is used.
         */
        private class clsSettingInputLayout extends LinearLayout {
			private clsSettingInputLayout( Context pContext ) {
                super( pContext );

                LayoutInflater inflater = (LayoutInflater) pContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                inflater.inflate( R.layout.color_picker, this, true );
                setLayoutParams( new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
                setGravity( Gravity.CENTER );
                
                nInput[0] 		= findViewById( R.id.STIText );
                nInput[1] 		= findViewById( R.id.STIColor );
                nBtnCancel 		= findViewById( R.id.STICancel );
                nBtnChange 		= findViewById( R.id.STIChange );
                nLayoutMain		= findViewById(R.id.STIMain);
                nLayoutMainTop	= findViewById(R.id.STIMainTop);
                
                nColorHue = new clsColorView( pContext, 1 );
                nColorMain = new clsColorView( pContext, 0 );
                ((LinearLayout) nInput[1]).addView( nColorMain );
                ((LinearLayout) nInput[1]).addView( nColorHue );

                // The square takes all remaining width with an 11-pixel gap on its right, and the
                // hue strip beside it is 50 pixels wide.
                LayoutParams tPrm = new LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 );
                tPrm.setMargins( 0, 0, 11, 0 );
                nColorHue.setLayoutParams( new LayoutParams( 50, LayoutParams.MATCH_PARENT ) );
                nColorMain.setLayoutParams( tPrm );
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                // Recomputes the picker geometry whenever the dialog size changes, for example on
                // rotation, but only while the color editor is showing.
                if( nType == 1 ) resize( w, h );
            }
            
        }

        /**
         * Draws and handles touches for either the saturation/brightness square (nID 0) or the hue
         * strip (nID 1), reading and writing the editor's shared fields.
         */
        private class clsColorView extends View {

            int nID = 0;
            
            public clsColorView( Context pContext, int pID ) {
                super( pContext );
                nID = pID;
            }

            @Override
            protected void onDraw( Canvas canvas ) {
    			float[] tHSV = { 0f, 1f, 1f };
            	if( nID == 0 ) {
	                int[] tColors = { 0, 0xFF000000 };
                    float tSize = nSize;
	                // The hue comes from the strip marker. Each column then has saturation i/nSize
	                // and a vertical gradient from full brightness at the top to black at the
	                // bottom, which matches the brightness 1 - nY/nSize used when saving.
	                tHSV[0] = nH*360f/nSize;
	                
                    for( int i=0; i < nSize; i++ ) {
                		tHSV[1] = i/tSize;
                        tColors[0] = Color.HSVToColor( tHSV );
                    	Shader tShader = new LinearGradient( i, 0, i, nSize, tColors, null, Shader.TileMode.REPEAT );
                        nPaint.setShader( tShader );
                        canvas.drawLine( i, 0, i, nSize, nPaint );
                    }
                    nPaint.setShader( null );

                    nPaint.setStyle( Paint.Style.STROKE );
                    nPaint.setColor( Color.WHITE );
                    // Two rings, white then black, keep the cursor visible on both light and dark
                    // areas.
                    canvas.drawCircle( nX, nY, 7, nPaint );
                    nPaint.setColor( Color.BLACK );
                    canvas.drawCircle( nX, nY, 10, nPaint );
            	} else if( nID == 1 ) {
                    for( int i=0; i < nSize; i++ ) {
                        // Integer arithmetic, so each row's hue is truncated to whole degrees.
                        tHSV[0] = i*360/nSize;
                        nPaint.setColor( Color.HSVToColor( tHSV ) );
                        canvas.drawLine( 0, i, nBtnHeight, i, nPaint );
                    }
                    // The paint is shared by both views, so the thicker marker stroke is set back
                    // to 1 after use.
                    nPaint.setStrokeWidth( 3 );
                    nPaint.setColor( Color.WHITE );
                    canvas.drawLine( 0, nH-1, nBtnHeight, nH-1, nPaint );
                    nPaint.setStrokeWidth( 1 );
            	}
        	}

            @Override
            public boolean onTouchEvent( MotionEvent event ) {
                float tY = 0;
                // Down and move both reposition the cursor, with y clamped to 0..nSize first.
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        tY = event.getY();
                        if(tY > nSize) tY = nSize;
                        else if ( tY < 0) tY = 0;
                        if( nID == 0 ) {
	                    	nX = event.getX();
	                    	nX = nX > nSize? nSize: nX < 0? 0: nX;
	                    	nY = tY;
        					invalidate();
                        } else {
                        	// Invalidates the parent rather than only this view because the
                        	// square's colors also depend on nH.
                        	nH = tY;
                        	((View) getParent()).invalidate();
                        }
                }
                // Returning true for every event keeps move events coming after the first down.
                return true;
            }
            
        }        
    }
    
    /**
     * clsAsyncTask calls the listener without a null check, so it must be set before any setting
     * is changed.
     */
    public void setOnChangeSettingListener( OnChangeSettingListener pListener ) {
		nListener = pListener;
    }
}
