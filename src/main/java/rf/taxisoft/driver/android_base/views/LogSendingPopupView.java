/*
 * Shows a non-cancelable dialog in which the user types a comment and sends the app's archived
 * logs to a server. The comment box feeds _commentText through a text watcher, and that text
 * controls whether Send is enabled. Pressing Send swaps the button for a progress bar. It then
 * runs sending() in the task passed to TaskFactory.RunAsync, which posts the archive together with
 * the login and the comment. The NextOnUI step reads _sendFailed: on success it closes the dialog,
 * and on failure it restores the Send button.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Hashtable;

import rf.taxisoft.driver.android_base.PopupViewBase;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.HttpClient;
import rf.taxisoft.driver.android_base.core.tasks.TaskFactory;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ConfigHelper;

public class LogSendingPopupView extends PopupViewBase {
    private String _phone;
    private String _url;
    private String _commentText;
    private boolean _sending;
    /**
     * Written by the upload task and read by the later UI step. Declaring it volatile makes that
     * write visible across threads.
     */
    private volatile boolean _sendFailed;

    private EditText _comment;
    private Button _cancel;
    private Button _send;
    private ProgressBar _loader;

    @Override
    protected Dialog show(TaxiSoftApp app, Context ctx) {
        _phone = app.getLogin();
        // the log server from the manifest meta-data "LogsUrl"; empty (nothing is sent) when not set
        _url = ConfigHelper.metaData(app, "LogsUrl", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.send_log);
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View rootView = inflater.inflate(R.layout.log_sending_view, null);
        initViews(rootView);

        builder.setView(rootView);
        return builder.create();
    }

    private void initViews(View rootView) {
        _comment = rootView.findViewById(R.id.log_sending_view_comment);
        _cancel = rootView.findViewById(R.id.log_sending_view_cancel);
        _send = rootView.findViewById(R.id.log_sending_view_send);
        _loader = rootView.findViewById(R.id.log_sending_view_loader);

        // Puts back any comment kept from an earlier showing of this same instance, so the text
        // and _commentText start out in step.
        _comment.setText(_commentText);
        _comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                commentChanged();
            }
        });

        _cancel.setOnClickListener(i->onCancel());
        _send.setOnClickListener(i->onSend());

        initState();
    }

    private void onSend() {
        // Clears any failure left from a previous attempt before the new upload starts. Otherwise
        // a successful retry would still be treated as failed.
        _sending = true;
        _sendFailed = false;
        initState();
        send();
    }

    private void onCancel() {
        dismiss();
    }

    private void initState() {
        // Send is enabled only for a non-empty comment. Even so, it is hidden while an upload is
        // running, so it cannot be pressed twice. Cancel stays visible throughout.
        _send.setEnabled((_commentText != null && _commentText.length() > 0));
        if (_sending) {
            _send.setVisibility(View.GONE);
            _loader.setVisibility(View.VISIBLE);
        } else {
            _send.setVisibility(View.VISIBLE);
            _loader.setVisibility(View.GONE);
        }
    }

    private void commentChanged() {
        // Keeps _commentText current for both initState() and the upload parameters.
        _commentText = _comment.getText().toString();
        _send.setEnabled(_commentText.length() > 0);
    }

    private void send() {
        TaskFactory
                .RunAsync(new TaskRunnable<Object, Object>() {
                    @Override
                    protected Object run(Object object) throws Exception {
                        sending();
                        return null;
                    }
                })
                .NextOnUI(new TaskRunnable<TaskResult<Object>, Object>() {
                    @Override
                    protected Object run(TaskResult<Object> prev) throws Exception {
                        // Runs after sending() returns. A thrown upload error has already been
                        // turned into _sendFailed by then.
                        if (_sendFailed) {
                            // Keep the dialog open and bring Send back so the user sees the
                            // logs were not sent and can retry or cancel.
                            _sending = false;
                            initState();
                            return null;
                        }
                        dismiss();
                        return null;
                    }
                });
    }

    private void sending() {
        // Packs the logs into one archive, which is uploaded as the multipart part named "file".
        // The form fields "phone" and "comment" carry the login and the typed text.
        File target = Logger.makeArchivedLogs(true);
        Hashtable<String, File> files = new Hashtable<>();
        files.put("file", target);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("phone", _phone);
        params.put("comment", _commentText);

        try {
            HttpClient.post(_url, params, files);
        } catch (Exception ex) {
            // Any exception from the post counts as a failed send. It is not rethrown.
            _sendFailed = true;
        }
    }
}
