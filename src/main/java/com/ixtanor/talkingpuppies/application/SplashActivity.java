/*
 * Shows a splash image picked by screen resource folder, then moves on to LauncherActivity. On the
 * first run, read from a boolean in default shared preferences, it runs ScaleAndCropTask behind a
 * progress dialog that cannot be cancelled. The task reports back through the three interface
 * callbacks. Progress turns the dialog into a 0–100 bar, and success clears the flag and opens the
 * launcher. Failure or an error dismisses the dialog and shows a toast. On later runs the launcher
 * opens after a one-second delay.
 */
package com.ixtanor.talkingpuppies.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtanor.talkingpuppies.R;
import com.ixtanor.talkingpuppies.conf.Consts;
import com.ixtanor.talkingpuppies.scaleandcrop.ScaleAndCropTask;
import com.ixtanor.talkingpuppies.scaleandcrop.ScaleAndCropTaskInterface;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity implements ScaleAndCropTaskInterface {

    private RelativeLayout rlSplashActivity;
    private TextView txvDownloadProgress;
    ScaleAndCropTask scaleAndCropTask;
    ProgressDialog mProgressDialog;
    Boolean isFirstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        rlSplashActivity = findViewById(R.id.rlSplashActivity);
        txvDownloadProgress = findViewById(R.id.txvDownloadProgress);

        txvDownloadProgress.setText("");

        String resFolder = Consts.getResFolder(this);
        // The asset path depends on the folder name from Consts, so each folder needs its own
        // start/Splash_<folder>.jpg. If that asset is missing, open throws IOException, which is
        // caught below, and the layout keeps its own background.
        String bckName = "start/Splash_" + resFolder + ".jpg";
        Log.e("Background:", bckName);
        try {
            Bitmap bitmap = prepareBitmap(bckName);
            rlSplashActivity.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs after the background is set, so the splash image is already showing under the
        // progress dialog.
        scaleAndCropImage();
    }

    private void scaleAndCropImage() {
        // The key defaults to true when it has never been written, so a fresh install takes the
        // first-run path. Only a successful task writes false.
        isFirstRun = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("1_0_0_0", true);
        if (isFirstRun) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.app_files_scaleandcrop_pending));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            scaleAndCropTask = new ScaleAndCropTask();
            // connect comes before execute so the callbacks have this activity as their target
            // from the task's first report.
            scaleAndCropTask.connect(this);
            scaleAndCropTask.execute();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    scaleAndCropTask.cancel(true);
                }
            });
        } else {
            showMenuScreen();
        }
    }

    @Override
    public void scaleAndCropFinished(Boolean result) {
        // The dialog is dismissed on both outcomes. On failure the flag stays true and the splash
        // stays on screen, so the task runs again on the next launch.
        mProgressDialog.dismiss();
        if (!result) {
            Toast.makeText(this, getString(R.string.app_files_scaleandcrop_problem), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("1_0_0_0", false);
            // commit writes synchronously, so the flag is stored before the launcher is started.
            editor.commit();
            Toast.makeText(this, getString(R.string.app_files_scaleandcrop_finished), Toast.LENGTH_LONG).show();
            showMenuScreen();
        }
    }

    @Override
    public void scaleAndCropError(String message) {
        mProgressDialog.dismiss();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void scaleAndCropProgress(Integer progress) {
        // The first report switches the spinner to a determinate bar. Values are percentages of a
        // max of 100, so 42 fills 42 percent of the bar.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress);
    }

    private Bitmap prepareBitmap(String filePath) throws IOException {
        // Default options decode the asset at its full stored size, with no sampling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream is = getAssets().open(filePath);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        return bitmap;
    }

    private void showMenuScreen() {
        // The Handler is created on the main thread, so the runnable runs there after 1000 ms and
        // the splash stays visible for one second. Calling finish afterwards drops the splash from
        // the back stack.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Not when the user has already left the splash.
                if (isFinishing()) return;
                Intent menuIntent = new Intent(SplashActivity.this, LauncherActivity.class);
                startActivity(menuIntent);
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // The task is only created on the first-run path, so it is null on later runs. A task that
        // is already cancelled or no longer running is left alone.
        if (scaleAndCropTask != null) {
            if (!scaleAndCropTask.isCancelled() && scaleAndCropTask.isRunning()) {
                scaleAndCropTask.cancel(true);
            }
        }
        super.onDestroy();
    }
}
