/*
 * Holds one layout, image and text view as package-private fields, set and read elsewhere.
 */
package com.valnorix.androidsdk.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {

	RelativeLayout item_relativelayout;
	ImageView imageView;
	TextView textView;
}
