// Stand-in for a TIBCO EMS server: the figures its management serves to the admin API stand-in.
package emsserver;

import com.tibco.tibjms.admin.BridgeInfo;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TopicInfo;

public interface EmsServerMBean {
	ServerInfo getInfo() throws Exception;
	QueueInfo[] getQueues() throws Exception;
	TopicInfo[] getTopics() throws Exception;
	ConnectionInfo[] getConnections() throws Exception;
	DurableInfo[] getDurables() throws Exception;
	RouteInfo[] getRoutes() throws Exception;
	BridgeInfo[] getBridges() throws Exception;
	ConsumerInfo[] getConsumersStatistics() throws Exception;
}
