package br.com.calrezo.coletor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.util.ArrayList;

/**
 * Tela inicial: verifica o armazenamento e as permissões.
 * Se a tabela de parâmetros estiver vazia, abre o Login por token;
 * caso contrário, vai para a Home.
 */
public class MainActivity extends AppCompatActivity {
    private Context mContext;
    /**
     * MY_PERMISSIONS_REQUEST_READ_PHONE_STATE, permissions, permissionsToRequest,
     * ALL_PERMISSIONS_RESULT, androidID, CAMERA_REQUEST_CODE and basepath are not read anywhere in
     * this class.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    View ViewPROGRESS;
    private ArrayList<String> permissions = new ArrayList<>();
    private ArrayList<String> permissionsToRequest;
    private static final int ALL_PERMISSIONS_RESULT =  107;
    private DBManager dbManager;
    String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    String androidID;
    View view;
    final private static int CAMERA_REQUEST_CODE = 100;
    String basepath = extStorageDirectory + "/DCIM/100RICOH/";

    TextView txt_mensagem;
    TextView txt_mensagem2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        ViewPROGRESS.setVisibility(View.VISIBLE);

        dbManager = new DBManager(this);
        dbManager.open();

        getSupportActionBar().hide();
        view = getWindow().getDecorView();

        /* ************************************************************************
         * INICIAR AS FUNÇÕES GLOBAIS DO APLICATIVO
         * ************************************************************************ */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        txt_mensagem = (TextView) findViewById(R.id.TXT_MENSAGEM);
        txt_mensagem2 = (TextView) findViewById(R.id.TXT_MENSAGEM2);
    }

    @Override
    public void onResume() {
        // The checks run on every resume, so returning from the permission dialog re-runs them and
        // routes the user once access is granted.
        super.onResume();
        View view = getWindow().getDecorView();
        //
        // Se a gravação no SD-CARD/ READ/WRITE ESTÁ A LIBERADA...
        //
        if(isExternalStorageAvailableForRW()){
            System.out.println("COL: GRAVACAO NO SDCARD/ READ/WRITE ESTA OK");
        } else {
            Utils.showError(mContext, view, "Verique as permissões de gravação no SDCARD");
            return;
        }

        //
        // Se aceitou as permissões de acesso & gravação no SDCARD
        //
        if (isStoragePermissionGranted()) {
            System.out.println("COL: PERMISSAO OK");
            Utils.showSuccess(mContext, view, "Permissões do dispositivo - OK");
            // Verifica se existe os dados no banco de dados deste dispositivo, se sim entra na area, se não vai para a tela de LOGIN.
            try {
                String strDistancia = dbManager.getValueFromKey("tbl_parametros", "ID", "GPS_DISTANCIA", "1");
                System.out.println(strDistancia);
                // Verificar se o dados existe para poder entrar na area, se não.. lance para a tela de dados!
                if (strDistancia == null || strDistancia.isEmpty() || strDistancia.trim().isEmpty()) {
                    Intent Iresult = new Intent(MainActivity.this, Login.class);
                    startActivity(Iresult);
                    finish();
                }else{
                    Intent Iresult = new Intent(MainActivity.this, Home.class);
                    startActivity(Iresult);
                    finish();
                }
            } catch( Exception e){
                e.printStackTrace();
                Utils.showError(mContext, view, "ERRO:" + e.getMessage());
            }
        } else {
            Utils.showError(mContext, view, "Verique as permissões de gravação no SDCARD");
        }
    }

    /**
     * On API 23 and above, this asks for WRITE_EXTERNAL_STORAGE with request code 1 and returns
     * false if it is missing. This class has no permission callback, so the next onResume does the
     * re-check.
     */
    public boolean isStoragePermissionGranted() {
        View view = getWindow().getDecorView();
        //
        // Se a versão do Android for API 23 ou superior
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                System.out.println("COL: A permissão foi revogada");
                Utils.showError(mContext, view, "Verique as permissões de gravação no SDCARD");
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1
                );
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    //
    // Verifica se o SdCard já esta operável
    //
    private boolean isExternalStorageAvailableForRW(){
        // Only MEDIA_MOUNTED counts. A read-only or absent volume returns false.
        String extStorageState = Environment.getExternalStorageState();
        if(extStorageState.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        dbManager.close();
        super.onDestroy();
    }
}
