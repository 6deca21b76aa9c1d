/*
 * Base activity for the app's screens. It reports each activity start and stop to Google Analytics
 * and builds a shared options menu. Subclasses can hide the menu's items through flags. It also
 * sends each menu item to its own dialog or to help. Before the more-apps dialog opens, the icon
 * and name arrays are shuffled in lockstep, so the position the dialog reports back to
 * onMoreAppSelected indexes the matching name. The love and more-apps dialogs are kept in fields
 * so onPause can dismiss them.
 */
package com.brirato.facefun;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.LoveAppDialog;
import com.brirato.vyslib.MoreAppsDialog;
import com.brirato.vyslib.MoreAppsListener;
import com.brirato.vyslib.Utils;

import java.util.Random;

/*********************************************************
 * Common base of the app's activities: the shared options
 * menu (help, more apps, love us, email us) and analytics.
 */
public abstract class ActivityBase extends android.support.v7.app.AppCompatActivity
implements MoreAppsListener
{
	/**
	 * First argument to FaceFunApp.sendEvent for every event raised from this class.
	 */
	private final String logTag= "ActivityBase";

	/**
	 * Visibility flags read by onCreateOptionsMenu; this class changes them only in
	 * showHelpOnlyMenu and hideHelpMenuItem, which also rebuild the menu.
	 */
	boolean helpHidden = false, moreAppsHidden = false,
			emailHidden = false, loveHidden = false;

	/**
	 * Last dialog of each kind shown from the menu, kept so onPause can dismiss it; the field
	 * stays set after the dialog closes.
	 */
	private DialogFragment loveFragment= null;
	private DialogFragment moreAppsFragment= null;

	/**
	 * Parallel to appIconIds: index i of both arrays describes the same app, and shuffleAppOrder
	 * swaps both at the same indexes to keep that pairing. The text of each string resource is
	 * used by onMoreAppSelected as the store package id.
	 */
	private final int appNameIds[] = {
			R.string.app_url_faceswap,
			R.string.app_url_animalfaces,
			R.string.app_url_tinyplanet,
			R.string.app_url_toastart,
			R.string.app_url_eyestudio,
			R.string.app_url_nicehair,
			R.string.app_url_niceeyes,
	};
	private final int appIconIds[] = {
			R.drawable.ad_faceswap,
			R.drawable.ad_animalfaces,
			R.drawable.ad_tinyplanet,
			R.drawable.ad_toastart,
			R.drawable.ad_eyestudio,
			R.drawable.ad_nicehair,
			R.drawable.ad_niceeyes,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Just for initializing the analytics tracking.
		((FaceFunApp)getApplication()).
				getTracker(TrackerType.APP_TRACKER);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismissing with state loss allowed avoids an exception if the activity state is saved
		// right after pausing.
		if ( loveFragment != null )
			loveFragment.dismissAllowingStateLoss();
		if ( moreAppsFragment != null )
			moreAppsFragment.dismissAllowingStateLoss();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tell analytics that our Activity started
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tell analytics we're done
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

    /**
     * Inflates the full menu, then hides each item whose flag is set; findItem returns null when
     * the resource lacks the id, so each lookup is checked. It runs again after
     * invalidateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        getMenuInflater().inflate ( R.menu.menu_activity_base, menu );
		MenuItem menuItem;
		if ( moreAppsHidden == true )
		{	menuItem = menu.findItem ( R.id.action_moreapps );
			if ( menuItem != null )	menuItem.setVisible ( false );
		}
		if ( loveHidden == true )
		{	menuItem = menu.findItem ( R.id.action_loveus );
			if ( menuItem != null )	menuItem.setVisible ( false );
		}
		if ( emailHidden == true )
		{	menuItem = menu.findItem ( R.id.action_emailus );
			if ( menuItem != null )	menuItem.setVisible ( false );
		}
		if ( helpHidden == true )
		{	menuItem = menu.findItem ( R.id.action_help );
			if ( menuItem != null )	menuItem.setVisible ( false );
		}
        return true;
    }

    /**
     * The four own items return true; any other id goes to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        // Handle menu item selection
        boolean result = true;
        final int id = item.getItemId();

		if ( id == R.id.action_help )
        	showHelp ();
		else if ( id == R.id.action_loveus )
		{	loveFragment = LoveAppDialog.newInstance ( this );
			// Committing with state loss allowed keeps the item from throwing when the state was
			// already saved.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add( loveFragment, "fragment_loveapp" );
			ft.commitAllowingStateLoss();
		}
		else if ( id == R.id.action_emailus )
		{	ConfirmEmailListener listnr = new ConfirmEmailListener( this );
			AlertDialog.Builder emailDlg = new AlertDialog.Builder( this );
			emailDlg.setMessage        	( R.string.dialog_msg_confirmsendemail )
					.setPositiveButton 	( R.string.dialog_btn_sendemail, listnr );
			emailDlg.setTitle          	( R.string.dialog_title_confirmsendemail );
			emailDlg.setNegativeButton 	( R.string.dialog_btn_cancel, 	listnr );
			emailDlg.create().show();
		}
		else if ( id == R.id.action_moreapps )
		{
			// Random shuffle of the app order.
			shuffleAppOrder ( 0, 3 );
			// Slots 0–3 and 4–6 are shuffled separately, so an app in the first four slots never
			// moves into the last three; with seven apps both ranges are in bounds.
			shuffleAppOrder ( 4, 6 );
			FaceFunApp.sendEvent ( logTag, "MoreAppsShow", "", this );
			// The fragment gets only the icons; the name for a tapped icon is looked up later by
			// position in appNameIds.
			moreAppsFragment = MoreAppsDialog
					.newInstance ( this, appIconIds );
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add( moreAppsFragment, "fragment_moreapps" );
			ft.commitAllowingStateLoss();
		}
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

	/**
	 * Each subclass shows its own help; it is called from the help item and from checkShowHelp.
	 */
	protected abstract void showHelp ();

	/**
	 * Shows the screen's help on its first visit only. The visit is remembered in the preferences
	 * "fffacelocprefs" under the screen's class name.
	 */
	protected final void checkShowHelp()
	{	final SharedPreferences prefs = getSharedPreferences ( "fffacelocprefs", MODE_PRIVATE );
		// The simple class name keeps a separate first-visit flag for each subclass.
		final String key = getClass().getSimpleName();
		if ( prefs.getBoolean ( key, false ) == false )
		{	prefs.edit().putBoolean ( key, true ).apply();
			showHelp ();
		}
	}

	/**
	 * Hides every item but help; invalidateOptionsMenu makes onCreateOptionsMenu run again with
	 * the new flags.
	 */
	protected final void showHelpOnlyMenu()
	{	helpHidden		= false;
		moreAppsHidden 	= loveHidden= emailHidden = true;
		invalidateOptionsMenu ();
	}

	/**
	 * Hides only help and leaves the other flags as they are.
	 */
	protected final void hideHelpMenuItem()
	{	helpHidden = true;
		invalidateOptionsMenu ();
	}

	/**
	 * Swaps random pairs within the inclusive range first..last, COUNT * 5 times. For example, 4..6
	 * gives COUNT 3 and 15 tries. Equal draws and out-of-range indexes are skipped, so fewer swaps
	 * may happen.
	 */
	private void shuffleAppOrder ( int first, int last )
	{
		final int COUNT = ( last - first + 1 );
		Random rand= new Random ();
		int rndA, rndB, tmp;
		final int MAXITER = COUNT * 5;
		for ( int iter = 0; iter < MAXITER; iter ++ )
		{
			// nextInt(COUNT) gives 0..COUNT-1, so each index lands in first..last; for example,
			// first 4 and COUNT 3 give 4, 5 or 6.
			rndA= rand.nextInt ( COUNT ) + first;
			rndB= rand.nextInt ( COUNT ) + first;
			if ( rndA == rndB )	continue;
			if ( rndA < 0 || rndB < 0 || rndA >= appNameIds.length || rndB >= appNameIds.length )
				continue;
			// Both arrays swap the same pair, so names and icons stay matched.
			tmp				= appNameIds[rndA];
			appNameIds[rndA]= appNameIds[rndB];
			appNameIds[rndB]= tmp;
			tmp				= appIconIds[rndA];
			appIconIds[rndA]= appIconIds[rndB];
			appIconIds[rndB]= tmp;
		}
	}
	@Override
	public final void onMoreAppSelected ( int selectedItemPos )
	{	// More app selected.
		// The position comes from the dialog; values outside the array are ignored.
		if ( selectedItemPos < 0 || selectedItemPos >= appNameIds.length )
			return;
		// The resource text serves both as the event label and as the package id in the store
		// links.
		final String tmp_applabel = getString ( appNameIds[selectedItemPos] );
		FaceFunApp.sendEvent ( logTag, "MoreApps", tmp_applabel, this );
        final Uri playLnk, playLnkIE;
		if ( Utils.isAmazonBuild() == true )	// If this is Amazon Marketplace, provide a special link.
		{	playLnk  = Uri.parse ( "amzn://apps/android?p=" + tmp_applabel );
			playLnkIE= Uri.parse ( "http://www.amazon.com/gp/mas/dl/android?p=" + tmp_applabel );
		}
		else
		{
			// Other builds use the market: scheme, with the http store page as fallback.
			playLnk = Uri.parse ( "market://details?id=" + tmp_applabel );
			playLnkIE= Uri.parse ( "http://play.google.com/store/apps/details?id=" + tmp_applabel );
		}
		// The scheme link is tried first; if no installed app handles it,
		// ActivityNotFoundException switches to the http link.
		final Intent playIntent = new Intent ( Intent.ACTION_VIEW, playLnk );
		final Intent playIntentIE = new Intent ( Intent.ACTION_VIEW, playLnkIE );
		try {	startActivity ( playIntent ); }
		catch ( ActivityNotFoundException e )
		{	startActivity ( playIntentIE ); }
	}
}
