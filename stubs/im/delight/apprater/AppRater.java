// Stand-in for the AppRater library (im.delight.apprater), which no registry here serves:
// a small working replacement with only the members that HelloCpp calls.
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

public class AppRater
{
    private static final String PREFS = "apprater";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String LAUNCHES = "launches";
    private static final String STOPPED = "stopped";

    private final Context _context;
    private int _daysBeforePrompt;
    private int _launchesBeforePrompt;
    private int _title, _explanation, _rateNow, _rateLater, _rateNo;

    public AppRater(Context context)
    {
        _context = context;
    }

    public void setDaysBeforePrompt(int days)
    {
        _daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches)
    {
        _launchesBeforePrompt = launches;
    }

    public void setPhrases(int title, int explanation, int rateNow, int rateLater, int rateNo)
    {
        _title = title;
        _explanation = explanation;
        _rateNow = rateNow;
        _rateLater = rateLater;
        _rateNo = rateNo;
    }

    // Counts this launch; once enough days and launches have passed, asks the user to rate the app
    public void show()
    {
        final SharedPreferences prefs = _context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(STOPPED, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putLong(FIRST_LAUNCH, firstLaunch).putInt(LAUNCHES, launches).commit();
        if (launches < _launchesBeforePrompt || now - firstLaunch < _daysBeforePrompt * DateUtils.DAY_IN_MILLIS) {
            return;
        }
        new AlertDialog.Builder(_context)
            .setTitle(_title)
            .setMessage(_explanation)
            .setPositiveButton(_rateNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    _context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + _context.getPackageName())));
                    prefs.edit().putBoolean(STOPPED, true).commit();
                }
            })
            .setNeutralButton(_rateLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().remove(FIRST_LAUNCH).remove(LAUNCHES).commit();
                }
            })
            .setNegativeButton(_rateNo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(STOPPED, true).commit();
                }
            })
            .show();
    }
}
