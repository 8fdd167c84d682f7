package cn.norvevik.qianlong.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * ArrayAdapter base of the app's lists. Subclasses build their rows in getView.
 */
public class BaseListAdapter<T> extends ArrayAdapter<T> {

	public BaseListAdapter(Context context) {
		super(context, 0);
	}

	public BaseListAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * The adapter works on the given list itself, not a copy.
	 */
	public BaseListAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	/**
	 * Adds each item through add, so subclasses overriding add see every item.
	 */
	public void addAll(List<T> items) {
		for (T item : items) {
			add(item);
		}
	}
}
