package app.im.user.msg;

/**
 * One team message as the team histories refer to it: a received one by its server id
 * (fromRemote), a sent one by the server id the server gave it, an unsent one by its local id.
 */
public final class MsgInfo
{
	public long teamId;
	public long localId;
	public long serverId;
	public boolean fromRemote;
}
