/*
 * Main menu that starts the PatrimonioArboreo, VistoriaAvulsa, VistoriaAgendada and Configuracoes
 * screens and shows the device token and the municipality read from tbl_parametros. onResume
 * finishes the screen when that municipality is null. statusContador resets the tap counter every
 * 4 seconds from onResume until onPause, so eleven taps on the message inside one window open
 * VistoriaParametros, while fewer taps each call Utils.setLog.
 */
package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.util.ArrayList;

public class Home extends AppCompatActivity {

    private Context mContext;
    View ViewPROGRESS;

    Button btn_patrimonioarboreo;
    Button btn_vistoriaavulsa;
    Button btn_vistoriaagendas;
    Button btn_configuracoes;
    TextView txt_mensagem;
    TextView txt_versao;

    private DBManager dbManager;
    private Handler mHandlerStatus;

    /**
     * Static, so it stays set across Home instances; written in onCreate and checked in onResume.
     */
    public static String strMunicipio;

    String androidID;

    private static final int CAMERA_REQUEST_CODE = 100;
    private static final int ALL_PERMISSIONS_RESULT = 107;
    private ArrayList<String> permissionsToRequest;
    private ArrayList<String> permissions = new ArrayList<>();

    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    String basepath = extStorageDirectory + "/DCIM/100RICOH/";

    /**
     * Taps on txt_mensagem since the last statusContador reset.
     */
    Integer contador=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mContext     = this;
        ViewPROGRESS    = findViewById(R.id.VW_PROGRESS);

        // The condition holds on every release after Gingerbread; permitAll turns off StrictMode
        // checks on this thread, so disk or network work on the main thread is not flagged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        androidID = Utils.getDeviceId(mContext);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View view = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(view);

        dbManager = new DBManager(this);
        dbManager.open();


        // Shown in the version text and checked in onResume; a null result closes the screen
        // there.
        strMunicipio = dbManager.getValueFromKey("tbl_parametros","ID", "MUNICIPIO", "1");

        btn_patrimonioarboreo             = (Button) findViewById(R.id.BTN_PATRIMONIO_ARBOREO);
        btn_vistoriaavulsa      = (Button) findViewById(R.id.BTN_VISTORIA_AVUSA);
        btn_vistoriaagendas           = (Button) findViewById(R.id.BTN_MINHAS_VISTORIAS);
        btn_configuracoes           = (Button) findViewById(R.id.BTN_CONFIGURACOES);

        txt_mensagem                = (TextView) findViewById(R.id.TXT_HOME_MENSAGEM);
        txt_versao                  = (TextView) findViewById(R.id.TXT_HOME_VERSAO);

        btn_patrimonioarboreo.setOnClickListener(v -> { startActivity(new Intent(Home.this, PatrimonioArboreo.class)); });
        btn_vistoriaavulsa.setOnClickListener(v -> { startActivity(new Intent(Home.this, VistoriaAvulsa.class)); });
        btn_vistoriaagendas.setOnClickListener(v -> { startActivity(new Intent(Home.this, VistoriaAgendada.class)); });
        btn_configuracoes.setOnClickListener(v -> { validaDevice(); });
        // The eleventh and later taps since the last reset open VistoriaParametros; earlier ones
        // call Utils.setLog with a folder under the pictures directory.
        txt_mensagem.setOnClickListener(v -> { contador++;
            if (contador>10) {
                startActivity(new Intent(Home.this, VistoriaParametros.class));
            } else {
                Utils.setLog(getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/coletor");
            }
        });

        txt_versao.setText("Versão 1.9 de 07/11/2022\nToken:"+androidID+"\nRegistrado para: "+strMunicipio+"\n\nhttps://servidor.example");

        mHandlerStatus = new Handler();
    };

    /**
     * Sets contador to 0 and reschedules itself 4000 ms later, giving the window in which the taps
     * must fall.
     */
    Runnable statusContador = new Runnable() {
        @Override public void run() {
            contador=0;
            mHandlerStatus.postDelayed(statusContador, 4000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Calling run directly resets the counter now and schedules the next reset.
        statusContador.run();

        // Runs after onCreate has set strMunicipio, so a null value closes the menu on every
        // resume.
        if (strMunicipio==null) {
            finish();
        }
    }

    /**
     * Stops the reset chain that onResume starts, so resumes do not stack chains and a finished
     * screen is not kept running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mHandlerStatus.removeCallbacks(statusContador);
    }

    @Override
    protected void onDestroy() {
        // The database opened in onCreate is closed before the activity is torn down.
        dbManager.close();
        super.onDestroy();
    }

    /**
     * Opens Configuracoes; the settings button calls it.
     */
    public void validaDevice(){
        getWindow().getDecorView();
        startActivity(new Intent(Home.this, Configuracoes.class));

    }
}
