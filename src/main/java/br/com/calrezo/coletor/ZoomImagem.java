/*
 * Shows one picture full size: the bytes in the launching intent are decoded once in onCreate, and
 * the back button of the custom action bar closes the screen.
 */
package br.com.calrezo.coletor;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows, large, the PNG bytes of a saved meter photo that ColetaFotos hands over in "image".
 */
public class ZoomImagem extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_imagem);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar);
        getSupportActionBar().setElevation(0);
        View v = getSupportActionBar().getCustomView();
        v.findViewById(R.id.btn_voltar).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btn_voltar).setOnClickListener(view -> finish());

        // The "image" extra has to be present; decodeByteArray returns null for bytes it cannot
        // decode, and that leaves img_zoom empty.
        byte[] imagem = getIntent().getByteArrayExtra("image");
        ImageView img_zoom = findViewById(R.id.img_zoom);
        img_zoom.setImageBitmap(BitmapFactory.decodeByteArray(imagem, 0, imagem.length));
    }
}
