/*
 * Collects a feedback message and an optional sender address, then posts them to the app's API.
 * The optional "message" extra from the activity's intent is shown above the form and sent along
 * as "meta". The send button is enabled only while the message field holds text. A tap builds the
 * request, shows a loader, and posts asynchronously. The response handler hides the loader and
 * reports the outcome in a dialog, and a successful send also closes the host activity.
 */
package de.sylalix.sylalix;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.sylalix.sylalix.view.LoaderView;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.http.Header;

public class FeedbackFragment extends Fragment {
  public String textMessageHeader;
  public EditText textMessage;
  public EditText textEmail;
  public LoaderView loader;
  public Button sendButton;
  /**
   * This is a static field, so every instance of this fragment shares one asynchronous HTTP
   * client.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.feedback_title);

    View view = inflater.inflate(R.layout.fragment_feedback,container,false);
    // If there are no extras or no "message" key, textMessageHeader stays null, the default header
    // text remains, and "meta" is later posted as null.
    Bundle extras = getActivity().getIntent().getExtras();
    if (extras != null) {
      textMessageHeader = extras.getString("message");
      if (textMessageHeader != null) {
        ((TextView)view.findViewById(R.id.feedback_message_header)).setText(textMessageHeader);
      }
    }

    loader = new LoaderView(getActivity());

    this.sendButton = (Button)view.findViewById(R.id.send_feedback);
    // The button starts disabled because the message field is empty when the view is first
    // inflated.
    sendButton.setEnabled(false);
    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        sendFeedback();
      }
    });

    this.textMessage = ((EditText)view.findViewById(R.id.feedback_message));
    this.textMessage.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s,int start,int count,int after) {
      }

      public void onTextChanged(CharSequence s,int start,int before,int count) {
      }

      // The button is re-evaluated after every edit. Typing "a" enables it, and deleting back to
      // "" disables it again, so an empty message cannot be sent by tapping.
      public void afterTextChanged(Editable s) {
        if (textMessage.getText().toString().equals("")) {
          sendButton.setEnabled(false);
        } else {
          sendButton.setEnabled(true);
        }
      }
    });

    this.textEmail = ((EditText)view.findViewById(R.id.feedback_mail));

    return view;
  }

  public void onResume() {
    super.onResume();
    // Screen tracking runs only when App.canSendStats() allows it. A NullPointerException from
    // either tracker is swallowed so that a missing tracker cannot break the screen.
    if (App.canSendStats()) {
      try {
        App.getTracker().trackScreenView("/feedback");
        Answers.getInstance().logCustom(new CustomEvent("Feedback"));
      } catch (NullPointerException e) {
      }
    }
  }

  public void sendFeedback() {
    String appKey = App.getAppContext().getString(R.string.app_api_device_key);
    RequestParams rp = new RequestParams();
    rp.put("send","1");
    // Every JVM system property is added as one "key: value" line, for example "os.arch:
    // aarch64\n", and the result is sent as the "system" field.
    Properties p = System.getProperties();
    Enumeration keys = p.propertyNames();
    String system = "";
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      system += key + ": " + p.getProperty(key) + "\n";
    }
    rp.put("system",system);
    rp.put("message",this.textMessage.getText().toString());
    rp.put("from",this.textEmail.getText().toString());
    rp.put("meta",this.textMessageHeader);

    // The loader is shown before the post and cancelled in onFinish. The client calls onFinish
    // after either onSuccess or onFailure, so the loader does not stay up.
    loader.showInHeader();
    // The endpoint is the app_api base URL plus /contact/feedback.json, with the device key from
    // resources passed as the "key" query parameter.
    client.post(App.getAppContext().getString(R.string.app_api) + "/contact/feedback.json?key=" + appKey,rp,new AsyncHttpResponseHandler() {
      public void onSuccess(int statusCode,Header[] headers,byte[] responseBody) {
        Log.i("Feedback","Feedback successfully sent.");
        finishedFeedbackRequest(true,R.string.feedback_success);
      }

      public void onFailure(int statusCode,Header[] headers,byte[] errorResponse,Throwable e) {
        Log.i("Feedback","There was an error when trying to send the feedback. (" + statusCode + ")");
        finishedFeedbackRequest(false,R.string.feedback_failure);
      }

      public void onFinish() {
        loader.cancel();
      }
    });
  }

  public void finishedFeedbackRequest(final boolean success,int messageId) {
    // The form may be gone by the time the answer arrives; then there is nothing to show it on.
    if (getActivity() == null) {
      return;
    }
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    alert.setTitle(R.string.feedback_title);
    alert.setNegativeButton(android.R.string.ok,new android.content.DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int whichButton) {
      }
    });
    alert.setMessage(messageId);
    AlertDialog dialog = alert.create();
    // A dismiss after success finishes the host activity. After a failure the dialog simply closes
    // and the form keeps its text, so the user can try again.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        if (success) {
          dialog.cancel();
          getActivity().finish();
        }
      }
    });
    dialog.show();
  }
}
