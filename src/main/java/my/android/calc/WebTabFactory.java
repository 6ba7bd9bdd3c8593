/*
 * Creates web-view tab content for the info screen. It loads help.html for tab kind 0 and faq.html
 * for any other kind, both through InfoActivity.buildHelpUrl. Each call makes a fresh WebView with
 * the given background color and a vertical fading edge.
 */
package my.android.calc;

import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

final class WebTabFactory implements TabHost.TabContentFactory {

	final InfoActivity activity;
	final int background;
	public final int tabKind;

	@Override
	public final View createTabContent(String id) {
		switch(this.tabKind){
			case 0:
				WebView viewHelp = new WebView(this.activity);
				
				viewHelp.loadUrl(InfoActivity.buildHelpUrl("help.html"));
		
				viewHelp.setBackgroundColor(this.background);
				viewHelp.setVerticalFadingEdgeEnabled(true);
				return viewHelp;
			default:
				WebView viewFAQ = new WebView(this.activity);
				viewFAQ.loadUrl(InfoActivity.buildHelpUrl("faq.html"));
		
				viewFAQ.setBackgroundColor(this.background);
				viewFAQ.setVerticalFadingEdgeEnabled(true);
				
				// JavaScript is turned on only for the FAQ page; the help view keeps WebView's
				// default setting.
				viewFAQ.getSettings().setJavaScriptEnabled(true);
				return viewFAQ;
		}
	}

	public WebTabFactory(InfoActivity activity, int background, int tabKind) {
		this.tabKind = tabKind;
		this.activity = activity;
		this.background = background;
	}
}
