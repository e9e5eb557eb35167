/*
 * Shows the gifting campaigns as a scrolling column of image buttons, asks for a code for the
 * tapped campaign in a dialog, and turns results into toasts or an error alert. onCreate creates a
 * Campaign and starts its query, creates a Redeem, then draws the list at once. Work from other
 * threads reaches the screen through the static uiHandler, whose message codes 0 and 2 to 6
 * finish, toast, alert, redraw or scroll. The static curCampaign holds the campaign chosen in
 * OnButtonClick, so the redeem dialog and Redeem can read it. Theme and strings are looked up by
 * name at run time, and the list is redrawn when the display size changes.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GiftingActivity extends Activity {
	/**
	 * The logger is keyed on Gifting.class, so this activity's log lines appear under Gifting's
	 * logger name.
	 */
	public static final Logger log = LoggerFactory.getLogger(Gifting.class);
	
	/**
	 * Static so that message 6 in mainHandler can scroll it; each DrawCampaignList replaces it.
	 */
	static ScrollView scroll;
	/**
	 * Set by OnButtonClick and read by the redeem dialog and by Redeem when it reports an outcome;
	 * null until a campaign is tapped.
	 */
	public static Campaign.Data curCampaign = null;
	
	/**
	 * Last measured display size in pixels; it sets button widths, and onConfigurationChanged
	 * compares against it to skip redraws when the size is unchanged.
	 */
	Point screenSize = new Point();
	/**
	 * UpdateUI redraws only when this is "CampaignList", the value DrawCampaignList sets.
	 */
	String currDisplayUI = "";
	
	/**
	 * Set to this activity's mainHandler in onCreate; Redeem posts its results here, so it is null
	 * before the first activity is created.
	 */
	public static Handler uiHandler = null;
	
	/**
	 * One spinner reused across redraws; ClearOldLayout detaches it first, because a view can have
	 * only one parent.
	 */
	private ProgressBar downloadingBar = null;
	private Campaign campaign;
	private Redeem redeem;
	
	TextView titleTV;
	
	/**
	 * Counts both the LARGE and XLARGE screen size classes as tablets; the result picks a title
	 * text size of 28 or 20.
	 */
	public boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		// The theme is found by name in this app's resources and applied with force set, before
		// any view is built, so its attributes override the existing ones.
		int fullScreenTheme = getResourceID("theme_gifting_fullscreen", "style");
		getTheme().applyStyle(fullScreenTheme, true);
		
		// Published before Campaign and Redeem are created, so anything they post goes to this
		// instance's handler.
		uiHandler = mainHandler;
		Display d = getWindowManager().getDefaultDisplay();
		
	    screenSize = getDisplaySize(d);
	    
		downloadingBar = new ProgressBar(this);
		downloadingBar.setIndeterminate(true);
		
		campaign = new Campaign(this);
		// The query starts before the first draw; the list is drawn at once with whatever
		// campaign.data holds, and the spinner shows while isDownloading() is true.
		campaign.QueryCampaigns();
		
		redeem = new Redeem(this);
		
		DrawCampaignList();
	}
	
	@Override
	public void onDestroy()
	{
		log.trace("onDestroy()");
		super.onDestroy();
		Gifting.onCloseGifting();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		Display d = getWindowManager().getDefaultDisplay();
		Point newSize = getDisplaySize(d);
	
		// Point.equals compares x and y, so a rotation that swaps width and height redraws, while
		// a change that keeps the size does not.
		if(!newSize.equals(screenSize))
		{
			screenSize = newSize;
			UpdateUI();
		}
	}

	/**
	 * Rebuilds the whole list screen: a title over a ScrollView with one entry per campaign that
	 * has a small bitmap. Campaigns whose bmpSmall is still null are skipped; a later redraw, such
	 * as one from message 4, includes them once their bitmap is set.
	 */
	private void DrawCampaignList()
	{
		log.trace("DrawCampaignList()");
		// Detaches the shared spinner from the previous layout so it can be attached again further
		// down.
		ClearOldLayout();
		
        LinearLayout layoutRoot = new LinearLayout(this);
        LinearLayout.LayoutParams params =new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        
        layoutRoot.setLayoutParams(params);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);

        titleTV = new TextView(this);
        titleTV.setTextSize(isTablet(getApplicationContext()) ? 28.f : 20.0f);
        titleTV.setText(getResourceString("gifting_select_campaign"));
		titleTV.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.WRAP_CONTENT));
		titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		// Adds one extra line height between lines, giving double-spaced text.
		titleTV.setLineSpacing(titleTV.getLineHeight(), 1.f);
	    layoutRoot.addView(titleTV);
        
        LinearLayout layoutScroll = new LinearLayout(this);
        layoutScroll.setLayoutParams(params);
        layoutScroll.setOrientation(LinearLayout.VERTICAL);
        
		if( campaign.data != null ){
			for (int i = 0; i < campaign.data.length; i++){
				if ( campaign.data[i].bmpSmall != null ){
					drawCampaign(layoutScroll, campaign.data[i]);
				}
			}
		}
		scroll = new ScrollView(getApplicationContext());
		scroll.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	    
	    scroll.addView(layoutScroll);
	    layoutRoot.addView(scroll);
	    
		setContentView(layoutRoot);
		
		// While downloading, the spinner sits centered in a screen-sized layout that is added to
		// the window on top of the content view.
		if(campaign == null || campaign.isDownloading()){
			LinearLayout ll=new LinearLayout(this);
			ll.addView(downloadingBar);
			ll.setGravity(Gravity.CENTER);
			this.getWindow().addContentView(ll, new ViewGroup.LayoutParams( screenSize.x, screenSize.y));
		}
		currDisplayUI = "CampaignList";
	}
	
	/**
	 * Appends three views for one campaign: an empty TextView as a spacer, the image button and an
	 * expiry line. cd.bmpSmall must be non-null and have a nonzero width.
	 */
	void drawCampaign(LinearLayout layoutRoot, final Campaign.Data cd){
	    Bitmap bmp = cd.bmpSmall;
	    TextView valueTV = new TextView(this);
    	
    	double ratio = 0.8;
		// Scales the bitmap to 80% of the screen width, keeping its aspect ratio, and centers it
		// with equal side margins; for example, a 1080-pixel-wide screen and a 400x200 bitmap give
		// 864x432 with margins of 108.
		int campaignTargetWidth = (int)(screenSize.x * ratio);
		int campaignTargetHeight = (int)(campaignTargetWidth * 1.f * bmp.getHeight() / bmp.getWidth());
		int offset = (screenSize.x - campaignTargetWidth)/2;
	    bmp = Bitmap.createScaledBitmap(bmp, campaignTargetWidth, campaignTargetHeight, true);
	    
    	// The button is ten pixels taller than the scaled image.
    	LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
    			bmp.getWidth(),
   	            bmp.getHeight() + 10	
        );
    	
    	btnParams.setMargins(offset, 0, offset, 0);
    	
    	BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
	    final ImageButton b = new ImageButton(this);
	    b.setLayoutParams(btnParams);
	    b.setImageDrawable(bd);
	    
	    b.setBackgroundColor(Color.TRANSPARENT);
	    // The campaign id, cast to int, doubles as the view id, so the click handler can find the
	    // campaign again by comparing ids.
	    b.setId((int)cd.id);
	    
	    b.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	OnButtonClick(v.getId());
	        }
	    });
	    
	    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	    // endTime is in seconds and is multiplied by 1000 for the milliseconds that
	    // SimpleDateFormat expects; the date is shown in the device's default time zone.
	    String t = dateFormat.format(cd.endTime*1000L);
	    
	    // The gifting_expire resource is used as a format pattern, with the formatted date as its
	    // single argument.
	    String message = getResourceString("gifting_expire");

	    String m = String.format(message, t);
	    
	    valueTV.setText(m);
	    valueTV.setLayoutParams(new ViewGroup.LayoutParams(
	    	    ViewGroup.LayoutParams.MATCH_PARENT,
	    	    ViewGroup.LayoutParams.WRAP_CONTENT));
	    valueTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
	    valueTV.setTextSize(15.f);
	    valueTV.setLineSpacing(valueTV.getLineHeight(), 1.f);
	    
	    // Enlarges the button by 10% while it has focus, as in key or remote navigation, and
	    // restores it when focus leaves.
	    b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
    	            b.setScaleX(1.1f);
    	            b.setScaleY(1.1f);
                } else {
                	b.setScaleX(1.0f);
    	            b.setScaleY(1.0f	);
                }
            }
        });
	    
	    layoutRoot.addView(new TextView(this));
	    layoutRoot.addView(b);
	    layoutRoot.addView(valueTV);
	    if( !layoutRoot.hasFocus() ){
	        layoutRoot.requestFocus();
	    }
	}
		
	/**
	 * Sends the entered code through Redeem when the positive button is pressed. The cd argument
	 * is only logged; the campaign id comes from curCampaign, which OnButtonClick sets just before
	 * calling this.
	 */
	private void DrawCampaignWithInput(Campaign.Data cd)
	{
		log.trace("DrawCampaignWithInput({})", cd);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getResourceString("gifting_input_code"));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getResourceString("gifting_redeem"), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  Editable value = input.getText();
		  // Runs on the UI thread; sendActiveCode returns at once, and the outcome arrives later
		  // as a message to uiHandler.
		  redeem.sendActiveCode(value.toString(), curCampaign.id);
		  }
		});

		alert.setNegativeButton(getResourceString("gifting_cancel"), null);

		alert.show();
	}
	
	/**
	 * Linear search for the campaign whose id equals the clicked view id; the first match becomes
	 * curCampaign, Gifting is told its name, and the code dialog opens. If nothing matches,
	 * nothing happens.
	 */
	private void OnButtonClick(int id){
		for (int i = 0; i < campaign.data.length; i++){
			if( campaign.data[i].id == id ){
				curCampaign = campaign.data[i];
				Gifting.onCampaignClicked(campaign.data[i].name);
				DrawCampaignWithInput(curCampaign);
				break;
			}
		}
	}
	
	/**
	 * Display.getSize is absent on the oldest Android releases, where calling it throws
	 * NoSuchMethodError; getWidth and getHeight fill the point there instead.
	 */
	private Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    try {
	        display.getSize(point);
	    } catch (java.lang.NoSuchMethodError ignore) { // Older device
	        point.x = display.getWidth();
	        point.y = display.getHeight();
	    }
	    return point;
	}
	
	private void UpdateUI()
	{
		if( currDisplayUI.equals("CampaignList") ){
			DrawCampaignList();
		}
	}
	
	private void ShowMessage(String strRetCode){
		Toast.makeText(this, strRetCode, Toast.LENGTH_SHORT).show();
  	}
	
	private void ClearOldLayout(){
		ViewGroup vg = (ViewGroup) downloadingBar.getParent();
		if(vg != null) {
			vg.removeView(downloadingBar);
		}
	} 
	/**
	 * Bound to the main looper, so background threads can post here to change views. Code 0 closes
	 * the activity; 2 toasts the string resource named in obj, formatted with arg2 as the amount;
	 * 3 shows the error alert; 4 redraws; 5 toasts the named resource as is; 6 scrolls the list
	 * down 40 pixels. Other codes do nothing.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				GiftingActivity.this.finish();
			} else if (msg.what == 2) {
				// obj must be a string resource name; a name that is not found yields id 0, and
				// getString then throws Resources.NotFoundException.
				String message = getResourceString((String)msg.obj);
				int amount = msg.arg2;
				String m = String.format(message, amount);
				
				ShowMessage(m);
			} else if(msg.what == 3){
				String message = getResourceString((String)msg.obj);
				ShowErrorAlert(message);
			} else if(msg.what == 4) {
				UpdateUI();
			} else if(msg.what == 5 ) {
				String message = getResourceString((String)msg.obj);
				ShowMessage(message);
			} else if( msg.what == 6){
				scroll.scrollBy(0, 40);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Both the OK button and the Back key close the activity as well as the dialog, so an error
	 * alert ends the gifting screen.
	 */
	private void ShowErrorAlert(String txt){  
		AlertDialog alertDialog = new AlertDialog(this) {
		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		        boolean handled = false;

		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            dismiss();
		            GiftingActivity.this.finish();
		            handled = true;
		        }

		        return handled || super.onKeyDown(keyCode, event);
		    }
		};
		alertDialog.setMessage(txt);  
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener()   
		{  
			public void onClick(DialogInterface dialog, int which){ 
				GiftingActivity.this.finish();
			}
		});  
		alertDialog.show();
	}
	
	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in this app's package.
	 */
	private int getResourceID(String name, String type)
	{
		return getResources().getIdentifier(name, type, getPackageName());
	}
	
	private String getResourceString(String id) {
		Resources resources = getResources();
		return resources.getString(getResourceID(id, "string"));
	}
}
