/*
 * Contract for entries that report an integer view type and build a View.
 */
package ru.zenlaro.android.ui.authorization;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {

	public int getViewType();
	public View getView(LayoutInflater inflater, View convertView);
}
