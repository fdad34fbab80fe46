/*
 * Supplies "jmx-plugins.jar" as the jar file name to InformationManager; main calls the inherited
 * dumpManifest on a new instance.
 */
package com.belritia.jmx.information;

import com.belritia.information.InformationManager;

public class JmxInformationManager extends InformationManager
{

    public static void main(final String[] args)
    {
        (new JmxInformationManager()).dumpManifest();
    }

    @Override
    public String getJarFileName()
    {
        return "jmx-plugins.jar";
    }

}
