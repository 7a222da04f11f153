/*
 * Turns AppConfig's sound entries into a list of SoundInfo, copying each name and resource id by
 * index from 0 to count minus 1.
 */
package com.garmelor.common;

import android.content.Context;

import com.garmelor.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class Get_SoundInfo {
    
    /**
     * Marks only the entry at index select as chosen. For example, with 3 sounds and select 1 the
     * flags are false, true, false, and a select outside 0 to count minus 1 leaves every flag
     * false.
     */
    public List<SoundInfo> getAllSoundInfos(Context con,int select) {
        AppConfig appconfig=new AppConfig();
        int count = appconfig.getsoundlength();
        List<SoundInfo> list = new ArrayList<SoundInfo>();
        SoundInfo soundinfo;
        for (int i = 0; i < count; i++) {
            soundinfo = new SoundInfo();
            soundinfo.setsoundName(appconfig.getsoundname(i));
            if(i!=select){
               soundinfo.setselectFlag(false);
            }else
            {
                soundinfo.setselectFlag(true);
            }
            soundinfo.setresourceid(appconfig.getsoundresid(i));
            list.add(soundinfo);
        }
        return list;
    }

}
