/*
 * Each channel is an Observable created on first use of its name, even by removeObserver or a post
 * with no observers, and kept for good.
 */
package app.base.core.event.bus;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Named channels of observers; a post reaches the observers of its channel at once, in the
 * poster's thread.
 */
public final class EventBus
{
	private static final EventBus instance = new EventBus();

	private final HashMap<String, Channel> channels = new HashMap<String, Channel>();

	private static final class Channel extends Observable
	{
		void publish(Object data)
		{
			// Observable delivers nothing unless marked changed, so every post must set it first.
			setChanged();
			notifyObservers(data);
		}
	}

	public static EventBus getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized so two threads asking for a new name share one channel.
	 */
	private synchronized Channel getChannel(String name)
	{
		Channel channel = channels.get(name);

		if (channel == null)
		{
			channel = new Channel();
			channels.put(name, channel);
		}

		return channel;
	}

	public void addObserver(String name, Observer observer)
	{
		getChannel(name).addObserver(observer);
	}

	public void removeObserver(String name, Observer observer)
	{
		getChannel(name).deleteObserver(observer);
	}

	public void post(String name)
	{
		post(name, null);
	}

	public void post(String name, Object data)
	{
		getChannel(name).publish(data);
	}
}
