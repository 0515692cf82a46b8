/*
 * Lets the user edit the device's Bluetooth name, trimming the input as it is typed to ASCII
 * characters and at most 18 of them. The change button sends the name through BLESendPacket when
 * BLEManager reports it is fully initialised. Otherwise it shows a dialog that can open
 * BLESerachActivity to connect first.
 */
package com.dalvaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvilia.BLEManager;
import com.dalvilia.BLEOperationList;
import com.dalvilia.BLESendPacket;

public class ChangeBTNameActivity extends Activity {
    private TextView tv_changebtname_back;
    private EditText et_changebtname_name;
    private Button bt_changebtname_change;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changebtname);

        //返回
        tv_changebtname_back = findViewById(R.id.tv_changebtname_back);
        tv_changebtname_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //蓝牙名称
        et_changebtname_name = findViewById(R.id.et_changebtname_name);
        et_changebtname_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //只保留ASCII字符，最多18个
                String str = "";
                for (int i = 0; i < s.length(); i++) {
                    char item = s.charAt(i);
                    // The range 0 to 0x7F is exactly the ASCII set; any other char is dropped.
                    if(item >= 0 && item <= 0x7F){
                        str += item;
                    }
                    // The loop stops once 18 characters are kept, so the rest of the input is
                    // never examined.
                    if (str.length() >= 18) {
                        break;
                    }
                }
                // The field is rewritten only when something was dropped. setText calls this
                // watcher again, but that pass keeps every character, so it does not loop. The
                // cursor is then moved to the end.
                if (str.length() != s.length()) {
                    et_changebtname_name.setText(str);
                    et_changebtname_name.setSelection(str.length());
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //修改蓝牙名称
        bt_changebtname_change = findViewById(R.id.bt_changebtname_change);
        bt_changebtname_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the device is not fully initialised, nothing is sent and the user is offered
                // the connect dialog.
                if (!BLEManager.getInstance().isAllInit()) {
                    showBTConnectDialog();
                    return;
                }
                // The text here has already been filtered by the watcher. The toast appears right
                // after the send call and does not depend on any reply.
                BLESendPacket.getInstance().sendWithoutResult(BLEOperationList.getBTNameBytes(et_changebtname_name.getText().toString()));
                Toast.makeText(ChangeBTNameActivity.this, getResources().getString(R.string.save_completed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showBTConnectDialog(){
        // The positive button opens the device search screen; cancel only closes the dialog.
        new AlertDialog.Builder(this).setMessage(R.string.bt_notconnect).setPositiveButton(R.string.bt_notconnect_connect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int arg1) {
                startActivity(new Intent(ChangeBTNameActivity.this, BLESerachActivity.class));
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        }).create().show();
    }
}
