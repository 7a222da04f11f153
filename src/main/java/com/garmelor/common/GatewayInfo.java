/*
 * Carries one gateway's details: name, serial, password, type, an online flag and a location given
 * as province, city, area and address. Each detail sits in a private field with a matching get/set
 * pair, and nothing is validated or derived. Strings start as null and the online flag as 0 until
 * set.
 */
package com.garmelor.common;

public class GatewayInfo {
    private String gatewayName;
    private String gatewaySerial;
    private String gatewayPass;
    /**
     * Type is a String here, while UserAllGatewaiesInfo keeps gateway type as an int, so values
     * cannot be copied between the two classes without conversion.
     */
    private String gatewayType;
    /**
     * Kept as an int, not a boolean; the class gives no meaning to any particular value, so
     * callers decide what each number stands for.
     */
    private int onlineFlag;
    private String province;
    private String city;
    private String area;
    private String address;
    
    public String getgatewayName(){
        return gatewayName;
    }
    public void setgatewayName(String gatewayName){
        this.gatewayName = gatewayName;
    }
    
    public String getgatewaySerial(){
        return gatewaySerial;
    }
    public void setgatewaySerial(String gatewaySerial){
        this.gatewaySerial = gatewaySerial;
    }
    
    public String getgatewayPass(){
        return gatewayPass;
    }
    public void setgatewayPass(String gatewayPass){
        this.gatewayPass = gatewayPass;
    }
    
    public String getgatewayType(){
        return gatewayType;
    }
    
    public void setgatewayType(String gatewayType){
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
    
    
    
    public void setaddress(String address){
        this.address = address;
    }
    
    public String getaddress(){
        return address;
    }

}
