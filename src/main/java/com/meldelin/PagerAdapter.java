/*
 * Feeds a ViewPager with three fragments for free, premium and private servers. The fragments are
 * created once in the constructor and the same instances are returned by position. Those instances
 * also receive the ServersActivity, the server-selection listener, search filters and data-change
 * notices, so one call here reaches each tab.
 */
package com.meldelin;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

class PagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Reported by getCount. getItem maps only positions 0, 1 and 2, so any larger position gets
     * null.
     */
    private int mNumOfTabs;
    private FreeFragment freeFragment = null;
    private PremiumFragment premiumFragment = null;
    private PrivateFragment privateFragment = null;

    PagerAdapter(ServersActivity context, FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;

        freeFragment = new FreeFragment();
        premiumFragment = new PremiumFragment();
        privateFragment = new PrivateFragment();

        // Each fragment passes this activity to CustomSortedListAdapter when it builds its list.
        freeFragment.setContext(context);
        premiumFragment.setContext(context);
        privateFragment.setContext(context);
    }

    /**
     * The fragments call the listener directly from their row click handlers, so it has to be set
     * before a row can be tapped.
     */
    public void addSelectedItemCallback(OnServerSelectedListener listener) {
        freeFragment.addSelectedServerListener(listener);
        premiumFragment.addSelectedServerListener(listener);
        privateFragment.addSelectedServerListener(listener);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment wantedFragment = null;
        switch (position) {
            case 0:
                wantedFragment = freeFragment;
                break;
            case 1:
                wantedFragment = premiumFragment;
                break;
            case 2:
                wantedFragment = privateFragment;
        }
        return wantedFragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    /**
     * A NullPointerException, for example from a fragment whose view is not created yet, is caught
     * and printed. The fragments after the failing one are then not filtered.
     */
    public void filterString(String string) {
        try {
            freeFragment.filter(string);
            premiumFragment.filter(string);
            privateFragment.filter(string);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Passes an empty string to each fragment's filter; unlike filterString, nothing is caught
     * here.
     */
    public void clearFilter() {
        freeFragment.filter("");
        premiumFragment.filter("");
        privateFragment.filter("");
    }

    /**
     * Free, Premium and Private each refresh one tab; All refreshes all three in that order.
     */
    public void notifyDataChange(ApplicationController.ServerType type) {
        Log.i("PagerAdapter", "Notifying data set update");
        switch (type) {
            case Free:
                freeFragment.notifyDataChange();
                break;
            case Premium:
                premiumFragment.notifyDataChange();
                break;
            case Private:
                privateFragment.notifyDataChange();
                break;
            case All:
                freeFragment.notifyDataChange();
                premiumFragment.notifyDataChange();
                privateFragment.notifyDataChange();
                break;
        }
    }


}
