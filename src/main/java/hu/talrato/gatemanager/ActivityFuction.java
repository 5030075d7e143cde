/*
 * Function menu that ActivityList opens once a device is chosen. It first resets several shared
 * fields kept in CClass. Each of its four buttons then starts one screen on top of it:
 * ActivitySettingModul, ActivitySettingIcon, ActivitySettingSecurity or ActivityService. A short
 * tap on Back closes only this screen, and a long press also closes the screens below it in the
 * task.
 */
package hu.talrato.gatemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ActivityFuction extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);

        Button btnWifiSetting = findViewById(R.id.btnWifiSetting);
        Button btnIconSetting = findViewById(R.id.btnIconSetting);
        
        Button btnPIN = findViewById(R.id.btnPIN);
        Button btnService = findViewById(R.id.btnService);

        Button btnBack = findViewById(R.id.btnBack);

        // This runs on every creation, so values left in these shared CClass fields by an earlier
        // visit are emptied, and wifion is set false, before any of the screens below can be
        // started from here.
        CClass.Place="";
        CClass.wifion=false;
        CClass.SSID="";
        CClass.Pass="";
        CClass.Email="";
        CClass.Password="";

        btnWifiSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent myIntent = new Intent(ActivityFuction.this, ActivitySettingModul.class);
                startActivity(myIntent);
            }
        });

        btnIconSetting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent myIntent = new Intent(ActivityFuction.this, ActivitySettingIcon.class);
                Bundle extras = new Bundle();

                // This is the only button that passes extras, and ActivitySettingIcon receives
                // both keys in one Bundle with noBluetooth set to false.
                extras.putBoolean("noBluetooth",false);
                extras.putString("localname","");

                myIntent.putExtras(extras);

                startActivity(myIntent);
            }
        });

        btnPIN.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent myIntent = new Intent(ActivityFuction.this, ActivitySettingSecurity.class);
                startActivity(myIntent);
            }
        });

        btnService.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent myIntent = new Intent(ActivityFuction.this, ActivityService.class);
                startActivity(myIntent);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnBack.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // finishAffinity closes this activity and every activity below it in the task that
                // shares its affinity; returning false leaves the long press unconsumed.
                finishAffinity();
                return false;
            }
        });

    }
}
