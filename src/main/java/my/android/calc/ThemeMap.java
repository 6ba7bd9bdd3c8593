/*
 * Maps each theme preference value to its style resource. The names ending in * are the ones the
 * settings screen and theme picker refuse with dialog 14.
 */
package my.android.calc;

import java.util.HashMap;

final class ThemeMap extends HashMap<String, Integer>{

	ThemeMap(){
		this.put("dark", R.style.MyThemes_Dark);
		this.put("light", R.style.MyThemes_Light);
		this.put("material", R.style.MyThemes_MaterialFree);
		this.put("aqua", R.style.MyThemes_Blue);
		this.put("business*", R.style.MyThemes_Business);
		this.put("icecream*", R.style.MyThemes_Icecream);
		this.put("linum*", R.style.MyThemes_Linum);
		this.put("startup*", R.style.MyThemes_Startup);
		this.put("night*", R.style.MyThemes_Night);
	}
}
