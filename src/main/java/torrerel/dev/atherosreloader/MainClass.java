/*
 * Reloads the Atheros wifi kernel module through a root shell from a one-button screen. On each
 * resume a background thread opens su with no commands to probe for root, and the activity closes
 * if that fails. Pressing the button reloads at once when wifi is off, or otherwise asks first,
 * with a checkbox choosing whether to turn wifi back on. The reload runs off the UI thread while a
 * spinner shows and the button is disabled, and the result is then posted back as a toast.
 */
package torrerel.dev.atherosreloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainClass extends Activity {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_WIFI_ACTIVE = 1;
	private static final int DIALOG_WIFI_RELOADING = 2;
	
	private WifiManager wm;
	
	/**
	 * Set when the reloading dialog is first created and dismissed when a reload finishes.
	 */
	private ProgressDialog progress;
	private Button action_button;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
    	setupUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkRooted();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case DIALOG_ABOUT:
				TextView message = new TextView(this);
				SpannableString s;
				String txt = getString(R.string.about_msg);
				// Puts the version string in place of the __VERSION__ marker, and Linkify then
				// makes web and email addresses clickable.
				txt = txt.replaceAll("__VERSION__", getString(R.string.app_version));
				
				
				s = new SpannableString(txt);
				Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				
				message.setText(s);
				message.setMovementMethod(LinkMovementMethod.getInstance());
				message.setTextSize(message.getTextSize() * 2);
				
				dialog = new AlertDialog.Builder(this)
					 			.setTitle(R.string.about)
					 			.setView(message)
					 			.setPositiveButton(android.R.string.ok, null)
					 			.create();
				break;
				
			case DIALOG_WIFI_RELOADING:
				// Managed dialogs are built once per id, so this field keeps the same spinner for
				// every later reload.
				progress = new ProgressDialog(this);
				progress.setMessage(getText(R.string.atheros_reloading));
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog = progress;
				break;
				
			case DIALOG_WIFI_ACTIVE:
				LayoutInflater l = LayoutInflater.from(this);
				View view = l.inflate(R.layout.checkbox, null);
				final CheckBox cb = (CheckBox) view.findViewById(R.id.restart_wifi_ck);
				// Checked by default, so OK restarts wifi after the reload unless the user clears
				// it.
				cb.setChecked(true);
				
				dialog = new AlertDialog.Builder(this)
					 	.setMessage(R.string.wifi_on)
					 	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								restartWifiUI(cb.isChecked());
							}
						 })
					 	.setNegativeButton(android.R.string.cancel, null)
					 	.setView(view)
					 	.create();
				break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the info item is handled; any other item reports false.
		boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.menu_info:
				showDialog(DIALOG_ABOUT);
				result = true;
				break;
		}
		
		return result;
	}
	
	private void setupUI() {
		action_button = (Button) findViewById(R.id.button_reload);
		action_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
            	// With wifi already off there is nothing to turn back on, so the reload starts
            	// without a prompt.
            	if(!wm.isWifiEnabled()) {
            		restartWifiUI(false);
        		} else {
        			showDialog(DIALOG_WIFI_ACTIVE);
        		}
            }
        });
	}
	
	/**
	 * Writes each command with a newline to a su shell's stdin and waits for the shell to exit.
	 * Exit code 0 returns normally, 255 is reported as no root, and any other code is thrown with
	 * its value.
	 */
	private void runRootCommands(List<String> cmds) throws IOException, InterruptedException {
		Process root = Runtime.getRuntime().exec("su");
		int exit;
		
		// destroy runs even when su exits or refuses while the commands are written.
		try {
			OutputStream os = root.getOutputStream();
			
			if(cmds == null) {
				cmds = new ArrayList<String>();
			}
			
			// The trailing exit ends the shell so that waitFor returns. With a null list only exit
			// is sent, which checkRooted uses as a root probe.
			cmds.add("exit");
			  
			for(String cmd : cmds) {
				os.write(cmd.getBytes());
				os.write("\n".getBytes());
				os.flush();
			}
			
			//Removing fake command...
			cmds.remove(cmds.size() - 1);
			
			root.waitFor();
			exit = root.exitValue();
		} finally {
			root.destroy();
		}
		
		switch(exit) {
			case 255:
				throw new InterruptedException("No root available");

			case 0:
				// Exit with no error detected
				return;
				
			default:
				throw new InterruptedException("Error " + exit + " in root session");
		}
	}
	
	private void checkRooted() {
		// Runs on a worker thread because waitFor blocks until su answers; the failure is posted
		// back because the toast and finish need the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					runRootCommands(null);
					
				} catch(Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainClass.this, R.string.error_root_exit, 
									Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Returns true only when the module reload succeeds; whether wifi comes back up does not
	 * change the result.
	 */
	private boolean restartWifi(boolean reconnect) {
		boolean was_connected = false;
		boolean result = false;
		
		// Wifi is switched off before the module is removed, and was_connected records that it had
		// been enabled.
		if(wm.isWifiEnabled()) {
			wm.disconnect();
			wm.setWifiEnabled(false);
			was_connected = true;
		}
		
		try {
			List<String> cmd_list = new ArrayList<String>();
			// Unloads the ar6000 module, then loads it again from /system/wifi/ar6000.ko.
			cmd_list.add("rmmod ar6000");
			cmd_list.add("insmod /system/wifi/ar6000.ko");
			runRootCommands(cmd_list);
			
			result = true;
			
		} catch(Exception e) {
			return result;
		}
		
		try {
			if(reconnect && was_connected) {
				int attempts = 0;
				
				// Makes up to three tries, each waiting 3000 ms and switching wifi off again if it
				// has not come up, so the loop takes about nine seconds at most.
				while(!wm.isWifiEnabled() && attempts < 3) {
					wm.setWifiEnabled(true);
					Thread.sleep(3000);
					
					if(!wm.isWifiEnabled()) {
						wm.setWifiEnabled(false);
					}
					attempts++;
				}
				
				if(wm.isWifiEnabled()) {
					wm.reconnect();
				}
			}
		
		} catch(InterruptedException e) {}
		
		return result;
	}
	
	private void restartWifiUI(final boolean rec) {
		showDialog(DIALOG_WIFI_RELOADING);
		action_button.setEnabled(false);
		
		new Thread(new Runnable() {
			public void run() {
				// restartWifi blocks on the su shell and the retry sleeps, so it runs here and not
				// on the UI thread.
				final int msg = restartWifi(rec) ? R.string.atheros_restart_ok : 
						R.string.atheros_restart_ko;
				
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						Toast.makeText(MainClass.this, msg, Toast.LENGTH_SHORT).show();
						action_button.setEnabled(true);
					}
				});
			}
		}).start();
	}
}
