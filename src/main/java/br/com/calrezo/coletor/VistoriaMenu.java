/*
 * Runs one inspection's point-collection screen. It reads the location provider, update time and
 * distance from tbl_parametros and loads the inspection named by the _codigo and _tipo extras. It
 * then drives two self-reposting main-thread loops: mStatusChecker re-registers for location
 * updates every mInterval milliseconds, shows the latest fix and, while automatic collection is
 * on, inserts it into tbl_pontos. meuStatusGps runs every second and shows or hides the GPS icon
 * and the action buttons from the bol_gps_status flag that the first loop sets. onLocationChanged
 * feeds both loops through the shared locationText, strLatitude and strLongitude fields.
 */
package br.com.calrezo.coletor;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own LocationListener, so the updates requested in getLocation arrive in
 * onLocationChanged on this activity and are removed with removeUpdates(this).
 */
public class VistoriaMenu extends AppCompatActivity implements LocationListener {
    View ViewPROGRESS;
    TextView textProtocolo, textData, textDescricao, textLatitude, textLongitude, textTotalPontos;
    Button btn_on_autoponto, btn_off_autoponto, btn_atual_ponto, btn_pontos_coletados, btn_fotografar;
    GifImageView gif_pin;
    ImageButton img_voltar, img_gps_on, img_gps_off;
    LinearLayout ln_latitude_longitude;
    private Context mContext;
    private DBManager dbManager;
    //definir variaveis GLOBAIS para serem acessadas na thread dos POINTS
    String strCodigo,strTipo,strTipoVistoria,strOldLongitude,strOldLatitude,strGPSTempo="";
    String strGPSDistancia,strGPSProvider,locationText,strOldLocation;
    /**
     * Static, so the last fix outlives this activity instance; both hold decimal degrees as text
     * and are written only in onLocationChanged.
     */
    public static String strLatitude,strLongitude;
    LocationManager locationManager;
    /**
     * bol_gps_status is set by the poll loop and read by the status loop; bol_toggle and
     * bol_toggle_pontos flip on every run to make the GPS icon and the waiting text blink;
     * bol_coletando turns automatic insertion on and off.
     */
    Boolean bol_gps_status=false,bol_toggle=false,bol_toggle_pontos=false,bol_coletando=false;
    /**
     * numGPSTempo and numGPSDistancia go to requestLocationUpdates as the minimum milliseconds and
     * metres between updates; numTotalPontos counts only points inserted automatically during this
     * screen's life.
     */
    Integer numGPSDistancia=0,numGPSTempo,numTotalPontos=0;
    /**
     * Delay in milliseconds between runs of mStatusChecker; the status loop uses its own fixed
     * 1000.
     */
    private int mInterval = 3000;
    private static final int PERMISSION_REQUEST_CODE = 1;
    private Handler mHandler,mHandlerStatus;
    int rejectCounter = 0;
    private AlertDialog alerta;
    View view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vistoria_menu);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;
        view = getWindow().getDecorView();
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        ViewPROGRESS.setVisibility(View.VISIBLE);
        //permitir sempre acordado a TELA
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //permitir trabalhar com actionbar CUSTOMIZADA
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View v = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(v);
        v.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);
