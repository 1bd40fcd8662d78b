/*
 * Binds each saved place's name into a list row and hooks up that row's delete button, so a click
 * reports the row's position to the PlacesDeleteListener given by the owner.
 */
package com.bradanor.mobilemet.activities.places;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;

import com.bradanor.mobilemet.R;

// Define a new SimpleCursorAdapter
public class PlacesCursorAdapter extends SimpleCursorAdapter
{
	private final PlacesDeleteListener deleteListener;
	
    public PlacesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, PlacesDeleteListener listener)
    {
        super(context, layout, c, from, to);
        deleteListener = listener;
	}  
    
	/**
	 * The click listener is set again on every call, because recycled row views would otherwise
	 * keep a listener that holds an earlier row's position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
        View view = super.getView(position, convertView, parent);
        ImageButton deleteButton = view.findViewById(R.id.delete_button);	
        deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				deleteListener.onClick(v, position);
			}
        });
        
        return view;
    }
}
