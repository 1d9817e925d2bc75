package br.com.jalbetro.onmobile.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment showing an ExpandableListView with id {@code android.R.id.list} from the layout given
 * by onCreateView, and the view with id {@code android.R.id.empty}, if any, when the list is empty.
 */
public class BaseListFragment extends Fragment {

	private ExpandableListAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindAdapter();
	}

	public void setListAdapter(ExpandableListAdapter adapter) {
		this.adapter = adapter;
		bindAdapter();
	}

	public ExpandableListView getExpandableListView() {
		View root = getView();
		return root == null ? null : (ExpandableListView) root.findViewById(android.R.id.list);
	}

	private void bindAdapter() {
		ExpandableListView list = getExpandableListView();
		if (list == null) return;
		View empty = getView().findViewById(android.R.id.empty);
		if (empty != null) {
			list.setEmptyView(empty);
		}
		list.setAdapter(adapter);
	}
}
