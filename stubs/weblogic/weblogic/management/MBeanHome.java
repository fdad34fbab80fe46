// Stand-in for the WebLogic client's weblogic.management.MBeanHome: the server's MBeans.
package weblogic.management;

import javax.management.MBeanServer;

public interface MBeanHome {

	MBeanServer getMBeanServer();
}
