/*
 * Shows a help screen with a list of topics; picking one swaps the home header for a section
 * header and shows that topic's HTML text. mIsAtRoot records which of the two views is showing.
 * handleBack, shared by the back key and the action bar's up arrow, either returns to the list or
 * closes the activity.
 */
package com.galrinix.metaldetector;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MetalDetectorHelp extends AppCompatActivity {

	/**
	 * The only menu item; its id just needs to differ from android.R.id.home.
	 */
	private static final int HELP_MENU_CLOSEHELP = Menu.FIRST;
	
	/**
	 * List positions matched in HelpItemClickListener; they must follow the order of the entries
	 * shown in the list view.
	 */
	private static final int HELP_LIST_QUICKINTRO = 0;
	private static final int HELP_LIST_TIPS = 1;
	private static final int HELP_LIST_CHANGES = 2;
	private static final int HELP_LIST_OTHER = 3;
	
	/**
	 * Static, so shared by every instance; onCreate resets it to true so each new screen starts at
	 * the topic list.
	 */
	private static boolean mIsAtRoot = false;
	
	public ActionBar myActBar;
	
	private RelativeLayout mHomeHeadLayout;
	private RelativeLayout mSectionHeadLayout;
	private ListView mHelpListView;
	private TextView mHelpTextView;
	private TextView mSectionTitleView;
	
	public static final String TITLEBAR_MAIN = "Help / About";
	
	/**
	 * Called after the topic text is set, so the section text becomes visible already filled in.
	 */
	private void activateSectionLayout() {
		mIsAtRoot = false;
		mHomeHeadLayout.setVisibility(View.GONE);
		mSectionHeadLayout.setVisibility(View.VISIBLE);
		mHelpTextView.setVisibility(View.VISIBLE);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        
    	Toolbar myHelpToolbar = (Toolbar) findViewById(R.id.helpToolbar);
    	setSupportActionBar(myHelpToolbar);
    	
    	myActBar = getSupportActionBar();
    	myActBar.setDisplayShowHomeEnabled(true);
    	myActBar.setDisplayHomeAsUpEnabled(true);
    	myActBar.setTitle(TITLEBAR_MAIN);
    	
    	mIsAtRoot = true;
    	
    	mHomeHeadLayout = (RelativeLayout)findViewById(R.id.homeHeadLayout);
    	mSectionHeadLayout = (RelativeLayout)findViewById(R.id.sectionHeadLayout);
		mHelpListView = (ListView)findViewById(R.id.helpListView);
		mHelpListView.setOnItemClickListener(new HelpItemClickListener());
		mHelpTextView = (TextView)findViewById(R.id.helpTextView);
		mSectionTitleView = (TextView)findViewById(R.id.sectionTitleView);

    	TextView feedme = (TextView)findViewById(R.id.feedMeText);
    	// Renders the string resource as HTML, so its markup shows as formatting.
    	feedme.setText(Html.fromHtml(getString(R.string.feedme)));

    }
    
		/**
		 * Back goes up one level through handleBack instead of always closing; other keys report
		 * not handled.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent evt) {
			boolean isHandled = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				handleBack();
			} else {
				isHandled = false;
			}
			return isHandled;
		}
		

        /**
         * At the root the activity closes. Inside a topic, it restores the home header, hides the
         * topic text, and resets the title and subtitle to the root state.
         */
        public void handleBack() {
            if (mIsAtRoot){
            	finish();
            } else {
            	mHomeHeadLayout.setVisibility(View.VISIBLE);
            	mSectionHeadLayout.setVisibility(View.GONE);
            	mHelpTextView.setVisibility(View.GONE);
            	mIsAtRoot = true;
            	myActBar.setTitle(TITLEBAR_MAIN);
            	myActBar.setSubtitle(null);
            }
    	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuItem mClose = menu.add(0, HELP_MENU_CLOSEHELP, 0, "Done");
   	 	mClose.setIcon(R.drawable.ic_done_white_48dp);
   	 	MenuItemCompat.setShowAsAction(mClose,MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return result;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Done closes the whole help screen, even when a topic is open.
            case HELP_MENU_CLOSEHELP:
            	finish();
            break;
            // The up arrow, enabled by setDisplayHomeAsUpEnabled in onCreate, behaves like back.
            case android.R.id.home:
            	handleBack();
            break;
            default:
            	result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	
	private class HelpItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions outside 0 to 3 set no text or subtitle, but still switch to the section
			// layout, which then shows whatever text it already held.
			switch (position) {
				case HELP_LIST_QUICKINTRO:
			    	myActBar.setSubtitle("Quick intro");
					mHelpTextView.setText(Html.fromHtml(getString(R.string.quickintro)));
				break;
				case HELP_LIST_TIPS:
			    	myActBar.setSubtitle("Tips");
			        mHelpTextView.setText(Html.fromHtml(getString(R.string.tips)));
				break;
				case HELP_LIST_CHANGES:
			    	myActBar.setSubtitle("Recent changes");
			        mHelpTextView.setText(Html.fromHtml(getString(R.string.recentchanges)));
				break;
				case HELP_LIST_OTHER:
			    	myActBar.setSubtitle("Airspeed velocity/unladen swallow");
			        mHelpTextView.setText(Html.fromHtml(getString(R.string.other)));
				break;
			}
			activateSectionLayout();
		}
	}
}
