package com.fenronia.browser;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Custom container view that prompts the user whether they want to allow a
 * web site to use the device's geolocation.
 */
public class GeolocationPermissionsPrompt extends LinearLayout {
    private boolean promptVisible = false;
    private LinearLayout promptLayout;
    private TextView messageView;
    private Button allowButton;
    private Button denyButton;
    CheckBox rememberCheckBox;
    GeolocationPermissions.Callback callback;
    String origin;

    /**
     * Hides the prompt, shows a toast when the choice is remembered and
     * reports the choice to the callback.
     */
    static void handleButtonClick(GeolocationPermissionsPrompt prompt, boolean allow) {
        // The checkbox is read before the prompt is hidden, and the callback is invoked last with
        // the same remember flag.
        boolean remember = prompt.rememberCheckBox.isChecked();
        prompt.setPromptVisible(false);
        if (remember) {
            // The toast shows only when the choice is remembered; its text resource depends on
            // allow or deny.
            Toast toast = Toast.makeText(prompt.getContext(), allow ? 2131296510 : 2131296511, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
        // The callback gets the origin saved by the most recent show call.
        prompt.callback.invoke(prompt.origin, allow, remember);
    }

    /**
     * Constructor.
     * @param context A Context object used to access application assets.
     * @param attrs An AttributeSet passed to our parent.
     */
    public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.geolocation_permissions_prompt, this);
        promptLayout = (LinearLayout) findViewById(
                R.id.GeolocationPermissionsPrompt_layout);
        messageView = (TextView) findViewById(R.id.GeolocationPermissionsPrompt_message);
        allowButton = (Button)findViewById(R.id.GeolocationPermissionsPrompt_allow);
        denyButton = (Button)findViewById(R.id.GeolocationPermissionsPrompt_deny);
        rememberCheckBox = (CheckBox) findViewById(
                R.id.GeolocationPermissionsPrompt_remember);
        allowButton.setOnClickListener(new AllowClickListener(this, this));
        denyButton.setOnClickListener(new DenyClickListener(this, this));
    }

    /**
     * Show the panel asking the user whether they want to allow the site to use
     * geolocation API.
     * @param originParam The origin of the web content attempting to use the API.
     * @param callbackParam The callback to be invoked to grant or deny
     * permission.
     */
    public final void show(String originParam,
            GeolocationPermissions.Callback callbackParam) {
        origin = originParam;
        callback = callbackParam;
  
        // update the message
        String trimmedUrl = "http".equals(Uri.parse(origin).getScheme()) ? origin.substring("http://".length()) : origin;
        String message = String.format(getResources().getString(R.string.geolocation_permissions_prompt_message), trimmedUrl);
        messageView.setText(message);
        
        // reset the checkbox, as it often will have been used previously
        rememberCheckBox.setChecked(true);
        
        setPromptVisible(true);
    }

    /**
     * Hide the panel that asks whether the user wants to allow the site to use
     * geolocation APIs.
     */
    public final void hide() {
        setPromptVisible(false);
    }

    final void setPromptVisible(boolean visible) {
        promptVisible = visible;
        // Only the inner layout is hidden; this container stays in place.
        promptLayout.setVisibility(promptVisible ? View.VISIBLE : View.GONE);
    }

    public final boolean isPromptVisible() {
        return promptVisible;
    }

    /** The allow button reports allow to the prompt's callback. */
    static class AllowClickListener implements View.OnClickListener {
        private final GeolocationPermissionsPrompt prompt;

        AllowClickListener(GeolocationPermissionsPrompt owner, GeolocationPermissionsPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void onClick(View v) {
            handleButtonClick(prompt, true);
        }
    }

    /** The deny button reports deny to the prompt's callback. */
    static class DenyClickListener implements View.OnClickListener {
        private final GeolocationPermissionsPrompt prompt;

        DenyClickListener(GeolocationPermissionsPrompt owner, GeolocationPermissionsPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void onClick(View v) {
            handleButtonClick(prompt, false);
        }
    }
}
