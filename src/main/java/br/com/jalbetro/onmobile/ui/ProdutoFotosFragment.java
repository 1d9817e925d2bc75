/*
 * Shows one product's photos as a grid of thumbnails read from the image folder set in app
 * preferences. onCreate collects the matching files into photoUris once, using the product code
 * from the arguments. onCreateView then either shows the empty view or binds a grid adapter over
 * that array. Tapping a thumbnail opens ProdutoFotoActivity with that picture's URI as a string
 * extra.
 */
package br.com.jalbetro.onmobile.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.File;
import java.io.FilenameFilter;

public class ProdutoFotosFragment extends Fragment {

	/**
	 * Declared as an inner class so it can read the fragment's photoUris directly; that array has
	 * to be filled by loadPhotos before the adapter is used.
	 */
	public class ImageAdapter extends BaseAdapter {
	
		private Context context;

		public ImageAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return photoUris.length;
		}

		/**
		 * Items are identified by position alone; getView takes the URI itself from photoUris.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			
			// A new cell gets a fixed 155-unit square and 5-unit padding, converted by
			// onLibrary.toPixels. A recycled cell keeps that setup and only swaps its image.
			if (convertView == null) {
				imageView = new ImageView(this.context);
				imageView.setLayoutParams(new GridView.LayoutParams(onLibrary.toPixels(155), onLibrary.toPixels(155)));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);				
				imageView.setPadding(onLibrary.toPixels(5), onLibrary.toPixels(5), onLibrary.toPixels(5), onLibrary.toPixels(5));
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageURI(photoUris[position]);

			return imageView;
		}

	}

	private Uri[] photoUris;


	/**
	 * File names and prefix are both lower-cased before matching. For example, "123"
	 * accepts "123_a.JPG" and "123b.png" but not "123.gif".
	 */
	private void loadPhotos(final String prefix) {		
		// listFiles returns null when the path is not a readable directory; that case becomes an
		// empty array below.
		File dir = new File(AppPreferences.getInstance().imagensDir);		
		File[] images = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File file, String name) {
					String lowerName = name.toLowerCase();
					return (lowerName.startsWith(prefix.toLowerCase()) &&
							(lowerName.endsWith(".jpg") || lowerName.endsWith(".png")));
				}
			});

		if (images != null) {
			this.photoUris = new Uri[images.length];
			for (int i = 0; i < images.length; ++i) {
				// The order is whatever listFiles returns, which is not sorted, so thumbnail order
				// is not guaranteed.
				this.photoUris[i] = Uri.parse("file://" + images[i].getAbsolutePath());
			}
		} else {
			this.photoUris = new Uri[0];
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = BaseActivity.bundleToIntent(this.getArguments());
		String produtoCod = intent.getStringExtra("produtoCod");
		// Photos are loaded once for each fragment instance, so files added later appear only
		// after the fragment is created again.
		this.loadPhotos(produtoCod);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_produto_fotos, null);
		GridView gridView = (GridView)rootView.findViewById(R.id.lista_fotos);

		// With no matching files, the grid is hidden and the layout's empty view is shown, and no
		// adapter is set.
		if (this.photoUris.length == 0) {
			rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			gridView.setAdapter(new ImageAdapter(this.getActivity()));

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						Intent i = new Intent(ProdutoFotosFragment.this.getActivity(), ProdutoFotoActivity.class);
						i.putExtra("imageUri", ProdutoFotosFragment.this.photoUris[position].toString());
						ProdutoFotosFragment.this.startActivity(i);
					}
				});
		}

		return rootView;
	}

}
