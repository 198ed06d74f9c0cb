/*
 * Shows the VPN server lists in three tabs (Free, Premium, Private), each a page of a PagerAdapter
 * inside a ViewPager, with a SearchView whose text filters the adapter. When a fragment reports a
 * chosen City through the adapter's callback, the activity saves it in the ApplicationController
 * singleton and brings up MainActivity to connect. If a connection is already busy, it either
 * shows a toast for the same server or asks the user to stop the tunnel and switch. Tabs and pages
 * stay in step both ways, and reselecting a tab refreshes that tab's list.
 */
package com.meldelin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toast;

import de.blinkt.openvpn.core.OpenVPNService;

public class ServersActivity extends AppCompatActivity {
    SearchView searchView;
    PagerAdapter adapter;
    TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering as the current activity comes before the exit check, because the exit
        // listener's closeApplication acts on whichever activity is current when it runs.
        ApplicationController.getInstance().setCurrentActivity(this);
        //Check if activities have called global exit
        if(ApplicationController.getInstance().requestExit){
            try{
                // From API 16, finishAffinity also finishes the activities below this one in the
                // task; older versions can only finish this activity.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) finishAffinity();
                else finish();

                ApplicationController.getInstance().getExitClickListener().closeApplication();
            } catch (Exception x) {
                // If closing fails, the exception is reported and logged, and this activity still
                // finishes itself.
                FabricAPI.sendExceptionEvent(FabricAPI.Exception.Exception,"ServersActivity","onCreate - Manual close application resulted in exception",x.toString());
                Log.e("ServersActivity", "Unable to close interface through exit listener", x);
                finish();
            }
        }
        // finish() does not stop onCreate, so the rest of the setup still runs when an exit was
        // requested.
        setContentView(R.layout.activity_servers);

        //Find resources
        searchView = findViewById(R.id.search_view);
        tabLayout = findViewById(R.id.tab_layout);

