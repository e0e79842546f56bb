package app.im.user.data;

/**
 * What a chat id stands for: a user, a group or a customer service, or nothing the SDK knows.
 */
public final class SessionInfo
{
	public enum SessionType
	{
		Unknown, User, Group, CustomerService
	}

	public final long id;
	public final SessionType type;

	public SessionInfo(long id, SessionType type)
	{
		this.id = id;
		this.type = type;
	}
}
