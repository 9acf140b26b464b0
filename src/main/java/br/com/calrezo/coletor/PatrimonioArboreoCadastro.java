/*
 * Records one tree in tbl_arvores. It takes a single location fix to fill the latitude and
 * longitude fields, checks the form, and inserts a timestamped row before closing. onCreate reads
 * the provider name and update interval from tbl_parametros, binds the views and wires the save
 * button. onResume registers for location updates, and onLocationChanged copies the first new fix
 * into the fields and unregisters. A Runnable started one second after creation keeps the header
 * GPS icon in step with bol_gps_status. These callbacks share the flags bol_gps_coletando and
 * bol_gps_status and the last reading in locationText.
 */
package br.com.calrezo.coletor;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.calrezo.coletor.util.DBManager;
import br.com.calrezo.coletor.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity implements LocationListener itself, so this object is what requestLocationUpdates
 * and removeUpdates receive.
 */
public class PatrimonioArboreoCadastro extends AppCompatActivity implements LocationListener{

    /**
     * Opened and closed around each use: once to read the parameters in onCreate and once per
     * save.
     */
    private DBManager dbManager;
    private Context mContext;
    private int mInterval = 3000; // X * 1000 milisegundos
    private Handler mHandler;
    /**
     * Created inside the delayed Runnable in onCreate and used by meuStatusGps to re-post itself,
     * so it must exist before meuStatusGps first runs.
     */
    private Handler mHandlerStatus;


    //GPS
    EditText edt_latitude;
    EditText edt_longitude;
    /**
     * Static, so the last accepted fix is shared by every instance of this screen and is readable
     * from other classes while the process lives; only onLocationChanged writes it.
     */
    public static String strLatitude;
    public static String strLongitude;
    /**
     * Last reading as "latitude,longitude"; onLocationChanged compares each new reading with it to
     * skip repeats.
     */
    String locationText;
    LocationManager locationManager;
    String strGPSProvider;
    String strGPSDistancia;
    Integer numGPSDistancia=0;
    String strGPSTempo="";
    /**
     * Minimum time between updates in milliseconds, taken from GPS_TIMER or 2000 when that value
     * is blank.
     */
    Integer numGPSTempo;
    /**
     * Becomes true once a fix has been accepted; meuStatusGps reads it to choose which header icon
     * to show.
     */
    Boolean bol_gps_status=false;

