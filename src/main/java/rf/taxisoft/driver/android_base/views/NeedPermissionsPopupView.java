/*
 * Builds a cancellable alert that names the permissions the app lacks. The message is the base
 * text followed by the permission names, separated by commas, read from the given string resource
 * ids. Each of the three ways out (settings, check again, cancel) dismisses the popup and then
 * calls the matching listener method, if a listener was given.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;

public class NeedPermissionsPopupView extends PopupViewBase
{
/**
 * String resource ids of the permission names; an empty array leaves only the base message, and a
 * null element throws when unboxed in the loop.
 */
private Integer[] _permissions;
private IListener _listener;

public NeedPermissionsPopupView(Integer[] permissions, IListener listener)
	{
	_permissions = permissions;
	_listener = listener;
	}

@Override
public Dialog show(final TaxiSoftApp app, Context context)
	{
	String message = context.getResources().getString(R.string.permissions_message);
	boolean first = true;
	for (int id : _permissions)
		{
		if (first)
			{
			first = false;
			}
		else
			{
			message += ", ";
			}
		message += context.getString(id);
		}
	
	AlertDialog.Builder dialog = new AlertDialog.Builder(context)
		.setCancelable(true)
		.setTitle(R.string.permissions_error)
		.setMessage(message)
		.setNeutralButton(R.string.permissions_settings, new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				// Dismisses before the callback, so the popup is already closed when the listener
				// reacts; the other two handlers do the same.
				dismiss();
				if (_listener != null) _listener.onSettings();
				}
			})
		.setPositiveButton(R.string.permissions_check, new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				dismiss();
				if (_listener != null) _listener.onTryAgain();
				}
			})
		.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				dismiss();
				if (_listener != null) _listener.onCancel();
				}
			});
	
	return dialog.create();
	}

/**
 * Each user action on the dialog leads to exactly one of these calls.
 */
public interface IListener
	{
	void onSettings();
	void onTryAgain();
	void onCancel();
	}
}
