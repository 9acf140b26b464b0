/*
 * Shows, each time the screen comes back to the front, the bitmap held in the static
 * ColetaFotosFotografar.bitmap in dev_image, so a photo set elsewhere appears on return.
 */
package br.com.calrezo.coletor;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class MainDev extends AppCompatActivity {
	ImageView dev_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_dev);

		dev_image = findViewById(R.id.dev_image);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs in onResume rather than onCreate so that a bitmap replaced while the screen
		// was hidden is shown again.
		dev_image.setImageBitmap(ColetaFotosFotografar.bitmap);

		// TESTES
		System.out.println("IMAGEM QUE CARREGOU:"+ColetaFotosFotografar.bitmap);
	}

}