    //AGUARDE
    View ViewPROGRESS;
    /**
     * Decor view of the window, passed to Utils.showError from getLocation, where no clicked view
     * is at hand.
     */
    View view;
    //GPS status piscando no cabecalho
    ImageButton img_gps_off,img_gps_on;
    EditText edt_codigo,edt_observacoes;
    ImageButton img_voltar;
    Button btn_gravar;
    //SPINNER PARA SELECAO DE DADOS
    Spinner spn_especie, spn_porte, spn_localizacao, spn_fiacao, spn_iluminacao,spn_raizes, spn_risco;
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrimonio_arboreo_cadastro);
        mContext = this;
        view = this.getWindow().getDecorView();
        ViewPROGRESS = findViewById(R.id.VW_PROGRESS);
        dbManager = new DBManager(this);
        ////////////////////////////////////////////
        //Insere o layout "custom_actionbar" dentro do cabeçalho padrão
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0); //Retiro a sombra
        //
        View v = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(v);
        (v.findViewById(R.id.btn_voltar)).setVisibility(View.VISIBLE);
        //
        img_voltar = (ImageButton) findViewById(R.id.btn_voltar);
        // The back arrow in the custom header only closes this screen; nothing is saved.
        img_voltar.setOnClickListener(view -> { finish(); });
        ////////////////////////////////////////////
        dbManager.open();
        // Both parameters are looked up in tbl_parametros under ID "1"; blank or missing values
        // are replaced by defaults further down.
        strGPSProvider = dbManager.getValueFromKey("tbl_parametros","ID","GPS_PROVIDER","1");
        // The distance is set here instead of being read from tbl_parametros, so numGPSDistancia
        // becomes 1 metre.
        strGPSDistancia = "1";
        strGPSTempo = dbManager.getValueFromKey("tbl_parametros","ID","GPS_TIMER","1");
        dbManager.close();
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        btn_gravar  = (Button) findViewById(R.id.BTN_GRAVAR);
        edt_latitude = (EditText) findViewById(R.id.EDIT_LATITUDE);
        edt_longitude = (EditText) findViewById(R.id.EDIT_LONGITUDE);
        edt_codigo  = findViewById(R.id.EDIT_CODIGO);
        ///////////////
        spn_especie = findViewById(R.id.SPI_ESPECIE);
        spn_porte = findViewById(R.id.SPI_PORTE);
        spn_localizacao = findViewById(R.id.SPI_LOCALIZACAO);
        spn_fiacao = findViewById(R.id.SPI_FIACAO);
        spn_iluminacao = findViewById(R.id.SPI_ILUMINACAO);
        spn_raizes = findViewById(R.id.SPI_RAIZES);
        spn_risco = findViewById(R.id.SPI_RISCO);
        edt_observacoes = findViewById(R.id.EDIT_OBSERVACOES);
        ///////////////
        //GPS
        img_gps_on = (ImageButton) findViewById(R.id.btn_gps_on);
        // The off icon starts visible, so the header shows no fix until meuStatusGps first runs
        // one second later.
        img_gps_off = findViewById(R.id.btn_gps_off);img_gps_off.setVisibility(View.VISIBLE); //INICIO ASSIM
        // A blank or whitespace-only provider falls back to "GPS". getLocation accepts only the
        // exact strings "GPS" and "NETWORK", so any other stored value closes the screen.
        if(strGPSProvider==null || strGPSProvider.isEmpty() || strGPSProvider.trim().isEmpty()){ strGPSProvider="GPS"; }
        if(strGPSDistancia!=null && !strGPSDistancia.isEmpty() && !strGPSDistancia.trim().isEmpty()){ numGPSDistancia = Integer.valueOf(strGPSDistancia); }else{ numGPSDistancia=250; }
        // Integer.valueOf throws NumberFormatException for text that is not a plain whole number,
        // such as "2.5" or " 2000 ", and nothing here catches it. A blank value gives 2000 ms.
        if(strGPSTempo!=null && !strGPSTempo.isEmpty() && !strGPSTempo.trim().isEmpty()){ numGPSTempo = Integer.valueOf(strGPSTempo); }else{ numGPSTempo=2000; } /*MILISEGUNDOS*/
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////

        btn_gravar.setOnClickListener(view -> {
            ocultarTeclado(view);
            edt_codigo.clearFocus();
            //
            System.out.println("UID:"+ Utils.getUID());
            //
            String latitude = edt_latitude.getText().toString();
            String longitude = edt_longitude.getText().toString();
            String codigo = edt_codigo.getText().toString();
            // Each spinner contributes the text of its selected item; a spinner whose item text is
            // empty counts as an unfilled field below.
            String especie =  spn_especie.getSelectedItem().toString();
            String porte =  spn_porte.getSelectedItem().toString();
            String localizacao =  spn_localizacao.getSelectedItem().toString();
            String fiacao =  spn_fiacao.getSelectedItem().toString();
            String iluminacao =  spn_iluminacao.getSelectedItem().toString();
            String raizes =  spn_raizes.getSelectedItem().toString();
            String risco =  spn_risco.getSelectedItem().toString();
            String observacoes = edt_observacoes.getText().toString();
            //
            System.out.println("DADOS PARA ENVIAR:"+latitude+"|"+longitude+"|"+codigo+"|"+especie+"|"+porte+"|"+localizacao+"|"+fiacao+"|"+raizes+"|"+risco+"|"+observacoes);

            // Counts each required field that is exactly empty, so text made only of spaces
            // passes; observacoes is optional and not checked. Example: latitude and longitude
            // both empty gives 2, which picks the plural message "Existem 2 campos não
            // preenchidos."
            Integer camposVazios=0;
            if(latitude.isEmpty()){ camposVazios++; }
            if (longitude.isEmpty()){ camposVazios++; }
            if (codigo.isEmpty()){ camposVazios++; }
            if (especie.isEmpty()){ camposVazios++; }
            if (porte.isEmpty()){ camposVazios++; }
            if (localizacao.isEmpty()){ camposVazios++; }
            if (fiacao.isEmpty()){ camposVazios++; }
            if (raizes.isEmpty()){ camposVazios++; }
            if (risco.isEmpty()){ camposVazios++; }
            if (iluminacao.isEmpty()){ camposVazios++; }
            if(camposVazios>0){
                if(camposVazios==1){
                    Utils.showError(mContext,view,"Existe "+camposVazios.toString()+" campo não preenchido.");
                }else{
                    Utils.showError(mContext,view,"Existem "+camposVazios.toString()+" campos não preenchidos.");
                }
                // Returning here leaves the form as typed so the user can complete it; nothing is
                // written.
                return;
            }
            //////////////////////////////////////////////////////////////////
            //GRAVAR AQUI!
            //////////////////////////////////////////////////////////////////
            ViewPROGRESS.setVisibility(View.VISIBLE);

            try {
                //
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date myDate = new Date();
                String dataHora = timeStampFormat.format(myDate);
                //PREPARAR PARA GRAVAR DADOS TABELA arvores
                ContentValues values = new ContentValues();
                // Column names must match tbl_arvores. Every value is the text read from the form,
                // including latitude and longitude.
                values.put("UID",Utils.getUID());
                values.put("DATAHORA",dataHora);
                values.put("LATITUDE",latitude);
                values.put("LONGITUDE",longitude);
                values.put("CODIGO",codigo);
                values.put("ESPECIE",especie);
                values.put("PORTE",porte);
                values.put("LOCALIZACAO",localizacao);
                values.put("ILUMINACAO",iluminacao);
                values.put("FIACAO",fiacao);
                values.put("RAIZES",raizes);
                values.put("RISCO",risco);
                values.put("OBSERVACOES",observacoes);
                //!!!INSERT INTO BANCO
                dbManager.open();
                dbManager.insertData("tbl_arvores", values);
                dbManager.close();
                finish();
            }catch (Exception ex){
                ex.printStackTrace();
                Utils.showError(mContext,view,"ERRO: "+ex.getMessage());
            }
        });
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mHandlerStatus = new Handler();
                meuStatusGps.run();
            }
        }, 1 * 1000); // 1 second delay
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////
        ////////////////////////////////////////////////////////////////////////////////////////////

    }
    /**
     * Copies bol_gps_status into the header icons and re-posts itself every second until the
     * screen is destroyed. Only the failure paths set the flag back to false, so once a fix
     * arrives the icon stays on.
     */
    Runnable meuStatusGps = new Runnable() {
        @Override
        public void run() {
            // Without this check the loop would keep posting and touching the icon views after
            // onDestroy.
            if (isDestroyed()) return;
            //REPETIR INDEFINIDAMENTE... PISCAR ICONE
            if(bol_gps_status){
                img_gps_off.setVisibility(View.GONE);
                img_gps_on.setVisibility(View.VISIBLE);
            }else{
                img_gps_off.setVisibility(View.VISIBLE);
                img_gps_on.setVisibility(View.GONE);
            }
            mHandlerStatus.postDelayed(meuStatusGps, 1 * 1000);
        }
    };
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("EVENTO: onDestroy");
        // locationManager is assigned in getLocation, which onResume calls. Removing updates here
        // stops callbacks to this destroyed activity even when no fix ever arrived.
        locationManager.removeUpdates(this); //MAIS SEGURO PARAR GPS AO SAIR DA TELA
    }
    @Override
    public void onPause() {
        super.onPause();
        System.out.println("EVENTO: onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("EVENTO: onStop");
    }
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("EVENTO: onResume");
        // Every resume restarts collection, so coming back to this screen can replace the
        // coordinates already in the fields with a newer fix.
        Toast.makeText(getApplicationContext(),"Iniciando modo "+strGPSProvider,Toast.LENGTH_LONG).show();
        // bol_gps_coletando is set before getLocation and marks that a fix is awaited.
        // onLocationChanged clears it after the first accepted fix, and readings that arrive while
        // it is false only update locationText.
        bol_gps_coletando = true;
        getLocation();
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    public void ocultarTeclado(View view){
        // Hides the soft keyboard for the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    Boolean bol_gps_coletando = false;
    /**
     * Registers this screen for updates from the configured provider, using numGPSTempo in
     * milliseconds and numGPSDistancia in metres. Without location permission, the
     * SecurityException is caught, logged and told to the user, the icon stays off, and nothing
     * asks for the permission.
     */
    void getLocation() {
        try {
            // Fetched again on each call; onLocationChanged and onDestroy use this same instance
            // to remove updates.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //
            if(strGPSProvider.equals("GPS")) {
                System.out.println("NO GPS USANDO O TEMPO " + numGPSTempo + " COM DISTANCIA " + numGPSDistancia);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, numGPSTempo, numGPSDistancia, this);
            }else if(strGPSProvider.equals("NETWORK")) {
                System.out.println("NO NETWORK USANDO O TEMPO "+numGPSTempo+" COM DISTANCIA "+numGPSDistancia);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,numGPSTempo,numGPSDistancia, this);
            }else{
                Utils.showError(mContext,view,"Provedor GPS não encontrado!"+strGPSProvider);
                // An unknown provider name, such as "gps" in lower case, clears the status flag
                // and closes the screen.
                bol_gps_status=false; finish(); return;
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            bol_gps_status = false;
            System.out.println("TENTANDO MAS:" + e.getMessage());
            Utils.showError(mContext, view, "Verifique as permissões de acesso à localização");
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // The previous reading is kept before it is overwritten so a repeat can be detected.
        // Trace: the first fix A is accepted. After a resume, A arriving again is skipped and
        // locationText becomes empty. The next A then differs from "" and is accepted, so a
        // repeated position is dropped only once.
        String tmpCoordenadas = locationText;
        locationText = location.getLatitude() + "," + location.getLongitude();
        if(bol_gps_coletando){
            if (locationText.equals(tmpCoordenadas)) {
                System.out.println("PEGOU MAS CONTINUA NA MESMA===" + locationText);
                locationText = "";
            } else {
                // Coordinates go into the fields as the default double text, and the save button
                // later stores that text unchanged.
                strLatitude=""+location.getLatitude();
                strLongitude=""+location.getLongitude();
                ////////////////////
                bol_gps_status=true;

                System.out.println("PEGOU===" + strLatitude + "----" + strLongitude);
                edt_latitude.setText(strLatitude);
                edt_longitude.setText(strLongitude);
                ////////////////////
                bol_gps_coletando = false;
                locationManager.removeUpdates(this);
            }
        }

    }
    ///////////////////////
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        System.out.println("+++onStatusChanged===");
    }
    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("+++onProviderEnabled===");
    }
    /**
     * Empty, so turning the provider off does not reset bol_gps_status or the header icon.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }
}
