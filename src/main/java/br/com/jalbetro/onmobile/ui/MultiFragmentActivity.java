package br.com.jalbetro.onmobile.ui;

import java.util.List;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * MultiFragmentActivity
 * 
 * Classe que altera o startIntent() de uma activity para abrir, no lugar da activity requisitada, o fragment mapeado para ela.
 *
 */
public abstract class MultiFragmentActivity extends BaseActivity {
	/**
	 * FragmentEntry
	 * 
	 * Classe que mantém alguns atributos de mapeamento da activity requisitada para um fragment.
	 *
	 */
	public class FragmentEntry {
		private Class fragmentClass;
		private String tag;
		private int containerId;
		
		/*
		 * Classe que agrupa os dados de mapeamento a ser utilizado no fragmentmanager
		 * O container id representa o id do layout onde o fragment aberto será exibido
		 * A classe do fragmento a ser aberto é definida no fragmentClass
		 */
		public FragmentEntry(Class fragmentClass, String tag, int containerId) {
			this.fragmentClass = fragmentClass;
			this.tag = tag;
			this.containerId = containerId;
		}
		
		public int getContainerId() {
			return containerId;
		}
		
		public Class getFragmentClass() {
			return fragmentClass;
		}
		
		public String getTag() {
			return tag;
		}
	}
	
	@Override
	public void startIntent(Intent intent) {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// para cada resolução, busca um mapeamento compatível para ser utilizado na substituição de activity x fragmento
		boolean found = false;
		for (ResolveInfo resolvedActivity : resolvedActivities) {
			FragmentEntry entry = findFragmentEntry(resolvedActivity.activityInfo.name);
			if (entry != null) {
				// The intent extras become the fragment's arguments.
				Bundle bundle = BaseActivity.intentToBundle(intent);
				
        	    FragmentManager fm = getSupportFragmentManager();      	    
				try {
					// newInstance needs a public no-argument constructor. Failures are rethrown
					// unchecked instead of falling back to the activity.
					Fragment fragment = (Fragment) entry.getFragmentClass().newInstance();
					fragment.setArguments(bundle);
					
            	    FragmentTransaction transaction = fm.beginTransaction();
        			// adicionar o fragment conforme container encontrado
            	    transaction.replace(entry.getContainerId(), fragment, entry.getTag());
            	    
            	    // Subclasses can adjust the transaction before transaction.commit() is called.
            	    prepareTransaction(fm, transaction, fragment);
            	    
            	    transaction.commit();
            	    found=true;
            	    break;
				} catch (InstantiationException e) {
					throw new IllegalStateException("Error creating new fragment.", e);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Error creating new fragment.", e);
				}
			}
		}
		
		if (!found) super.startIntent(intent);
	}
	
	@Override
	public void close() {
		getSupportFragmentManager().popBackStack();
	}
	
	/**
	 * No-op by default.
	 */
	protected void prepareTransaction(FragmentManager fm, FragmentTransaction transaction, Fragment fragment) {	}
	
	/**
	 * Receives the fully qualified activity class name. Returning null keeps normal activity start
	 * for that resolution.
	 */
	protected abstract FragmentEntry findFragmentEntry(String resolvedActivityName);
}
