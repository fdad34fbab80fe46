/*
 * Runs JMX samplers from the command line for testing. Each file ending in ".testcase" in the
 * directory named by TESTCASE_DIRECTORY is loaded as Properties and given a dispatcher that prints
 * to standard output. Each set-up then becomes a JmxSampler, which is sampled ten more times
 * before all watcher connections are closed. A file or sampler that fails prints its stack trace,
 * and the run moves on to the next one.
 */
package com.belritia.jmx.samplers;

import com.belritia.jmx.commons.Constants;
import com.belritia.jmx.watchers.AbstractWatcher;
import com.belritia.launchpad.Dispatchable;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class JmxFileReader implements Constants{
  private static final String TESTCASE_DIRECTORY = "TESTCASE_DIRECTORY"; 
  private static final String TESTCASE_SUFFIX = ".testcase";
  
 
  
  
  public static void main(String[] args) {
    List samplers = buildSamplers();
    
    for (int i = 0; i < samplers.size(); i++){
      doSample(i, samplers);
     }   
    
    AbstractWatcher.closeConnections();
  }
  
  private static List buildSamplers(){
    List setUps = getSetUps();
    List samplers = new ArrayList();
    for (int i = 0; i < setUps.size(); i++){
      // The JmxSampler constructor already takes one sample, so output appears while the list is
      // being built.
      samplers.add(new JmxSampler((Map)setUps.get(i)));
    }
    return samplers;
  }
  
  private static void doSample(int i, List samplers){
    System.out.println("doSampling......");
    try{
      JmxSampler sampler = (JmxSampler)samplers.get(i);
      
      // Ten runs on top of the sample taken during construction; the first failure ends this
      // sampler's runs but not the loop in main.
      for(int run =0; run < 10; run++) {
        sampler.doSample();
      }
        
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
   
  public static List getSetUps(){
    List files = findFiles(getValue(TESTCASE_DIRECTORY), TESTCASE_SUFFIX);
    List setUps = new ArrayList(); 
    for (int i = 0; i < files.size(); i++){
      try{
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(files.get(i).toString());
        try {
          properties.load(in);
        } finally {
          in.close();
        }
        // Samplers publish through this dispatcher, so results go to the console rather than to a
        // live connection.
        properties.put("Dispatcher", new StandardOutDispatchable());
        setUps.add(properties);
      }catch(Exception e) {
        e.printStackTrace();
      }
    }
    return setUps;
        
  }
  
  
  private static List findFiles(String directory, final String suffix){
    File dir = new File(directory);
    
    FileFilter filter = new FileFilter(){
      public boolean accept(File file){
        // The match is on the end of the whole absolute path, so a name like "x.testcase" is found
        // but "x.testcase.bak" is not.
        return file.getAbsolutePath().endsWith(suffix);
      }
    };
    
    File[] files = dir.listFiles(filter);
    
    List foundFiles = new ArrayList();
    
    for (int i = 0; i < files.length; i++){
      foundFiles.add(files[i].getAbsolutePath());
    }
    
    return foundFiles;
    
  }
  
  private static String getValue(String key) {
    // An environment variable takes precedence over a system property of the same name.
    String tempValue = System.getenv(key);

    if (tempValue == null)
      tempValue = System.getProperty(key);

    return tempValue;
  }
  
  private static class StandardOutDispatchable implements Dispatchable {
    public synchronized void dispatch(String methodName, List arrList) {
      System.out.println("\n------------------- " +  getCaptionToDisplay(methodName) + " --------------------------");
      
      // The list holds alternating names and values; an odd last element is not printed, so [a, 1,
      // b] prints only "a=1".
      for (int i = 0; i < (arrList.size() / 2); i++) {
        System.out.print(arrList.get(2 * i));
        System.out.print("=");
        System.out.println(arrList.get(2 * i + 1));
      }
    }

    
    public synchronized void dispatch(String methodName, String[] arrData) {
      System.out.println("\n------------------- " +  getCaptionToDisplay(methodName) + " --------------------------");
      String[] aList = null;
      
      for (int i = 0; i < arrData.length; i++) {
        // Each row is split on backticks and every cell is printed in brackets: "x`y" prints
        // [x][y].
        aList = arrData[i].split("`");
        for (int j = 0; j < aList.length; j++) {
          System.out.print("[" + aList[j] + "]");
        }
        System.out.println();
      }
    }
    
    private String getCaptionToDisplay(String methodName) {
      // The caption is chosen by the first substring found, in this order.
      if (methodName.contains("createView")) return "create dataview";
      else if (methodName.contains("updateHeadline")) return "update headlines";
      else if (methodName.contains("updateEntireTable")) return "update table";
      else if (methodName.contains("updateAvailableOperation")) return "update operations";
      else return "Not sure what to display for this command!";
    }
  }
  
}
