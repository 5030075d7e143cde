/*
 * Shows the app name and version and opens a PDF user guide chosen by the device language,
 * downloading it over FTP when no local copy exists. The guide path is built once in onCreate into
 * dir, file and myfile. The PDF button either opens myfile through a FileProvider URI or starts
 * webFTPTask with ftpHandler. ftpHandler falls back to the English guide when it receives arg1 0
 * with arg2 0, and opens myfile when it receives arg1 1. Tapping the title text repeatedly
 * rewrites the server settings held in CClass.
 */
package hu.talrato.gatemanager;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class ActivityHelp extends AppCompatActivity
{
    private String dir;
    private File myfile;
    private String file;

    private final Context context=this;

    /**
     * These connection settings are handed to every webFTPTask this screen starts; 21 is the
     * standard FTP control port.
     */
    private final int port=21;
    private final String server="guides.example";
    private final String user="guideuser";
    private final String password="FTP_PASSWORD";

    private ArrayAdapter<BluetoothDevice> BTAdapter;
    private ArrayAdapter<String> BTNameAdapter;

    /**
     * Counts taps on the title text since this activity was created; it is never reset, so each
     * threshold below fires at most once per visit.
     */
    private int press;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView tvHelp = findViewById(R.id.tvHelp);
        Button btnHelpPdf = findViewById(R.id.btnHelpPdf);
        Button btnBack = findViewById(R.id.btnBack);

        tvHelp.setText(String.format("%s\n\n%s %s", getString(R.string.app_name), getString(R.string.tv_Version), "1.0.21"));
        
        // Local copy of the user guide in the app's external files directory

        file="userguidegate27_" + Locale.getDefault().getLanguage() + ".pdf";
        // The language picks the guide: with a Hungarian locale getLanguage gives "hu" and file
        // becomes userguidegate27_hu.pdf. The file is kept in the app's external files directory
        // under a type named after the data directory path.
        dir=getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getAbsolutePath();
        myfile=new File(dir + "/"+file);

        // Without the storage permission flag in CClass the PDF button is made invisible, so its
        // click handler below cannot be reached, and an alert is shown instead.
        if(!CClass.mySDPermisson)
        {
            btnHelpPdf.setVisibility(View.INVISIBLE);
            CClass.AlertOK(getString(R.string.m_nohelpeffect),this);
        }

        tvHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                press++;
                // The fifth tap switches CClass.SERVER and CClass.URL to one test server, and the
                // eighth overwrites them with a local one; later taps change nothing, but every
                // tap shows the URL now in use.
                if (press==5)
                {
                    Toast.makeText(ActivityHelp.this,"Teszt üzem",Toast.LENGTH_LONG).show();

                    CClass.SERVER="203.0.113.10";
                    CClass.URL="http://203.0.113.10/gate/";
                }
                if (press==8)
                {
                    Toast.makeText(ActivityHelp.this,"Local teszt üzem",Toast.LENGTH_LONG).show();

                    CClass.SERVER="192.168.0.31";
                    CClass.URL="http://192.168.0.31/a__gsm0/gate/";
                }

                Toast.makeText(ActivityHelp.this,CClass.URL,Toast.LENGTH_LONG).show();
            }
        });

        btnHelpPdf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A copy downloaded earlier is opened at once. The FileProvider authority is the
                // package name plus ".provider" and must match a provider declared with that
                // authority, and the read grant lets the external viewer open the content URI.
                if (myfile.isFile())
                {
                    Intent target = new Intent(Intent.ACTION_VIEW);
                    target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    target.setDataAndType(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".provider", myfile), "application/pdf");
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try
                    {
                        startActivity(target);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // ActivityNotFoundException means no installed app handles
                        // application/pdf; its message is shown instead.
                        Toast.makeText(ActivityHelp.this,e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    if (!isNetworkAvailable())
                        CClass.AlertFinish(getString(R.string.m_nointernet),ActivityHelp.this);
                    else
                    {
                        // The third argument is "0" for the localized guide; the English fallback
                        // in ftpHandler passes "1".
                        new webFTPTask(ActivityHelp.this,getString(R.string.m_downloadhelp),ftpHandler,server,port,user,password).execute(dir, file,"0");
                    }
                }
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
                finishAffinity();
                return false;
            }
        });

    }

    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so null counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * This handler is created with the no-argument constructor while the activity is constructed
     * on the main thread, so its messages are handled on the UI thread, where the dialogs and
     * startActivity calls below are allowed.
     */
    private final Handler ftpHandler = new Handler()
    {
        @Override public void handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                // arg1 0 with arg2 0 points myfile at the English guide and downloads it; any
                // other arg2 shows the no-download alert.
                case 0: if (msg.arg2==0)
                        {
                            myfile=new File(dir+"/userguidegate27_en.pdf");
                            new webFTPTask(ActivityHelp.this,getString(R.string.m_downloadhelp),ftpHandler,server,port,user,password).execute(dir, "userguidegate27_en.pdf","1");
                        }
                        else CClass.AlertOK(getString(R.string.m_noDownload),ActivityHelp.this);
                        break;
                // arg1 1 opens whatever myfile names now, which is the English guide after the
                // fallback, using the same intent as the button handler.
                case 1: Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        target.setDataAndType(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName()+".provider", myfile), "application/pdf");
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try
                        {
                            startActivity(target);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(ActivityHelp.this,e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                        break;
            }
        }
    };
}
