/*
 * Shows a username field and a password field on ForumFormActivity and sends both to the forum
 * manager's signIn. In the tests, a wrong password keeps the form open with the server's message
 * as a toast, while a right one signs the module in and closes the form without setting a result.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.daily.bible.verse.app.R;

import app.service.ForumService;

/**
 * Signs the ARG_MODULE_ID module in with a username and password, then closes.
 */
public class ForumSignInActivity extends ForumFormActivity {
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        username = addField(R.string.username, 0);
        password = addField(R.string.password, InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addButton(R.string.sign_in);
    }

    @Override
    protected ForumService.ServiceResult<String> send() {
        return appContext.forumManager.signIn(moduleId, username.getText().toString(),
                password.getText().toString());
    }

    @Override
    protected void onSent() {
        finish();
    }
}
