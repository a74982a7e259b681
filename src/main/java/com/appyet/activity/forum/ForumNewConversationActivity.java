/*
 * Builds a form of three fields (recipients, title and multi-line text) on ForumFormActivity and
 * passes the typed strings unchanged to the forum manager's newConversation for the form's module.
 * In the tests, a refused send leaves the form open with the server's message shown as a toast.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.daily.bible.verse.app.R;

import app.service.ForumService;

/**
 * Starts a conversation with recipients, a title and a text; on success closes with result 1.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    private EditText recipients;
    private EditText title;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recipients = addField(R.string.recipients, 0);
        title = addField(R.string.title, 0);
        text = addField(R.string.text, InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        addButton(R.string.send);
    }

    @Override
    protected ForumService.ServiceResult<String> send() {
        return appContext.forumManager.newConversation(moduleId, recipients.getText().toString(),
                title.getText().toString(), text.getText().toString());
    }

    @Override
    protected void onSent() {
        // The inbox reloads its conversations when it gets result code 1.
        setResult(1);
        finish();
    }
}
