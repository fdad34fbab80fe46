/*
 * Adapts the JMX sampling machinery to the launchpad's Samplable interface. The constructor turns
 * the configuration map into a JMXSamplerParameter, builds a watcher for the server type, and
 * takes a first sample. When configuration fails, it records the message under BAD_CONFIGURATION
 * and keeps an ErrorView, which every later doSample publishes instead of sampling.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.commons.DataView;
import com.belritia.jmx.commons.ErrorView;
import com.belritia.jmx.watchers.AbstractWatcher;
import com.belritia.jmx.watchers.WatcherFactory;
import com.belritia.launchpad.LaunchPad;
import com.belritia.launchpad.Samplable;
import com.belritia.utilities.DebugSettings;

import java.util.Map;

public class JmxSampler implements Samplable, Constants {
  private AbstractWatcher watcher;
  private ErrorView errorview;
  private DebugSettings debugSettings; 
  
  public JmxSampler(Map map) {
    try {
      JMXSamplerParameter param = new JMXSamplerParameter(map);
      debugSettings = param.getDebugSettings();
      register(param);
      doSample();
    }
    catch (IllegalArgumentException ex) {
      ex.printStackTrace();
      // The map is changed before ErrorView reads it, so the message must be stored first.
      map.put("BAD_CONFIGURATION", ex.getMessage());
      errorview = new ErrorView(map);
    }
    catch (NoClassDefFoundError ex) {
      ex.printStackTrace();
      map.put("BAD_CONFIGURATION", "Could not find class " + ex.getMessage());
      errorview = new ErrorView(map);
    }
  }

  private void register(JMXSamplerParameter param) throws IllegalArgumentException {
     String serverType = param.getServerType();   
     // The watcher receives a DataView built from the parameters and is chosen by the server type.
     watcher = WatcherFactory.build(new DataView(param), serverType);
     
     
  }
  
  public synchronized void doSample() {
    
    // A sampler whose construction failed keeps republishing its error and never uses a watcher.
    if (errorview != null) {
      errorview.publish();
      return;
    } 
        
    DataView dv = watcher.getUpdatedDataView();
    // Formatting is done before publishing, so the published view carries the configured format
    // masks.
    dv.format();
    dv.publish();
    
    if (dv.isLoggingEnabled()) LaunchPad.publishLogData();
  }
  
  public void processMenuCallback(String[] arrData) {
    // Each argument is logged only when the EXECUTE-COMMAND debug setting is present, before the
    // operation is passed to the watcher.
    if (debugSettings.has("EXECUTE-COMMAND")) {
      for (int i = 0; i < arrData.length; i++) {
        debugSettings.debug("EXECUTE-COMMAND", "arrData[" + i + "]= " + arrData[i]);
      }  
    }
    
    watcher.invokeOperation(arrData);
  }
  
  public synchronized void timerTick() {
    
  }
  
  public void terminate() {

  }
}
