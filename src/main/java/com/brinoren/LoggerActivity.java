package com.brinoren;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Class for using the scrollable debug logger
 *
 */
public class LoggerActivity extends FragmentActivity
{
    // Default name for SA Logger
    public static final String TAG = "Prodigy";
    private Button obDownButton;
    private Button obUpButton;

    // --------- Views ----------
    // Our scrollable text view
    private TextView obLoggingTextView;
    private ScrollView obLoggerScrollView;

    // Update handling members
    private Handler obUpdateHandler;
    private Runnable obRefreshLogsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Iterates a copy, so entries added or cleared during the loop don't change this pass.
            ArrayList<SpannableString> loLoggedMessages = new ArrayList<>(Logger.get().getLogList());

            SpannableStringBuilder loStringBuilder = new SpannableStringBuilder();

            loStringBuilder.append(Logger.get().getDeviceInfo());

            loStringBuilder.append(Logger.get().getOSVersion());

            loStringBuilder.append(Logger.get().getBuildNumber());

            loStringBuilder.append(Logger.get().getLastCrash());

            for (SpannableString loSpannableString : loLoggedMessages)
            {
                loStringBuilder.append(loSpannableString);
            }

            // This runs on the Logger HandlerThread. updateText moves the view change to the UI
            // thread, where views must be touched.
            updateText(loStringBuilder);

            // Removing first keeps at most one pending refresh. Posts from onResume, clearLogs and
            // clearLastCrash therefore don't stack extra loops, and the runnable repeats at the
            // update interval from the settings.
            obUpdateHandler.removeCallbacks(obRefreshLogsRunnable);
            obUpdateHandler.postDelayed(obRefreshLogsRunnable, LoggerData.getLoggerData().getUpdateInterval());
        }
    };

    // --------- Activity Methods ----------
    @Override
    protected void onCreate(Bundle savedInstanceBundle)
    {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.logger);

        // Set device context to access local context for private storage
        LoggerData.setContext(this);

        // The context is set first because Logger.get() can construct the Logger, which reads
        // LoggerData and its stored context.
        Logger.get().setBuildNumber(this);

        // ------ Set up Update Thread ------
        // Designate a dedicatd HandlerThread for logger
        HandlerThread loHandlerThread = new HandlerThread("Logger");
        // Refreshes and the email file write run on this thread, off the UI thread.
        loHandlerThread.start();

        // Set our update handler with a new thread
        obUpdateHandler = new Handler(loHandlerThread.getLooper());

        // ------ Set up Views ------
        // Find our layout and alert view
        obLoggingTextView = (TextView) findViewById(R.id.logging_textview);
        obLoggerScrollView = (ScrollView) findViewById(R.id.logger_scroll_layout);

        obUpButton = (Button) findViewById(R.id.logger_up_btn);
        obDownButton = (Button) findViewById(R.id.logger_down_btn);

        obUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                obLoggerScrollView.fullScroll(View.FOCUS_UP);
            }
        });

        obDownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                obLoggerScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        obUpdateHandler.post(obRefreshLogsRunnable);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops the refresh loop while the screen is not in front. onResume restarts it with an
        // immediate refresh.
        obUpdateHandler.removeCallbacks(obRefreshLogsRunnable);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The Logger thread started in onCreate ends with the screen, once an email already
        // asked for is written.
        obUpdateHandler.getLooper().quitSafely();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rvItemSelected = true;

        if (item.getItemId() == R.id.clear_log)
        {
            clearLogs();
        }
        else if (item.getItemId() == R.id.email_logs)
        {
            showEmailWindow();
        }
        else if (item.getItemId() == R.id.clear_last_crash)
        {
            clearLastCrash();
        }
        else if (item.getItemId() == R.id.menu_settings)
        {
            showPreferences();
        }
        else
        {
            rvItemSelected = super.onOptionsItemSelected(item);
        }

        return rvItemSelected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu arMenu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logger_menu, arMenu);

        return (true);
    }

    // --------- Helper Methods ----------
    private void showEmailWindow()
    {

        LayoutInflater loLayoutInflater = LayoutInflater.from(this);
        View promptsView = loLayoutInflater.inflate(R.layout.logger_email_popup, null);
        AlertDialog.Builder loAlertDialogBuilder = new AlertDialog.Builder(this);
        loAlertDialogBuilder.setView(promptsView);

        String loEmail = LoggerData.getLoggerData().getEmail();
        String loSubject = LoggerData.getLoggerData().getSubject();

        final EditText loEmailInput = (EditText) promptsView.findViewById(R.id.email_text_field);
        loEmailInput.setText(loEmail);

        final EditText loSubjectInput = (EditText) promptsView.findViewById(R.id.subject_text_field);
        loSubjectInput.setText(loSubject);

        loAlertDialogBuilder.setCancelable(false).setPositiveButton("Send", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //noinspection Convert2Lambda
                obUpdateHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted to the worker thread because sendEmail writes a file.
                        sendEmail(new String[]{loEmailInput.getText().toString()}, loSubjectInput.getText().toString());
                    }
                });
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arDialog, int id)
            {
                arDialog.cancel();
            }
        });

        AlertDialog loAlertDialog = loAlertDialogBuilder.create();
        loAlertDialog.show();
    }

    private void showPreferences()
    {
        Intent intent = new Intent(this, LoggerPreferencesActivity.class);
        startActivity(intent);
    }

    private void sendEmail(String[] arEmailContent, String arSubject)
    {
        Logger.v("Logger", "Sending email: " + arEmailContent[0] + arSubject);

        // Create our email intent and add the email contents
        Intent loEmailIntent = new Intent(Intent.ACTION_SEND);

        // The file sits in the parent of the public Downloads folder. It is overwritten on each
        // send, since append is false.
        String loFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getParent() + "/fp_log.txt";
        File loFileIn = new File(loFileDir);
        // The writer is closed even when the append fails.
        try (BufferedWriter loBufferedWriter = new BufferedWriter(new FileWriter(loFileIn, false)))
        {
            loBufferedWriter.append(obLoggingTextView.getText());
        }
        catch (IOException e)
        {
            // A failed write is printed and told in a toast, and no email is sent without the file.
            e.printStackTrace();
            Toast.makeText(this, "The log file could not be written.", Toast.LENGTH_SHORT).show();
            return;
        }

        loEmailIntent.setType("text/html");
        loEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arEmailContent);
        loEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, arSubject);
        loEmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(loFileIn));

        // Let the user pick an email client
        try
        {
            // The chooser lets the user pick a client. If no client can handle ACTION_SEND, a
            // toast is shown instead.
            startActivity(Intent.createChooser(loEmailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearLogs()
    {
        // Clears the shared list in place, so the Logger keeps the same list object.
        Logger.get().getLogList().clear();
        obUpdateHandler.post(obRefreshLogsRunnable);
    }

    // Replace the shown content on the UI thread
    // updateText will use arStringBuilder for TextView
    private void updateText(final SpannableStringBuilder arStringBuilder)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                obLoggingTextView.setText(arStringBuilder);
            }
        });
    }

    /**
     * Order matters: the stored crash is reset before setLastCrash rereads it, and only then is
     * the screen refreshed.
     */
    private void clearLastCrash()
    {
        // Clear the log in preferences.
        ACRAReport.clearLastCrashLog(getApplicationContext());

        // Clear it on the on-screen logger
        Logger.get().setLastCrash();

        // This will enqueue the above-cleared log onto the worker thread.
        obUpdateHandler.post(obRefreshLogsRunnable);
    }
}
