/*
 * Gives every screen that extends it a menu-key dialog docked at the bottom with About and Exit
 * entries, and an exit confirmation that subclasses may also call themselves. onKeyDown builds a
 * fresh menu Dialog on each press. About and Exit each dismiss that menu before opening their own
 * dialog. Exit goes through callAlertDialog, whose Yes restarts ListCategory with
 * FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra rather than finishing this activity directly.
 */
package com.pelrerix.GameHDWalls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

/**
 * Base of the category, image list and preview screens. The menu key opens a custom menu with
 * About and Exit; callAlertDialog asks before the whole app is closed.
 */
public class CustomMenu extends Activity {

	/*
	 * Sets no content, so subclasses can still request window features after this call
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Menu button opens the custom menu at the bottom of the screen
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A new Dialog is built on every press, so the listeners below always dismiss the menu
			// of this press. It is final so the anonymous listeners can reach it.
			final Dialog menu = new Dialog(this, R.style.CustomDialog);
			menu.setContentView(R.layout.menu);
			menu.getWindow().setGravity(Gravity.BOTTOM);

			menu.findViewById(R.id.menu_about).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					menu.dismiss();

					//Showing the about dialog
					Dialog about = new Dialog(CustomMenu.this, R.style.CustomDialog);
					about.setContentView(R.layout.aboutme);
					about.setCanceledOnTouchOutside(true);
					about.show();
				}
			});

			menu.findViewById(R.id.menu_exit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					menu.dismiss();
					callAlertDialog();
				}
			});

			menu.show();
			// Returning true consumes the key, so the platform's own options menu is not opened as
			// well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Asks for the exit confirmation. Yes clears the stack down to ListCategory, whose onCreate
	 * finishes it on the EXIT extra; No only closes the dialog.
	 */
	public void callAlertDialog() {
		final Dialog alert = new Dialog(this, R.style.CustomDialog);
		alert.setContentView(R.layout.custom_alert_dialog);

		alert.findViewById(R.id.positivebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
				Intent exit = new Intent(CustomMenu.this, ListCategory.class);
				// CLEAR_TOP drops every screen above ListCategory in the task. Finishing
				// ListCategory then closes the app instead of only the current screen.
				exit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				exit.putExtra("EXIT", true);
				startActivity(exit);
			}
		});

		alert.findViewById(R.id.negativebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		alert.show();
	}
}
