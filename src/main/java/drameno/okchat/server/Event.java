/*
 * Records a source, kind and detail with the creation time in milliseconds; when
 * ClientHandler.flag is nonzero, each construction also increments ChatServer.totalConnections.
 */
package drameno.okchat.server;

import java.util.Date;

public class Event
{
	protected long timestamp;
	protected String source;
	protected String kind;
	protected String detail;

	public Event(String p_source, String p_kind, String p_detail)
	{
		int flag=ClientHandler.flag;
		timestamp=(new Date()).getTime();
		source=p_source;
		kind=p_kind;
		detail=p_detail;
		if(flag!=0)
			ChatServer.totalConnections++;
	}
}