//CONECTAR AO BANCO E CARREGAR O TIPO DE GPS COM QUE DEVE SER COLETADO
        dbManager = new DBManager(this);
        dbManager.open();
        // Each parameter is read from row ID 1 of tbl_parametros; a missing or blank provider
        // falls back to GPS, while any other text is kept as is and checked later in getLocation.
        strGPSProvider = dbManager.getValueFromKey("tbl_parametros","ID","GPS_PROVIDER","1");
        strGPSDistancia = dbManager.getValueFromKey("tbl_parametros","ID","GPS_DISTANCIA","1");
        strGPSTempo = dbManager.getValueFromKey("tbl_parametros","ID","GPS_TIMER","1");
        if (strGPSProvider == null || strGPSProvider.isEmpty() || strGPSProvider.trim().isEmpty()) {
            strGPSProvider = "GPS";
        }
        // Blank values fall back to 250 metres and 2000 milliseconds; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException and onCreate stops there.
        if (strGPSDistancia != null && !strGPSDistancia.isEmpty() && !strGPSDistancia.trim().isEmpty()) {
            numGPSDistancia = Integer.valueOf(strGPSDistancia);
        } else {
            numGPSDistancia = 250;
        }
        if (strGPSTempo != null && !strGPSTempo.isEmpty() && !strGPSTempo.trim().isEmpty()) {
            numGPSTempo = Integer.valueOf(strGPSTempo);
        } else {
            numGPSTempo = 2000;
        }
        img_voltar = findViewById(R.id.btn_voltar);
        img_voltar.setOnClickListener(view -> finish());
        ln_latitude_longitude = findViewById(R.id.ln_latitude_longitude);
        img_gps_on = findViewById(R.id.btn_gps_on);
        img_gps_off = findViewById(R.id.btn_gps_off);
        img_gps_off.setVisibility(View.VISIBLE);
        gif_pin = findViewById(R.id.img_pin);
        btn_on_autoponto = findViewById(R.id.BTN_AUTOPONTO);
        btn_off_autoponto = findViewById(R.id.BTN_AUTOPONTO_OFF);
        btn_atual_ponto = findViewById(R.id.BTN_PONTOATUAL);
        btn_pontos_coletados = findViewById(R.id.BTN_PONTOSCOLETADOS);
        btn_fotografar = findViewById(R.id.BTN_FOTOGRAFAR);
//RECEBER PARAMETROS DA ACTIVITY=========================================================================================================
        Intent intent = getIntent();
        strCodigo = intent.getStringExtra("_codigo");
        strTipo = intent.getStringExtra("_tipo");
        // Maps the screen type to the code stored with each point: avulsa gives 1, vistoria gives
        // 2, and any other type leaves it null.
        strTipoVistoria = null;
        if (strTipo.equals("avulsa")) {
            strTipoVistoria = "1";
        }
        if (strTipo.equals("vistoria")) {
            strTipoVistoria = "2";
        }
//=========================================================================================================
        //CARREGAR OS DADOS DA VISTORIA A PARTIR DO BANCO
        HashMap<String, String> map = DBManager.getDadosVistoria(strTipo, strCodigo);
        textProtocolo = (TextView) findViewById((R.id.txt_protocolo));
        textData = (TextView) findViewById((R.id.txt_data));
        textDescricao = (TextView) findViewById((R.id.txt_descricao));
        textLatitude = (TextView) findViewById((R.id.txt_latitude));
        textLongitude = (TextView) findViewById((R.id.txt_longitude));
        textTotalPontos = (TextView) findViewById((R.id.txt_total_pontos));
        // The map must hold protocolo, datahora and descricao; the suffix is added only for the
        // two known types, so protocol 123 on an avulsa inspection shows as 123 (Avulsa).
        String strTextoProtocolo = map.get("protocolo").toString();
        if(strTipo.equals("avulsa")){ strTextoProtocolo += " (Avulsa)";
        }else  if(strTipo.equals("vistoria")){ strTextoProtocolo += " (Agendada)";
        }
        textProtocolo.setText(strTextoProtocolo);
        textData.setText(map.get("datahora").toString());
        textDescricao.setText(map.get("descricao").toString());
        textLatitude.setText("");
        textLongitude.setText("");
        textTotalPontos.setText("");
//Verificar se não deu permissão para entrar no modo GPS e reativar///////////////////////
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when neither fine nor coarse location is granted; if the
            // user refuses, requestLocationUpdates throws SecurityException inside getLocation,
            // which is caught there, so the poll keeps showing the connecting text.
            ActivityCompat.requestPermissions(VistoriaMenu.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }
