/* Stand-in for the QR scanner (a camera device, not rebuilt): a text field takes the place of the
   camera, and its confirm hands the read serial to the add-device page, as a scan would. */
package com.zf.myzxing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnonix.EVLocSys.MainTabFrame;

public class CaptureActivity extends Activity {
    public EditText serialEdit;
    public Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        serialEdit = new EditText(this);
        serialEdit.setHint("序列号");
        confirmButton = new Button(this);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainTabFrame.fragment_equipment_add.setSn(serialEdit.getText().toString());
                finish();
            }
        });
        layout.addView(serialEdit);
        layout.addView(confirmButton);
        setContentView(layout);
    }
}
