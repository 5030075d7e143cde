/*
 * Menu screen with four buttons. Two of them start ActivityList with a boolean "BluetoothPaired"
 * extra: true for the paired controllers, false for finding new ones. A third starts ActivityWeb,
 * and Back finishes this screen so the one beneath it shows again.
 */
package hu.talrato.gatemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Settings menu of the main screen: paired or new Bluetooth controllers, the web login, and Back.
 */
public class ActivitySelect extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // All four ids must exist in activity_select. findViewById returns null for a missing id,
        // and the matching setOnClickListener call below would then throw.
        Button btnPairedBT = findViewById(R.id.btnPairedBT);
        Button btnNewBT = findViewById(R.id.btnNewBT);
        Button btnWeb = findViewById(R.id.btnWeb);
        Button btnBack = findViewById(R.id.btnBack);

        btnPairedBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openList(true);
            }
        });

        btnNewBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openList(false);
            }
        });

        btnWeb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(ActivitySelect.this, ActivityWeb.class));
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
    }

    /**
     * The extra is the only thing that tells the list screen which mode to use. MainMenuTest reads
     * it back with the opposite default, so a missing extra fails there.
     */
    private void openList(boolean paired)
    {
        Intent myIntent = new Intent(ActivitySelect.this, ActivityList.class);
        myIntent.putExtra("BluetoothPaired", paired);
        startActivity(myIntent);
    }
}
