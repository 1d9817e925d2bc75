package br.com.jalbetro.onmobile.provider;

import br.com.jalbetro.onmobile.prefs.AppPreferences;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The print files of one order: those in nfeDir whose names start with the seller code padded to
 * 14 with '0' followed by the order number.
 */
public class NFeBoletoList extends ArrayList<NFeBoleto> {

	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the contents with the files of nfeCod, in name order. A file whose header cannot be
	 * read is left out.
	 */
	public void load(final String nfeCod) {
		clear();
		File[] files = new File(AppPreferences.getInstance().nfeDir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(nfeCod);
			}
		});
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				add(new NFeBoleto(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
