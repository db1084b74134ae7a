/*
 * Shows a tappable list of labelled rows and opens what each row points to: another activity, a
 * bundled HTML asset, inline HTML, or a URL. onCreate reads an optional title, builds the adapter
 * and its ListView in getListAdapter, then places that list and a text view below it in
 * getRelativeLayout. ItemListAdapter turns each ContentItem into an ItemView row, whose chevron
 * icon comes from a static id shared by all rows. HtmlActivity shows asset, inline or URL content
 * in a WebView after applying token replacements. For the EULA asset it adds a scroll button,
 * ignores Back, and lets page script record accept or decline in preferences and then finish.
 */
package com.torleno.commonandroid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * contentItems must be set through setItems before onCreate runs, because onCreate hands it
 * straight to the adapter; a null list shows as empty through ItemListAdapter.getCount.
 */
public class NavContentListActivity extends BaseBackMenuActivity implements AdapterView.OnItemClickListener {
	List<ContentItem> contentItems;
	ItemListAdapter itemListAdapter;
	
	ListView itemListView;
	protected AppCompatTextView bottomTextView;
	
	/**
	 * Read by every ItemView when it is constructed; onCreate resets it to the chevron drawable
	 * each time, so a value set before onCreate does not survive.
	 */
	static int moreIconId;
		
	/**
	 * Read here from the incoming intent and written by onItemClick on each intent it builds for a
	 * child activity.
	 */
	static final String TITLE = "extra.title"; 
	
	public static void setMoreIconResource(int iconResource){
		moreIconId = iconResource;
	}
	
	public void setItems(List<ContentItem> items){
		this.contentItems = items;
	}
	
	public List<ContentItem> getItems(){
		return this.contentItems;
	}

