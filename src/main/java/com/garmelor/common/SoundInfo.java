/*
 * Describes one sound entry: its name, whether it is the chosen one, and an int resource id, each
 * set and read without checks. The selection flag starts false.
 */
package com.garmelor.common;

public class SoundInfo {
    private String soundName;
    private boolean selectFlag;
    private int resourceid;
    
    public void setsoundName(String soundName){
       this.soundName = soundName;
    }
    
    public String getsoundName(){
        return soundName;
    }
    
    public void setselectFlag(boolean selectFlag){
       this.selectFlag = selectFlag;
    }
    
    public boolean getselectFlag(){
        return selectFlag;
    }
    
    public void setresourceid(int resourceid){
       this.resourceid = resourceid;
    }
    
    public int getresourceid(){
        return resourceid;
    }

}
