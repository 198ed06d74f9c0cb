package com.meldelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ServersTest extends Host {

    private ServersActivity servers;

    private void openServers(String user, String password) throws Exception {
        signIn(user, password);
        start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertTrue(waitFor(() -> ApplicationController.getFreeCities().size() == 3
                && (ApplicationController.getPremiumCities().size() == 2 || !ApplicationController.getPremiumServersMessage().isEmpty())));
        servers = (ServersActivity) start(new Intent(RuntimeEnvironment.getApplication(), ServersActivity.class));
    }

    /** The page of a tab: its list view and its message label. */
    private ListView list(int tab) {
        return (ListView) servers.adapter.getItem(tab).getView().findViewById(R.id.listView);
    }

    private String message(int tab) {
        return ((TextView) servers.adapter.getItem(tab).getView().findViewById(R.id.lblMessage)).getText().toString();
    }

    private static List<String> names(ListView list) {
        return names((CustomSortedListAdapter) list.getAdapter());
    }

    private static List<String> names(CustomSortedListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (City city : adapter.sortedCities) {
            names.add(city.getName());
        }
        return names;
    }

    @Test
    public void tabsShowTheUsersServersAndTapOpensConnect() throws Exception {
        openServers("alice", "alice-pass");
        TabLayout tabs = servers.findViewById(R.id.tab_layout);
        assertEquals("Free", tabs.getTabAt(0).getText());
        assertEquals(List.of("Amsterdam", "Frankfurt", "New York"), names(list(0)));
        assertEquals(List.of("Tokyo", "London"), names(list(1)));
        assertEquals(List.of("Toronto"), names(list(2)));

        list(1).performItemClick(null, 1, 1);
        City saved = ApplicationController.getInstance().getSavedServer();
        assertEquals("London", saved.getName());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/api/data/premium.ovpn"))), saved.getConfig());
        assertEquals(MainActivity.class.getName(), shadowOf(servers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyListsShowAMessageUntilCitiesArriveEvenAfterASearch() throws Exception {
        openServers("bob", "bob-pass");
        assertEquals("Premium servers need a premium subscription", message(1));
        assertEquals(servers.getString(R.string.servers_private_no_available_servers), message(2));

        ((SearchView) servers.findViewById(R.id.search_view)).setQuery("o", false);
        ApplicationController.getPrivateCities().add(ApplicationController.getFreeCities().get(0));
        servers.adapter.notifyDataChange(ApplicationController.ServerType.Private);
        list(2).performItemClick(null, 0, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(servers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFiltersByCityOrCountryIgnoringCase() throws Exception {
        openServers("alice", "alice-pass");
        SearchView search = servers.findViewById(R.id.search_view);
        search.setQuery("GER", false);
        assertEquals(List.of("Frankfurt"), names(list(0)));
        search.setQuery("york", false);
        assertEquals(List.of("New York"), names(list(0)));
        assertEquals(List.of(), names(list(1)));
        search.setQuery("", false);
        assertEquals(3, list(0).getAdapter().getCount());
    }

    @Test
    public void reselectingATabRefreshesItsList() throws Exception {
        openServers("alice", "alice-pass");
        ((TabLayout) servers.findViewById(R.id.tab_layout)).getTabAt(0).select();
        idle();
        assertEquals("Updating server lists", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> ApplicationController.refreshFreeListCount == 1));
        assertEquals(0, ApplicationController.refreshPremiumListCount);
    }

    @Test
    public void connectedCitySortsLast() throws Exception {
        openServers("alice", "alice-pass");
        List<City> free = ApplicationController.getFreeCities();
        ApplicationController.getInstance().setSavedServer(free.get(0));
        ApplicationController.getInstance().connectionIsBusy = true;
        assertEquals(List.of("Frankfurt", "New York", "Amsterdam"),
                names(new CustomSortedListAdapter(servers, null, new ArrayList<>(free))));
    }
}
