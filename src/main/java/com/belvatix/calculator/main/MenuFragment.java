/*
 * Shows the side menu with a reorderable list of saved rolls and, in layouts that include it, a
 * list of recent formulas, both backed directly by the lists in Master rather than by copies. The
 * adapters read counts and items from Master on each call, so refreshSaved and refreshRecent only
 * need to notify them after Master's lists change. Tapping an item hands its formula to
 * MainActivity.roll. In edit mode, saved rows instead show drag handles and remove buttons, and
 * drops or removals rewrite Master.mSaved and save it. Text and icon tints depend on the theme and
 * on whether the inflated layout contains the colored_menu marker view.
 */
package com.belvatix.calculator.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.calculator.R;
import com.belvatix.calculator.common.CustomButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class MenuFragment extends Fragment
{
	/**
	 * Static and set by refresh from the current layout; the adapters and onPressEditSaved read it
	 * to decide whether to apply theme tints.
	 */
	private static Boolean sIsColored = false;
	private DragSortListView mSavedList;
	private DragSortController mDragSortController;
	private SavedAdapter mSavedAdapter = null;
	private RecentAdapter mRecentAdapter = null;
	private CustomButton mEditButton;
	/**
	 * Drives item click handling, drag enablement and the width of each row's drag and remove
	 * views.
	 */
	private Boolean mEditMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//select theme
		int layout;
		// DEFAULT, and any value not listed, falls to the base layout.
		switch (Master.getInstance().getTheme())
		{
		case LIGHT: layout = R.layout.fragment_menu_light; break;
		case DARK: layout = R.layout.fragment_menu_dark; break;
		case DUNGEON: layout = R.layout.fragment_menu_dungeon; break;
		case FOREST: layout = R.layout.fragment_menu_forest; break;
		case BLOOD: layout = R.layout.fragment_menu_blood; break;
		case ICE: layout = R.layout.fragment_menu_ice; break;
		case FIRE: layout = R.layout.fragment_menu_fire; break;
		default: layout = R.layout.fragment_menu; break;
		}

		//inflate view
		ViewGroup rootView = (ViewGroup) inflater.
				inflate(layout, container, false);

		//set up list of saved
		mSavedAdapter = new SavedAdapter(rootView.getContext());
		mSavedList = rootView.findViewById(R.id.list_saved);
		mSavedList.setAdapter(mSavedAdapter);
		mSavedList.setDropListener(onDrop);
		mSavedList.setRemoveListener(onRemove);
		mSavedList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id)
			{
				// Clicks in edit mode do nothing, so reordering or removing can't trigger a roll;
				// the index maps straight into mSaved because the adapter exposes that list in
				// order.
				if (mEditMode == false)
				{
					//get selected roll item
					Master.Roll roll = Master.getInstance().mSaved.get(index);
	
					//roll the selected formula
					MainActivity.getInstance().roll(roll.mFormula);
				}
			}
		});
		// Dragging starts only from the drag_view handle, and setDragEnabled(false) below keeps
		// the list fixed until edit mode turns dragging on.
		mDragSortController = new DragSortController(mSavedList);
		mDragSortController.setSortEnabled(true);
		mDragSortController.setDragHandleId(R.id.drag_view);
		mDragSortController.setDragInitMode(DragSortController.ON_DRAG);
		mSavedList.setFloatViewManager(mDragSortController);
		mSavedList.setOnTouchListener(mDragSortController);
		mSavedList.setDragEnabled(false);
		refreshSaved();

		//set up list of recent
		ListView recentList = rootView.findViewById(R.id.list_recent);
		// Some themed layouts lack the recent list; mRecentAdapter then stays null, which
		// refreshRecent checks for.
		if (recentList != null)
		{
			mRecentAdapter = new RecentAdapter(rootView.getContext());
			recentList.setAdapter(mRecentAdapter);
			recentList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int index, long id)
				{
					//get selected roll item
					String formula = Master.getInstance().mRecent.get(index);
	
					//roll the selected formula
					MainActivity.getInstance().roll(formula);
				}
			});
			refreshRecent();
		}

		//set up bottom buttons
		mEditButton = rootView.findViewById(R.id.edit_saved);

		//refresh colors etc if necessary
		refresh(rootView);

		// refresh above must come after the mEditButton lookup, since it colors that button.
		return rootView;
	}
	
	//refresh colors etc
	public void refresh()
	{
		// Uses the fragment's current view, so it needs onCreateView to have returned one.
		refresh(this.getView());
	}
	public void refresh(View rootView)
	{
		// The layout itself signals a colored variant by including a view with this ID.
		sIsColored =  (rootView.findViewById(R.id.colored_menu) != null);
		if (sIsColored)
		{
			//set button colors
			int buttonColor = Color.WHITE;
			switch (Master.getInstance().getTheme())
			{
			// LIGHT, ICE and FIRE get their own text color while other themes keep white; the same
			// mapping is repeated in onPressEditSaved and both adapters and must change in all of
			// them together.
			case LIGHT: buttonColor = Color.BLACK; break;
			case ICE: buttonColor = 0xFF586D77; break;
			case FIRE: buttonColor = 0xFF93270E; break;
			default: break;
			}
			mEditButton.setTextColor(buttonColor);
			CustomButton recentButton = rootView.findViewById(R.id.clear_recent);
			if (recentButton != null)
			{
				recentButton.setTextColor(buttonColor);
			}
			ImageButton settingsButton = rootView.findViewById(R.id.settings);
			settingsButton.getDrawable().mutate().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	//edit list button action
	public void onPressEditSaved()
	{
		// Computed before the toggle so that leaving edit mode restores the same theme color
		// refresh applied.
		int defaultColor = Color.WHITE;
		if (sIsColored)
		{
			switch (Master.getInstance().getTheme())
			{
			case LIGHT: defaultColor = Color.BLACK; break;
			case ICE: defaultColor = 0xFF586D77; break;
			case FIRE: defaultColor = 0xFF93270E; break;
			default: break;
			}
		}

		//switch modes
		mEditMode = !mEditMode;
		mSavedList.setDragEnabled(mEditMode);
		// Rebinds all rows so getView widens or collapses each row's drag and remove views for the
		// new mode.
		mSavedAdapter.notifyDataSetChanged();
		if (mEditMode)
		{
			mEditButton.setText("done");
			// A fixed highlight color is used while editing, whatever the theme.
			mEditButton.setTextColor(Color.parseColor("#3992B5"));
		}
		else
		{
			mEditButton.setText("edit");
			mEditButton.setTextColor(defaultColor);
		}
	}

	//whether or not app is in edit mode
	public Boolean inEditMode()
	{
		return mEditMode;
	}

	//refresh saved list
	public void refreshSaved()
	{
		// The adapters read Master's lists live, so this only redraws.
		mSavedAdapter.notifyDataSetChanged();
	}
	
	//refresh recent list
	public void refreshRecent()
	{
		if (mRecentAdapter != null)
		{
			mRecentAdapter.notifyDataSetChanged();
		}
	}

	//adapter for recently used rolls
	private class RecentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		//constructor
		public RecentAdapter(Context context)
		{
			super();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		//get number of items in list
		@Override
		public int getCount()
		{
			return Master.getInstance().mRecent.size();
		}
		
		//get indexed item in list
		@Override
		public String getItem(int index)
		{
			return Master.getInstance().mRecent.get(index);
		}
		
		//get indexed item id
		@Override
		public long getItemId(int index)
		{
			// The position serves as the ID, so IDs don't follow an item when the list is
			// reordered.
			return index;
		}
		
		//create view for item
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//create view
			ViewHolder holder = null;
			// Reuses a recycled row through the holder in its tag and inflates only when none is
			// given.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_recent, null);

				holder = new ViewHolder();
				holder.formula = convertView.findViewById(R.id.formula);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			//set formula
			String formula = getItem(position);
			// Formula.formulaString converts the stored formula for display; Master keeps the
			// stored form.
			holder.formula.setText(Formula.formulaString(formula));
			if (sIsColored)
			{
				int color = Color.WHITE;
				switch (Master.getInstance().getTheme())
				{
				case LIGHT: color = Color.BLACK; break;
				case ICE: color = 0xFF586D77; break;
				case FIRE: color = 0xFF93270E; break;
				default: break;
				}
				holder.formula.setTextColor(color);
			}

			return convertView;
		}
	}

	//adapter for saved rolls list
	private class SavedAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		//constructor
		public SavedAdapter(Context context)
		{
			super();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		//get number of items in list
		@Override
		public int getCount()
		{
			return Master.getInstance().mSaved.size();
		}

		//get indexed item in list
		@Override
		public Object getItem(int index)
		{
			return Master.getInstance().mSaved.get(index);
		}

		//get indexed item id
		@Override
		public long getItemId(int index)
		{
			return index;
		}

		//create view for item
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//create view
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_saved, null);

				holder = new ViewHolder();
				holder.name = convertView.findViewById(R.id.name);
				holder.formula = convertView.findViewById(R.id.formula);
				holder.dragView = convertView.findViewById(R.id.drag_view);
				holder.dragImage = convertView.findViewById(R.id.drag_handle);
				holder.removeView = convertView.findViewById(R.id.remove_view);
				holder.removeButton = convertView.findViewById(R.id.remove_button);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			//set roll info
			Master.Roll roll = (Master.Roll) getItem(position);
			holder.name.setText(roll.mName);
			holder.formula.setText(Formula.formulaString(roll.mFormula));

			//show or hide drag view
			ViewGroup.LayoutParams params = holder.dragView.getLayoutParams();
			// Width 0 in normal mode collapses the column so the name and formula take the full
			// row; INVISIBLE alone would keep the empty space.
			params.width = mEditMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			holder.dragView.setLayoutParams(params);
			holder.dragView.setVisibility(mEditMode ? View.VISIBLE : View.INVISIBLE);

			//show or hide remove view
			params = holder.removeView.getLayoutParams();
			params.width = mEditMode ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
			holder.removeView.setLayoutParams(params);
			holder.removeView.setVisibility(mEditMode ? View.VISIBLE : View.INVISIBLE);

			//remove button behavior
			holder.removeButton.setTag(position);
			holder.removeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The static field carries the index from this click to the dialog's yes
					// handler.
					sDeleteIndex = (Integer) v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(MenuFragment.this.getActivity());
					builder.setTitle("Delete Roll?");

					//yes button
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removal goes through the list view; mSaved itself is changed and
							// saved only in onRemove.
							mSavedList.removeItem(sDeleteIndex);
						}
					});

					//no button
					builder.setNegativeButton(android.R.string.no, null);

					//show dialog
					builder.show();
				}
			});

			//colors
			int color = Color.WHITE;
			// Translucent handle tint: light for uncolored and most themes, dark for LIGHT, ICE
			// and FIRE; the remove tint is the same in every theme.
			int dragColor = 0x40FFFFFF;
			int removeColor = Color.argb(255, 203, 32, 39);
			if (sIsColored)
			{
				switch (Master.getInstance().getTheme())
				{
				case LIGHT: color = Color.BLACK; dragColor = 0x40000000; break;
				case ICE: color = 0xFF586D77; dragColor = 0x40000000; break;
				case FIRE: color = 0xFF93270E; dragColor = 0x40000000; break;
				default: break;
				}
			}
			holder.name.setTextColor(color);
			holder.formula.setTextColor(color);
			// mutate gives this row's drawable its own state so the tint doesn't spread to other
			// drawables sharing the same resource.
			holder.dragImage.getDrawable().mutate().setColorFilter(dragColor, PorterDuff.Mode.MULTIPLY);
			holder.removeButton.getDrawable().mutate().setColorFilter(removeColor, PorterDuff.Mode.MULTIPLY);

			return convertView;
		}
	}

	//action when list items are rearranged
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener()
	{
		@Override
		public void drop(int src, int dst)
		{
			// Example src 0, dst 2 on [A, B, C]: removing A gives [B, C], and inserting at 2 gives
			// [B, C, A], so dst is the final position. remove(roll) drops the first element equal
			// to this Roll, and Roll doesn't override equals, so that is this exact object.
			if (src != dst)
			{
				Master master = Master.getInstance();
				Master.Roll roll = master.mSaved.get(src);
				master.mSaved.remove(roll);
				master.mSaved.add(dst, roll);
				master.save();
				mSavedAdapter.notifyDataSetChanged();
			}
		}
	};
	
	//action when list items are removed
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
	{
		@Override
		public void remove(int which)
		{			
			Master master = Master.getInstance();
			// Deletes by position, persists at once and then redraws; later rows shift down by
			// one.
			Master.Roll roll = master.mSaved.get(which);
			master.mSaved.remove(roll);
			master.save();
			mSavedAdapter.notifyDataSetChanged();
		}
	};

	//view holder for item view
	static class ViewHolder
	{
		/**
		 * RecentAdapter sets only formula; SavedAdapter fills every field.
		 */
		TextView name;
		TextView formula;
		View dragView;
		ImageView dragImage;
		View removeView;
		ImageButton removeButton;
	}

	//static variable to hold temporary index
	private static Integer sDeleteIndex = 0;
}
