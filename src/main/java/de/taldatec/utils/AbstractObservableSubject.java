/*
 * Keeps registered observers in an ArrayList and, on notifyObservers, logs and calls update on
 * each in registration order, passing this subject.
 */
package de.taldatec.utils;

import java.util.ArrayList;

public abstract class AbstractObservableSubject implements IObservableSubject
{
	/**
	 * Duplicates are kept, so an observer added twice is notified twice; remove drops one
	 * occurrence.
	 */
	private ArrayList<IObserver> observerList = new ArrayList<IObserver>();
	public AbstractObservableSubject()
	{
	}
	
	public void addEventListener(IObserver observer)
	{
		this.observerList.add(observer);
	}
	public void removeEventListener(IObserver observer)
	{
		this.observerList.remove(observer);
	}
	public void notifyObservers()
	{
		for (IObserver observer: this.observerList)
		{
			System.err.println(this.getClass().getName()+" notifies "+observer.getClass().getName());
			observer.update(this);
		}
	
	}
	
}
