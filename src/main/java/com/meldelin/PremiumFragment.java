/*
 * Shows the premium-tier city list in one pager tab, or a message when ApplicationController has
 * no premium cities. It follows the same flow as FreeFragment, over getPremiumCities and
 * getPremiumServersMessage. onCreateView chooses between message and list, and
 * createAdapterAndListView builds a CustomSortedListAdapter and sends each tapped city to the
 * listener from addSelectedServerListener. notifyDataChange and filter later rebuild or refresh
 * that adapter, and PagerAdapter supplies the ServersActivity through setContext when it creates
 * the fragment.
 */
package com.meldelin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PremiumFragment extends Fragment {

    ListView list;
    TextView lblMessage;
    /**
     * Context for the adapter built in createAdapterAndListView; filter passes getActivity()
     * instead.
     */
    ServersActivity mContext = null;
    public CustomSortedListAdapter adapter;
    /**
     * Search text handed to the adapter on each rebuild; it stays null unless a caller assigns it.
     */
    public String searchString = null;
    OnServerSelectedListener serverSelectedListener;

    public void setContext(ServersActivity activity){
        mContext = activity;
    }
    public void addSelectedServerListener(OnServerSelectedListener listener){
        serverSelectedListener = listener;
    }

    public PremiumFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_premium, container, false);
        lblMessage = view.findViewById(R.id.lblMessage);
        list = view.findViewById(R.id.listView);

        // With no premium cities the list is hidden. An empty controller message shows
        // servers_premium_no_available_servers instead; any other message is shown unchanged.
        if(ApplicationController.getInstance().getPremiumCities().isEmpty()){
            String message = ApplicationController.getInstance().getPremiumServersMessage();
            lblMessage.setText(message.isEmpty() ? getString(R.string.servers_premium_no_available_servers) : message);
            lblMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            this.createAdapterAndListView();
        }

        return view;
    }

    /**
     * Builds the adapter on the first data arrival, also when a search already made one while the
     * list was hidden; afterwards it only refreshes the existing one.
     */
    public void notifyDataChange(){
        // If premium cities are still empty, createAdapterAndListView changes nothing and the
        // message stays.
        if(adapter == null || list.getVisibility() != View.VISIBLE){
            this.createAdapterAndListView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void createAdapterAndListView(){
        if(!ApplicationController.getInstance().getPremiumCities().isEmpty()){
            lblMessage.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            adapter = new CustomSortedListAdapter(mContext, searchString, ApplicationController.getInstance().getPremiumCities());
            list.setAdapter(adapter);

            // Reads the adapter field on each tap, so after filter installs a new adapter the
            // position indexes that adapter's sortedCities.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    City city = adapter.sortedCities.get(position);
                    serverSelectedListener.selectedServer(city);
                }
            });
        }
    }

    /**
     * Swaps in an adapter filtered by text but leaves visibility and the click handler alone.
     * Before onCreateView, list is null and this throws NullPointerException, which
     * PagerAdapter.filterString catches. The text is not saved to searchString, so a later rebuild
     * uses searchString.
     */
    public void filter(String text){
        adapter = new CustomSortedListAdapter(this.getActivity(), text, ApplicationController.getInstance().getPremiumCities());
        list.setAdapter(adapter);
    }



}