        //Populate navigation tabs
        tabLayout.addTab(tabLayout.newTab().setText("Free").setTag(ApplicationController.ServerType.Free));
        tabLayout.addTab(tabLayout.newTab().setText("Premium").setTag(ApplicationController.ServerType.Premium));
        tabLayout.addTab(tabLayout.newTab().setText("Private").setTag(ApplicationController.ServerType.Private));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        //Assign view pager to resource and initialize adapter
        final ViewPager viewPager = findViewById(R.id.pager);
        // The page count comes from the tab count (3), so each tab has exactly one page.
        adapter = new PagerAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount());
        //Pass through interface method to PagerAdapter so any fragments within it can notify any required parent
        adapter.addSelectedItemCallback(new OnServerSelectedListener() {
            // There are three outcomes: with no busy connection, go straight to MainActivity; if
            // the busy server's address string equals the city's address, only show a toast;
            // otherwise ask before switching.
            @Override
            public void selectedServer(final City city) {
                //Check if server is already connected
                if(ApplicationController.getInstance().connectionIsBusy){
                    //Check if selected server is same as current server
                    if(ApplicationController.getInstance().getSavedServer().getAddress().equals(city.getAddress())){
                        //Selected same server - Toast user that they are already connected
                        Toast.makeText(ServersActivity.this, getString(R.string.vpn_already_connected)+"\n"+city.getName(),Toast.LENGTH_SHORT).show();
                    } else{
                        //Selected different server
                        //Allow user to disconnect and reconnect with new server
                        //Inform user that they are connected and ask if they wish to change servers
                        AlertDialog.Builder builder=new AlertDialog.Builder(ServersActivity.this);
                        builder.setTitle(ServersActivity.this.getResources().getString(R.string.app_name));
                        builder.setMessage(getString(R.string.vpn_connect_to_new_server)+"\n"+city.getName()+"?");
                        builder.setPositiveButton (getString(R.string.yes),new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                //Disconnect current VPN
                                OpenVPNService mService = ApplicationController.getInstance().mService;

                                // The current tunnel is stopped before the new city is saved and
                                // MainActivity is brought up to connect to it.
                                mService.getManagement().stopVPN(true);
                                //Redirect user to MainActivity where server is loaded and connection will be made
                                goToConnectActivity(city);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                //User has declined to change server
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setIcon(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_launcher_rounded));
                        builder.create().show();
                    }
                } else{
                    goToConnectActivity(city);
                }
            }
            // The city is saved before the intent is sent so MainActivity can load it. CLEAR_TOP
            // with SINGLE_TOP reuses a MainActivity already in the task: it closes the activities
            // above it, including this one, and delivers the intent to its onNewIntent.
            private void goToConnectActivity(City city){
                ApplicationController.getInstance().setSavedServer(city);
                Intent intent = new Intent(ServersActivity.this,MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps both neighbouring fragments alive, so switching
        // tabs never recreates a page.
        viewPager.setOffscreenPageLimit(2);

        // Swiping pages selects the matching tab, and the tab listener below moves the pager.
        // Together they keep the two in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //Bind item selection to ViewPager
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Remove child fragments if opened
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // Only one back-stack entry is popped, which closes a child fragment opened
                    // over the list.
                    getSupportFragmentManager().popBackStackImmediate();
                }
                //If search view is open close it
                if(!searchView.isIconified()){
                    searchView.setIconified(true);
                    // Setting the query to an empty string also reaches onQueryTextChange, which
                    // resets the adapter filter for the new tab.
                    searchView.setQuery("",false);
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                }
                //Update ViewPager
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                // A tab without a ServerType tag yields null here, which makes the refresh fall
                // back to all lists.
                final ApplicationController.ServerType tabTag = (ApplicationController.ServerType)tab.getTag();
                //Reselecting a tab refreshes its server list
                ServersActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Listener callbacks already run on the UI thread, so runOnUiThread runs
                        // this block at once.
                        Toast.makeText(ServersActivity.this, "Updating server lists", Toast.LENGTH_SHORT).show();
                        if(tabTag != null) {
                            Log.i("ServersActivity", "User server list update: " + tabTag.name());
                            // The lists are updated before notifyDataChange so the adapter redraws
                            // with the new data.
                            ApplicationController.getInstance().updateServerLists(tabTag);
                            FabricAPI.sendServerRefresh(tabTag,true);
                            adapter.notifyDataChange(tabTag);
                        } else {
                            // Without a tag, every list is refreshed, reported as an All refresh,
                            // and redrawn.
                            Log.i("ServersActivity", "TabTag is null, updating all servers");
                            ApplicationController.getInstance().updateServerLists(ApplicationController.ServerType.All);
                            FabricAPI.sendQuickEvent(FabricAPI.Event.StandardServerListRefreshAll);
                            FabricAPI.sendServerRefresh(ApplicationController.ServerType.All,true);
                            adapter.notifyDataChange(ApplicationController.ServerType.All);
                        }
                    }
                });
            }
        });
        searchView.setQueryHint("Search...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because filtering has already happened on
                // each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the current lists. Returning false leaves SearchView
                // to do its default handling.
                adapter.filterString(newText);
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the collapsed view expands the search field.
                searchView.setIconified(false);

            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search also pops a child fragment opened over the list. Returning
                // false lets SearchView clear and collapse itself.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
                return false;
            }
        });
    }
    @Override
    protected void onResume() {
        ApplicationController.getInstance().setDrawer(this);
        // The value 2 marks this screen as the open one in the shared controller. The visit count
        // is raised and reported on every resume, not only on creation.
        ApplicationController.getInstance().openedActivity = 2;
        ApplicationController.getInstance().activityServerListCount++;
        FabricAPI.sendOpenedActivity(FabricAPI.Activity.ServerListActivity,ApplicationController.getInstance().activityServerListCount);
        super.onResume();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }
}
