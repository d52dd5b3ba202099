/*
 * Reads email and password from the form, stops with a toast if either is empty, and otherwise
 * passes both to Firebase Authentication. The result comes back asynchronously in a completion
 * listener: on success the activity finishes, and on failure the form stays filled in and a toast
 * is shown, so the user can try again.
 */
package com.dranolio.seriousRelationship.Login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dranolio.seriousRelationship.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in with email and password. On success it finishes, so the screen beneath
 * carries on with the signed-in user.
 */
public class Login extends AppCompatActivity {
    private EditText mEmail, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mEmail = findViewById(R.id.input_email);
        mPassword = findViewById(R.id.input_password);

        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed. The password is sent exactly as typed, so spaces in
                // it are kept.
                String email = mEmail.getText().toString().trim();
                String password = mPassword.getText().toString();
                // The check runs after trimming, so an email made only of spaces counts as empty.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    Toast.makeText(Login.this, R.string.fill_all_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(Login.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    finish();
                                } else {
                                    Toast.makeText(Login.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }
}
