/*
 * Walks the installed sample content through the reference screens: drug search, categories,
 * enteral formulas, drug sections and monographs, Info, Help and About. Each test first calls
 * openSearch, which installs the content, signs in as an institution customer with a password and
 * closes the end-of-service alert. From there it drives screens by clicking visible text or by
 * picking options-menu ids. Checks read the search list's adapter, the HTML given to the top
 * screen's WebView, and the URL that the WebView loads after its page finishes.
 */
package com.torleno.neofax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.neofax.db.DrugClassSummaryInfo;
import com.torleno.neofax.db.DrugSummaryInfo;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ReferenceScreensTest extends AppTestBase {
    /**
     * The full drug list in the order shown, alphabetical by name; both the unfiltered search and
     * the Drugs menu must give it.
     */
    static final List<String> ALL_DRUGS = Arrays.asList("Amidorex", "Caffalor Citrate", "Fentaquine", "Lumacet",
            "Neorex Drops", "Ostrevan", "Quinadol", "Rexadin", "Zinfenate", "Zinfex");

    @Test
    public void searchByNameListsStartingNamesFirstThenContainingNamesOrGenericNames() {
        openSearch();
        assertEquals(ALL_DRUGS, listed());

        type("REX");
        // Names that start with the text come first, then names that contain it further in; case
        // is ignored, so REX matches Rexadin.
        assertEquals(Arrays.asList("Rexadin", "Amidorex", "Neorex Drops"), listed());
        type("fenta");
        assertEquals(Arrays.asList("Fentaquine", "Quinadol"), listed()); // Quinadol by its generic name
        type("xyz");
        // A filter with no match empties the list and shows the no-data text; clearing the filter
        // removes that text again.
        assertTrue(listed().isEmpty());
        assertNotNull(app.find("No Data Available"));

        app.click(app.top().findViewById(SearchActivity.VIEW_ID_CLEAR_SEARCH));
        assertEquals(ALL_DRUGS, listed());
        assertNull(app.find("No Data Available"));
    }

    @Test
    public void categoryListsClassesAndAClassOpensOnlyItsDrugs() {
        openSearch();
        app.click("Category");
        assertEquals(Arrays.asList("Analgesics and Sedatives", "Anti-infectives", "Respiratory Stimulants",
                "Vitamins and Minerals"), listed());
        type("v");
        // Classes follow the same rule: Vitamins and Minerals starts with v, and the other two
        // contain a v further in.
        assertEquals(Arrays.asList("Vitamins and Minerals", "Analgesics and Sedatives", "Anti-infectives"), listed());

        app.click("Anti-infectives");
        // Opening a class starts a new drug list, which again opens with the end-of-service alert.
        SearchActivity inClass = dismissSunsetAlert();
        assertEquals("Anti-infectives", inClass.getTitle());
        assertNull(app.find("Category"));
        // Only the four drugs of the class are listed, still sorted by name.
        assertEquals(Arrays.asList("Amidorex", "Neorex Drops", "Ostrevan", "Rexadin"), listed());
        type("o");
        // Ostrevan starts with o, so it moves ahead of the other three.
        assertEquals(Arrays.asList("Ostrevan", "Amidorex", "Neorex Drops", "Rexadin"), listed());
    }

    @Test
    public void formulasListFiltersAndAFormulaShowsItsTableAndNotes() throws Exception {
        SearchActivity search = openSearch();
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_FORMULAS);
        // The formulas menu reuses the same SearchActivity instance instead of starting a new
        // screen.
        assertSame(search, app.top());
        assertEquals("Enteral Formulas", search.getTitle());
        assertNull(app.find("Category"));
        assertEquals(Arrays.asList("Lactavia Preterm 24", "Lactavia Term", "Milkwell Fortifier", "Soybright Infant"),
                listed());
        type("m");
        // Milkwell Fortifier starts with m; both Lactavia names contain an m in Preterm or Term,
        // and Soybright Infant has none.
        assertEquals(Arrays.asList("Milkwell Fortifier", "Lactavia Preterm 24", "Lactavia Term"), listed());

        assertTrue(app.click("Lactavia Preterm 24") instanceof FormulasMonographActivity);
        assertNotNull(app.find("Lactavia Preterm 24"));
        // Values are checked as exact cells: Fat in a header-cell row and Iron in a data-cell row.
        String page = page();
        assertTrue(page.contains(">Fat, g</th><th align=\"left\" colspan=\"1\" rowspan=\"1\" >5.1</th>"));
        assertTrue(page.contains(">Iron, mg</td><td align=\"left\" colspan=\"1\" rowspan=\"1\" >1.8</td>"));
        assertTrue(page.contains("<p>Product Notes</p>"));
        assertTrue(page.contains("Sample note: ready to feed in 60 mL bottles."));
        assertTrue(page.contains("Fat Source: sunflower oil, coconut oil"));
        assertTrue(page.contains("Sample mixing table"));

        back();
        type("soy");
        app.click("Soybright Infant");
        assertNotNull(app.find("Soybright Infant"));
        assertTrue(page().contains(">Calories</th><th align=\"left\" colspan=\"1\" rowspan=\"1\" >100</th>"));
        // Soybright Infant has no notes, so the page has no Product Notes heading.
        assertFalse(page().contains("Product Notes"));
    }

    @Test
    public void aFormulaWithoutTableRowsOpensAnEmptyPage() throws Exception {
        // Publishing 1.0 with this SQL before the first install removes every table row of one
        // formula.
        server.getContentService().publish("1.0", "2099-12-31", "delete from formula_table where formula_id = "
                + "(select formula_id from formula_idx where title = 'Soybright Infant')");
        openSearch();
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_FORMULAS);
        assertTrue(app.click("Soybright Infant") instanceof FormulasMonographActivity);
        // With no rows the page holds no table row, yet the screen still opens.
        assertFalse(page().contains("<tr >"));
    }

    @Test
    public void drugOpensItsSectionsAndASubsectionOpensTheMonographAtIt() throws Exception {
        openSearch();
        DrugDetailActivity detail = (DrugDetailActivity) app.click("Quinadol"); // a brand of Fentaquine
        assertEquals("Quinadol", detail.getTitle());
        ExpandableListAdapter sections = ((ExpandableListView)
                ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0)).getExpandableListAdapter();
        assertEquals(3, sections.getGroupCount()); // Title dropped; each single-detail section flattened
        for (int i = 0; i < 3; i++) {
            assertEquals(0, sections.getChildrenCount(i));
        }
        // Black Box Warning is drawn in red, unlike other sections such as Dose.
        assertEquals(Color.RED, ((TextView) app.find("Black Box Warning")).getCurrentTextColor());
        assertTrue(Color.RED != ((TextView) app.find("Dose")).getCurrentTextColor());
        // A section of a brand opens the monograph of its generic drug, titled with the generic
        // name and headed as brand (generic).
        assertEquals("Fentaquine", app.click("Black Box Warning").getTitle());
        assertNotNull(app.find("Quinadol (Fentaquine)"));
        // Once the page has loaded, the screen scrolls to the subsection's element by its id
        // through a javascript URL.
        assertEquals("javascript: document.getElementById('subsection_20').scrollIntoView(true)", pageLoaded());

        back();
        back();
        app.click("Amidorex");
        app.click("Dose"); // two subsections: it expands
        assertTrue(app.top() instanceof DrugDetailActivity);
        MonographActivity monograph = (MonographActivity) app.click("Renal Adjustment");
        assertEquals("Amidorex", monograph.getTitle());
        String page = page();
        // Each subsection is a div with its own id around an h4 heading and its text; section
        // headings are h3.
        assertTrue(page.contains("<div id=\"subsection_31\"><h4>Renal Adjustment</h4><p>Sample text: lengthen"));
        assertTrue(page.contains("<h3>Uses</h3><div id=\"subsection_40\">"));
        assertEquals("javascript: document.getElementById('subsection_31').scrollIntoView(true)", pageLoaded());
    }

    @Test
    public void infoOpensHelpPagesPrivacyPolicyAndShowsTheUpdateState() throws Exception {
        openSearch();
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        assertTrue(app.top() instanceof InfoActivity);
        assertNotNull(app.find("Content is up to date"));
        assertNull(app.find("New content update is available"));

        assertEquals("Help", app.click("Help").getTitle());
        for (String help : new String[] {"Frequently Asked Questions", "Contact Support", "Updates & Expiration"}) {
            assertPage(help);
        }
        app.click("General Help");
        for (String help : new String[] {"Overview", "Navigating", "Search by Drug Name", "Search by Category",
                "Search for Enteral Formulas"}) {
            assertPage(help);
        }
        back();
        back();
        // Third Party Notices is on the Info screen itself, reached after two backs from General
        // Help.
        assertPage("Third Party Notices");
        app.click("Privacy Policy");
        // The privacy policy leaves the app: the last intent in app.outside is a VIEW of the
        // policy address.
        Intent browser = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.ibm.com/privacy/mobile/us/en/index.html", browser.getDataString());

        back();
        // Setting the flag directly makes Info show the update entry in place of the up-to-date
        // text.
        PrefUtil.setValue(context(), "new_update_available", true);
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        assertNotNull(app.find("New content update is available"));
        assertNull(app.find("Content is up to date"));
    }

    @Test
    public void aboutShowsVersionsExpirationTermsAndWhatsNew() throws Exception {
        openSearch();
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_INFO);
        app.click("About");
        // The app version, the content version and the content's expiration each appear as text.
        assertNotNull(app.find("3.4.0 (320)"));
        assertNotNull(app.find("1.0"));
        assertNotNull(app.find("2099-12-31"));
        ViewGroup layout = (ViewGroup) ((ViewGroup) app.top().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(1).getTop() >= layout.getChildAt(0).getBottom()); // copyright below the list

        app.click("Terms and Conditions");
        // The terms page carries the current year.
        assertTrue(page().contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + "."));
        back();
        app.click("What's new");
        assertTrue(page().contains("<body><strong>What is new in this sample content</strong></br></br>"
                + "<strong>New Monographs</strong></br><ul><li> amidorex</li><li> Lumacet</li><li> Zinfenate</li></ul>"
                + "<strong>Updated Formulas</strong></br><ul><li> Lactavia&reg; Term</li><li> Soybright Infant</li></ul>"));
    }

    @Test
    public void menuOfTheDetailScreensReachesDrugsFormulasAndInfo() {
        openSearch();
        app.click("Amidorex");
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_FORMULAS);
        // A menu on a detail screen clears back to one screen, so the stack holds only the new
        // list.
        assertEquals("Enteral Formulas", dismissSunsetAlert().getTitle());
        assertEquals(1, app.stack.size());

        app.click("Lactavia Term");
        menu(NeoFaxBaseActivityWithHelp.MENU_ID_DRUGS);
        assertEquals("NeoFax", dismissSunsetAlert().getTitle());
        assertEquals(1, app.stack.size());
        assertEquals(ALL_DRUGS, listed());

        app.click("Caffalor Citrate");
        assertTrue(app.click("Dose") instanceof MonographActivity);
        assertTrue(menu(NeoFaxBaseActivityWithHelp.MENU_ID_INFO) instanceof InfoActivity);
        app.click("About");
        assertNotNull(app.find("2099-12-31"));
    }

    /** Goes through the first start as an institution's customer, up to the drug list. */
    private SearchActivity openSearch() {
        installContentAndAgree();
        app.click("NeoFax Customer");
        ((EditText) app.top().findViewById(106)).setText("NURSERY-2099");
        app.click("Submit");
        return dismissSunsetAlert();
    }

    /** Each drug list opens with the alert of the app's end of service. */
    private SearchActivity dismissSunsetAlert() {
        // Cancel closes the alert, and the click returns the drug list underneath.
        return (SearchActivity) app.click("Cancel");
    }

    private void type(String text) {
        ((EditText) app.top().findViewById(SearchActivity.VIEW_ID_SEARCH_FILTER)).setText(text);
        app.run();
    }

    /** Picks the item from the screen's own options menu. */
    private Activity menu(int id) {
        // A new menu filled by the screen's own onCreateOptionsMenu, so the item picked is the one
        // that screen builds.
        RoboMenu options = new RoboMenu(context());
        app.top().onCreateOptionsMenu(options);
        app.top().onOptionsItemSelected(options.findItem(id));
        return app.run();
    }

    private Activity back() {
        app.top().onBackPressed();
        return app.run();
    }

    /** Opens the page of this entry, checks it shows that page, and goes back. */
    private void assertPage(String entry) throws Exception {
        assertEquals(entry, app.click(entry).getTitle());
        // The page escapes its title, so an & in the entry is matched as &amp;.
        assertTrue(page().contains("<title>" + entry.replace("&", "&amp;") + "</title>"));
        back();
    }

    /** The names that the search list holds (all rows, not only those on screen). */
    private List<String> listed() {
        Adapter adapter = ((ListView) app.top().findViewById(SearchActivity.VIEW_ID_LIST)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Drug lists hold DrugSummaryInfo items and category lists hold DrugClassSummaryInfo
            // items; any other item type fails the cast.
            names.add(item instanceof DrugSummaryInfo ? ((DrugSummaryInfo) item).getName()
                    : ((DrugClassSummaryInfo) item).getName());
        }
        return names;
    }

    /** The page that the top screen's web view was given. */
    private String page() throws Exception {
        WebView web = webView(app.top().getWindow().getDecorView());
        // A page loaded with a base URL is read as given; otherwise the loadData text is
        // URL-decoded as UTF-8.
        if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
            return shadowOf(web).getLastLoadDataWithBaseURL().data;
        }
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, "utf-8");
    }

    /** Tells the top screen that its page finished loading; returns what it loads next. */
    private String pageLoaded() {
        WebView web = webView(app.top().getWindow().getDecorView());
        // The asset folder URL is passed as the finished page's address; the client then loads its
        // next URL, which is read back as the last one loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Depth-first search for the first WebView under a view; returns null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
