/*
 * Holds the freight options offered to the user as a List that forwards each standard List call to
 * an internal ArrayList. It adds a lookup by freight type and a reset to the three built-in
 * options. Each FreightSetting reads its label and formula when loadDefaults runs, so preference
 * changes made afterwards show only after another loadDefaults call.
 */
package br.com.jalbetro.onmobile.provider;

import br.com.jalbetro.onmobile.prefs.Parametros;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class FreightSettingList implements List<FreightSetting> {

	/**
	 * Backing list; the overridden List methods delegate here unchanged, so ordering, nulls and
	 * index exceptions follow ArrayList.
	 */
	private List<FreightSetting> items;

	public FreightSettingList()
	{
		items = new ArrayList<FreightSetting>();
	}

	@Override
	public boolean add(FreightSetting item) {
		return items.add(item);
	}

	@Override
	public boolean addAll(Collection<? extends FreightSetting> collection) {
		return items.addAll(collection);
	}

	@Override
	public FreightSetting set(int index, FreightSetting item) {
		return items.set(index, item);
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}

	@Override
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<FreightSetting> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<FreightSetting> listIterator() {
		return items.listIterator();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return items.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return items.retainAll(collection);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<FreightSetting> subList(int start, int end) {
		// The returned view is backed by the internal list, so changes made through it alter this
		// list.
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public void add(int index, FreightSetting item) {
		items.add(index, item);
	}

	@Override
	public boolean addAll(int index, Collection<? extends FreightSetting> collection) {
		return items.addAll(index, collection);
	}

	@Override
	public FreightSetting get(int index) {
		return items.get(index);
	}

	@Override
	public ListIterator<FreightSetting> listIterator(int index) {
		return items.listIterator(index);
	}

	@Override
	public FreightSetting remove(int index) {
		return items.remove(index);
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}
	
	/**
	 * Linear scan comparing enum identity; returns the first matching index or -1. After
	 * loadDefaults, Nenhum is at 0, CIF at 1 and FOB at 2.
	 */
	public int indexOfFreight(Parametros.Frete type) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getFreight() == type)
				return i;
		}
		
		return -1;
	}

	@Override
	public boolean remove(Object object) {
		return items.remove(object);
	}

	/**
	 * Replaces any existing contents rather than appending, so calling it twice still leaves
	 * exactly three entries.
	 */
	public void loadDefaults() {
		
		items.clear();
		
		FreightSetting f = null;
		
		// Each entry needs its own instance; reusing one object would make all three slots show
		// the last freight set.
		f = new FreightSetting();
		f.setFreight(Parametros.Frete.Nenhum);
		items.add(f);
		
		f = new FreightSetting();
		f.setFreight(Parametros.Frete.CIF);
		items.add(f);

		f = new FreightSetting();
		f.setFreight(Parametros.Frete.FOB);
		items.add(f);

	}
	
}
