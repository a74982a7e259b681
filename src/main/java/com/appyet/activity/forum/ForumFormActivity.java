/*
 * Base for simple forum forms: a subclass adds its fields and then a button, in display order, and
 * implements send to call the server for the module id taken from the intent. Pressing the button
 * runs send on a worker thread. On success onSent runs on the main thread; otherwise a toast shows
 * the server's message or the standard error text.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.daily.bible.verse.app.R;

import app.core.helper.BackgroundTask;
import app.service.ForumService;

/**
 * A plain form of text fields and one button that sends them to the forum server of the
 * ARG_MODULE_ID module; the server's message shows when it refuses.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the extra is absent.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The padding is in raw pixels, not dp.
        form.setPadding(32, 32, 32, 32);
        setContentView(form);
    }

    protected EditText addField(int hintResId, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hintResId);
        // inputType is a variation ORed onto the text class, e.g. TYPE_TEXT_VARIATION_PASSWORD
        // masks the field.
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        form.addView(field);
        return field;
    }

    protected void addButton(int textResId) {
        Button button = new Button(this);
        button.setText(textResId);
        // Each tap starts its own task.
        button.setOnClickListener(v -> new SendTask().execute());
        form.addView(button);
    }

    /** Runs on a worker thread. */
    protected abstract ForumService.ServiceResult<String> send();

    protected abstract void onSent();

    private class SendTask extends BackgroundTask<Void, Void, ForumService.ServiceResult<String>> {
        @Override
        public ForumService.ServiceResult<String> doInBackground(Void... params) {
            return send();
        }

        @Override
        public void onPostExecute(ForumService.ServiceResult<String> result) {
            // Runs on the main thread, so onSent may update views.
            if (result.success) {
                onSent();
            } else {
                Toast.makeText(ForumFormActivity.this, result.message != null && result.message.length() > 0
                        ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
