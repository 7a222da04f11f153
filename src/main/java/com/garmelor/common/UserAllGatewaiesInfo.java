/*
 * Describes a gateway tied to a user. It combines name, number, serial, type and online flag with
 * a location given both as names and as int codes, plus an address, a login time and a user id.
 * Each field has a plain get/set pair, and no field is computed from another, so a place's name
 * and code stay consistent only if callers set both.
 */
package com.garmelor.common;

public class UserAllGatewaiesInfo {
    
    private String gatewayName;
    private String gatewayNO;
    private String gatewaySerial;
    /**
     * An int here but a String in GatewayInfo, so the two classes do not share type values
     * directly.
     */
    private int gatewayType;
    private int onlineFlag;
    private String province;
    private String city;
    private String area;
    /**
     * Location codes are ints here, whereas SelectedProCityArea keeps its codes as Strings, so
     * copying between them needs a conversion; unset codes read as 0.
     */
    private int provincecode;
    private int citycode;
    private int areacode;
    private String address;
    /**
     * Kept as a long that starts at 0; the class attaches no unit or epoch to it and never sets it
     * on its own.
     */
    private long logintime;
    private int userid;

    
    public String getgatewayName(){
        return gatewayName;
    }
    public void setgatewayName(String gatewayName){
        this.gatewayName = gatewayName;
    }
    
    public String getgatewayNO(){
        return gatewayNO;
    }
    public void setgatewayNO(String gatewayNO){
        this.gatewayNO = gatewayNO;
    }
    
    public String getgatewaySerial(){
        return gatewaySerial;
    }
    public void setgatewaySerial(String gatewaySerial){
        this.gatewaySerial = gatewaySerial;
    }
    
    public int getgatewayType(){
        return gatewayType;
    }
    
    public void setgatewayType(int gatewayType){
        this.gatewayType = gatewayType;
    }
    
    public int getonlineFlag(){
        return onlineFlag;
    }
    public void setonlineFlag(int onlineFlag){
        this.onlineFlag = onlineFlag;
    }
    
    public void setprovince(String province){
        this.province = province;
    }
    
    public String getprovince(){
        return province;
    }
    
    public void setcity(String city){
        this.city = city;
    }
    
    public String getcity(){
        return city;
    }
    
    public void setarea(String area){
        this.area = area;
    }
    
    public String getarea(){
        return area;
    }
    
    public void setprovincecode(int provincecode){
        this.provincecode = provincecode;
    }
    
    public int getprovincecode(){
        return provincecode;
    }
    
    public void setcitycode(int citycode){
        this.citycode = citycode;
    }
    
    public int getcitycode(){
        return citycode;
    }
    
    public void setareacode(int areacode){
        this.areacode = areacode;
    }
    
    public int getareacode(){
        return areacode;
    }
    
    public void setaddress(String address){
        this.address = address;
    }
    
    public String getaddress(){
        return address;
    }
    
    public long getlogintime(){
        return logintime;
    }
    
    public void setlogintime(long logintime){
        this.logintime = logintime;
    }
    
    public int getuserid(){
        return userid;
    }
    
    public void setuserid(int userid){
        this.userid = userid;
    }
}
