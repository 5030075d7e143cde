/*
 * Logs in to the control server over HTTPS with an email and password, then lists the devices the
 * server returns so one can be opened in ActivitySettingIcon. The first request sends a
 * placeholder password. An "AES=" reply supplies a number that CClass.salencode combines with the
 * typed password, and the request is resent, up to four times. Every reply reaches
 * onTaskComplette, where its first four characters choose an alert, a retry or the device list.
 * The parallel device lists are filled from the reply and read by both the single-device path and
 * the list tap.
 */
package hu.talrato.gatemanager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWeb extends AppCompatActivity implements CClass.WebCompletteListener {

    private Button btnLogin;
    private Button btnNop;
    private EditText etEmail;
    private EditText etPassword;
    private ImageButton imgVisible;
    private ProgressDialog pd = null;
    private LinearLayout llweb;
    private ListView lv;


    /**
     * Parallel lists filled from the server's MAC array. Index i in each list, and row i of
     * BTNameAdapter, describe the same device, so they are cleared and appended together.
     */
    private final ArrayList<String> MacAdapter = new ArrayList<>();
    private ArrayAdapter<String> BTNameAdapter;
    private ArrayList<Long> pIDAdapter = new ArrayList<>();
    private ArrayList<Long> pIOAdapter = new ArrayList<>();
    private ArrayList<String> pIONameAdapter = new ArrayList<>();
    private ArrayList<Integer> pIOMaxTime = new ArrayList<>();

    private JSONObject postDataParams;
    /**
     * The number of AES= replies answered during the current login.
     */
    private int aes;
    private String URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnNop = findViewById(R.id.btnNop);
        Button btnBack = findViewById(R.id.btnBack);
        lv = findViewById(R.id.BTDevices);
        llweb = findViewById(R.id.llweb);
        imgVisible = findViewById(R.id.imgVisible);



        BTNameAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lv.setAdapter(BTNameAdapter);
        etEmail.setText(CClass.myEmail);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick (AdapterView < ? > parent, View v,int position, long id){
                Intent intent = new Intent(ActivityWeb.this, ActivitySettingIcon.class);
                CClass.Mac = MacAdapter.get(position);

                Bundle b = new Bundle();
                b.putBoolean("noBluetooth", true);
                b.putLong("pID",pIDAdapter.get(position));
                b.putLong("pIO",pIOAdapter.get(position));
                b.putString("localname",pIONameAdapter.get(position));
                b.putInt("setmaxtime",pIOMaxTime.get(position));
                intent.putExtras(b);
                startActivity(intent);
                }
            }
        );
        imgVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etPassword.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imgVisible.setImageResource(R.drawable.ic_invisibility);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imgVisible.setImageResource(R.drawable.ic_visibility);
                }
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new login starts the challenge count at zero.
                aes = 0;
                if(isNetworkAvailable()) {
                    connectToWeb();
                } else {
                    CClass.AlertOK(getString(R.string.m_nointernet),ActivityWeb.this);
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onLongClick(View view) {
                finishAffinity ();
                return false;
            }
        });
    }

    private void connectToWeb(){
        postDataParams = new JSONObject();
        CClass.Email = etEmail.getText().toString();
        CClass.Password = etPassword.getText().toString();
        URL = CClass.URL+CClass.CONTROLPHP;
        // Both fields must be non-empty; otherwise nothing is sent and no dialog is created.
        if (!CClass.Email.equals("") & !CClass.Password.equals("")) {
            try {
                postDataParams.put("v", "0.27");
                postDataParams.put("email",CClass.Email);
                // The first request carries a placeholder instead of the password. On an AES=
                // reply, onTaskComplette replaces it with the encoded password.
                postDataParams.put("password","<aes>");
                postDataParams.put("pID","?");
                // Posts the form over HTTPS using the certificate stored in assets. The result
                // arrives in onTaskComplette or onError. An exception here is only logged, and the
                // dialog below is still shown.
                new webHTTPSPostTask(this,getAssets().open("load-der_gsm0.crt")).execute("https://" + CClass.CONTROLPHP, CClass.getPostDataString(postDataParams));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A fresh dialog is created per attempt and dismissed once the server's final answer or
            // an error arrives.
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.lbl_connecting)+ "... \n");
            pd.show();
        } else {
            CClass.AlertOK(getString(R.string.m_nofill),ActivityWeb.this);
        }
    }

    @SuppressLint("DefaultLocale")
    public void onTaskComplette(String result) {
        // Null or shorter-than-four replies only close the dialog.
        if (result ==  null || result.length() < 4) {
            pd.dismiss();
            return;
        }

        // The first four characters choose the outcome. P409 and P410 carry a JSON body straight
        // after them.
        switch (result.substring(0,4)) {
            case "P161":
                CClass.AlertOK(getString(R.string.m_noemail),ActivityWeb.this);
                break;
            case "P401":
                CClass.AlertFinish(getString(R.string.m_commandstore),ActivityWeb.this);
                break;
            case "P408":
                CClass.AlertFinish(getString(R.string.m_commandsend),ActivityWeb.this);
                break;
            case "P410":
            case "P409":
                try {
                    // A successful login remembers the email and saves it to the shared
                    // preferences.
                    CClass.myEmail = CClass.Email;
                    CClass.sharedPrefRefresh(this);
                    JSONObject object = new JSONObject(result.substring(4));
                    BTNameAdapter.clear();
                    MacAdapter.clear();
                    pIDAdapter.clear();
                    pIOAdapter.clear();
                    pIONameAdapter.clear();
                    pIOMaxTime.clear();
                    JSONArray subArray = object.getJSONArray("MAC");
                    for (int i=0;i<subArray.length(); i++){
                        JSONObject subObj = subArray.getJSONObject(i);
                        BTNameAdapter.add(subObj.getString("mac_place")+
                                " - "+
                                subObj.getString("localname")+
                                "\n"+
                                CClass.rePoint(subObj.getString("mac_addr").toUpperCase()));
                        MacAdapter.add(subObj.getString("mac_addr"));
                        pIDAdapter.add(subObj.getLong("pID"));
                        pIOAdapter.add(subObj.getLong("pIO"));
                        pIONameAdapter.add(subObj.getString("localname"));
                        pIOMaxTime.add(subObj.getInt("setmaxtime"));
                    }
                    // With zero devices an alert is shown. With one, its settings open directly,
                    // with the same extras a list tap sends. With several, the login form is
                    // hidden and the list is shown.
                    if (subArray.length() == 0) {
                        CClass.AlertOK(getString(R.string.m_nomac),ActivityWeb.this);
                    } else if (subArray.length() == 1) {
                        Intent intent = new Intent(ActivityWeb.this, ActivitySettingIcon.class);
                        CClass.Mac = MacAdapter.get(0);

                        Bundle b = new Bundle();
                        b.putBoolean("noBluetooth", true);
                        b.putLong("pID",pIDAdapter.get(0));
                        b.putLong("pIO",pIOAdapter.get(0));
                        b.putString("localname",pIONameAdapter.get(0));
                        b.putInt("setmaxtime",pIOMaxTime.get(0));
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        llweb.setVisibility(View.GONE);
                        btnLogin.setVisibility(View.GONE);
                        btnNop.setVisibility(View.GONE);
                        lv.setVisibility(View.VISIBLE);
                        BTNameAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "P505":
                CClass.AlertOK(getString(R.string.m_nomac),ActivityWeb.this);
                break;
            case "P603":
                CClass.AlertOK(getString(R.string.m_noconnect),ActivityWeb.this);
                break;
            case "P611":
            case "P614":
                CClass.AlertFinish(getString(R.string.m_nopermission),ActivityWeb.this);
                break;
            case "P602":
                CClass.AlertFinish(getString(R.string.m_commandnosuccess),ActivityWeb.this);
                break;
            case "P507":
                CClass.AlertFinish(getString(R.string.m_unexp),ActivityWeb.this);
                break;
            case "P612":
                CClass.AlertFinish(getString(R.string.m_IPAES),ActivityWeb.this);
                break;
            case "AES=":
                // The count goes up before the test, so four challenges are answered and the fifth
                // reports an unknown user.
                aes++;
                if (aes < 5) {
                    // The number found after the first 36 characters is passed with the typed
                    // password to CClass.salencode. The result replaces the placeholder in the
                    // same parameter object, so the other fields are resent unchanged.
                    String passwordsal = CClass.salencode(Integer.parseInt(result.substring(36)), CClass.Password);
                    try {
                        postDataParams.put("password", passwordsal);
                        new webHTTPSPostTask(this, getAssets().open("load-der_gsm0.crt")).execute("https://" + CClass.CONTROLPHP, CClass.getPostDataString(postDataParams));
                        // the dialog stays up until the server answers the encoded password
                        return;
                    }  catch (Exception e) {
                        // If the resend cannot start, control falls through to the dismiss below.
                        e.printStackTrace();
                    }
                } else {
                    CClass.AlertOK(getString(R.string.m_nouser),ActivityWeb.this);
                }
                break;
            default:
                // Replies with an unknown code are shown to the user word for word.
                CClass.AlertOK(result,ActivityWeb.this);
                break;
        }
        // Every case reaches this line except a successful AES resend, which returns early.
        pd.dismiss();
    }

    /**
     * A failed request closes the dialog, and the alert then finishes the screen.
     */
    public void onError(String error) {
        pd.dismiss();
        CClass.AlertFinish(getString(R.string.m_error),ActivityWeb.this);
    }

    /**
     * True only when an active network exists and reports that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
}
