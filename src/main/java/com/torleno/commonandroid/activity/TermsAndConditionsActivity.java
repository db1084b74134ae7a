/*
 * Displays terms and conditions in a WebView and keeps the user's answer in preferences flags. The
 * page comes from a URL if one is given, otherwise from HTML text, which is either a bundled asset
 * with tokens replaced or content passed in. Agree sets the show-needed flag to true. Disagree
 * sets a decline flag and asks for confirmation: confirming sets the show-needed flag to false,
 * while Continue leaves the page open.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Shows the terms page that the caller names and records the user's choice in preferences. The
 * result is RESULT_OK on agree and RESULT_CANCELED on a confirmed disagree.
 */
public class TermsAndConditionsActivity
    extends Activity
{
    Button agreeBtn;
    Button disagreeBtn;
    WebView webviewEula;
    private String assetName;
    /**
     * Extra keys the launcher must use. The asset, content and URL extras decide what the page
     * shows.
     */
    public static final String
            TITLE = "title",
            CONTENT = "content",
            URL = "url",
            ASSET_NAME = "asset",
            TOKEN_REPLACEMENTS = "tokenMap";
    Typeface typeface;


    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eula_display_screen);
        webviewEula = findViewById(R.id.webview_eula);
        agreeBtn = findViewById(R.id.btn_agree);
        disagreeBtn = findViewById(R.id.btn_disagree);

        typeface= ResourcesCompat.getFont(this, R.font.app_font);

        Intent i = getIntent();

        // getExtras must not be null; a missing extra reads as null.
        assetName = (String) i.getExtras().get(ASSET_NAME);
        String content = (String) i.getExtras().get(CONTENT);
        String title = (String) i.getExtras().get(TITLE);
        String url = (String) i.getExtras().get(URL);
        @SuppressWarnings("unchecked")

        Map<String, String> tokenMap = (Map<String, String>) i.getExtras().get(TOKEN_REPLACEMENTS);


        setTitle(getString(R.string.terms_conditions));

        // The asset's text, with each token replaced, takes the place of any content; a URL is
        // loaded before either.
        if (assetName != null)
        {
            content = getContent(assetName);
            if (tokenMap != null)
            {
                // Each key is replaced literally wherever it appears in the asset text, e.g.
                // {"%NAME%" → "App"} turns "Hi %NAME%" into "Hi App".
                for (Map.Entry<String, String> entry : tokenMap.entrySet())
                {
                    content = content.replace(entry.getKey(), entry.getValue());
                }
            }
        }

        // Enabled before either load, so scripts run in URL and HTML pages alike.
        webviewEula.getSettings().setJavaScriptEnabled(true);
        if (url != null)
        {
            webviewEula.loadUrl(url);
        }
        else
        {
            // The asset-folder base URL lets relative links and images in the HTML resolve against
            // bundled assets.
            webviewEula.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        }

        agreeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Agree sets this flag to true, and confirming a disagree sets it to false.
                PrefUtil.setValue(TermsAndConditionsActivity.this, "eula_show_needed_key", true);

                setResult(RESULT_OK);
                finish();
            }
        });

        disagreeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The decline flag is written on the first tap, before confirmation, and stays set
                // even if the user then picks Continue.
                markDeclinedEula();
                showEulaDialog();
            }
        });
    }
    /**
     * On a read failure the exception message is returned and shown as the page text.
     */
    String getContent(String assetName)
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole asset stream into memory, then decodes it as UTF-8.
            new StreamToFileWriter().write(getAssets().open(assetName), out);
            return out.toString("utf-8");
        }
        catch (IOException e)
        {
            return e.getMessage();
        }
    }
    public void markDeclinedEula()
    {
        PrefUtil.setValue(this, "eula_decline_key", true);

    }
    /**
     * Back and outside touches cannot close this dialog; only its two buttons do.
     */
    public void showEulaDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(TermsAndConditionsActivity.this)
                .setTitle("Are you sure?")
                .setMessage("The use of this app requires agreement to the Terms and Conditions")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        PrefUtil.setValue(TermsAndConditionsActivity.this, "eula_show_needed_key", false);
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
        try
        {
            // The message view exists only after show(); any error while setting the font is
            // ignored.
            TextView messageTextView = alertDialog.findViewById(android.R.id.message);
            messageTextView.setTypeface(typeface);
        }
        catch(Exception e){}
    }


}
