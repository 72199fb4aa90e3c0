/*
 * Receives the notifying subject, so one observer can tell apart several subjects it watches.
 */
package de.taldatec.utils;

public interface IObserver
{
	public void update(IObservableSubject observed);
}
