/*
 * Hosts the app's main screens behind a navigation drawer. The drawer is an ExpandableListView
 * that prepareListData fills with seven header entries and no child entries. A click on an entry
 * calls selectItem, which maps positions 0 to 6 to fragment instances kept in fields and swaps
 * them into content_frame. lastSelectedGroup and lastSelectedChild record the current entry, so
 * the drawer can re-highlight it and Back can return home. The static openConfiguration flag makes
 * onCreate open settings instead of home, and fragments can take over Back through
 * setOnBackPressedListener together with the static backFlag.
 */
package com.telsario.jemmel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.telsario.jemmel.menus.AbouUsFragment;
import com.telsario.jemmel.menus.BusesFragment;
import com.telsario.jemmel.menus.ConfigurationsFragment;
import com.telsario.jemmel.menus.CovidFragment;
import com.telsario.jemmel.menus.HomeFragment;
import com.telsario.jemmel.menus.PharmacieFragment;
import com.telsario.jemmel.menus.PrayerFragment;
import com.telsario.jemmel.models.ExpandedMenuModel;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.adapters.MenuExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements

        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener {

    /**
     * Drawer position of the home entry, used as the default selection in onCreate.
     */
    public static final int JEMMEL = 0;
    /**
     * Static, so it outlives any single activity instance; onCreate reads it once and clears it.
     */
    public static boolean openConfiguration = false;
    /**
     * When true, the next Back skips the registered listener; onBackPressed then resets it to
     * false.
     */
    public static boolean backFlag = false;
    protected OnBackPressedListener onBackPressedListener;

    MenuExpandableListAdapter mMenuAdapter;
    public ExpandableListView expandableList;
    List<ExpandedMenuModel> listDataHeader;
    HashMap<ExpandedMenuModel, List<ExpandedMenuModel>> listDataChild;
    SmoothActionBarDrawerToggle toggle;
    DrawerLayout drawer;
    /**
     * -1 means no group is expanded or selected; lastSelectedChild stays -1 whenever a header
     * rather than a child is selected.
     */
    public int lastExpandedPosition = -1;
    public int lastSelectedGroup = -1;
    public int lastSelectedChild = -1;

    FragmentTransaction ft;

    /**
     * One instance of each screen per activity; selectItem reuses them, so choosing a screen again
     * brings back the same fragment object.
     */
    Fragment homeFragment = new HomeFragment();
    Fragment covidFragment = new CovidFragment();
    PreferenceFragmentCompat configurationsFragment = new ConfigurationsFragment();
    Fragment prayerFragment = new PrayerFragment();
    Fragment busesFragment = new BusesFragment();
    Fragment aboutUsFragment = new AbouUsFragment();
    Fragment pharmacieFragment = new PharmacieFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("language", "");

        // A missing language preference is filled from the device locale before the locale is
        // applied and the layout direction is checked.
        if (Helper.isEmpty(lang)) {
            SharedPreferences.Editor editor = prefs.edit();
            lang = Locale.getDefault().getLanguage();
            editor.putString("language", Locale.getDefault().getLanguage());
            editor.commit();
        }
        Helper.setLocale(this, lang);

        // Layout direction exists from API 17. Arabic forces right-to-left and any other language
        // forces left-to-right; the direction is set only when it differs from the current one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR && lang.equals("ar")) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }else if(getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL && !lang.equals("ar")){
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            }
        }

        // setting toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // creating drawer menu
        drawer = findViewById(R.id.drawer_layout);
        // The custom toggle adds keyboard hiding and highlight restoring to the standard drawer
        // behaviour; syncState aligns the toolbar icon with the drawer's current open state.
        toggle = new SmoothActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        expandableList = findViewById(R.id.navigation_menu);
        expandableList.setOnChildClickListener(this);
        expandableList.setOnGroupClickListener(this);
        expandableList.setOnGroupExpandListener(this);

        // preparing list data
        prepareListData();

        mMenuAdapter = new MenuExpandableListAdapter(this, listDataHeader, listDataChild);

        // setting list adapter
        expandableList.setAdapter(mMenuAdapter);

        // Position 5 is the settings screen. Both branches set the selection fields before calling
        // selectItem, so the drawer highlight matches the fragment shown.
        if (!openConfiguration) {
            lastSelectedGroup = JEMMEL;
            lastSelectedChild = -1;
            selectItem(0);
        } else {
            openConfiguration = false;
            lastSelectedGroup = 5;
            lastSelectedChild = -1;
            selectItem(5);
        }

    }

    /**
     * Positions follow the header order built in prepareListData: 0 home, 1 covid, 2 buses, 3
     * pharmacies, 4 prayer, 5 settings, 6 about; other positions change nothing. popBackStack is
     * asynchronous, so the count in the loop condition does not change while the loop runs, and
     * the loop queues exactly one pop per existing entry.
     */
    public void selectItem(int position) {

        FragmentManager fm = getSupportFragmentManager();

        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        ft = fm.beginTransaction();
        switch (position) {
            case 0:
                // home
                ft.replace(R.id.content_frame, homeFragment).commit();
                break;
            case 1:
                // covid
                ft.replace(R.id.content_frame, covidFragment).commit();
                break;
            case 2:
                // buses
                ft.replace(R.id.content_frame, busesFragment).commit();
                break;
            case 3:
                // pharmacies
                ft.replace(R.id.content_frame, pharmacieFragment).commit();
                break;
            case 4:
                // prayer
                ft.replace(R.id.content_frame, prayerFragment).commit();
                break;
            case 5:
                // configurations
                ft.replace(R.id.content_frame, configurationsFragment).commit();
                break;
            case 6:
                // about us
                ft.replace(R.id.content_frame, aboutUsFragment).commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The toolbar settings action opens position 5 and records it as the selection, the
            // same way a drawer click would.
            selectItem(5);
            lastSelectedGroup = 5;
            lastSelectedChild = -1;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The add order fixes each entry's position, which must match the case numbers in selectItem;
     * listDataChild is left empty here.
     */
    private void prepareListData() {

        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // Adding home data
        ExpandedMenuModel item = new ExpandedMenuModel(getString(R.string.menu_home), R.mipmap.ic_home);
        listDataHeader.add(item);

        // Adding covid data
        item = new ExpandedMenuModel(getString(R.string.menu_covid), R.mipmap.ic_covid_foreground);
        listDataHeader.add(item);

        // Adding buses data
        item = new ExpandedMenuModel(getString(R.string.menu_bus), R.mipmap.ic_bus);
        listDataHeader.add(item);
        // Adding pharmacy data
        item = new ExpandedMenuModel(getString(R.string.sub_menu_pharmacy), R.mipmap.ic_pharmacy);
        listDataHeader.add(item);

        // Adding prayer data
        item = new ExpandedMenuModel(getString(R.string.menu_prayer), R.mipmap.ic_prayer);
        listDataHeader.add(item);

        // Adding configurations data
        item = new ExpandedMenuModel(getString(R.string.settings), R.mipmap.ic_settings);
        listDataHeader.add(item);

        // Adding aboutUs data
        item = new ExpandedMenuModel(getString(R.string.menu_about), R.mipmap.ic_logo);
        listDataHeader.add(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // Child rows are numbered after all headers: with seven headers, child 0 gives position 7.
        selectItem(listDataHeader.size() + childPosition);

        v.setSelected(true);
        lastSelectedChild = childPosition;
        lastSelectedGroup = groupPosition;
        mMenuAdapter.notifyDataSetChanged();
        drawer.closeDrawer(GravityCompat.START);
        // Returning false lets the list apply its own click handling as well.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Only an entry with no children navigates; returning false in every case lets an entry
        // with children expand or collapse normally.
        if (mMenuAdapter.getChildrenCount(groupPosition) == 0) {
            selectItem(groupPosition);
            v.setSelected(true);
            lastSelectedGroup = groupPosition;
            lastSelectedChild = -1;
            mMenuAdapter.notifyDataSetChanged();
            drawer.closeDrawer(GravityCompat.START);
        }
        return false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps at most one group open: expanding group 3 while group 1 is open collapses group 1
        // and records 3.
        if (lastExpandedPosition != -1
                && groupPosition != lastExpandedPosition) {
            expandableList.collapseGroup(lastExpandedPosition);
        }
        lastExpandedPosition = groupPosition;
    }

    /**
     * Public so other code can change the toolbar title; getSupportActionBar returns the toolbar
     * installed in onCreate.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close an open drawer; else hand off to the registered
        // listener unless backFlag asks to skip it; else pop the fragment back stack; else return
        // to home from any other screen. Only from home does Back leave the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(onBackPressedListener != null && !backFlag) {
            this.onBackPressedListener.doBack();
        } else {

            // The skip applies to one Back press only.
            if(backFlag)
                backFlag = false;

            if(getSupportFragmentManager().getBackStackEntryCount()>0) {
                //fragment in the stack
                super.onBackPressed();
            }
            else {
                // From any screen other than home, Back first returns to home and expands its
                // drawer group instead of leaving.
                if (lastSelectedGroup > 0) {
                    selectItem(0);
                    lastSelectedGroup = 0;
                    lastSelectedChild = -1;
                    expandableList.expandGroup(0);
                } else {
                    super.onBackPressed();
                }

            }
        }
    }

    /**
     * Drawer toggle that also hides the keyboard when the drawer opens, rebuilds the options menu
     * on open and close, and restores the selected entry's highlight while the drawer moves.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {

        public SmoothActionBarDrawerToggle(Activity activity,
                                           DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes,
                                           int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes,
                    closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Hide soft keyboard, if visible
            Helper.hideKeyboard(MainActivity.this);

            // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so toolbar
            // items are rebuilt for the new drawer state.
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);

            // Runs while the drawer is being dragged or animating, before it settles.
            if (newState == DrawerLayout.STATE_SETTLING
                    || newState == DrawerLayout.STATE_DRAGGING) {

                // If the drawer is still open at that point, the selected group is expanded so its
                // entry stays visible.
                if (drawer.isDrawerOpen(GravityCompat.START)
                        && lastSelectedGroup != -1) {
                    expandableList.expandGroup(lastSelectedGroup);
                    mMenuAdapter.notifyDataSetChanged();
                }
                if (!drawer.isDrawerOpen(GravityCompat.START)
                        && lastSelectedGroup != -1) {

                    if (lastSelectedChild != -1) {
                        // Rows list each group followed by its children, so group 2 child 0 sits
                        // at row 2 + 0 + 1 = 3.
                        expandableList.getChildAt(lastSelectedGroup + lastSelectedChild + 1).setSelected(true);
                    } else {
                        // getChildAt counts from the first visible row; an entry scrolled away has none.
                        View row = expandableList.getChildAt(lastSelectedGroup - expandableList.getFirstVisiblePosition());
                        if (row != null)
                            row.setSelected(true);
                    }

                    mMenuAdapter.notifyDataSetChanged();
                }

            }
        }

    }

    public interface OnBackPressedListener {
        void doBack();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    protected void onDestroy() {
        // Drops the listener so the destroyed activity keeps no reference to it.
        onBackPressedListener = null;
        super.onDestroy();
    }
}
