package br.com.jalbetro.onmobile.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.ui.widget.ImageBitmap;
import br.com.jalbetro.onmobile.ui.widget.ImageViewTouch;

/**
 * Shows one product photo (extra "imageUri", a file URI) full screen, with zoom and pan.
 */
public class ProdutoFotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_produto_foto);

		String path = Uri.parse(getIntent().getStringExtra("imageUri")).getPath();

		// Large photos are decoded at a power-of-two fraction, at most 2048 pixels on a side.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;

		ImageViewTouch imagem = (ImageViewTouch) findViewById(R.id.imagem);
		imagem.setImage(new ImageBitmap(BitmapFactory.decodeFile(path, options)), true);
	}
}