//REPETIR O ACESSO AO GP S E VERIFICAR OS PONTOS
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // mHandler must exist before startTaskGPS, because the finally block of
                // mStatusChecker posts the next run through it; the first poll starts two seconds
                // after onCreate.
                mHandler = new Handler();
                startTaskGPS();
            }
        }, 2000);
//EXECUTAR LOOP INFINITO VERIFICAR SE A TELA DEVE ACENDER - VERDE AS COISAS NA TELA
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // mHandlerStatus must likewise exist before meuStatusGps runs, since the loop
                // reposts itself through it; it starts after one second, so until a poll sets
                // bol_gps_status each run hides the auto and current-point buttons.
                mHandlerStatus = new Handler();
                meuStatusGps.run();
            }
        }, 1000);
//Final do processo----------------------
        ViewPROGRESS.setVisibility(View.GONE);
//==============================================
//DEFINIR EVENTOS
        btn_on_autoponto.setOnClickListener(view -> {
            // Turning collection on leaves only the stop button; meuStatusGps also stops
            // re-showing the other buttons while bol_coletando is true.
            bol_coletando = true;
            btn_on_autoponto.setVisibility(View.GONE);
            btn_atual_ponto.setVisibility(View.GONE);
            btn_pontos_coletados.setVisibility(View.GONE);
            btn_off_autoponto.setVisibility(View.VISIBLE);
        });
        btn_off_autoponto.setOnClickListener(view -> {
            // Collection stops at once, but the buttons reappear only after two seconds; if a fix
            // is present, meuStatusGps may show them sooner on its next one-second run.
            bol_coletando = false;
            btn_off_autoponto.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    btn_on_autoponto.setVisibility(View.VISIBLE);
                    btn_atual_ponto.setVisibility(View.VISIBLE);
                    btn_pontos_coletados.setVisibility(View.VISIBLE);
                }
            }, 2000);
        });
        btn_atual_ponto.setOnClickListener(view -> {
            System.out.println("REGISTRAR O POTNO:" + strLatitude + ":" + strLongitude);
// Disable button so there are no multi-clicks
            ViewPROGRESS.setVisibility(View.VISIBLE);
            btn_atual_ponto.setVisibility(View.GONE);
            // The point stores the time as day/month/year text plus the coordinates last written
            // by onLocationChanged, which can be a fix delivered well before the click.
            String currentDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
            ContentValues values = new ContentValues();
            values.put("DATAHORA", currentDateTime);
            values.put("CODIGO_VISTORIA", strCodigo);
            values.put("TIPO_VISTORIA", strTipoVistoria);
            values.put("LATITUDE", strLatitude);
            values.put("LONGITUDE", strLongitude);
            // Both outcomes restore the button and hide the progress view, so a failed insert
            // leaves the screen usable and only shows the error message.
            boolean didSucceed = dbManager.insertData("tbl_pontos", values);
            if (didSucceed) {
                Utils.showSuccess(mContext,view,"Ponto atual (" + strLatitude + "," + strLongitude + ") foi registrado com sucesso!");
                btn_atual_ponto.setVisibility(View.VISIBLE);
                ViewPROGRESS.setVisibility(View.GONE);
            } else {
                Utils.showError(mContext,view,"Não foi possível registrar o ponto atual.");
                btn_atual_ponto.setVisibility(View.VISIBLE);
                ViewPROGRESS.setVisibility(View.GONE);
            }
        });
//PONTOS COLETADOS
        btn_pontos_coletados.setOnClickListener(view -> {
            // The collected-points and photos screens receive the same _tipo and _codigo extras
            // this screen was opened with.
            Intent intentNew = new Intent(mContext, VistoriaPontosColetados.class);
            Bundle bundle1 = new Bundle();
            bundle1.putString("_tipo", strTipo);
            bundle1.putString("_codigo", strCodigo);
            intentNew.putExtras(bundle1);
            mContext.startActivity(intentNew);
        });
