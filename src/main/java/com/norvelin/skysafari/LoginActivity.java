/*
 * Shows a single-line field pre-filled with the stored alias and a login button; pressing it saves
 * the entered text as the alias, asks LoginManager to start a session, and either closes the
 * activity or shows the reply in an alert.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Login to the accounts server with a login code, for the pages that need a session. It closes
 * once a session has started; otherwise it shows the server's answer.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText loginTF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scparse_user_logintitle);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        loginTF = new EditText(this);
        loginTF.setSingleLine();
        String alias = LoginManager.getAlias();
        // With no stored alias the field starts empty.
        loginTF.setText(alias == null ? "" : alias);
        layout.addView(loginTF);
        Button loginBtn = new Button(this);
        loginBtn.setText(R.string.scparse_user_logintitle);
        loginBtn.setOnClickListener(this);
        layout.addView(loginBtn);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        // The alias is saved before the session request is made.
        LoginManager.setAlias(loginTF.getText().toString());
        String response = LoginManager.execute(LoginManager.START_SESSION);
        // Closes only if the reply is SESSION_STARTED and isLoggedIn also agrees; any other reply
        // text becomes the alert's message.
        if (response.equals(LoginManager.SESSION_STARTED) && LoginManager.isLoggedIn())
            finish();
        else
            Utility.showAlert(this, getString(R.string.scparse_user_loginerror_title), response, null);
    }
}
