/*
 * Shows the free-tier city list in one pager tab, or a message when ApplicationController has no
 * free cities. onCreateView chooses between message and list. createAdapterAndListView builds a
 * CustomSortedListAdapter over the controller's free cities and passes each tapped city to the
 * listener set by addSelectedServerListener. notifyDataChange and filter later rebuild or refresh
 * that adapter. PagerAdapter supplies the ServersActivity through setContext when it creates the
 * fragment.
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

public class FreeFragment extends Fragment {

    ListView list;
    TextView lblMessage;
    /**
     * Used as the adapter's context by createAdapterAndListView; filter passes getActivity()
     * instead.
     */
    ServersActivity mContext = null;
    public CustomSortedListAdapter adapter;
    /**
     * Search text handed to the adapter each time createAdapterAndListView builds it; it stays
     * null unless a caller assigns it.
     */
    public String searchString = null;
    OnServerSelectedListener serverSelectedListener;

    public void setContext(ServersActivity activity){
        mContext = activity;
    }
    public void addSelectedServerListener(OnServerSelectedListener listener){
        serverSelectedListener = listener;
    }

    public FreeFragment() {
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
        View view = inflater.inflate(R.layout.fragment_free, container, false);
        lblMessage = view.findViewById(R.id.lblMessage);
        list = view.findViewById(R.id.listView);

        // With no free cities the list is hidden. An empty controller message shows
        // servers_free_no_available_servers instead; any other message is shown as is.
        if(ApplicationController.getInstance().getFreeCities().isEmpty()){
            String message = ApplicationController.getInstance().getFreeServersMessage();
            lblMessage.setText(message.isEmpty() ? getString(R.string.servers_free_no_available_servers) : message);
            lblMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        } else {
            this.createAdapterAndListView();
        }

        return view;
    }

    /**
     * On the first data arrival the adapter is still null, or the list still hidden after a search,
     * and it gets built; after that the existing one is only refreshed.
     */
    public void notifyDataChange(){
        // While the controller still has no free cities, createAdapterAndListView changes nothing,
        // so the message stays visible.
        if(adapter == null || list.getVisibility() != View.VISIBLE){
            this.createAdapterAndListView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void createAdapterAndListView(){
        if(!ApplicationController.getInstance().getFreeCities().isEmpty()){
            lblMessage.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            adapter = new CustomSortedListAdapter(mContext, searchString, ApplicationController.getInstance().getFreeCities());
            list.setAdapter(adapter);

            // The handler reads the adapter field on each tap, so after filter installs a new
            // adapter the position indexes that adapter's sortedCities, matching what the list
            // shows.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    City city = adapter.sortedCities.get(position);
                    serverSelectedListener.selectedServer(city);
                }
            });
        }
    }

    /**
     * Swaps in an adapter filtered by text but leaves visibility and the click handler as they
     * are. Before onCreateView has run, list is null and this throws NullPointerException, which
     * PagerAdapter.filterString catches. The text is not saved to searchString, so a later rebuild
     * in createAdapterAndListView uses searchString.
     */
    public void filter(String text){
        adapter = new CustomSortedListAdapter(this.getActivity(), text, ApplicationController.getInstance().getFreeCities());
        list.setAdapter(adapter);
    }



}
