/*
 * Holds a city's ID and name as two strings, set and read through plain accessors with no checks
 * on either value.
 */
package com.garmelor.common;

public class Cityinfo {
    private String CityID;
    private String CityName;
    
    public void setCityName(String CityName){
        this.CityName = CityName;
    }
    
    public String getCityName(){
        return CityName;
    }
    
    public void setCityID(String CityID){
        this.CityID = CityID;
    }
    
    public String getCityID(){
        return CityID;
    }

}
