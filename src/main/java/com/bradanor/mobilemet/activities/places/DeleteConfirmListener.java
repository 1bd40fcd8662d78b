/*
 * Handles the confirm button of the delete dialog: it dismisses the dialog, then deletes the row
 * at the activity's pendingDeletePosition.
 */
package com.bradanor.mobilemet.activities.places;

import android.app.Dialog;
import android.view.View;

class DeleteConfirmListener implements View.OnClickListener
{
	final PlacesChooserActivity activity;
	final Dialog dialog;
	
	DeleteConfirmListener(PlacesChooserActivity activity, Dialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}
	public void onClick(View v)
	{
		dialog.dismiss();
		activity.deleteCachedPlace(activity.pendingDeletePosition);
	}
}
