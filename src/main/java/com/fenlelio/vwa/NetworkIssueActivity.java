/*
 * Shows a network error screen and reports the user's choice back to the activity that started it.
 * onCreate reads a state string from the launching intent, and onResume uses it: "No errors" shows
 * the simple message with the retry button, and any other value hides retry and shows the terminal
 * message. Both buttons finish with RESULT_OK, so only the result intent's action, "Retry" or
 * "Exit", carries the choice.
 */
package com.fenlelio.vwa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlelio.vwa.util.MLog;

public class NetworkIssueActivity extends BaseActivity {

    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recover the state string for which network error was encountered:
        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry extras holding the STATE key, because onResume
        // calls equals on state.
        state = extras.getString(LocationActivity.STATE);
        MLog.d("MLog", "NetworkIssueActivity - State: " + LocationActivity.STATE + ", result: " + state );

        setContentView(R.layout.network_issue);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView messageArea = (TextView)findViewById(R.id.messageArea);
        Button buttonRetry = (Button)findViewById(R.id.buttonRetry);

        if ( state.equals("No errors") ) {
            messageArea.setText(R.string.networkErrorSimple);
        } else {
            buttonRetry.setVisibility(View.GONE);
            messageArea.setText(R.string.networkErrorTerminal);
        }
    }

    public void doRetryButton(View button_pushed)
    {
        Intent retryIntent = new Intent().setAction("Retry");
        setResult(RESULT_OK, retryIntent);
        finish();
    }

    public void doExitButton(View button_pushed)
    {
        Intent exitIntent = new Intent().setAction("Exit");
        setResult(RESULT_OK, exitIntent);
        finish();
    }
}
