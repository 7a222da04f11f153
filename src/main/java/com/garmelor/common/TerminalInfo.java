/*
 * Holds one terminal's name and serial plus four int values for type, online, bound and safe
 * status, each behind a plain get/set pair with no validation.
 */
package com.garmelor.common;

public class TerminalInfo {
    private String terminalName;
    private String terminalSerial;
    /**
     * The four int fields start at 0 until set, and the class defines no meaning for any
     * particular number, so the codes come from whoever fills the object.
     */
    private int terminalType;
    private int onlineFlag;
    private int bindFlag;
    private int safestatus;
    
    public void setterminalName(String terminalName){
        this.terminalName = terminalName;
    }
    
    public String getterminalName(){
        return terminalName;
    }
    
    public void setterminalSerial(String terminalSerial){
        this.terminalSerial = terminalSerial;
    }
    
    public String getterminalSerial(){
        return terminalSerial;
    }
    
    public void setterminalType(int terminalType){
        this.terminalType = terminalType;
    }
    
    public int getterminalType(){
        return terminalType;
    }
    
    
    public void setonlineFlag(int onlineFlag){
        this.onlineFlag = onlineFlag;
    }
    
    public int getonlineFlag(){
        return onlineFlag;
    }
    
    public void setbindFlag(int bindFlag){
        this.bindFlag = bindFlag;
    }
    
    public int getbindFlag(){
        return bindFlag;
    }
    
    
    public void setsafestatus(int safestatus){
        this.safestatus = safestatus;
    }
    
    public int getsafestatus(){
        return safestatus;
    }

}
