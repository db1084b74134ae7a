/*
 * Shows one enteral formula as an HTML table in a WebView, under a gray bar holding the formula
 * title. onCreate takes the FormulasDetali list from the intent, builds the table with createHtml,
 * loads it, then builds the title bar with createTitleTableformulas. That builder assigns
 * mTitleTextView, which onCreate then fills and wires to the click listener. The title is one
 * ellipsized line, so a click opens showMessageDialog with the full text in the app font loaded in
 * onCreate.
 */
package com.torleno.neofax;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.neofax.db.FormulasDetali;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An activity that displays an enteral formula's details as an HTML table. The formula title is shown at the top
 * of the page, truncated if necessary with an ellipsis. Clicking on the title shows a dialog with the full title
 * so it is readable.
 */
public class FormulasMonographActivity extends NeoFaxBaseActivityWithHelp {

    /**
     * The container id also anchors the WebView's BELOW rule, which keeps the table under the
     * title bar.
     */
    private static final int VIEW_ID_TITLE = 108;
    private static final int VIEW_ID_TITLE_CONTAINER = 106;
    /**
     * The title view of this instance; the click listener reads this field.
     */
    private AppCompatTextView mTitleTextView;
    static final String FORMULA_DETAIL = "extra.formula.detail";
    static final String LINE_SEPARATOR = ";  ";
    WebView monographView;
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The extras must carry an ArrayList of FormulasDetali under FORMULA_DETAIL. Entry 0, when
        // there is one, supplies the note and the title.
        ArrayList<FormulasDetali> details = (ArrayList<FormulasDetali>)extras.get(FORMULA_DETAIL);
        RelativeLayout baseView = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        monographView = new WebView(this);
        // Enables the WebView's built-in zoom controls, so the user can zoom the table.
        monographView.getSettings().setBuiltInZoomControls(true);

        typeface = ResourcesCompat.getFont(this, R.font.app_font);
        String html = createHtml(details);
        try {
            // Percent-encodes the page so characters such as '%' or '#' in the content are not
            // read as URL syntax by loadData. URLEncoder writes spaces as '+', and a literal '+'
            // as %2B, so turning '+' back into spaces restores only the spaces.
            String encodedHtml = URLEncoder.encode(html, "utf-8");
            encodedHtml = encodedHtml.replaceAll("\\+", " ");
            monographView.loadData(encodedHtml, "text/html", "utf-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding is unavailable, the raw HTML is loaded unencoded.
            monographView.loadData(html, "text/html", "utf-8");
        }


        // The title bar must be built here because it assigns mTitleTextView, which is used below.
        baseView.addView(createTitleTableformulas());

        params.addRule(RelativeLayout.BELOW, VIEW_ID_TITLE_CONTAINER);
        baseView.addView(monographView, params);
        baseView.setBackgroundColor(Color.argb(255, 255, 255, 255));
        setTitle("Enteral Formulas");
        // Every entry carries the same title, so the first is used
        if (!details.isEmpty()) mTitleTextView.setText(details.get(0).getTitle());
        // The title is a single ellipsized line, so a click shows the full text in a dialog.
        mTitleTextView.setOnClickListener(showTitleClickListener);
        setContentView(baseView);

    }

    private View.OnClickListener showTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the field at click time, so the dialog shows whatever title is currently set.
            showMessageDialog(mTitleTextView.getText().toString());
        }
    };

    /**
     * Builds the gray title bar spanning the screen width, with the title view inside it.
     */
    private RelativeLayout createTitleTableformulas() {
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        titleLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, VIEW_ID_TITLE_CONTAINER);
        RelativeLayout titleContainer = new RelativeLayout(this);
        titleContainer.setId(VIEW_ID_TITLE_CONTAINER);
        mTitleTextView = makeTitle();
        titleContainer.addView(mTitleTextView);
        titleContainer.setBackgroundColor(Color.argb(255, 192, 192, 192));
        titleContainer.setLayoutParams(titleLayoutParams);
        return titleContainer;
    }
    private AppCompatTextView makeTitle() {
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        AppCompatTextView view = new AppCompatTextView(this);
        view.setLayoutParams(textParams);
        view.setId(VIEW_ID_TITLE);
        view.setTextSize(19);
        view.setTextColor(Color.WHITE);
        // One line with an end ellipsis, so long titles are cut off in the bar and read in full
        // through the click dialog.
        view.setSingleLine();
        view.setPadding(20, 0, 0, 0);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.LEFT);
        return view;
    }


    @SuppressLint("NewApi")
    private String createHtml(ArrayList<FormulasDetali> details) {
        int i = 0;
        String html = "<tbody >" + "<table frame=\"box\" rules=\"all\" >";
        // Example: with five entries, entries 1 to 3 become header rows with th cells and entries
        // 4 and 5 become body rows with td cells.
        boolean tableHead = true;
        for (FormulasDetali detali : details) {
            i++;
            // The first three rows are header rows
            if(i > 3) {
                tableHead = false;
            }
            String col1Attr = "<td ";
            String col1Suff = "</td>";

            String col2Attr = "<td ";
            String col2Suff = "</td>";

            String col3Attr = "<td ";
            String col3Suff = "</td>";

            if(tableHead) {
                col1Attr = "<th ";
                col1Suff = "</th>";
                col2Attr = "<th ";
                col2Suff = "</th>";
                col3Attr = "<th ";
                col3Suff = "</th>";
            }
            // Each row has three left-aligned cells: the section name, the per-calorie value and
            // the per-litre value.
            html += ("<tr >" + col1Attr + "align=\"left\" colspan=\"1\" rowspan=\"1\" " + ">" + detali.getSectionName()
                    + col1Suff + col2Attr +  "align=\"left\" colspan=\"1\" rowspan=\"1\" "+ ">" + detali.getPerCalValue()
                    + col2Suff + col3Attr + "align=\"left\" colspan=\"1\" rowspan=\"1\" " + ">" + detali.getPerLiterValue()
                    + col3Suff + "</tr>");
        }
        html += " </table>";

        // Only the first entry's note is used, placed after the table. It is skipped for an empty
        // list or an empty note.
        if(!details.isEmpty() && !details.get(0).getNote().isEmpty()) {
            html += details.get(0).getNote();
        }

        html += " </tbody>";

        return html;
    }


    /**
     * show message dialog
     *
     * @param message the text to show
     */
    void showMessageDialog(String message) {
        AlertDialog dlg;
        dlg = new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        }).create();
        // Touching outside the dialog does not close it; it closes through OK or cancel.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        // The message view is looked up after show(). Any failure here is ignored, leaving the
        // dialog in the default font.
        try {
            TextView textView = dlg.findViewById(android.R.id.message);
            textView.setTypeface(typeface);
        } catch (Exception e) {
        }
    }

}
