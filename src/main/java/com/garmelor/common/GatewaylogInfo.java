/*
 * Records one gateway log event: its id, time text, the gateway and terminal it involves, an event
 * type, operator, description and status. Each value is a plain field with a get/set pair and no
 * checks; ints start at 0 and strings at null. Accessor names do not always match field names, for
 * example getgatewaySerial reads gatewaysn and getterminalName reads termname.
 */
package com.garmelor.common;

public class GatewaylogInfo {
    private int eventid;
    /**
     * Time is kept as text, so this class does no parsing, formatting or ordering by time.
     */
    private String time;
    private String gatewayname;
    private String gatewaysn;
    private String termname;
    private String termsn;
    private int eventtype;
    private String operator;
    private String desc;
    private int status;


    public int geteventid(){
        return eventid;
    }
    public void seteventid(int eventid){
        this.eventid = eventid;
    }

    public String gettime(){
        return time;
    }

    public void settime(String time){
        this.time = time;
    }

    public String getgatewayName(){
        return gatewayname;
    }
    public void setgatewayName(String gatewayname){
        this.gatewayname = gatewayname;
    }
    
    public String getgatewaySerial(){
        return gatewaysn;
    }
    public void setgatewaySerial(String gatewaysn){
        this.gatewaysn = gatewaysn;
    }
    
    
    public void setterminalName(String termname){
        this.termname = termname;
    }
    public String getterminalName(){
        return termname;
    }
    
    public void setterminalSerial(String termsn){
        this.termsn = termsn;
    }
    
    public String getterminalSerial(){
        return termsn;
    }
    
    public int geteventtype(){
        return eventtype;
    }
    
    /**
     * Named setlogtype but writes the eventtype field that geteventtype reads back; there is no
     * method named seteventtype.
     */
    public void setlogtype(int eventtype){
        this.eventtype = eventtype;
    }
    
    public String getoperator() {
        return operator;
    }

    public void setoperator(String operator) {
        this.operator = operator;
    }
    
    public String getdesc(){
    	return desc;
    }
    
    public void setdesc(String desc){
    	this.desc = desc;
     }
    
    public int getstatus(){
    	return status;
    }
    
    public void setstatus(int status){
    	this.status = status;
    }
    


}
