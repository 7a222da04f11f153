/*
 * Groups one scene's number, a current-scene marker and three separate lists of TerminalInfo. Each
 * setter stores the list reference it is given and the getter returns that same reference, so
 * changes made through either side are shared.
 */
package com.garmelor.common;

import java.util.List;

public class SceneModeInfo {
    private int scene;
    private int iscurrent;
    private List<TerminalInfo> hongwailist;
    private List<TerminalInfo> yanwulist;
    /**
     * The lists start as null rather than empty, so a getter returns null until its setter has
     * run; callers must check before iterating.
     */
    private List<TerminalInfo> mencilist;
    
    public void setscene(int scene){
        this.scene = scene;
    }
    public int getscene(){
        return scene;
    }
    public void setiscurrent(int iscurrent){
        this.iscurrent = iscurrent;
    }
    public int getiscurrent(){
        return iscurrent;
    }
    
    public void sethongwailist(List<TerminalInfo> hongwailist){
        this.hongwailist = hongwailist;
    }
    public List<TerminalInfo> gethongwailist(){
        return hongwailist;
    }
    
    public void setyanwulist(List<TerminalInfo> yanwulist){
        this.yanwulist = yanwulist;
    }
    public List<TerminalInfo> getyanwulist(){
        return yanwulist;
    }
    
    public void setmencilist(List<TerminalInfo> mencilist){
        this.mencilist = mencilist;
    }
    public List<TerminalInfo> getmencilist(){
        return mencilist;
    }

}
