/*
 * Subject side of an observer setup: observers register and unregister, and notifyObservers tells
 * them of a change.
 */
package de.taldatec.utils;

public interface IObservableSubject
{
	public void addEventListener(IObserver observer);
	public void removeEventListener(IObserver observer);
	public void notifyObservers();
}
