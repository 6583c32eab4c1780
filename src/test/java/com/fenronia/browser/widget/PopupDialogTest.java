package com.fenronia.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import com.fenronia.browser.R;
import com.fenronia.browser.browser.BrowserSettings;
import com.fenronia.browser.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupDialogTest {

    @Test
    public void buttonReportsItsIndexUnderEitherNameOfTheParams() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        BrowserSettings.getInstance().init(activity);
        ThemeManager.getInstance().init(activity);
        final List<Integer> pressed = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pressed.add(which);
            }
        };

        DialogParams params = new DialogParams();
        params.title = "Delete?";
        params.leftText = "Yes";
        params.leftEnabled = true;
        params.rightText = "No";
        params.rightEnabled = true;
        params.buttonClickListener = listener;
        PopupDialog dialog = new PopupDialog(activity, params);
        dialog.show();
        dialog.findViewById(R.id.popup_dialog_button_right).performClick();
        assertFalse(dialog.isShowing());

        // the names other pages write: positive is the left button, reported as 0
        DialogParams other = new DialogParams();
        other.hasPositiveButton = true;
        other.positiveText = "OK";
        other.hasNegativeButton = true;
        other.negativeText = "Cancel";
        other.buttonListener = listener;
        dialog.setParams(other);
        dialog.show();
        Button left = (Button) dialog.findViewById(R.id.popup_dialog_button_left);
        assertEquals("OK", left.getText().toString());
        left.performClick();

        assertEquals(Arrays.asList(2, 0), pressed);
    }
}
