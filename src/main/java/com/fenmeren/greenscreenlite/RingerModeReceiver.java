/*
 * Tells native code to turn sound on only when the ringer is in normal mode, and calls it only
 * when that state changes. It starts out assuming sound is on and checks once in the constructor.
 * After that it rechecks on every broadcast, and `HelloCpp` registers it for ringer-mode changes.
 */
package com.fenmeren.greenscreenlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class RingerModeReceiver extends BroadcastReceiver {

	private Context _context;
	public RingerModeReceiver(Context context) {
		_context=context;
		_soundEnabled = true;
		HandleSound();
	}
	private boolean _soundEnabled;

	 // Native Functions //
    private native void EnableSound(boolean soundEnabled);
    // End of Native Functions //

	 private void HandleSound()
	    {
	        AudioManager ringer = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	        boolean soundEnabled = false;

	        try
	        {
	            if (ringer.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
	                soundEnabled = true;
	            } 
	        }
	        catch (Exception e) {}
	        
	        // Skipping unchanged states means a repeated broadcast with the same mode makes no
	        // native call.
	        if (_soundEnabled != soundEnabled)
	        {
	        	EnableSound(soundEnabled);
	        	_soundEnabled = soundEnabled;
	        }
	    }
	@Override
	public void onReceive(Context context, Intent intent) {
		HandleSound();
	}

}