//BOTAO FOTOS==============================
        btn_fotografar.setOnClickListener(view -> {
            Intent intentNew = new Intent(mContext, VistoriaGaleriaFotos.class);
            Bundle bundle2 = new Bundle();
            bundle2.putString("_tipo", strTipo);
            bundle2.putString("_codigo", strCodigo);
            intentNew.putExtras(bundle2);
            mContext.startActivity(intentNew);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing this flag stops the poll loop from inserting points; both loops end on their
        // next run, and the listener and connection are released here.
        bol_coletando = false;
        System.out.println("ONDESTROYYYYY");
        // locationManager is still null when no poll has run, for example if the screen closes
        // within its first two seconds.
        if (locationManager != null) locationManager.removeUpdates(this);
        dbManager.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("ONPAUSEEEEEEE");
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("ONSTOPPPPPPP");
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("ONRESUMEEEEEE");
        Toast.makeText(getApplicationContext(),"Iniciando modo "+strGPSProvider, Toast.LENGTH_LONG).show();
    }

    void startTaskGPS() {
        // Runs the first poll directly on the calling thread; every later run is posted by the
        // poll itself.
        mStatusChecker.run();
    }

    void stopTaskGPS() {
        // Needs mHandler and locationManager to be set, which holds when it is reached from
        // getLocation inside a poll.
        mHandler.removeCallbacks(mStatusChecker);
        locationManager.removeUpdates(this);
    }

//LAÇO INFINITO | PEGAR OS PONTOS
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // A closed screen stops the loop, including after getLocation's finish().
            if (isFinishing() || isDestroyed()) return;
            try {
                // Each poll re-registers this activity with the location service; a fix arrives
                // asynchronously in onLocationChanged, so this run shows whatever locationText
                // held before it.
                getLocation();
                System.out.println("\nCONTEUDO QUE VEIO "+locationText);
                // No fix yet: hide the coordinates, alternate three dots and one dot so the
                // waiting text visibly changes, and clear bol_gps_status so the status loop hides
                // the collection buttons.
                if(locationText==null){
                    ln_latitude_longitude.setVisibility(View.GONE);
                    if (bol_toggle_pontos) {
                        bol_toggle_pontos=false;
                        textLatitude.setText("...");
                        textLongitude.setText("...");
                        textTotalPontos.setText("Conectando com GPS..");
                    }else{
                        bol_toggle_pontos=true;
                        textLatitude.setText(".");
                        textLongitude.setText(".");
                        textTotalPontos.setText("Conectando com GPS....");
                    }
                    bol_gps_status=false;
                }else{
// SE PEGOU ALGUMA COISA
                    ln_latitude_longitude.setVisibility(View.VISIBLE);
                    textLatitude.setText(strLatitude);
                    textLongitude.setText(strLongitude);
                    bol_gps_status=true;
                    if(bol_coletando){
                        // A point is inserted only when locationText is not the same String object
                        // last stored here, and the counter grows only on a successful insert: a
                        // count of 1 reads ponto registrado, 2 reads pontos registrados.
                        if(strOldLocation!=locationText) {
                            strOldLocation = locationText;
                            strOldLatitude = strLatitude;
                            strOldLongitude = strLongitude;
                            String currentDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                            ContentValues values = new ContentValues();
                            values.put("DATAHORA", currentDateTime);
                            values.put("CODIGO_VISTORIA", strCodigo);
                            values.put("TIPO_VISTORIA", strTipoVistoria);
                            values.put("LATITUDE", strLatitude);
                            values.put("LONGITUDE", strLongitude);
                            boolean didSucceed = dbManager.insertData("tbl_pontos", values);
                            if (didSucceed) {
                                numTotalPontos++;
                                if (numTotalPontos == 1) {
                                    textTotalPontos.setText(numTotalPontos.toString() + " ponto registrado");
                                } else {
                                    textTotalPontos.setText(numTotalPontos.toString() + " pontos registrados");
                                }
                            }
                        }
                    }else{
                        // With collection off the counter line is cleared on every poll, so the
                        // count shows only while collecting.
                        textTotalPontos.setText("");
                    }
                }
            }
            finally {
                // Posting again in finally keeps the loop alive even when the body throws; the
                // check at the top ends it once the screen closes.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

//LAÇO INFINITO | MONITORAR AS COISAS DO GPS
    Runnable meuStatusGps = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) return;
            // With a fix, the GPS-on icon is shown and the three buttons are offered again unless
            // automatic collection is running.
            if(bol_gps_status){
//PINTAR DE VERDE
                img_gps_off.setVisibility(View.GONE);
                img_gps_on.setVisibility(View.VISIBLE);
                if(!bol_coletando){
                    btn_on_autoponto.setVisibility(View.VISIBLE);
                    btn_atual_ponto.setVisibility(View.VISIBLE);
                    btn_pontos_coletados.setVisibility(View.VISIBLE);
                }
            }else{
                // Without a fix, the auto and current-point buttons are hidden and the off icon
                // toggles each second, blinking with a two-second period.
                btn_on_autoponto.setVisibility(View.GONE);
                btn_atual_ponto.setVisibility(View.GONE);
                if (bol_toggle) {
                    bol_toggle=false;
                    img_gps_off.setVisibility(View.VISIBLE);
                }else{
                    bol_toggle=true;
                    img_gps_off.setVisibility(View.GONE);
                }
            }
            // This repost sits outside any finally block, so an exception in the body ends the
            // status loop while the poll loop goes on.
            mHandlerStatus.postDelayed(meuStatusGps, 1000);
        }
    };

    /**
     * BUSCAR LOCATION
     */
    void getLocation() {
        try {
            // The service is fetched again on every poll and kept in locationManager, which
            // onDestroy and stopTaskGPS use to remove updates.
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // The provider text must match GPS or NETWORK exactly, case included; with the
            // defaults, updates are asked for at least 2000 ms and 250 m apart.
            if(strGPSProvider.equals("GPS")) {
                System.out.println("NO GPS USANDO O TEMPO "+numGPSTempo+" COM DISTANCIA "+numGPSDistancia);
// DEFINIR ATIVACAO POR GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, numGPSTempo, numGPSDistancia, this);
            }else if(strGPSProvider.equals("NETWORK")) {
                System.out.println("NO NETWORK USANDO O TEMPO "+numGPSTempo+" COM DISTANCIA "+numGPSDistancia);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, numGPSTempo, numGPSDistancia, this);
            }else {
                // Any other provider shows the error, stops the poll and the updates, and closes
                // the screen.
                Utils.showError(mContext,view,"Provedor GPS não encontrado!"+strGPSProvider);
                stopTaskGPS();
                finish();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            System.out.println("TENTANDO MAS:"+e.getMessage());
        }
    }

//ALTERAR A CADA VEZ QUE PEGAR UM PONTO NOVO DA LOCALIZACAO
    @Override
    public void onLocationChanged(@NonNull Location location) {
        // locationText becomes latitude,longitude, for example -23.5,-46.6; the static coordinate
        // fields are updated only in the else branch, so when the first branch is taken they keep
        // the previous fix.
        String strLocationAnterior = locationText;
        locationText = location.getLatitude()+","+location.getLongitude();
        if(strLocationAnterior==locationText){
            System.out.println("PEGOU MAS CONTINUA NA MESMA==="+locationText);
            locationText="";
        }else {
//MOSTRAR OS PONTOS PASSADOS NA TELA===================================
            strLatitude = location.getLatitude()+"";
            strLongitude = location.getLongitude()+"";
            System.out.println("PEGOU==="+strLatitude+"----"+strLongitude);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle arg2) {
        // Provider status and enable events are only logged, and disabling a provider changes no
        // state, so the screen keeps the last fix it had.
        System.out.println("+++onStatusChanged===");
    }

    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("+++onProviderEnabled===");
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
