/*
 * Shows the items of one or more inflated action-bar menus as a list adapter for a navigation
 * spinner. The constructors inflate every given menu resource, in order, into one MenuBuilder, so
 * positions run across all of them. getCount, getItem and getItemId read straight from that menu.
 * getView and getDropDownView share one view builder that differs only in the layout resource. The
 * context must be a NavigatableFragmentActivity, because its support menu inflater is used.
 */
package net.obmetra.balance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

public class MenuAdapter extends BaseAdapter {
	
	Context context;
	Menu menu;
	LayoutInflater layoutInflater;
	
	private int	spinnerViewId;	
	private int	dropdownId;
	
	public MenuAdapter(Context context, int menuId, int dropDownId) {
		init(context, new int[] { menuId }, dropDownId, 0);
	}
	
	public MenuAdapter(Context context, int[] menuIds, int dropDownId) {
		init(context, menuIds, dropDownId, 0);
	}
	
	/**
	 * Throws IllegalArgumentException before anything is inflated if the context is not a
	 * NavigatableFragmentActivity.
	 */
	private void init(Context context, int[] menuIds, int dropDownId, int spinnerViewId) {
		this.context = context;
		menu = new MenuBuilder(this.context);
		if (!(context instanceof NavigatableFragmentActivity))
			throw new IllegalArgumentException("Context does not have getSupportMenuInflater");
		MenuInflater inflater = ((NavigatableFragmentActivity)context).getSupportMenuInflater();
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int menuId : menuIds)
			inflater.inflate(menuId, menu);

		// Both layout fields start as dropDownId. Only the dropdown one can be changed later,
		// through setDropdownView.
		this.dropdownId = dropDownId;
		this.spinnerViewId = dropDownId;
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menu.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return menu.getItem(position).getItemId();
	}

	public MenuItem getItemById(int id) {
		return getItem(getPosById(id));
	}
	
	/**
	 * Scans the positions in order and returns the first whose menu item id matches. It returns -1
	 * when no item has that id, and getItemById passes that value on to getItem.
	 */
	public int getPosById(long id) {
		for(int i = 0; i < getCount(); ++i)
			if (getItemId(i) == id)
				return i;
		return -1;
	}
	
	void setDropdownView(int resource) {
		this.dropdownId = resource;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, spinnerViewId);
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropdownId);
    }

    /**
     * Reuses convertView when one is given, else inflates the resource without attaching it to
     * parent. The enabled state is set from the menu item on every call, so a recycled view never
     * keeps the state of its previous item.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null)
            view = layoutInflater.inflate(resource, parent, false);
        else
            view = convertView;
        
        view.setEnabled(getItem(position).isEnabled());
        
        // Layouts without a text1 TextView are left as they are
        try {
            ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getTitle());
        } catch (Exception e) {
        }

        return view;
    }
	
}