	/**
	 * getListAdapter must run before getRelativeLayout, because the layout adds itemListView,
	 * which only getListAdapter creates and gives an id.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		String logTag = getClass().getSimpleName();
		Log.i(logTag, "onCreate" );
		
		super.onCreate(savedInstanceState);
		setMoreIconResource(R.drawable.chevron_right);
		Intent intent = this.getIntent();
		this.getIntentWithExtras( intent );
		itemListAdapter = getListAdapter( contentItems ) ;
		RelativeLayout rl = this.getRelativeLayout();
        setContentView( rl );
	}
    /**
     * A null intent, missing extras or a missing title leave the activity's default title in
     * place.
     */
    private void getIntentWithExtras( Intent intent ){
    	if( intent != null ){
    		if( intent.getExtras() != null ){
    			String title = (String )intent.getExtras().get( NavContentListActivity.TITLE );
    			if( title != null ){
    				this.setTitle(title);
    			}
    		}
    	}
    }
       
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The targets are tried in a fixed order and the first non-null wins, so an item with both
		// an activity and a URL opens only the activity; an item with none of the four does
		// nothing, matching the hidden chevron in ItemView.setItem.
		ContentItem item = contentItems.get(position);
        if( item.getActivity() != null ){
        	Intent intent = new Intent( this, item.getActivity() );
        	// All current extras are forwarded first, so any inherited TITLE is then overwritten
        	// with this row's left text.
        	if(getIntent() != null &&  getIntent().getExtras() != null) {
                intent.putExtras( getIntent() );
            }

        	intent.putExtra(NavContentListActivity.TITLE, item.getLeft());
        	startActivity(intent);
        }else if( item.getHtmlAssetName() != null ){
    		this.initItemFromHtmlAssetName(item);
    	}else if( item.getHtmlContent() != null ){
    		Intent intent = new Intent( this, HtmlActivity.class );
    		
    		if(getIntent() != null &&  getIntent().getExtras() != null) {
                intent.putExtras( getIntent() );
            }
    		
    		intent.putExtra(HtmlActivity.CONTENT, item.getHtmlContent());
    		intent.putExtra(HtmlActivity.TITLE, item.getLeft());
    		startActivity(intent);
    	}else if( item.getUrl() != null ){
    		// ACTION_VIEW lets the system pick a handler; with no app able to open the URI,
    		// startActivity throws ActivityNotFoundException.
    		Uri uri = Uri.parse( item.getUrl() );
    		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
    		startActivity( intent );
        }
	}
	
	/**
	 * The current extras are forwarded and the token map is attached only when present, so
	 * HtmlActivity receives null and skips replacement for items without tokens.
	 */
	protected void initItemFromHtmlAssetName(ContentItem item) {
		Intent intent = new Intent( this, HtmlActivity.class );
		
    	if(getIntent() != null &&  getIntent().getExtras() != null) {
            intent.putExtras( getIntent() );
        }
		
		intent.putExtra(HtmlActivity.ASSET_NAME, item.getHtmlAssetName());
		intent.putExtra(HtmlActivity.TITLE, item.getLeft());
		
		if( item.getTokenReplacements() != null ){
			// The cast holds for maps built by addTokenReplacement, which creates a HashMap.
			intent.putExtra(HtmlActivity.TOKEN_REPLACEMENTS, (Serializable) item.getTokenReplacements());
		}
		
		startActivity(intent);
	}

	/**
	 * Creates a new bottomTextView on every call, so text set on an earlier one is lost after
	 * resetListAdapter rebuilds the screen.
	 */
	public RelativeLayout getRelativeLayout(){
		
		
		
		RelativeLayout.LayoutParams bottomTextLp;
        
		bottomTextView = new AppCompatTextView( this );
		RelativeLayout rl = new RelativeLayout( this );
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins here and below are raw pixels, not density-independent units.
        lp.setMargins(20, 0, 0, 0);
        rl.addView( itemListView, lp);
        
        bottomTextLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The text is placed BELOW the list using the list's id, set in getListAdapter.
        bottomTextLp.addRule(RelativeLayout.BELOW, itemListView.getId());
        bottomTextLp.setMargins(50, 50, 50, 10);
        bottomTextLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rl.addView(bottomTextView, bottomTextLp );

        return rl;
	}
	
	/**
	 * Besides returning the adapter, this replaces the itemListView field with a new ListView
	 * whose generated id the BELOW rule in getRelativeLayout depends on.
	 */
	public ItemListAdapter getListAdapter( List<ContentItem> contentList ){
		ItemListAdapter itemListAdapter = new ItemListAdapter( this, contentList );
        itemListView = new ListView( this );
        itemListView.setId( View.generateViewId() );
        itemListView.setAdapter(itemListAdapter);
        itemListView.setOnItemClickListener(this);
        
        return itemListAdapter;
	}
	
	/**
	 * The old list is cleared only when it is a different object; clearing the passed list itself
	 * would empty it before addAll copies it. The items are then copied into a fresh ArrayList so
	 * later changes to the caller's list do not reach the adapter, and a null argument makes
	 * addAll throw.
	 */
	public void resetListAdapter(List<ContentItem> contentItems){
		if(this.contentItems != null && this.contentItems != contentItems){
			this.contentItems.clear();
		}
		
		this.contentItems = new ArrayList<>();
		this.contentItems.addAll( contentItems );
		
		itemListAdapter = getListAdapter( this.contentItems );
		RelativeLayout rl = this.getRelativeLayout();
        setContentView( rl );
	}
		
	/**
	 * Passes -1 as the layout resource because getView builds each row itself and never inflates
	 * one.
	 */
	public static class ItemListAdapter extends ArrayAdapter<ContentItem>
	{
		List<ContentItem> list;
		Context context;
		
		public ItemListAdapter( Context context, List<ContentItem> items ){
			super( context, -1, items );
			this.context = context;
			this.list = items;
		}
		
		public int getCount(){
			// Guards the case where the activity had no items set and the adapter was built over
			// null.
			if( this.list == null ){
				return 0;
			}
			return super.getCount();
		}
		
		public View getView(int position, View view, ViewGroup parent) {
			ItemView itemView;
			ContentItem item =  this.getItem( position );
			// Recycles the old row only when it is an ItemView; any other view is discarded and a
			// new row built.
			if( view != null && view instanceof ItemView ){
				itemView = (ItemView ) view;
			}else{
				itemView = new ItemView( context );
			}
			
			itemView.setItem( item );
			return itemView;
		}
	}
	
	/**
	 * One row: left label, optional single-line right label, and a fixed-size icon shown only when
	 * the row has a target.
	 */
	public static class ItemView extends RelativeLayout{
		ContentItem item;
		AppCompatTextView leftText;
		AppCompatTextView rightText;
		ImageView moreView;
		
		public ItemView(Context context) {	
			super( context );
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			leftText = new AppCompatTextView( context );
			leftText.setTextSize( 20 );
			lp.setMargins(0, 10, 0, 10);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);			
			this.addView(leftText, lp );
			
			
			rightText = new AppCompatTextView( context );
			rightText.setTextSize( 20 );
			rightText.setLines( 1 );
			rightText.setEllipsize(TextUtils.TruncateAt.END);
			RelativeLayout.LayoutParams rightTextLp = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			// The 280 px left margin keeps the right label clear of the left one; with one line
			// and end ellipsis, long text is cut off with dots.
			rightTextLp.setMargins(280, 10, 0, 10);
			rightTextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			this.addView(rightText, rightTextLp );
			
            DeviceUtil deviceUtil = new DeviceUtil();
            // The icon is a 24 dp square converted to pixels for this device's density.
            int maxWidth = (int) deviceUtil.convertDeviceIndependentToPhysical(context, 24f);
            moreView = new ImageView( context );
            // Taken from the static field at construction time, so rows already built keep their
            // icon if the id later changes.
            moreView.setImageResource( NavContentListActivity.moreIconId );
			RelativeLayout.LayoutParams moreLp = new RelativeLayout.LayoutParams(  maxWidth, maxWidth );
			moreLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			moreLp.addRule(RelativeLayout.CENTER_VERTICAL);
			this.addView( moreView, moreLp );
			
		}
		
		/**
		 * Rows are reused by the adapter, so every field is reset here, including hiding the right
		 * label when the item has none.
		 */
		public void setItem( ContentItem item ){
			this.item = item;
			
			this.leftText.setText( item.getLeft() );
			if( item.getRight() != null ){
				rightText.setVisibility( View.VISIBLE );
				this.rightText.setText( item.getRight() );
			}else{
				rightText.setVisibility( View.GONE );
			}
			
			// Mirrors the four checks in onItemClick, so the icon appears exactly when a tap will
			// open something.
			if( item.getActivity() != null || 
					item.getHtmlAssetName() != null || 
					item.getHtmlContent() != null || 
					item.getUrl() != null
					){
				moreView.setVisibility( View.VISIBLE );
			}else{
				moreView.setVisibility( View.GONE );
			}
		}
		
	}
	
	/**
	 * Plain holder for one row; any of the four targets may be null, and onItemClick picks the
	 * first non-null in its own order.
	 */
	public static class ContentItem{
		Class activityClass;
		String leftSideValue;
		String rightSideValue;
		String htmlAssetName;
		String htmlContent;
		String urlValue;
		
		Map<String, String> tokenReplacements;
		
		public ContentItem( String left, String right, Class activityClass, String htmlAssetName, String htmlContent, String url ){
			setLeft( left );
			setRight( right );		
			setActivity( activityClass );
			setHtmlAssetName( htmlAssetName );
			setHtmlContent( htmlContent );
			setUrl( url );
		}
		
		/**
		 * The map is created on first use; adding the same search string again replaces its
		 * earlier replacement.
		 */
		public void addTokenReplacement(String out, String in){
			if( tokenReplacements == null ){
				tokenReplacements = new HashMap<>();
			}
			tokenReplacements.put(out, in); //out is search string, in is replacement
		}
		
		public Map<String, String> getTokenReplacements(){
			return tokenReplacements;
		}
		
		public void setLeft( String left ){
			this.leftSideValue = left;
		}
		
		public String getLeft(){
			return this.leftSideValue;
		}
		
		public void setRight(String right){
			this.rightSideValue = right;
		}
		
		public String getRight(){
			return this.rightSideValue;
		}
		
		public void setActivity( Class activity ){
			this.activityClass = activity;
		}
		
		public Class getActivity(){
			return this.activityClass;
		}
		
		public void setHtmlAssetName( String htmlAssetName ){
			this.htmlAssetName = htmlAssetName;
		}
		
		public String getHtmlAssetName(){
			return htmlAssetName;
		}
		
		public void setHtmlContent(String html){
			this.htmlContent = html;
		}
		
		public String getHtmlContent(){
			return htmlContent;
		}
		
		public void setUrl(String url){
			this.urlValue = url;
		}
		
		public String getUrl(){
			return this.urlValue;
		}
	}
	
	/**
	 * Content comes from the intent: an asset name wins over CONTENT, and a URL wins over both
	 * when the WebView is filled.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static class HtmlActivity extends BaseBackMenuActivity {
		public static final String CONTENT = "content";
		public static final String TITLE = "title";
		public static final String URL = "url";
		public static final String TOKEN_REPLACEMENTS = "tokenMap";
		
		public static final String ASSET_NAME = "asset";
		
		private WebView webView;
		
		private String assetName;
		
		private static final int VIEW_ID_SCROLL_TO_BOTTOM = 111;
		private ImageButton scrollToBottomButton;
		
		private static final String EULA_DISCLAIMER = "Eula_Disclaimer.htm";

		protected void onCreate(Bundle savedInstanceState) {
			String logTag = getClass().getSimpleName();
			Log.i(logTag, "onCreate" );
			
			super.onCreate(savedInstanceState);
			Intent intent = this.getIntent();
			
			// getExtras is used without a null check; intents built by onItemClick and
			// initItemFromHtmlAssetName always carry TITLE, so extras exist when started from the
			// list.
			assetName = (String )intent.getExtras().get( ASSET_NAME );
			String content = (String )intent.getExtras().get( CONTENT);
			String title = (String )intent.getExtras().get( TITLE );
			String url = (String )intent.getExtras().get( URL );
	
			@SuppressWarnings("unchecked")
			Map<String, String> tokenMap = (Map<String, String>) intent.getExtras().get( TOKEN_REPLACEMENTS );
			
			if( title != null ){
				this.setTitle(title);
			}
	
			FrameLayout fl = new FrameLayout( this ); 
			FrameLayout.LayoutParams webviewLayoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			webviewLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			
			// When an asset is named, any CONTENT extra is discarded in favour of the asset's text
			// after token replacement.
			if(assetName != null){
				content = getContent( assetName );
				content = updateContent( content, tokenMap);
			}
			
			webView = this.getWebView( url, content );
			webView.getSettings().setJavaScriptEnabled(true);
			// Page script reaches WebAppInterface as window.android, for example
			// android.acceptAgreement('x').
			webView.addJavascriptInterface(new WebAppInterface(this), "android");
			
			fl.addView( webView, webviewLayoutParams );
			fl.setBackgroundColor( Color.argb( 255, 255, 255, 255 ) );
			
			// The name match ignores case, so "eula_disclaimer.HTM" also gets the button and the
			// Back block.
			if(assetName != null && assetName.equalsIgnoreCase(EULA_DISCLAIMER)) {
				
				//Add button for webview for EULA Activity that
				//allows user to scroll to bottom of page with one tap
				scrollToBottomButton = new ImageButton(this);
				scrollToBottomButton.setId(VIEW_ID_SCROLL_TO_BOTTOM);
				scrollToBottomButton.setImageResource(R.drawable.scroll_to_down);
				scrollToBottomButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
				scrollToBottomButton.setPadding(0,0,0,0);
				scrollToBottomButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passing true makes pageDown jump straight to the end of the page instead
						// of one page.
						webView.pageDown(true);
					}
				});
				scrollToBottomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				scrollToBottomButton.setContentDescription("scrollToBottomButton");
				
				// An 80 by 80 pixel button in the bottom-right corner, lifted 50 px above the
				// edge.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(80, 80);
				lp.setMargins(0, 0, 10, 50);
				lp.gravity = Gravity.BOTTOM | Gravity.END;
				fl.addView(scrollToBottomButton, lp);
			}
	        setContentView( fl );
		}
		
		/**
		 * loadData without base64 expects percent-encoded text, but URLEncoder writes spaces as
		 * "+", so they are turned back into spaces: "a b<" becomes "a+b%3C" and then "a b%3C". If
		 * UTF-8 encoding is unsupported, the raw content is loaded instead.
		 */
		protected WebView getWebView(String url, String content) {
			WebView webView = new WebView( this );
				try {
					if(url != null){
						webView.loadUrl( url );
					}else{
						webView.loadData( URLEncoder.encode(content, "utf-8").replaceAll("\\+", " "), 
								"text/html", "utf-8" );
					}
				} catch (UnsupportedEncodingException e) {
					webView.loadData( content, "text/html", "utf-8" );
				}
			return webView;
		}
		
		/**
		 * A null map returns the content unchanged; otherwise each key is replaced everywhere, so
		 * {"%APP%": "Demo"} turns "Hi %APP%" into "Hi Demo".
		 */
		String updateContent(String content, Map<String, String> tokenMap){
			if(tokenMap == null){
				return content;
			}
			
			for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
				// Each token and its replacement are taken literally. The order of replacements
				// follows HashMap iteration and is unspecified.
				content = content.replace( entry.getKey(), entry.getValue());
			}
			
			return content;
		}
		
		/**
		 * Copies the whole asset into memory through StreamToFileWriter and decodes it as UTF-8.
		 * On failure the exception message is returned as the content, so the page shows that text
		 * instead.
		 */
		String getContent(String assetName) {
			try {
				StreamToFileWriter writer = new StreamToFileWriter();
				InputStream in = getAssets().open(assetName);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				writer.write(in, bos);
				
				return bos.toString( "utf-8" );
			} catch (UnsupportedEncodingException e) {
				return e.getMessage();
			} catch (IOException e) {
				return e.getMessage();
			}
		}
		/**
		 * Stored when the page reports acceptance.
		 */
		private void markAskedAboutEula(){
			PrefUtil.setValue(this, "eula_show_needed_key", true);
		}
		
		/**
		 * Stored when the page reports refusal.
		 */
		private void markDeclinedEula(){
			PrefUtil.setValue(this, "eula_decline_key", true);
		}
		
		public void onBackPressed() {
			// Back works for every page except the EULA asset, which can only be left through
			// acceptAgreement or declineAgreement.
			if(	(assetName == null) ||
				(assetName != null && !assetName.equalsIgnoreCase(EULA_DISCLAIMER))){
					super.onBackPressed();
				}
		}
	
		/**
		 * <p>This class utilizes the webviews Javascript interface to pass data back to the Java application and terminate the activity.</p>
		 * 
		 * <p>See: {@link android.webkit.WebView#addJavascriptInterface(Object, String)}</p>
		 */
		private class WebAppInterface
		{
		    /**
		     * Holds the owning HtmlActivity, cast to Activity so the page can close it.
		     */
		    private Context mContext;

		    /**
		     * Instantiate the interface and set the context
		     */
		    public WebAppInterface(Context c) {
		        mContext = c;
		    }

		    /**
		     * Records that the agreement was accepted and closes the activity.
		     */
		    @JavascriptInterface
		    public void acceptAgreement(String toast) {
		    	// Writes the preference flag before closing, so the flag is stored even though the
		    	// screen goes away.
		    	markAskedAboutEula();
		    	((Activity)mContext).finish();
		    } 
		    @JavascriptInterface
		    public void declineAgreement(String toast) {
		    	// Same order as acceptAgreement, but records the decline flag instead.
		    	markDeclinedEula();
		    	((Activity)mContext).finish();
		    }
		}
	}
}
