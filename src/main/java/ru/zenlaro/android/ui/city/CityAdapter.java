package ru.zenlaro.android.ui.city;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.ui.customview.IconWithTextView;

public abstract class CityAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * A null or empty section counts as zero rows.
	 */
	private ArrayList<TreeSet<CityInfoResponse>> mInfo = null;

	/**
	 * -1 means not yet computed. The value is cached, so changes to mInfo show only after
	 * notifyDataSetChanged or notifyDataSetInvalidated.
	 */
	private int mCount = -1;

	private static final int SECTION_HEADER_VIEW_TYPE_COUNT = 1;

	private static final int ROW_VIEW_TYPE_COUNT = 1;

	private static final int SECTION_HEADER_ITEM_VIEW_TYPE = 0;

	private static final int ROW_ITEM_VIEW_TYPE = 0;

	private static final int MOSCOW_POSITION = 0;
	private static final int PETERSBURG_POSITION = 1;

	private static final int MOSCOW_SECTION = 0;
	private static final int PETERSBURG_SECTION = 1;

	private Context mContext;

	private int mCurrentCityPos;

	public CityAdapter(Context context, ArrayList<TreeSet<CityInfoResponse>> objects,
					   int currentCityPos, boolean changeCity) {
		mInflater = LayoutInflater.from(context);
		mInfo = objects;
        mCurrentCityPos = currentCityPos;
		mContext = context;
	}

	/**
	 * Sections 0 and 1 lose their header only while both pinned cities are present. If either is
	 * missing, every section, including 0 and 1, gets a header.
	 */
	public boolean hasSectionHeaderView(int section) {
		return (isMoscowEnable() && isSPbEnable() && (section == MOSCOW_SECTION || section == PETERSBURG_SECTION))
				? false
				: true;
	}

	private boolean isMoscowEnable() {
		// mInfo must have at least one element. A non-null section 0 must not be empty, because
		// TreeSet.first() throws on an empty set.
		TreeSet<CityInfoResponse> section = mInfo.get(MOSCOW_SECTION);
		boolean isOnline = false;
		if (section != null) {
			CityInfoResponse city = section.first();
			isOnline = city.isMoscow();
		}
		return isOnline;
	}

	private boolean isSPbEnable() {
		// Same rule for section 1: mInfo needs at least two elements.
		TreeSet<CityInfoResponse> section = mInfo.get(PETERSBURG_SECTION);
		boolean isOnline = false;
		if (section != null) {
			CityInfoResponse city = section.first();
			isOnline = city.isSPb();
		}
		return isOnline;
	}

	public CityInfoResponse getSectionHeaderItem(int section) {
		return null;
	}

	/**
	 * Returns the element at zero-based row: next() is called row+1 times. An empty set gives
	 * null, a negative row gives the first element, and a row at or past the size throws
	 * NoSuchElementException.
	 */
	private CityInfoResponse getTreeSetNodeIndex(TreeSet<CityInfoResponse> treeSet, int row) {
		Iterator<CityInfoResponse> it = treeSet.iterator();
		CityInfoResponse current = null;
		if (!treeSet.isEmpty()) {
			current = treeSet.first();
		}
		while (row >= 0 && current != null) {
			current = (CityInfoResponse)it.next();
			row--;
		}
		return current;
	}

	/**
	 * Returns the overall number of items in the list (section headers + rows).
	 * 
	 * @return total number of items
	 */
	@Override
	public final int getCount() {
		if (mCount < 0) {
			mCount = numberOfCellsBeforeSection(numberOfSections());
		}
		return mCount;
	}

	/**
	 * Return the object of the subitem at the specified position in the section.
	 * 
	 * @param position
	 *            position of subitem within entire listview. Does include section headers.
	 */
	@Override
	public CityInfoResponse getItem(int position) {
		int section = getSection(position);
		if (isSectionHeader(position)) {
			return hasSectionHeaderView(section) ? getSectionHeaderItem(section) : null;
		}
		int row = getRowInSection(position);
		return getRowItem(section, row);
	}


	/**
	 * Returns the {@link android.view.View} that displays the given subitem that corresponds to the passed section-relative
	 * position.
	 * <p>
	 * <b>Note:</b> the {@link android.view.View} returned by this method must <b>not</b> be a section header. Use {@link #getSectionHeaderView(int, View, ViewGroup)} instead for reusing and
	 * returning the section header {@link android.view.View}.
	 *
	 * @param position absolute position of item when not separating items into sections. If {@link #hasSectionHeaderView(int)} returns <code>true</code> for the
	 *            corresponding section, then calling this method will return a
	 *            section header view.
	 * @param convertView old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		int section = getSection(position);
		if (isSectionHeader(position)) {
			v = hasSectionHeaderView(section) ? getSectionHeaderView(section, convertView, parent) : null;
		} else {
			int row = getRowInSection(position);
			v = getRowView(position, section, row, convertView, parent);
		}
		return v;
	}

	/**
	 * Return the {@link android.view.View} that should display the section header.
	 * 
	 * @param section
	 *            the section
	 */
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mContext.getResources().getLayout(R.layout.dialog_city_list_header), null);
		}

		if (mInfo.get(section) != null && !mInfo.get(section).isEmpty()) {
			AppCompatTextView tv = (AppCompatTextView) view.findViewById(R.id.city_list_header);
			// The header is the first character of the alphabetically first name in the section.
			// An empty name throws StringIndexOutOfBoundsException.
			String name = String.valueOf(mInfo.get(section).first().getName().charAt(0));
			tv.setText(name);
		} else {
			view = null;
		}

		return view;
	}

	/**
	 * Return the {@link android.view.View} that should display the given subitem at that postion.
	 * 
	 * @param position
	 *            The absolute position of the subitem when not taking into account sections. If {@link #hasSectionHeaderView(int)} return <code>true</code> for the
	 *            corresponding sections, then calling this method will never return a section header view.
	 * @param section
	 *            The section the subitem belongs to.
	 * @param row
	 *            The position of the subitem within its section. The first subitem within each section starts at 0. Does not include section header views
	 */
	public View getRowView(int position, int section, int row, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = mInflater.inflate(R.layout.dialog_city_list_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.mCityItem = (IconWithTextView) view.findViewById(R.id.city_item);
			viewHolder.mDivider = view.findViewById(R.id.city_list_divider);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if (mInfo.get(section) != null && !mInfo.get(section).isEmpty()) {
			viewHolder.mCityItem.setTitleText((getTreeSetNodeIndex(mInfo.get(section), row).getName()));
			// mCurrentCityPos counts rows without headers, so headers up to this row's section are
			// added. With both pinned cities, sections 0 and 1 have no header; section s adds s-1.
			// Example: index 2 in section 2 (header at 2) gives position 3. Without pins, every
			// section has a header and section s adds s+1.
			int currentPos = mCurrentCityPos;
			if(isMoscowEnable() && isSPbEnable()) {
				if(position != MOSCOW_POSITION && position != PETERSBURG_POSITION) {
					currentPos += (section - 1);
				}
			} else {
				currentPos += (section + 1);
			}
			// Views are recycled, so colour and icon are reset on every bind.
			viewHolder.mCityItem.setTextColor(mContext.getResources()
					.getColorStateList(R.color.city_list_item_title));
			if (position == currentPos) {
				viewHolder.mCityItem.setIconVisibility(View.VISIBLE);
				viewHolder.mCityItem.setTextColor(mContext.getResources()
						.getColorStateList(R.color.city_list_dialog_title));
				viewHolder.mCityItem.setTextStyle(null, Typeface.BOLD);
				viewHolder.mCityItem.setIconPosition(IconWithTextView.IconPosition.RIGHT_EDGE);
			} else {
				viewHolder.mCityItem.setIconVisibility(View.INVISIBLE);
				viewHolder.mCityItem.setTextStyle(null, Typeface.NORMAL);
			}

			// The divider is hidden on the first cell and on a row directly below a header.
			if (position != 0 && !isSectionHeader(position - 1)) {
				viewHolder.mDivider.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mDivider.setVisibility(View.INVISIBLE);
			}

			CityInfoResponse city = getTreeSetNodeIndex(mInfo.get(section), row);
			// Pinned rows are always bold. Because this runs after the current-city styling, for
			// the original brand type it resets every other row to normal, including the current
			// city.
			if((city.isMoscow() && position == MOSCOW_POSITION) ||
					(city.isSPb() && position == PETERSBURG_POSITION)) {
				viewHolder.mCityItem.setTextStyle(null, Typeface.BOLD);
			} else if (Config.getBrandType() == mContext.getResources().getInteger(R.integer.brand_type_original)) {
				viewHolder.mCityItem.setTextStyle(null, Typeface.NORMAL);
			}

			// Each bind installs a new listener bound to the current position.
			view.setOnClickListener(new OnItemClickListener(position));

		} else {
			view = null;
		}

		return view;
	}

	protected abstract void onItemClick(CityInfoResponse city);

	private class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		public OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View view) {
			onItemClick(getItem(mPosition));
			int selectedCityId = getItem(mPosition).getId();
			Utils.changeCitySubscription(mContext, selectedCityId);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps the absolute position of a subitem to its internal section.
	 * 
	 * @param position Absolute position in list.
	 * @return the section the given position belongs to
	 */
	protected int getSection(int position) {
		int cellCounter = 0;
		int size = numberOfSections();

		int i = 0;
		// Counts cells section by section until the running total passes position. Example: cell
		// counts [1,1,3] and position 2 give totals 1, 2, 5, so section 2. Position must be below
		// getCount(); otherwise the loop reads section size, which is out of range.
		while (cellCounter <= position && i <= size) {
			cellCounter += numberOfCellsInSection(i);
			i++;
		}
		return i - 1;
	}

	/**
	 * Maps the absolute position of a subitem to it's row in its section.
	 * 
	 * @param position Absolute position in list.
	 * @return row in the item's section that the given position maps to (not including section header)
	 */
	protected int getRowInSection(int position) {
		int section = getSection(position);
		// Subtracting the header makes the first row 0 and a header -1.
		int row = position - numberOfCellsBeforeSection(section);
		if (hasSectionHeaderView(section)) {
			row--;
		}
		return row;
	}

	/**
	 * Test if the item at {@code position} is a section header.
	 * 
	 * @param position position in list
	 * @return true, if position corresponds to a section header, false otherwise
	 */
	protected boolean isSectionHeader(int position) {
		int section = getSection(position);
		return hasSectionHeaderView(section) ? numberOfCellsBeforeSection(section) == position : false;
	}

	/**
	 * Calculates the number of items in the list before section {@code section}.
	 * 
	 * @param section section
	 * @return number of items (rows AND section headers) that are in sections before section {@code section}
	 */
	protected int numberOfCellsBeforeSection(int section) {
		int count = 0;
		// Clamping lets numberOfSections() as the argument return the total count.
		for (int i = 0; i < Math.min(numberOfSections(), section); i++) {
			count += numberOfCellsInSection(i);
		}
		return count;
	}

	/**
	 * Returns the number of items in section {@code section} (INCLUDING section headers!).
	 * 
	 * @param section section
	 * @return number of items (rows AND section headers) is section {@code section}.
	 */
	private int numberOfCellsInSection(int section) {
		return hasSectionHeaderView(section) && numberOfRows(section) > 0 ? numberOfRows(section) + 1 : numberOfRows(section);
	}

	/**
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		mCount = numberOfCellsBeforeSection(numberOfSections());
		super.notifyDataSetChanged();
	}

	/**
	 * @see android.widget.BaseAdapter#notifyDataSetInvalidated()
	 */
	@Override
	public void notifyDataSetInvalidated() {
		mCount = numberOfCellsBeforeSection(numberOfSections());
		super.notifyDataSetInvalidated();
	}

	@Override
	public final int getItemViewType(int position) {
		// Headers report type 1 and rows type 0; both stay below getViewTypeCount() of 2.
		return isSectionHeader(position) ? ROW_VIEW_TYPE_COUNT + SECTION_HEADER_ITEM_VIEW_TYPE : ROW_ITEM_VIEW_TYPE;
	}

	public CityInfoResponse getRowItem(int section, int row) {
		return mInfo.get(section) != null && !mInfo.get(section).isEmpty()
				? getTreeSetNodeIndex(mInfo.get(section), row)
				: null;
	}

	@Override
	public final int getViewTypeCount() {
		return SECTION_HEADER_VIEW_TYPE_COUNT + ROW_VIEW_TYPE_COUNT;
	}

	/**
	 * Returns the number of sections.
	 * 
	 * @return number of sections
	 */
	public int numberOfSections() {
		return mInfo.size();
	}

	/**
	 * Returns the number of rows in section {@code section}.
	 * 
	 * @param section section
	 * @return number of rows in section {@code section} (NOT including section header).
	 */
	public int numberOfRows(int section) {
		// Pinned sections are counted as exactly one row, whatever their set holds.
		return (isMoscowEnable() && isSPbEnable() && (section == MOSCOW_SECTION || section == PETERSBURG_SECTION))
				? 1
				: mInfo.get(section) != null && !mInfo.get(section).isEmpty() ? mInfo.get(section).size() : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// With the default disableHeaders() of true, headers also reach isRowEnabled, with row -1.
		return (!disableHeaders() && isSectionHeader(position)) ? false : isRowEnabled(getSection(position), getRowInSection(position));
	}

	/**
	 * Can be overridden by subclasses; section headers count as disabled in {@link #isEnabled(int)} when this returns {@code false}.
	 * 
	 * @return {@code true} by default
	 */
	public boolean disableHeaders() {
		return true;
	}

	public boolean isRowEnabled(int section, int row) {
		return true;
	}

	private static class ViewHolder {
		private IconWithTextView mCityItem;
		private View mDivider;
	}
}
