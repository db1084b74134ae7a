/*
 * Shows one drug monograph: HTML passed in the intent is loaded into a WebView beneath a one-line
 * title bar, and after the page finishes loading the view scrolls once to the requested section.
 * Tapping the title opens a dialog that shows the full, untruncated title in the app font.
 */
package com.torleno.neofax;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.torleno.neofax.db.DrugSummaryInfo;

public class MonographActivity extends NeoFaxBaseActivityWithHelp  {
    WebView monographView;
    static final String DRUG_INFO = "extra.drug.info";
    static final String DRUG_MONOGRAPH = "extra.drug.monograph";
    static final String SECTION = "extra.drug.section";
    /**
     * Element id to scroll to; emptied after the first scroll so that later page-finished events
     * do not scroll again.
     */
    String select_section = "";
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // All three extras are read without checks, so the starting intent must carry the drug
        // info, the monograph HTML and a section value.
        DrugSummaryInfo drugInfo = (DrugSummaryInfo) intent.getExtras().get(DRUG_INFO);
        String monographHtml = (String) intent.getExtras().get(DRUG_MONOGRAPH);
        select_section = (String) intent.getExtras().get(SECTION);
        RelativeLayout monographLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        monographLayout.setBackgroundColor(Color.LTGRAY);
        // 106 is the title view id; the web view is placed below it
        AppCompatTextView textView = createTitleView(drugInfo.getDocumentFormattedName(), 106, Color.GRAY);
        textLayoutParams
                .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textLayoutParams
                .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        monographLayout.addView(textView, textLayoutParams);
        RelativeLayout.LayoutParams monographViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        monographView = new WebView(this);

        monographView.getSettings().setBuiltInZoomControls(true);
        monographView.getSettings().setSaveFormData(false);
        monographView.getSettings().setJavaScriptEnabled(true);
        monographView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        monographView.getSettings().setDomStorageEnabled(true);
        // Loaded before the page and used later for the message text of the title dialog.
        typeface =  ResourcesCompat.getFont(this, R.font.app_font);

        refreshWebView(monographHtml);
        // Each finished page load hands off to loadPage, which performs the pending section
        // scroll.
        monographView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadPage(view, url);
            }
        });
        monographViewParams.addRule(RelativeLayout.BELOW, 106);
        monographLayout.addView(monographView,monographViewParams);
        monographLayout.setBackgroundColor(Color.argb(255,255,255,255));
        // The activity title shows the generic name, while the title bar shows the formatted
        // document name.
        setTitle(drugInfo.getGenericName());
        setContentView(monographLayout);
    }

    /**
     * Single-line with an end ellipsis, so long names are cut off; the click listener shows the
     * whole title in a dialog.
     */
    private AppCompatTextView createTitleView(final String  title, int id, int  color)
    {
        AppCompatTextView textView = new AppCompatTextView(this);
        textView.setId(id);
        textView.setText(title);
        textView.setTextSize(19);
        textView.setBackgroundColor(color);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(20,0,0,0);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog(title);
            }
        });


        return textView;
    }

    private void showMessageDialog(final String title) {
        AlertDialog dlg = (new AlertDialog.Builder(this)).setMessage(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                }).create();
        // Touches outside the dialog do not close it; only OK or the back key cancels it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        // The message view exists only after show(), so the typeface is applied here rather than
        // on the builder.
        try {
            TextView messageView = dlg.findViewById(android.R.id.message);
            messageView.setTypeface(typeface);
        }catch (Exception ex)
        {

        }

    }

    private void  loadPage(WebView webView, String url){


        // scroll to the requested section once, after the first page load
        if(!"".equals(select_section)) {
            // Runs a javascript: URL in the loaded page that scrolls the element with that id to
            // the top of the view.
            String section = "javascript: document.getElementById('"+select_section+"').scrollIntoView(true)";
            select_section = "";
            webView.loadUrl(section);
        }
    }

    private  void refreshWebView(String html)
    {

        // The asset base URL lets relative links in the HTML resolve to files under the app's
        // assets folder.
        monographView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

}
