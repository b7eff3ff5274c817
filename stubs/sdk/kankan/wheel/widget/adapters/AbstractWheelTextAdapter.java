// Stand-in for the android-wheel library (the app's modified copy): text adapter whose rows show the current item in one colour and the others in another.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	/** No layout / no text view id. */
	protected static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	private int textColor = 0xFF585858;
	private int unSelectTextColor = 0xFF585858;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** Colour of the current row. */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/** Colour of the other rows. */
	public void setUnSelectTextColor(int unSelectTextColor) {
		this.unSelectTextColor = unSelectTextColor;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * The row view for index: the item layout (a plain TextView without one), its text view filled
	 * with getItemText(index), coloured by whether index is currentIndex.
	 */
	public View getItem(int index, View convertView, ViewGroup parent, int currentIndex) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = itemResourceId == NO_RESOURCE ? new TextView(context)
					: inflater.inflate(itemResourceId, parent, false);
		}
		TextView textView = null;
		if (itemTextResourceId == NO_RESOURCE && convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else if (itemTextResourceId != NO_RESOURCE) {
			textView = (TextView) convertView.findViewById(itemTextResourceId);
		}
		// Only the text and its colour are set here, while the library's own text-view rows are
		// also centred, given a text size and kept to one line.
		if (textView != null) {
			CharSequence text = getItemText(index);
			textView.setText(text == null ? "" : text);
			textView.setTextColor(index == currentIndex ? textColor : unSelectTextColor);
		}
		return convertView;
	}
}
