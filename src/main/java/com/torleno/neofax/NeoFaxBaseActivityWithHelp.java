package com.torleno.neofax;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.torleno.neofax.db.NeoFaxDaoImpl;

/**
 * Base of the content screens. Its options menu reaches the drug list, the formula list and the
 * info (help) screens from anywhere; SearchActivity overrides the three actions to switch in
 * place.
 */
public class NeoFaxBaseActivityWithHelp extends Activity {
    static final int MENU_ID_DRUGS = 1;
    static final int MENU_ID_FORMULAS = 2;
    static final int MENU_ID_INFO = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_DRUGS, Menu.NONE, "Drugs").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ID_FORMULAS, Menu.NONE, "Formulas").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_ID_INFO, Menu.NONE, "Info").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_DRUGS:
                showDrugs();
                return true;
            case MENU_ID_FORMULAS:
                showFormulas();
                return true;
            case MENU_ID_INFO:
                showInfo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the drug list, screen 1, as a fresh task, as SearchActivity itself does.
     */
    protected void showDrugs() {
        startSearchActivity(1);
    }

    /**
     * Opens the formula list, screen 3, as a fresh task.
     */
    protected void showFormulas() {
        startSearchActivity(3);
    }

    protected void showInfo() {
        Intent intent = new Intent(this, getInfoActivityClass());
        // AboutActivity makes its metadata DAO from this class.
        intent.putExtra(InfoActivity.DRUGS_DAO_CLASS, NeoFaxDaoImpl.class);
        startActivity(intent);
    }

    /**
     * Subscription customers get the info screen with their subscription's entry.
     */
    protected Class getInfoActivityClass() {
        NeoFaxDaoImpl dao = new NeoFaxDaoImpl();
        dao.setContext(this);
        if (dao.fetchCustomerType().equals("subscription")) {
            return MainActivity.PaidInfoActivity.class;
        } else {
            return InfoActivity.class;
        }
    }

    private void startSearchActivity(int screen) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra(SearchActivity.CURRENT_SCREEN, screen);
        intent.putExtra(SearchActivity.NeoFax_DAO_CLASS, NeoFaxDaoImpl.class);
        // Clearing the task drops the screens stacked on the lists, so back does not return to
        // them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
